/*
 * Computes and stores the value of one SyntaxExp, adding variable substitution, number parsing and
 * key resolution to ValueManager. doCalValue snapshots the prior mapping result as _thisHandle
 * when the tree asks for it, evaluates the expression value and then stores it via doPutValue.
 * Evaluation substitutes variables into strings and replaces symbols. It then classifies literals
 * such as quoted text, booleans and numbers, and resolves anything else either as a function call
 * through FunManager or as a variable looked up in the ProcessContent.
 */
package com.lorrorix.lowcode.exp.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.util.ObjectUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.util.FunSymbolUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 常见的数据计算结果
 */
@Service
public class SyntaxValueManager extends ValueManager {
    @Resource
    private VariableUtil variableUtil;
    @Resource
    private FunManager funManager;


    /**
     * 产生计算结果
     **/
    public void doCalValue(SyntaxExp exp) throws BizException {
        // The ordering is snapshot, then evaluate, then store, so _thisHandle reflects results
        // before this statement.
        ProcessContent content = exp.getContent();
        // 数据
        MappingContent mappingContent = exp;

        // 产生_thisHandle存储数据
        initThisHandle(exp);

        // 值处理
        Object value = exp.getObjectValue();

        // 计算结果
        Object reValue = doCalValue(content, mappingContent, value);


        // 输入结果
        doPutValue(exp, reValue);
    }


    /**
     * 仅仅是计算结果
     **/
    public Object getCalValue(SyntaxExp exp) throws BizException {
        // This is the same as doCalValue without the store, so the mapping result and temp data
        // are not updated with the computed value.
        ProcessContent content = exp.getContent();
        // 数据
        MappingContent mappingContent = exp;

        // 产生_thisHandle存储数据
        initThisHandle(exp);

        // 值处理
        Object value = exp.getObjectValue();

        // 计算结果
        return doCalValue(content, mappingContent, value);
    }

    // 返回结果进行存档
    public void doPutValue(SyntaxExp exp, Object reValue) {

        ProcessContent content = exp.getContent();
        // 数据
        MappingContent mappingContent = exp;
        // name信息
        String key = exp.getKey();
        // The key may itself contain variables, and it is resolved against the content before
        // storing.
        key = variableUtil.calRepVar(exp.getContent(), key);

        // 是否与前面的语句强关联
        Boolean relevant = (Boolean)content.getStepConf("dependOnTheFront");
        // A null result is stored only when configuration allows null values; otherwise it is
        // dropped.
        if (reValue != null || ConfUtil.isReturnNullValue(content)) {
            mappingContent.put(key, reValue);

            // 删除_thisHandle中的_void数据
            if (!Boolean.FALSE.equals(relevant)) {
                // This filters after the mapping put, so the mapping result keeps void keys and
                // only the temp copy loses them.
                reValue = filterVoid(key, reValue);
                content.addTempAndRecordKey(mappingContent, key, reValue);
            }
        }
    }

    // 存储当前结果
    private void initThisHandle(SyntaxExp exp) {
        if (!exp.isHasThisHandle()) {
            return;
        }

        ProcessContent content = exp.getContent();
        MappingContent mappingContent = exp;

        // 深拷贝失败时使用原结果
        JSONObject thisJson = null;
        try {
            // A stream deep copy keeps later puts from changing the snapshot. If copying throws,
            // the live result object is used, and later puts will change it.
            thisJson = ObjectUtil.cloneByStream(mappingContent.getMappingResult());
        } catch (Throwable e) {
            thisJson = mappingContent.getMappingResult();
        }

        content.addTempData("_thisHandle", thisJson);
    }

    // _thisHandle输出结果中没有 _void变量
    private Object filterVoid(String key, Object param) {
        // Only the _thisHandle key is filtered, and only when its value is a Map.
        if (!"_thisHandle".equals(key)) {
            return param;
        }
        if (param == null) {
            return null;
        }
        Map<String, Object> pa = null;
        if (!(param instanceof Map)) {
            return param;
        }

        pa = (Map)param;
        Map<String, Object> re = new HashMap<>();
        for (Map.Entry<String, Object> aMap : pa.entrySet()) {
            String mapKey = aMap.getKey();
            // This drops any key containing void anywhere. For example, {"a":1,"_void1":2} becomes
            // {"a":1}. A new HashMap is returned, so the source map is not changed.
            if (mapKey.indexOf("void") != -1) {
                continue;
            }
            Object value = aMap.getValue();
            re.put(mapKey, value);
        }
        return re;
    }

