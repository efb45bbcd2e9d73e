/*
 * Formats a finished mapping result into an ordered JSON object. The top-level keys request and
 * response are unpacked one level, and each inner key is formatted and merged into the object of
 * the same name. Every other key is formatted directly. Formatting skips empty JSON objects and
 * passes each value through StrUtils.parseJson before MapMappingUtil.putSubValue writes it under
 * its key. Before that write, a missing top-level key is first filled from the process content.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.util.StrUtils;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.util.MapMappingUtil;

import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * @Description 处理转换后结果的格式化
 */
@Service
public class FormatResultManager {

    /**
     * 对JSON结果进行格式化
     */
    public JSONObject formatJson(ProcessContent content, JSONObject mappingConf) {
        JSONObject result = new JSONObject(true);
        Set<String> keys = mappingConf.keySet();

        for (String key : keys) {
            if ("request".equals(key)) {
                // request and response are merged rather than put, so anything already stored
                // under that key in the result is kept and extended.
                appendJson(content, result, mappingConf, "request");
            } else if ("response".equals(key)) {
                appendJson(content, result, mappingConf, "response");
            } else {
                formatAJsonConf(content, result, mappingConf, key);
            }
        }

        return result;
    }

    private void appendJson(ProcessContent content, JSONObject result,
                            JSONObject mappingConf, String key) {
        Object value = mappingConf.get(key);
        // A request or response value that is not a JSON object is dropped, not copied as it is.
        if (!(value instanceof JSONObject)) {
            return;
        }

        JSONObject re = formatJsonConf(content, (JSONObject) value);

        JSONObject jsonValue = result.getJSONObject(key);
        if (jsonValue == null) {
            // Unlike the other result objects here, this holder is not created in ordered mode.
            jsonValue = new JSONObject();
            result.put(key, jsonValue);
        }
        jsonValue.putAll(re);
    }

    private JSONObject formatJsonConf(ProcessContent content, JSONObject mappingConf) {
        JSONObject result = new JSONObject(true);
        Set<String> keys = mappingConf.keySet();
        for (String key : keys) {
            formatAJsonConf(content, result, mappingConf, key);
        }
        return result;
    }

    private void formatAJsonConf(ProcessContent content, JSONObject result,
                                 JSONObject mappingConf, String key) {
        Object value = mappingConf.get(key);
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // Empty object values are left out of the result entirely.
            if (json.size() == 0) {
                return;
            }
        }

        putPackageValue(content, result, key, value);

    }


    /**
     * 将值赋值给被封装的前置key
     */
    private void putPackageValue(ProcessContent content, JSONObject result, String newKey, Object value) {
        value = StrUtils.parseJson(value);
        if (newKey.indexOf(StrSplit.P) != -1) {
            String[] keys = newKey.split(StrSplit.PA);
            // Only the first segment is checked here; deeper segments are left to putSubValue.
            String topKey = keys[0];
            Object newValue = result.get(topKey);
            if (newValue == null) {
                // When the result has nothing under the top key yet, the context's value for that
                // key is placed there first, so putSubValue works on it instead of on nothing.
                Object oldValue = content.getValueInside(topKey);
                if (oldValue != null) {
                    result.put(topKey, oldValue);
                }
            }
        }
        MapMappingUtil.putSubValue(result, newKey, value);
    }


}
