package com.lorrorix.common.domain;

/**
 * 表达式中的分隔符与引号
 */
public class StrSplit {

    /**
     * 逗号：参数、区间 [60,80] 与缓存key的分隔符
     */
    public static final String D = ",";

    /**
     * 单引号：表达式中的字符串引号
     */
    public static final String Y = "'";

    /**
     * 双引号，统一转换为单引号
     */
    public static final String SY = "\"";

    /**
     * 点号：路径分隔符
     */
    public static final String P = ".";

    /**
     * 点号的正则形式，用于 split
     */
    public static final String PA = "\\.";
}
