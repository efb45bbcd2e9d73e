package com.lorrorix.lowcode.util;

import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.domain.StrSplit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表达式符号处理：引号内的语法符号换为标识，计算后再还原
 * <p>
 * Every character the expression parser treats as syntax has a marker, so quoted text survives
 * whitespace removal, comment removal, statement, map and argument splitting, operator detection
 * and condition splitting. "/" covers "//"; "'" keeps an apostrophe from opening '...' text.
 * The markers for ( ) , | and &amp; are the ones ExpressionUtil writes in conditions, so
 * specialSymbolBack also restores those. No marker contains a key or another marker, so the
 * map's order does not matter.
 */
public class ExpSymbolsUtil {

    public static Map<String, String> symbolMap = new ConcurrentHashMap<String, String>();

    static {
        symbolMap.put("(", "##XKH##");
        symbolMap.put(")", "##YXKH##");
        symbolMap.put("{", "##DKH##");
        symbolMap.put("}", "##YDKH##");
        symbolMap.put(";", "##FH##");
        symbolMap.put(",", "##DH##");
        symbolMap.put(" ", "##KG##");
        symbolMap.put("=", "##DENGYH##");
        symbolMap.put("?", "##WH##");
        symbolMap.put(":", "##MH##");
        symbolMap.put("<", "##XIAOYU##");
        symbolMap.put(">", "##DAYU##");
        symbolMap.put("+", "##JIA##");
        symbolMap.put("-", "##JIAN##");
        symbolMap.put("*", "##CHENG##");
        symbolMap.put("/", "##CHU##");
        symbolMap.put("%", "##QY##");
        symbolMap.put("|", "##HUO##");
        symbolMap.put("&", "##YUN##");
        symbolMap.put("'", "##DANYH##");
    }

    /**
     * 特殊符号还原：标识换回符号，##FUND## 换回逗号，##XSYH## 换回双引号
     * <p>
     * Returns the text itself when it is blank or holds no marker.
     */
    public static String specialSymbolBack(String exp) {
        if (StringUtil.isBlank(exp)) {
            return exp;
        }
        if (exp.indexOf("##") == -1) {
            return exp;
        }
        for (Map.Entry<String, String> aMap : symbolMap.entrySet()) {
            String value = aMap.getValue();
            if (exp.indexOf(value) == -1) {
                continue;
            }
            exp = exp.replace(value, aMap.getKey());
        }
        if (exp.indexOf("##FUND##") != -1) {
            exp = exp.replace("##FUND##", StrSplit.D);
        }
        if (exp.indexOf("##XSYH##") != -1) {
            exp = exp.replace("##XSYH##", "\"");
        }
        return exp;
    }
}
