package com.lorrorix.lowcode.iutil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ProcessContent;

public interface IVariableUtil {
    String calVar(ProcessContent p0, String p1);

    String calVarInConf(ProcessContent p0, String p1);
}
