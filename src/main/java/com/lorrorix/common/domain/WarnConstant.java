/*
 * Turns a step's running time into an optimisation hint when it exceeds a millisecond limit. The
 * limit is looked up by step name in a fixed table filled once at class load, falling back to the
 * default.
 */
package com.lorrorix.common.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 节点耗时建议
 */
public class WarnConstant {

    /**
     * 默认耗时阈值（毫秒）
     */
    private static final long DEFAULT_LIMIT = 1000;

    /**
     * 按节点名称的耗时阈值（毫秒）
     */
    private static final Map<String, Long> STEP_LIMIT = new HashMap<>();

    static {
        // Only these two names have their own limit; any other name, null included, uses the
        // default.
        STEP_LIMIT.put("httpProcess", 3000L);
        STEP_LIMIT.put("httpRequestNewProcess", 3000L);
    }

    /**
     * 节点耗时超过阈值时给出建议，否则为空串
     * <p>
     * Example: a jsProcess step of 1500 ms gives "节点耗时1500ms，超过1000ms，建议优化".
     */
    public static String getWarnMsgByStepName(String stepName, long executeTime) {
        Long limit = STEP_LIMIT.get(stepName);
        if (limit == null) {
            limit = DEFAULT_LIMIT;
        }
        // A time equal to the limit still passes, so a default step at exactly 1000 ms gives an
        // empty string.
        if (executeTime <= limit) {
            return "";
        }
        return "节点耗时" + executeTime + "ms，超过" + limit + "ms，建议优化";
    }
}
