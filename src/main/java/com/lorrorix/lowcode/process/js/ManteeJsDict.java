package com.lorrorix.lowcode.process.js;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ManteeJsDict {
    public int size() {
        throw new UnsupportedOperationException();
    }
}
