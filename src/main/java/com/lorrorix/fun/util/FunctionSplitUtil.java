package com.lorrorix.fun.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class FunctionSplitUtil {
    public static <String> List getParamList(String p0) {
        throw new UnsupportedOperationException();
    }
}
