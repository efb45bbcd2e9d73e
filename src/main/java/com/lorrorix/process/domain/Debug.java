package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class Debug {
    public Debug() {
    }

    public <String> Set getExecuteNodeIds() {
        throw new UnsupportedOperationException();
    }

    public <JSONObject> List getExecuteSqls() {
        throw new UnsupportedOperationException();
    }

    public Step getLastParentStep() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getLastRequest() {
        throw new UnsupportedOperationException();
    }

    public Step getParentStep() {
        throw new UnsupportedOperationException();
    }

    public <Step> List getParentSteps() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getResult() {
        throw new UnsupportedOperationException();
    }

    public <JSONObject> List getStepParams() {
        throw new UnsupportedOperationException();
    }

    public boolean isExecuteStepsFinish() {
        throw new UnsupportedOperationException();
    }

    public JSONArray peek() {
        throw new UnsupportedOperationException();
    }

    public JSONArray pop() {
        throw new UnsupportedOperationException();
    }

    public void push(JSONArray p0) {
        throw new UnsupportedOperationException();
    }

    public void putExecuteNodeIds(String p0) {
        throw new UnsupportedOperationException();
    }

    public void putExecuteSqls(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void putStepParams(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void removeLastParentStep() {
        throw new UnsupportedOperationException();
    }

    public void setExecuteStepsFinish(boolean p0) {
        throw new UnsupportedOperationException();
    }

    public void setLastRequest(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setLastResponse(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }

    public void setParentStep(Step p0) {
        throw new UnsupportedOperationException();
    }

    public void setParentSteps(Step p0) {
        throw new UnsupportedOperationException();
    }

    public void setResult(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        throw new UnsupportedOperationException();
    }
}
