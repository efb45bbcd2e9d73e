package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class ProcessConfUtil {
    public void checkConf(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public void checkConf(ProcessContent p0, String p1, String p2) {
        throw new UnsupportedOperationException();
    }
}
