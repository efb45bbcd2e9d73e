package com.lorrorix.process.domain;

import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.exception.BizException;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常跟踪信息
 * <p>
 * All exceptions of a run in the order they were added, the current one (cleared once it is
 * rendered), and the non-blocking errors.
 */
public class ErrorTrace {

    /**
     * 当前异常
     */
    private BizException exception;

    private List<BizException> exceptions = new ArrayList<>();

    private final List<UnBlockError> unBlockErrorList = new ArrayList<>();

    public BizException getException() {
        return exception;
    }

    public void setThisException(BizException exception) {
        this.exception = exception;
    }

    /**
     * 全部异常，按添加顺序；返回的即为跟踪中的列表
     */
    public List<BizException> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<BizException> exceptions) {
        this.exceptions = exceptions;
    }

    public List<UnBlockError> getUnBlockErrorList() {
        return unBlockErrorList;
    }

    public void addUnBlockError(UnBlockError unBlockError) {
        unBlockErrorList.add(unBlockError);
    }
}
