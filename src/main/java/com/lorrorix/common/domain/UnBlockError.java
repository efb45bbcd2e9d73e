package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.Step;

public class UnBlockError {
    public UnBlockError(Step p0, String p1, String p2, String p3) {
        throw new UnsupportedOperationException();
    }

    public String getMessage() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public Step getStep() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }
}
