package com.lorrorix.common.exception;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.ResultTrace;

public class BizException extends RuntimeException {
    public BizException() {
    }

    public BizException(ResultCode p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public BizException(ResultCode p0, String p1, String p2) {
        throw new UnsupportedOperationException();
    }

    public BizException(ResultCode p0, String p1, Throwable p2) {
        throw new UnsupportedOperationException();
    }

    public BizException(String p0) {
        throw new UnsupportedOperationException();
    }

    public BizException(Throwable p0) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public Object getContent(String p0) {
        throw new UnsupportedOperationException();
    }

    public String getErrorModuleUrl() {
        throw new UnsupportedOperationException();
    }

    public String getExecutePath() {
        throw new UnsupportedOperationException();
    }

    public String getId() {
        throw new UnsupportedOperationException();
    }

    public ResultTrace getResultTrace() {
        throw new UnsupportedOperationException();
    }

    public String getStepName() {
        throw new UnsupportedOperationException();
    }

    public String getStepTitle() {
        throw new UnsupportedOperationException();
    }

    public String getSubCode() {
        throw new UnsupportedOperationException();
    }

    public void putContent(String p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public void putDefaultParam(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setErrorModuleUrl(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setExecutePath(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setId(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setInterrupt(int p0) {
        throw new UnsupportedOperationException();
    }

    public void setMsg(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setResultCode(ResultCode p0) {
        throw new UnsupportedOperationException();
    }

    public void setResultStatus(Integer p0) {
        throw new UnsupportedOperationException();
    }

    public void setStepName(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setSubCode(String p0) {
        throw new UnsupportedOperationException();
    }
}
