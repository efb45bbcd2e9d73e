/*
 * Resolves the step's temporary variable name for the current loop element.
 */
package com.lorrorix.lowcode.util;

import com.lorrorix.process.domain.ProcessContent;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据key工具类
 */
public class DataUtil {

    /**
     * 循环元素默认的临时变量名
     */
    private static final String DEFAULT_INPUT_KEY = "loop";

    /**
     * 循环元素放入临时变量时使用的key：节点配置的inputKey，未配置时为loop
     *
     * @param content 上下文
     * @return 临时变量key
     */
    public static String getInputKey(ProcessContent content) {
        String inputKey = content.getStepConfString("inputKey");
        // isBlank covers null, empty and whitespace-only text, so an inputKey of " " still gives
        // loop.
        if (StringUtils.isBlank(inputKey)) {
            return DEFAULT_INPUT_KEY;
        }
        return inputKey;
    }
}
