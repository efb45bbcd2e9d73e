package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class WarnConstant {
    public static String getWarnMsgByStepName(String p0, long p1) {
        throw new UnsupportedOperationException();
    }
}
