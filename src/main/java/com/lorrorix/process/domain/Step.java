package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class Step implements java.io.Serializable {
    public Step() {
    }

    public JSONObject getConf() {
        throw new UnsupportedOperationException();
    }

    public Object getConf(String p0) {
        throw new UnsupportedOperationException();
    }

    public String getEndId() {
        throw new UnsupportedOperationException();
    }

    public String getId() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getParentRequest() {
        throw new UnsupportedOperationException();
    }

    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    public void setConf(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void setEndId(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setId(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setName(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setParentRequest(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public void setTitle(String p0) {
        throw new UnsupportedOperationException();
    }
}
