package com.lorrorix.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;

import java.util.Map;

/**
 * 按路径写入嵌套对象
 */
public class MapMappingUtil {

    /**
     * 将值写入以点号分隔的路径，例如 a.b.c
     * <p>
     * Each map on the path is copied into a new ordered JSONObject (or created), so the data it
     * came from is not changed; a value that is not an object on the path is replaced. A key
     * without a dot is a plain put. Example: putSubValue({"a":{"x":1}}, "a.b", 2) gives
     * {"a":{"x":1,"b":2}}.
     */
    @SuppressWarnings("unchecked")
    public static void putSubValue(Map<String, Object> result, String key, Object value) {
        if (key.indexOf(StrSplit.P) == -1) {
            result.put(key, value);
            return;
        }
        String[] keys = key.split(StrSplit.PA);
        Map<String, Object> parent = result;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject child = new JSONObject(true);
            Object old = parent.get(keys[i]);
            if (old instanceof Map) {
                child.putAll((Map<String, Object>) old);
            }
            parent.put(keys[i], child);
            parent = child;
        }
        parent.put(keys[keys.length - 1], value);
    }
}
