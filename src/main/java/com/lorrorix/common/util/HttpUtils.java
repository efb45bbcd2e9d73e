package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class HttpUtils {
    public static String request(String p0, Map<String,String> p1, String p2, String p3, boolean p4, Integer p5) {
        throw new UnsupportedOperationException();
    }
}
