package com.lorrorix.fun.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class SymbolUtil {
    public static String DYH;

    public static String TJ;

    public static String YKH;

    public static String ZKH;

    public static Map<String,String> symbolMap;

    public static String escape(String p0) {
        throw new UnsupportedOperationException();
    }

    public static String yhHandle(String p0) {
        throw new UnsupportedOperationException();
    }
}
