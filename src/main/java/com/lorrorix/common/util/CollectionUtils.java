package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class CollectionUtils {
    public static boolean isEmpty(Collection<?> p0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(Collection<?> p0) {
        throw new UnsupportedOperationException();
    }
}
