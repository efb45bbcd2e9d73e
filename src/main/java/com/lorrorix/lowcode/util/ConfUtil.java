package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class ConfUtil {
    public static JSONObject DEFAULT_PROJECT_CONF;

    public static boolean isConditionCompatible(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isReturnNewHttpStructure(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isReturnNullValue(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isVerifyRequestMode(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }
}
