/*
 * Splits and checks textual condition expressions made of parentheses, &&/|| (or single &/|) and
 * quoted literals. specialSymbolHandle encodes ( ) , | and & inside quoted literals as placeholder
 * tokens, which formatSymbolBack restores. getConditionList uses getBracketsMapping to blank out
 * grouping parentheses and then splits on the logical operators. isValid only checks that the
 * parentheses balance.
 */
package com.lorrorix.process.util;

import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ExpressionUtil {
    /**
     * No placeholder contains a special character or another placeholder, so the replacement loops
     * give the same result in any map iteration order.
     */
    public static Map<String, String> symbolMap = new ConcurrentHashMap<>();

    static {
        symbolMap.put("(", "##XKH##");
        symbolMap.put(")", "##YXKH##");
        symbolMap.put(",", "##DH##");
        symbolMap.put("|", "##HUO##");
        symbolMap.put("&", "##YUN##");
    }

    /**
     * 特殊符号替换
     */
    public static String specialSymbolReplace(String text) {
        String result = text;
        for (Map.Entry<String, String> entry : symbolMap.entrySet()) {
            String symbol = entry.getKey();
            String replaceSymbol = entry.getValue();
            result = StringUtils.replace(result, symbol, replaceSymbol);
        }
        return result;
    }

    /**
     * 特殊符号转换回去解析
     */
    public static String formatSymbolBack(String text) {
        String result = text;
        for (Map.Entry<String, String> entry : symbolMap.entrySet()) {
            String replaceSymbol = entry.getValue();
            String symbol = entry.getKey();
            result = StringUtils.replace(result, replaceSymbol, symbol);
        }
        return result;
    }

    /**
     * A pair counts as grouping when it starts the text or when the nearest non-space character
     * before it is (, & or |. Both of its characters become spaces, which keeps indices aligned
     * with the original text, while function brackets such as size( stay. For main's text this
     * yields the null check and both startsWith conditions.
     */
    public static List<String> getConditionList(String expression) {
        String processExpression = expression;
        Map<Integer, Integer> mapping = getBracketsMapping(expression);

        Set<Map.Entry<Integer, Integer>> entries = mapping.entrySet();

        Set<Map.Entry<Integer, Integer>> bracketsEntries = new HashSet<>();
        for (Map.Entry<Integer, Integer> entry : entries) {
            Integer start = entry.getKey();
            Integer end = entry.getValue();
            if (start == 0) {
                processExpression = StrUtil.replace(processExpression, start, start + 1, ' ');
                processExpression = StrUtil.replace(processExpression, end, end + 1, ' ');
                bracketsEntries.add(entry);
            } else if (start > 0) {
                String frontStr = getFrontStr(expression, start);
                if ("(".equals(frontStr) || "&".equals(frontStr) || "|".equals(frontStr)) {
                    processExpression = StrUtil.replace(processExpression, start, start + 1, ' ');
                    processExpression = StrUtil.replace(processExpression, end, end + 1, ' ');
                    bracketsEntries.add(entry);
                }
            }
        }

        processExpression = processExpression.trim();
        // Doubled operators go first; replacing & first would turn && into two separators with an
        // empty piece between them.
        processExpression = processExpression.replaceAll("&&", ",,,");
        processExpression = processExpression.replaceAll("&", ",,,");
        processExpression = processExpression.replaceAll("\\|\\|", ",,,");
        processExpression = processExpression.replaceAll("\\|", ",,,");

        return Arrays.asList(StrUtil.split(processExpression, ",,,"));
    }

    /**
     * Skips spaces leftwards and returns the first other character, or null when only spaces
     * precede it.
     */
    private static String getFrontStr(String processExpression, int index) {
        if (index < 1) {
            return null;
        }
        String frontStr = processExpression.substring(index - 1, index);
        if (" ".equals(frontStr)) {
            return getFrontStr(processExpression, index - 1);
        } else {
            return frontStr;
        }
    }

    public static void main(String[] args) {
        getConditionList("size(listAdd(list)) is not null && (datasource startsWith \"http://\" || datasource startsWith \"https://\")");
    }

    /**
     * 特殊字符处理
     */
    public static String specialSymbolHandle(String expression) {
        String replaceExpression = expression;

        // Each replacement touches one occurrence, so a repeated literal is encoded at its next
        // unencoded occurrence on each pass; a == "x|y" becomes a == "x##HUO##y".
        String[] strList = StringUtils.substringsBetween(replaceExpression, "\"", "\"");
        if (strList != null && strList.length > 0) {
            for (String str : strList) {
                String newStr = specialSymbolReplace(str);
                replaceExpression = StringUtils.replace(replaceExpression, "\"" + str + "\"", "\"" + newStr + "\"",1);
            }
        }

        return replaceExpression;
    }

    public static boolean isContainsFun(String singleExpression) {
        if (!singleExpression.contains("(") && !singleExpression.contains(")")) {
            return false;
        }
        return true;
    }

    /**
     * 校验表达式格式是否合法
     */
    public static boolean isValid(String text) {
        // A ) with an empty stack throws EmptyStackException, reported as invalid (e.g. ")("), and
        // a leftover (, as in "(a", is also invalid.
        try {
            Stack<String> chars = new Stack<>();
            String currChar;
            for (int i = 0; i < text.length(); i++) {
                currChar = text.charAt(i) + "";
                if (text.charAt(i) == '(') {
                    //如果当前字符是 ( ,就入栈
                    chars.push(currChar);
                } else if (text.charAt(i) == ')') {
                    //如果当前字符是 ),就删除栈顶字符
                    String popped = chars.pop();
                    if (popped == null) {
                        return false;
                    }
                }
            }
            //判断栈内所有元素消除后，长度变为0，则证明有效
            if (chars.size() != 0) {
                return false;
            }else {
                return true;
            }
        } catch (EmptyStackException e) {
            return false;
        }
    }

    /**
     * 获取匹配区间
     */
    public static Map<Integer, Integer> getBracketsMapping(String text) {
        // Each ( maps to null until its ) arrives, so f(a(b)) gives {1=6, 3=5}. An unmatched (
        // keeps null, and an unmatched ) makes pop throw.
        Stack stack = new Stack();
        int index;
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                stack.add(i + 1);
                map.put(i, null);
            } else if (text.charAt(i) == ')') {
                index = (int) stack.pop();
                if (index > 0) {
                    map.put(index - 1, i);
                } else if (index == 0) {
                    stack.add(0);
                }
            }
        }
        return map;
    }
}
