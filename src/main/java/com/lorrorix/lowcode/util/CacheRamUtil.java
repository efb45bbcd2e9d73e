package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class CacheRamUtil {
    public Object getCache(String p0) {
        throw new UnsupportedOperationException();
    }

    public void setCache(String p0, Object p1, long p2) {
        throw new UnsupportedOperationException();
    }
}
