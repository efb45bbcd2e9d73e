package com.lorrorix.process.util.domain;

/**
 * 分隔符
 */
public class StrSplit {

    /**
     * 逗号，同 common.domain.StrSplit.D
     */
    public static final String D = com.lorrorix.common.domain.StrSplit.D;
}
