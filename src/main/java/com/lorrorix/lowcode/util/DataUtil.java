package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class DataUtil {
    public static String getInputKey(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }
}
