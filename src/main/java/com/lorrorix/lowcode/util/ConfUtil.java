package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 项目配置开关
 * <p>
 * Each switch is a boolean of the project conf that ProcessChain puts on the content. A switch
 * the project conf does not set, or a content without a project conf, takes its value from
 * DEFAULT_PROJECT_CONF.
 */
public class ConfUtil {

    /**
     * ==、!= 条件兼容老版本（null与null相等）
     */
    private static final String CONDITION_COMPATIBLE = "conditionCompatible";

    /**
     * 计算结果为null时是否保留该key
     */
    private static final String RETURN_NULL_VALUE = "returnNullValue";

    /**
     * 是否校验请求方式
     */
    private static final String VERIFY_REQUEST_MODE = "verifyRequestMode";

    /**
     * http请求是否返回新结构
     */
    private static final String RETURN_NEW_HTTP_STRUCTURE = "returnNewHttpStructure";

    /**
     * 默认项目配置，项目id不大于0时使用
     */
    public static JSONObject DEFAULT_PROJECT_CONF = new JSONObject();

    static {
        DEFAULT_PROJECT_CONF.put(CONDITION_COMPATIBLE, false);
        DEFAULT_PROJECT_CONF.put(RETURN_NULL_VALUE, false);
        DEFAULT_PROJECT_CONF.put(VERIFY_REQUEST_MODE, false);
        DEFAULT_PROJECT_CONF.put(RETURN_NEW_HTTP_STRUCTURE, false);
    }

    public static boolean isConditionCompatible(ProcessContent content) {
        return getSwitch(content, CONDITION_COMPATIBLE);
    }

    public static boolean isReturnNewHttpStructure(ProcessContent content) {
        return getSwitch(content, RETURN_NEW_HTTP_STRUCTURE);
    }

    public static boolean isReturnNullValue(ProcessContent content) {
        return getSwitch(content, RETURN_NULL_VALUE);
    }

    public static boolean isVerifyRequestMode(ProcessContent content) {
        return getSwitch(content, VERIFY_REQUEST_MODE);
    }

    /**
     * 读取开关，项目未配置时取默认配置
     */
    private static boolean getSwitch(ProcessContent content, String key) {
        JSONObject projectConf = content == null ? null : content.getProjectConf();
        Boolean value = projectConf == null ? null : projectConf.getBoolean(key);
        if (value == null) {
            value = DEFAULT_PROJECT_CONF.getBoolean(key);
        }
        return Boolean.TRUE.equals(value);
    }
}
