package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.lowcode.iutil.IVariableUtil;

public class VariableUtil implements IVariableUtil {
    public static String cleanVar(String p0) {
        throw new UnsupportedOperationException();
    }

    public String calRepVar(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public String calVar(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public String calVarInConf(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
