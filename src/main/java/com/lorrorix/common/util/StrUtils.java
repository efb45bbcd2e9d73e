package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class StrUtils {
    public static Object parseJson(Object p0) {
        throw new UnsupportedOperationException();
    }
}
