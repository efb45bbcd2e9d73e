package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ExpSymbolsUtil {
    public static Map<String,String> symbolMap;

    public static String specialSymbolBack(String p0) {
        throw new UnsupportedOperationException();
    }
}
