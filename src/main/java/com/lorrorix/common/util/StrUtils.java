package com.lorrorix.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 字符串与JSON转换
 */
public class StrUtils {

    /**
     * JSON对象或数组文本转为JSON结构，其他值原样返回
     * <p>
     * "{\"a\":1}" gives a JSONObject and "[1,2]" a JSONArray; text that only looks like JSON is
     * kept as it is.
     */
    public static Object parseJson(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        boolean isObject = text.startsWith("{") && text.endsWith("}");
        boolean isArray = text.startsWith("[") && text.endsWith("]");
        if (!isObject && !isArray) {
            return value;
        }
        try {
            return JSON.parse(text);
        } catch (JSONException e) {
            return value;
        }
    }
}
