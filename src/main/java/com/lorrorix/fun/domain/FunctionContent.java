package com.lorrorix.fun.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ErrorTrace;
import com.lorrorix.process.domain.Step;

public class FunctionContent {
    public FunctionContent() {
    }

    public void addTemp(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void addTempData(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public ErrorTrace getErrorTrace() {
        throw new UnsupportedOperationException();
    }

    public Object getParameter() {
        throw new UnsupportedOperationException();
    }

    public <Object> List getParameters() {
        throw new UnsupportedOperationException();
    }

    public Step getStep() {
        throw new UnsupportedOperationException();
    }

    public void setFile(Object p0) {
        throw new UnsupportedOperationException();
    }

    public void setFiles(Object p0) {
        throw new UnsupportedOperationException();
    }

    public void setParamKeys(List<String> p0) {
        throw new UnsupportedOperationException();
    }

    public void setParameters(List<Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setRequest(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setResponse(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setStep(Step p0) {
        throw new UnsupportedOperationException();
    }

    public void setTemp(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setTraceId(String p0) {
        throw new UnsupportedOperationException();
    }
}
