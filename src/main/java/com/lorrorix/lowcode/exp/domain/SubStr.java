package com.lorrorix.lowcode.exp.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class SubStr {
    public SubStr() {
    }

    public void setEnd(int p0) {
        throw new UnsupportedOperationException();
    }

    public void setStart(int p0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(String p0) {
        throw new UnsupportedOperationException();
    }
}
