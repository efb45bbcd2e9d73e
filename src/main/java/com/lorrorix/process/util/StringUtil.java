package com.lorrorix.process.util;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        return com.lorrorix.common.util.StringUtil.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return com.lorrorix.common.util.StringUtil.isNotBlank(str);
    }
}
