package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class HttpRequestNewUtils {
    public static String httpGet(String p0, Map<String,Object> p1, boolean p2, Integer p3) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, JSONObject p2, boolean p3, Integer p4) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, JSONObject p2, int p3) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, String p2, boolean p3, Integer p4) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, List<Object> p2, String p3, boolean p4, Integer p5) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, Map<String,Object> p2, boolean p3, Integer p4) {
        throw new UnsupportedOperationException();
    }
}
