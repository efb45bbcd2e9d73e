/*
 * Static string checks, mostly delegating to Apache Commons Lang, where null counts as blank and
 * empty. isInteger and isNumber are pattern checks that give false for null.
 */
package com.lorrorix.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * With a single string, including null, this gives the same result as isNotBlank.
     */
    public static boolean isNoneBlank(String str) {
        return StringUtils.isNoneBlank(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /**
     * 是否整数文本，如 "12"、"-3"；位数不限
     */
    public static boolean isInteger(String str) {
        // Leading zeros and -0 pass; a plus sign or surrounding spaces do not.
        return str != null && str.matches("-?\\d+");
    }

    /**
     * 是否数字文本，如 "12"、"-3.5"
     */
    public static boolean isNumber(String str) {
        return NumberUtils.isNumeric(str);
    }

    /**
     * 从头替换，最多替换max处
     */
    public static String replace(String text, String searchString, String replacement, int max) {
        // A max of -1 means no limit and 0 replaces nothing. A null text or search string returns
        // the text unchanged.
        return StringUtils.replace(text, searchString, replacement, max);
    }
}
