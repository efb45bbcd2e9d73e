package com.lorrorix.fun.impl.cal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.process.domain.ProcessContent;

public class CalFun {
    public static double compute(FunctionContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isCal(String p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean lastIsCal(String p0) {
        throw new UnsupportedOperationException();
    }

    public Object doCal(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
