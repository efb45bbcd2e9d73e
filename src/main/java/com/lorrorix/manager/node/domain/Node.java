package com.lorrorix.manager.node.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class Node {
    public void addPrior(String p0) {
        throw new UnsupportedOperationException();
    }

    public JSONObject getConf() {
        throw new UnsupportedOperationException();
    }

    public String getEndNodeId() {
        throw new UnsupportedOperationException();
    }

    public String getId() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public <String> List getNext() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getPosition() {
        throw new UnsupportedOperationException();
    }

    public <String> List getPrior() {
        throw new UnsupportedOperationException();
    }

    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    public void setEndNodeId(String p0) {
        throw new UnsupportedOperationException();
    }
}
