package com.lorrorix.lowcode.iutil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public interface IOutputUtil {
    void handleAndPutData(ProcessContent p0, Object p1);

    void putData(ProcessContent p0, Object p1);

    void setDefaultReturnKey(ProcessContent p0, String p1);
}
