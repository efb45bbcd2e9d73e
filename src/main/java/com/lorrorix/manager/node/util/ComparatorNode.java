package com.lorrorix.manager.node.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class ComparatorNode implements Comparator<JSONObject> {
    public ComparatorNode() {
    }
    @Override
    public int compare(JSONObject p0, JSONObject p1) {
        throw new UnsupportedOperationException();
    }
}