    /**
     * <pre>
     *  计算结果
     *</pre>
     *
     * @param content
     * @param mappingContent
     * @param value
     * @throws BizException
     */
    @Override
    public Object doCalValue(ProcessContent content, MappingContent mappingContent, Object value)
            throws BizException {
        // 转化入 将变量填入其中
        if (value instanceof String) {
            // Substitution runs only for strings, before symbol replacement and classification.
            value = variableUtil.calVar(content, value + "");
        }

        // 符号替换
        value = FunSymbolUtil.yhReplace(value);

        // 判断value的类类型
        // value是常见的类型,包括字符串等等
        Object commonData = getCommonType(value);
        // A non-null result here is final, and null means the value still needs evaluation.
        if (commonData != null) {
            return commonData;
        }

        // 不是字符串,则不计算
        if (!(value instanceof String)) {
            // JSON values and null reach this point and yield null.
            return null;
        }

        // value
        String valueStr = (String)value;
        valueStr = valueStr.trim();

        return calExpression(content, mappingContent, valueStr);
    }

    /**
     * <pre>
     *  基础值的获取
     *2、进行之符串解析
     *</pre>
     */
    private Object getCommonType(Object value) {

        // This returns null for JSON values, so doCalValue ends with null for them too.
        if (value instanceof JSON) {
            return null;
        }

        if (value instanceof String) {
            String str = (String)value;
            // Blank text gives an empty string, which keeps the substring calls below from failing
            // on an empty input.
            if (StringUtil.isBlank(str)) {
                return "";
            }
            // 第一个是否是"
            String firstSub = str.substring(0, 1);
            // 最后一个是否是"
            String endSub = str.substring(str.length() - 1);
            // The length check rejects a single marker character, so it falls through instead of
            // becoming an empty string.
            if (StrSplit.Y.equals(firstSub) && StrSplit.Y.equals(endSub) && str.length() > 1) {
                return str.substring(1, str.length() - 1);
            }
            // 判断是否是函数
            if (FunctionUtil.isFunExp(str)) {
                // Function text returns null so calExpression evaluates it.
                return null;
            }
            if (isBoolean(str)) {
                return Boolean.valueOf(str);
            }

            // Number text becomes a number here, e.g. "42" gives 42, "2.5" gives 2.5 and
            // "3000000000" a Long.
            if (StringUtil.isNumber(str)) {

                return NumberUtils.formatNum(new BigDecimal(str));
            }
            // Variable-shaped text returns null so it is looked up in the content; other text,
            // such as a-b, is returned as a literal string.
            if (isVariable(str)) {
                return null;
            }
            return str;
        }

        // Non-string, non-JSON values, such as an Integer, are returned unchanged.
        return value;
    }

    // 过滤关键字
    private static String keyword = ",true,false,";

    public static boolean isBoolean(String str) {
        if ("true".equals(str) || ("false".equals(str))) {
            return true;
        }
        return false;
    }

    /**
     * 非数字,不包括special字符，则为对象
     */
    public static boolean isVariable(String str) {
        // 1、数字类型不返回为变量中
        boolean result = false;
        if (StringUtil.isInteger(str)) {
            return result;
        }
        // Commas on both sides match only whole keywords. For example, true becomes ,true, and is
        // found, while true1 becomes ,true1, and is not.
        StringBuilder keySb = new StringBuilder(",");
        keySb.append(str).append(",");
        // 2、特殊的字符不当做变量中
        if (keyword.indexOf(keySb.toString()) != -1) {
            return result;
        }

        // The pattern allows letters, digits, underscore and dot, so a dotted path like a.b counts
        // as a variable, but a-b or a:b does not.
        if (str != null && !"".equals(str) && str.matches("^[0-9a-zA-Z_.]{1,}$")) {
            result = true;
        }
        return result;
    }

    /**
     * <pre>
     *  函数表达式则计算函数,否则取变量值
     *</pre>
     */
    private Object calExpression(
            ProcessContent content, MappingContent mappingContent, String key)
            throws BizException {

        // 是函数表达式
        if (FunctionUtil.isFunExp(key)) {
            // This evaluates the function with access to the mapping being built.
            return funManager.functionExpression(content, mappingContent, key);
        }

        // Anything else reaching here is treated as a variable path read from the content.
        return content.getValue(key);
    }

    /**
     * The regex rejects - and :, so a001-1 and a001:1 print false. true1 and true1.erere pass both
     * the keyword check and the pattern.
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
