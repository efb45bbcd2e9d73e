package com.lorrorix.fun;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.fun.domain.FunctionContent;

public interface IFunction {
    Object doFunction(FunctionContent p0);

    String getName();
}
