package com.lorrorix.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class SpringContextManager {
    public static <T> T getBean(Class<T> p0) {
        throw new UnsupportedOperationException();
    }
}
