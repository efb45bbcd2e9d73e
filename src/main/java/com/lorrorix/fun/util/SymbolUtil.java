package com.lorrorix.fun.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 函数符号处理
 * <p>
 * Markers used while a call text is split into its name and parameters. "(" and ")" map to ZKH and
 * YKH, the markers the call patterns fun ZKH parm YKH look for.
 */
public class SymbolUtil {
    /**
     * The two characters \' (backslash, single quote), encoded as DYH.
     */
    private static final String XD = "\\'";

    public static String ZKH = "##ZKH##";
    public static String YKH = "##YKH##";
    public static String DYH = "##DYH##";
    /**
     * A comma inside '...' text, so splitting the parameters on commas keeps it.
     */
    public static String TJ = "##TJ##";

    public static Map<String, String> symbolMap = new ConcurrentHashMap<String, String>();

    static {
        symbolMap.put("(", ZKH);
        symbolMap.put(")", YKH);
        symbolMap.put(",", TJ);
        symbolMap.put(XD, DYH);
    }

    /**
     * 方法转符号：第一个 ( 与最后一个字符分别换为 ZKH 与 YKH
     * <p>
     * The text must contain "(" and end with ")", as FunctionUtil.isFunExp checks first. Example:
     * "f(a,'b')" gives "f##ZKH##a,'b'##YKH##".
     */
    public static String escape(String exp) {
        if (exp.indexOf(XD) != -1) {
            exp = exp.replace(XD, DYH);
        }
        int index = exp.indexOf("(");
        StringBuilder expSb = new StringBuilder(exp.substring(0, index));
        expSb.append(symbolMap.get("("));
        String mid = exp.substring(index + 1, exp.length() - 1);
        expSb.append(mid).append(symbolMap.get(")"));
        return expSb.toString();
    }

    /**
     * 处理'转义：\' 换为 DYH，'...' 中的逗号换为 TJ
     * <p>
     * Example: "'a,b',c" gives "'a##TJ##b',c".
     */
    public static String yhHandle(String exp) {
        if (exp.indexOf("'") == -1) {
            return exp;
        }
        if (exp.indexOf(XD) != -1) {
            exp = exp.replace(XD, DYH);
        }
        Matcher matcher = Pattern.compile("'(.*?)'").matcher(exp);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String group = matcher.group(1).replace(",", TJ);
            matcher.appendReplacement(sb, Matcher.quoteReplacement("'" + group + "'"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
