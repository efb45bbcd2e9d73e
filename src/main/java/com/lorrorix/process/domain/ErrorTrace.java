package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.exception.BizException;

public class ErrorTrace {
    public ErrorTrace() {
    }

    public void addUnBlockError(UnBlockError p0) {
        throw new UnsupportedOperationException();
    }

    public BizException getException() {
        throw new UnsupportedOperationException();
    }

    public <BizException> List getExceptions() {
        throw new UnsupportedOperationException();
    }

    public <UnBlockError> List getUnBlockErrorList() {
        throw new UnsupportedOperationException();
    }

    public void setExceptions(List<BizException> p0) {
        throw new UnsupportedOperationException();
    }

    public void setThisException(BizException p0) {
        throw new UnsupportedOperationException();
    }
}
