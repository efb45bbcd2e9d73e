package com.lorrorix.lowcode.ecmascript;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ManateeeScriptParser {
    public static <String> List parserAllAges(String p0) {
        throw new UnsupportedOperationException();
    }
}
