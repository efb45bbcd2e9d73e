package com.lorrorix.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class VersionManager {
    public static boolean comparison(String p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
