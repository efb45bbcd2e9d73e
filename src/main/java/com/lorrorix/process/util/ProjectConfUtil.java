package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class ProjectConfUtil {
    public static Object getArrayGlobalConf(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
