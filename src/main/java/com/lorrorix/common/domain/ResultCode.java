package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public enum ResultCode {
    BIZ_ERROR, CONF_ERROR, METHOD_NOT_ALLOWED, PARAM_IS_ERROR, RESULT_IS_NULL, SYSTEM_ERROR;

    public static Boolean exist(String p0) {
        throw new UnsupportedOperationException();
    }

    public static ResultCode getResultCode(String p0) {
        throw new UnsupportedOperationException();
    }

    public static Integer getStatus(String p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }
}
