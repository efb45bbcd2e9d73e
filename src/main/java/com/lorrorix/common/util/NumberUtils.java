/*
 * Number-text checks built on one decimal pattern, plus formatNum, which narrows a BigDecimal to
 * the smallest Java type that fits.
 */
package com.lorrorix.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * 数字工具类
 */
public class NumberUtils {

    /**
     * 十进制数字：可带负号和小数部分
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * 是否数字文本，如 "12"、"-3.5"
     */
    public static boolean isNumeric(String str) {
        // The whole string must match, so 1e3, +1, .5 and 1. are all rejected, and null gives
        // false.
        return str != null && NUMBER.matcher(str).matches();
    }

    /**
     * 是否数字文本，同 isNumeric
     */
    public static boolean isNumber(String str) {
        return isNumeric(str);
    }

    /**
     * 是否按数字类型处理：数字文本且整数部分没有多余的前导0
     * <p>
     * "12" and "0.5" are numbers; "007" stays text, as a code would.
     */
    public static boolean isNumericType(String str) {
        if (!isNumeric(str)) {
            return false;
        }
        // Only the minus sign is removed before the leading-zero test, so -007 stays text while 0
        // and -0.5 are numbers.
        String unsigned = str.startsWith("-") ? str.substring(1) : str;
        return !(unsigned.length() > 1 && unsigned.charAt(0) == '0' && unsigned.charAt(1) != '.');
    }

    /**
     * 数字格式化：整数为 Integer（超出时 Long、BigInteger），小数为 Double
     * <p>
     * Trailing zeros are dropped first, so 2.50 gives 2.5 and 3.0 gives 3.
     */
    public static Object formatNum(BigDecimal value) {
        if (value == null) {
            return null;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        // A positive scale after stripping means a real fraction. 1E+3 strips to scale -3 and
        // takes the integer path as 1000.
        if (stripped.scale() > 0) {
            return stripped.doubleValue();
        }
        BigInteger integer = stripped.toBigInteger();
        // bitLength leaves out the sign bit. 2147483647 has 31 bits and stays an Integer;
        // 2147483648 has 32 and becomes a Long.
        if (integer.bitLength() < Integer.SIZE) {
            return integer.intValue();
        }
        if (integer.bitLength() < Long.SIZE) {
            return integer.longValue();
        }
        return integer;
    }
}
