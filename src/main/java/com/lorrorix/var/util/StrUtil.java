package com.lorrorix.var.util;

import com.lorrorix.common.util.StringUtil;

/**
 * 字符串工具类
 */
public class StrUtil {

    public static boolean isBlank(String str) {
        return StringUtil.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtil.isNotBlank(str);
    }
}
