package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class NumberUtils {
    public static Object formatNum(BigDecimal p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNumber(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNumeric(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNumericType(String p0) {
        throw new UnsupportedOperationException();
    }
}
