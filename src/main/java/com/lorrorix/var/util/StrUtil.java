package com.lorrorix.var.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class StrUtil {
    public static boolean isBlank(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotBlank(String p0) {
        throw new UnsupportedOperationException();
    }
}
