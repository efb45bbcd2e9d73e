package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.exception.BizException;

public class ProcessContent {
    public ProcessContent() {
    }

    public void addAllModulePath(List<String> p0) {
        throw new UnsupportedOperationException();
    }

    public void addException(Throwable p0) {
        throw new UnsupportedOperationException();
    }

    public void addModulePath(String p0) {
        throw new UnsupportedOperationException();
    }

    public void addTemp(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void addTemp(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void addTempAndRecordKey(MappingContent p0, String p1, Object p2) {
        throw new UnsupportedOperationException();
    }

    public void addTempData(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void addUnBlockErrorList(List<UnBlockError> p0) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public Debug getDebug() {
        throw new UnsupportedOperationException();
    }

    public ErrorTrace getErrorTrace() {
        throw new UnsupportedOperationException();
    }

    public BizException getException() {
        throw new UnsupportedOperationException();
    }

    public Object getFile() {
        throw new UnsupportedOperationException();
    }

    public Object getFiles() {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getFunMap() {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getHeader() {
        throw new UnsupportedOperationException();
    }

    public int getInterruptLevel() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getModule() {
        throw new UnsupportedOperationException();
    }

    public Object getModule(String p0) {
        throw new UnsupportedOperationException();
    }

    public <String> List getModulePath() {
        throw new UnsupportedOperationException();
    }

    public <String> List getModulePathList() {
        throw new UnsupportedOperationException();
    }

    public Long getProjectId() {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getRequest() {
        throw new UnsupportedOperationException();
    }

    public Object getRequest(String p0) {
        throw new UnsupportedOperationException();
    }

    public String getRequestMode() {
        throw new UnsupportedOperationException();
    }

    public Object getRequestSubValue(String p0) {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getResponse() {
        throw new UnsupportedOperationException();
    }

    public Step getStep() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getStepConf() {
        throw new UnsupportedOperationException();
    }

    public Object getStepConf(String p0) {
        throw new UnsupportedOperationException();
    }

    public String getStepConfString(String p0) {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getTemp() {
        throw new UnsupportedOperationException();
    }

    public Object getTempContent(String p0) {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getTempData() {
        throw new UnsupportedOperationException();
    }

    public String getTraceId() {
        throw new UnsupportedOperationException();
    }

    public Object getTransactionCon() {
        throw new UnsupportedOperationException();
    }

    public Object getValue(String p0) {
        throw new UnsupportedOperationException();
    }

    public Object getValueInside(String p0) {
        throw new UnsupportedOperationException();
    }

    public Warn getWarn() {
        throw new UnsupportedOperationException();
    }

    public void putModule(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putRequest(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putRequestSubValue(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putResponse(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putResponseSubValue(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putTempContent(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void removeLastModulePath() {
        throw new UnsupportedOperationException();
    }

    public void removeRequest(String p0) {
        throw new UnsupportedOperationException();
    }

    public void removeTemp() {
        throw new UnsupportedOperationException();
    }

    public void removeTemp(String p0) {
        throw new UnsupportedOperationException();
    }

    public void removeTempConf() {
        throw new UnsupportedOperationException();
    }

    public void removeTempContent(String p0) {
        throw new UnsupportedOperationException();
    }

    public void removeTempKeyList() {
        throw new UnsupportedOperationException();
    }

    public void setDebug(Debug p0) {
        throw new UnsupportedOperationException();
    }

    public void setHeader(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setInterruptLevel(int p0) {
        throw new UnsupportedOperationException();
    }

    public void setModule(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void setProjectConf(JSONObject p0) {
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

    public void setTempConf(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void setTempData(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setTransactionCon(Object p0) {
        throw new UnsupportedOperationException();
    }

    public void setWarn(Warn p0) {
        throw new UnsupportedOperationException();
    }
}
