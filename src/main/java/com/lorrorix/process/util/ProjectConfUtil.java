/*
 * Reads array-valued entries of a run's project configuration, giving null when the content
 * carries no project configuration.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 项目全局配置读取
 */
public class ProjectConfUtil {

    /**
     * 获取项目配置中的数组配置，如 errorType：[{code,name,status}]
     *
     * @param content 上下文
     * @param key     配置key
     * @return 数组配置，项目配置或该key不存在时为null
     */
    public static Object getArrayGlobalConf(ProcessContent content, String key) {
        JSONObject projectConf = content.getProjectConf();
        if (projectConf == null) {
            return null;
        }
        // For a key that is absent, getJSONArray gives null.
        return projectConf.getJSONArray(key);
    }
}
