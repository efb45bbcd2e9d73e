package com.lorrorix.fun;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public interface ICustomFunction extends IFunction {
    String getDesc();

    String getExample();

    String getTitle();

    String getType();
}
