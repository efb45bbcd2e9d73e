package com.lorrorix.common.domain;

import lombok.Data;

/**
 * 异常的返回信息：结果码、子码、消息、响应状态和执行路径
 * <p>
 * Obtained from BizException.getResultTrace(), which refreshes code, sub code, message and
 * status from the exception on every call. The execute path starts as the exception's and is
 * then kept by the trace itself, because enclosing steps prefix their titles to both.
 */
@Data
public class ResultTrace {

    private String code;

    private String subCode;

    private String msg;

    /**
     * null when the exception sets no status
     */
    private Integer resultStatus;

    private String execPath;
}
