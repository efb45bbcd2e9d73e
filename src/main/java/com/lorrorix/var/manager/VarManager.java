package com.lorrorix.var.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public class VarManager {
    public String varsReplace(ProcessContent p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
