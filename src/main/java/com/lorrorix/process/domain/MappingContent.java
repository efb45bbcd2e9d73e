package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class MappingContent {
    public MappingContent() {
    }

    public JSONObject getMappingConf() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMappingResult() {
        throw new UnsupportedOperationException();
    }

    public void pop() {
        throw new UnsupportedOperationException();
    }

    public void push(String p0) {
        throw new UnsupportedOperationException();
    }

    public void put(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void setMappingConf(JSONObject p0) {
        throw new UnsupportedOperationException();
    }
}
