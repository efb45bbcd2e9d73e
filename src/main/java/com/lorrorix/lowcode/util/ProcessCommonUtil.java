package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class ProcessCommonUtil {
    public static void initRequest(ProcessContent p0, JSONObject p1) {
        throw new UnsupportedOperationException();
    }

    public static void initResponse(ProcessContent p0, JSONObject p1) {
        throw new UnsupportedOperationException();
    }

    public void setResult(ProcessContent p0, JSONObject p1) {
        throw new UnsupportedOperationException();
    }
}
