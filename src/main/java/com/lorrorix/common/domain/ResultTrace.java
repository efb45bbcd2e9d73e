package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ResultTrace {
    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getExecPath() {
        throw new UnsupportedOperationException();
    }

    public String getMsg() {
        throw new UnsupportedOperationException();
    }

    public Integer getResultStatus() {
        throw new UnsupportedOperationException();
    }

    public String getSubCode() {
        throw new UnsupportedOperationException();
    }

    public void setExecPath(String p0) {
        throw new UnsupportedOperationException();
    }
}
