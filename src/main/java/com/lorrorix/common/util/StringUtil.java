package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class StringUtil {
    public static boolean isBlank(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isInteger(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNoneBlank(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotBlank(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNumber(String p0) {
        throw new UnsupportedOperationException();
    }

    public static String replace(String p0, String p1, String p2, int p3) {
        throw new UnsupportedOperationException();
    }
}
