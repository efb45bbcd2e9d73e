/*
 * Turns one mapping configuration value into its result and stores it in the mapping content. A
 * value first passes getCommonType. Blank strings, strings wrapped in StrSplit.Y and plain
 * literals are returned directly. Function expressions, variable-like names and JSON values come
 * back as null. Only a string that came back null is then trimmed and resolved by calExpression,
 * either through FunctionUtil or by lookup in the process content. The four-argument doCalValue
 * also decides whether the result is stored and whether it is recorded as a temporary key on the
 * process content.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSON;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * @Description 处理计算值
 */
@Service
public class CalValueManager {
    @Resource
    private FunctionUtil functionUtil;

    /**
     * 处理数据映射的值，得到内容并记录临时变量列表
     */
    public void doCalValue(ProcessContent content, MappingContent mappingContent, String key, Object value) throws BizException {
        // A missing dependOnTheFront setting counts as true; only an explicit false skips
        // recording the key as a temporary below.
        Boolean relevant = (Boolean) content.getStepConf("dependOnTheFront");
        Object reValue = doCalValue(content, mappingContent, value);

        // A null result is stored only when ConfUtil.isReturnNullValue allows it for this content;
        // otherwise the key is left out of the mapping content and nothing is recorded.
        if ((reValue != null) || (ConfUtil.isReturnNullValue(content))) {
            mappingContent.put(key, reValue);
            if (!Boolean.FALSE.equals(relevant)) {
                //记录以方便后面进行临时变量的移除
                content.addTempAndRecordKey(mappingContent, key, reValue);
            }
        }
    }

    /**
     * 处理数据映射的固定值
     */
    public Object doCalValue(ProcessContent content, MappingContent mappingContent, Object value) throws BizException {
        // Literal values end here; a null from getCommonType means a real null, a JSON value, or a
        // string that still has to be evaluated.
        Object commonData = getCommonType(value);
        if (commonData != null) {
            return commonData;
        }

        // JSON values and null reach this point and give null as the result.
        if (!(value instanceof String)) {
            return null;
        }
        String valueStr = (String) value;
        // Trimming happens only on this evaluating path; strings that getCommonType returns as
        // literals keep their surrounding spaces.
        valueStr = valueStr.trim();
        return calExpression(content, mappingContent, valueStr);
    }

    /**
     * 处理数据映射的固定值，过滤常见的类型，
     */
    private Object getCommonType(Object value) {
        if (value instanceof JSON) {
            return null;
        }
        if (value instanceof String) {
            String str = (String) value;
            // Blank input yields an empty string, which also keeps the substring calls below from
            // running on an empty string.
            if (StringUtil.isBlank(str)) {
                return "";
            }
            String firstSub = str.substring(0, 1);
            String endSub = str.substring(str.length() - 1, str.length());
            // The length check stops a lone StrSplit.Y character from matching as both ends, where
            // substring(1, 0) would throw; a value made of exactly two markers gives the empty
            // string.
            if (StrSplit.Y.equals(firstSub) && StrSplit.Y.equals(endSub) && str.length() > 1) {
                //看作是字符串
                return str.substring(1, str.length() - 1);
            }
            if (FunctionUtil.isFunExp(str)) {
                //表达式，需要使用前面返回
                return null;
            }
            // Such names are later looked up in the process content by calExpression; a string
            // failing both checks is kept as literal text.
            if (isVariable(str)) {
                //可以作为一个变量使用，那么先暂时使用null标识
                return null;
            }
            return str;
        }
        // Numbers, booleans and other values that are neither strings nor JSON are used as they
        // are.
        return value;
    }

    /**
     * 判断是否可以作为一个变量使用
     * 例如是：
     * no
     * 1_no
     * a001
     */
    private static String keyword = ",true,false,";

    /**
     * Numbers and the keywords true/false are not variables. For example, "121212", "2.5" and
     * "true" give false, "true1" and "true1.erere" give true, and "a001:1" gives false.
     */
    public static boolean isVariable(String str) {
        boolean result = false;
        //先识别数字
        if (StringUtil.isNumber(str)) {
            //数字
            return result;
        }

        // Wrapping the candidate in commas makes the keyword test a whole-word match: "true"
        // becomes ",true," and is found, while "true1" becomes ",true1," and is not.
        StringBuilder keySb = new StringBuilder(",");
        keySb.append(str).append(",");
        if (keyword.indexOf(keySb.toString()) != -1) {
            //不是字符串，而是关键字
            return result;
        }
        //由字母、数字、下划线和点组成
        if (str != null && !"".equals(str) && str.matches("^[0-9a-zA-Z_.]{1,}$")) {
            // The pattern needs one or more letters, digits, underscores or dots and nothing else,
            // so "a001-1" fails on the hyphen and stays false.
            result = true;
        }
        return result;
    }


    /**
     * 处理表达式或取值。
     */
    private Object calExpression(ProcessContent content, MappingContent mappingContent, String key) throws BizException {
        // Function expressions are evaluated with the mapping content passed along; any other
        // string is treated as a key and read from the process content.
        if (FunctionUtil.isFunExp(key)) {
            return functionUtil.functionExpression(content, mappingContent, key);
        } else {
            return content.getValue(key);
        }
    }


    /**
     * Prints each sample followed by its isVariable result; "a001AA981_2323AAA" prints true, while
     * both "a001-1" samples print false because of the hyphen.
     */
    public static void main(String[] args) {
        String str = "a001-1";
        boolean re = isVariable(str);
        System.out.println(str + re);
        str = "a001AA981_2323AAA";
        re = isVariable(str);
        System.out.println(str + re);
        str = "a001-1";
        re = isVariable(str);
        System.out.println(str + re);
        str = "a001:1";
        re = isVariable(str);
        System.out.println(str + re);
        str = "121212";
        re = isVariable(str);
        System.out.println(str + re);
        str = "true1";
        re = isVariable(str);
        System.out.println(str + re);
        str = "true1.erere";
        re = isVariable(str);
        System.out.println(str + re);
    }
}
