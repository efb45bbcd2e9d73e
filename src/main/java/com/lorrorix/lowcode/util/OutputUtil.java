package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.lowcode.iutil.IOutputUtil;

public class OutputUtil implements IOutputUtil {
    public static String getDefaultValueTo(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public void handleAndPutData(ProcessContent p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putData(ProcessContent p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public void putData(ProcessContent p0, String p1, JSONObject p2) {
        throw new UnsupportedOperationException();
    }

    public void setDefaultReturnKey(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
