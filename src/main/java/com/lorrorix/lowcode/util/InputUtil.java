package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class InputUtil {
    public Object getData(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }

    public Object getData(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public Object getHandleData(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public <String,Object> Map getHandleObject(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }

    public List getList(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }
}
