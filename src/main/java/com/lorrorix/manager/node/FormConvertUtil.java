package com.lorrorix.manager.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class FormConvertUtil {
    public static IFormConvert getFormConvert(String p0) {
        throw new UnsupportedOperationException();
    }
}
