package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class HttpRequestUtils {
    public static String httpPost(String p0, Map<String,Object> p1, JSONObject p2, boolean p3, Integer p4) {
        throw new UnsupportedOperationException();
    }

    public static String httpPost(String p0, Map<String,Object> p1, JSONObject p2, Integer p3) {
        throw new UnsupportedOperationException();
    }
}
