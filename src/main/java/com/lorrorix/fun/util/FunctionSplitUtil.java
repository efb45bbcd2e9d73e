package com.lorrorix.fun.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数参数拆分
 */
public class FunctionSplitUtil {

    private static final String FUND = "##FUND##";

    /**
     * 按本层的 ##FUND## 拆分参数，嵌套函数的参数保持完整
     * <p>
     * Separators inside brackets or inside '...' text (where \' does not close it) are kept.
     * Example: "1##FUND##add(2##FUND##3)" gives ["1", "add(2##FUND##3)"]; an empty text gives [].
     */
    public static List<String> getParamList(String param) {
        List<String> paramList = new ArrayList<>();
        if (param == null || param.isEmpty()) {
            return paramList;
        }
        int depth = 0;
        boolean inQuote = false;
        int start = 0;
        int i = 0;
        while (i < param.length()) {
            char s = param.charAt(i);
            if (s == '\'' && (i == 0 || param.charAt(i - 1) != '\\')) {
                inQuote = !inQuote;
            } else if (!inQuote && s == '(') {
                depth++;
            } else if (!inQuote && s == ')') {
                depth--;
            } else if (!inQuote && depth == 0 && param.startsWith(FUND, i)) {
                paramList.add(param.substring(start, i));
                i += FUND.length();
                start = i;
                continue;
            }
            i++;
        }
        paramList.add(param.substring(start));
        return paramList;
    }
}
