/*
 * Turns the non-blocking errors in a process's error trace into a JSON array. Each error becomes
 * an object with message, name, type and a step summary holding id, name and title. A null or
 * empty list gives an empty array.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.util.CollectionUtils;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 组装非阻塞组件日志信息
 */

public class UnBlockErrorUtil {

    /**
     * 获取非阻断异常信息
     */
    public static JSONArray getUnBlockErrors(ProcessContent content) {
        final JSONArray unBlockErrors = new JSONArray();
        List<UnBlockError> unBlockErrorList = content.getErrorTrace().getUnBlockErrorList();
        if (CollectionUtils.isEmpty(unBlockErrorList)) {
            return unBlockErrors;
        }
        for (UnBlockError unBlockError : unBlockErrorList) {
            // A null list element builds to null, so the array holds a null at that position.
            Map<String, Object> unBlockErrorInfo = build(unBlockError);
            unBlockErrors.add(JSONObject.toJSON(unBlockErrorInfo));
        }
        return unBlockErrors;
    }

    private static Map<String, Object> build(UnBlockError unBlockError) {
        if(Objects.isNull(unBlockError)){
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("message", unBlockError.getMessage());
        result.put("name", unBlockError.getName());
        result.put("type", unBlockError.getType());
        // A missing step keeps the "step" key with a null value instead of leaving the key out.
        result.put("step", build(unBlockError.getStep()));
        return result;
    }

    private static Map<String, Object> build(Step step) {
        if(Objects.isNull(step)){
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", step.getId());
        result.put("name", step.getName());
        result.put("title", step.getTitle());
        return result;
    }

}
