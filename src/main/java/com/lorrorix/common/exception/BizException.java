package com.lorrorix.common.exception;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.ResultTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务异常
 * <p>
 * Carries a result code and sub code, an optional message and status, the step it happened in
 * (name, title, id), the execute path through enclosing modules, the interrupt level when the
 * thrower decides it, and extra content such as the failing expression. Unchecked, so condition
 * code can raise it without declaring it.
 */
public class BizException extends RuntimeException {

    /**
     * 结果码
     */
    private String code;

    /**
     * 子码，如 step_is_null
     */
    private String subCode;

    /**
     * 返回消息，未设置时由子码和消息参数组成
     */
    private String msg;

    /**
     * 响应状态，未设置时为null
     */
    private Integer resultStatus;

    /**
     * 中断级别，未设置时为null，由流程的中断配置决定
     */
    private Integer interrupt;

    private String stepName;

    private String stepTitle;

    private String id;

    /**
     * 执行路径，外层节点标题在前，如 "A =>B"
     */
    private String executePath;

    private String errorModuleUrl;

    /**
     * 附加内容，如 id、expression
     */
    private final Map<String, Object> content = new HashMap<>();

    /**
     * 消息参数，如出错的模块编码
     */
    private final List<String> defaultParams = new ArrayList<>();

    private final ResultTrace resultTrace = new ResultTrace();

    public BizException() {
        super();
    }

    /**
     * 业务异常消息，结果码为 BIZ_ERROR；ErrorTraceUtil shows the message as the sub code.
     */
    public BizException(String msg) {
        super(msg);
        setResultCode(ResultCode.BIZ_ERROR);
        this.msg = msg;
    }

    /**
     * 包装其他异常为系统异常，保留原异常
     */
    public BizException(Throwable cause) {
        super(cause);
        setResultCode(ResultCode.SYSTEM_ERROR);
    }

    public BizException(ResultCode resultCode, String subCode) {
        super(subCode);
        setResultCode(resultCode);
        this.subCode = subCode;
    }

    /**
     * The detail, e.g. the unknown step name, becomes a message parameter.
     */
    public BizException(ResultCode resultCode, String subCode, String detail) {
        this(resultCode, subCode);
        putDefaultParam(detail);
    }

    public BizException(ResultCode resultCode, String subCode, Throwable cause) {
        super(subCode, cause);
        setResultCode(resultCode);
        this.subCode = subCode;
    }

    /**
     * 设置结果码及其响应状态
     */
    public void setResultCode(ResultCode resultCode) {
        this.code = resultCode.getCode();
        this.resultStatus = resultCode.getStatus();
    }

    /**
     * The message set by setMsg; otherwise the sub code (or the constructor's message) followed
     * by the message parameters, e.g. "module_is_null:sub".
     */
    @Override
    public String getMessage() {
        if (msg != null) {
            return msg;
        }
        String message = subCode != null ? subCode : super.getMessage();
        if (defaultParams.isEmpty()) {
            return message;
        }
        return message + ":" + String.join(",", defaultParams);
    }

    /**
     * 返回信息，反映当前的结果码、子码、消息和状态
     * <p>
     * The execute path is taken from the exception only while the trace has none of its own.
     */
    public ResultTrace getResultTrace() {
        resultTrace.setCode(code);
        resultTrace.setSubCode(subCode);
        resultTrace.setMsg(getMessage());
        resultTrace.setResultStatus(resultStatus);
        if (resultTrace.getExecPath() == null) {
            resultTrace.setExecPath(executePath);
        }
        return resultTrace;
    }

    public void putContent(String key, String value) {
        content.put(key, value);
    }

    public Object getContent(String key) {
        return content.get(key);
    }

    /**
     * 添加消息参数
     */
    public void putDefaultParam(String param) {
        defaultParams.add(param);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(Integer resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * 中断级别，未设置时为null
     */
    public Integer getInterrupt() {
        return interrupt;
    }

    public void setInterrupt(int interrupt) {
        this.interrupt = interrupt;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExecutePath() {
        return executePath;
    }

    public void setExecutePath(String executePath) {
        this.executePath = executePath;
    }

    public String getErrorModuleUrl() {
        return errorModuleUrl;
    }

    public void setErrorModuleUrl(String errorModuleUrl) {
        this.errorModuleUrl = errorModuleUrl;
    }
}
