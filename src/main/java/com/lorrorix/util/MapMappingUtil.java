package com.lorrorix.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class MapMappingUtil {
    public static void putSubValue(JSONObject p0, String p1, Object p2) {
        throw new UnsupportedOperationException();
    }
}
