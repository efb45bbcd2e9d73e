/*
 * Computes and stores the value of one LorrorixExp. doCalValue takes the same steps in order: it
 * snapshots the mapping result into _thisHandle when asked, evaluates the value, and stores the
 * result in the mapping and in the content's temp data. Evaluation replaces symbols and returns
 * literals directly. Function expressions go to FunManager, and variable names are read from the
 * ProcessContent. SyntaxValueManager extends this class and overrides the three-argument
 * doCalValue.
 */
package com.lorrorix.lowcode.exp.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.util.ObjectUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.lowcode.exp.domain.LorrorixExp;
import com.lorrorix.lowcode.exp.util.FunSymbolUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 常见的数据计算结果
 *
 * @className: ValueManager
 */
@Service
public class ValueManager {
    @Resource
    private FunManager funManager;


    /**
     * 产生计算结果
     **/
    public void doCalValue(LorrorixExp lorrorixExp) throws BizException {
        // The three-argument doCalValue is called virtually, so on a SyntaxValueManager instance
        // its override runs instead.
        ProcessContent content = lorrorixExp.getContent();
        // 数据
        MappingContent mappingContent = lorrorixExp;

        // 产生_thisHandle存储数据
        initThisHandle(lorrorixExp);

        // 值处理
        Object value = lorrorixExp.getObjectValue();

        // 计算结果
        Object reValue = doCalValue(content, mappingContent, value);


        // 输入结果
        doPutValue(lorrorixExp, reValue);
    }


    /**
     * 仅仅是计算结果
     **/
    public Object getCalValue(LorrorixExp lorrorixExp) throws BizException {
        // This evaluates without storing, so neither the mapping nor the temp data changes.
        ProcessContent content = lorrorixExp.getContent();
        // 数据
        MappingContent mappingContent = lorrorixExp;

        // 产生_thisHandle存储数据
        initThisHandle(lorrorixExp);

        // 值处理
        Object value = lorrorixExp.getObjectValue();

        // 计算结果
        return doCalValue(content, mappingContent, value);
    }

    // 返回结果进行存档
    public void doPutValue(LorrorixExp lorrorixExp, Object reValue) {

        ProcessContent content = lorrorixExp.getContent();
        // 数据
        MappingContent mappingContent = lorrorixExp;
        // name信息
        String key = lorrorixExp.getKey();

        // 是否与前面的语句强关联
        Boolean relevant = (Boolean)content.getStepConf("dependOnTheFront");
        // Null results are kept only if configuration allows null values. Here the key is used as
        // given, with no variable resolution.
        if (reValue != null || ConfUtil.isReturnNullValue(content)) {
            mappingContent.put(key, reValue);

            // 删除_thisHandle中的_void数据
            if (!Boolean.FALSE.equals(relevant)) {
                // Only an explicit FALSE for dependOnTheFront skips the temp record. Filtering
                // happens after the mapping put, so only the temp copy loses void keys.
                reValue = filterVoid(key, reValue);
                content.addTempAndRecordKey(mappingContent, key, reValue);
            }
        }
    }

    // 存储当前结果
    private void initThisHandle(LorrorixExp lorrorixExp) {
        // A snapshot is taken only when the syntax tree flagged a _thisHandle reference.
        if (!lorrorixExp.isHasThisHandle()) {
            return;
        }

        ProcessContent content = lorrorixExp.getContent();
        MappingContent mappingContent = lorrorixExp;

        // 深拷贝失败时使用原结果
        JSONObject thisJson = null;
        try {
            // On a copy failure the live mapping result is shared, so later puts show through in
            // _thisHandle.
            thisJson = ObjectUtil.cloneByStream(mappingContent.getMappingResult());
        } catch (Throwable e) {
            thisJson = mappingContent.getMappingResult();
        }

        content.addTempData("_thisHandle", thisJson);
    }

    // _thisHandle输出结果中没有 _void变量
    private Object filterVoid(String key, Object param) {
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
            // Any key containing void is removed. For example, {"x":1,"void":2} becomes {"x":1} in
            // a new map.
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
    public Object doCalValue(ProcessContent content, MappingContent mappingContent, Object value)
            throws BizException {
        // 符号替换
        value = FunSymbolUtil.yhReplace(value);

        // 判断value的类类型
        // value是常见的类型,包括字符串等等
        Object commonData = getCommonType(value);
        // A non-null literal is returned directly, and null means evaluation is still needed.
        if (commonData != null) {
            return commonData;
        }

        // 不是字符串,则不计算
        if (!(value instanceof String)) {
            // JSON values and null end here as null.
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
     *</pre>
     */
    private Object getCommonType(Object value) {

        // JSON values are never treated as literals.
        if (value instanceof JSON) {
            return null;
        }

        if (value instanceof String) {
            String str = (String)value;
            // Blank text maps to an empty string before the substring calls, which would fail on
            // an empty input.
            if (StringUtil.isBlank(str)) {
                return "";
            }
            // 第一个是否是"
            String firstSub = str.substring(0, 1);
            // 最后一个是否是"
            String endSub = str.substring(str.length() - 1);
            // Text wrapped on both ends by StrSplit.Y loses those two characters. A lone marker
            // character fails the length check.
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
            if (isVariable(str)) {
                // Variable-shaped text returns null so calExpression reads it from the content.
                return null;
            }
            // There is no number parsing here, so numeric text stays a String.
            return str;
        }

        // Non-string values other than JSON pass through unchanged.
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
        // Text that StringUtil.isNumber accepts is never a variable, so getCommonType returns it
        // as literal text.
        if (StringUtil.isNumber(str)) {
            return result;
        }
        // Commas on both sides make only whole keywords match. For example, ,false, is found,
        // while ,false2, is not.
        StringBuilder keySb = new StringBuilder(",");
        keySb.append(str).append(",");
        // 2、特殊的字符不当做变量中
        if (keyword.indexOf(keySb.toString()) != -1) {
            return result;
        }

        // The pattern allows letters, digits, underscore and dot, so order.id qualifies but
        // order-id does not.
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
            // This evaluates the function against the content and the mapping being built.
            return funManager.functionExpression(content, mappingContent, key);
        }

        // Non-function text reaching here is read from the content as a variable path.
        return content.getValue(key);
    }

    /**
     * The regex rejects - and :, so a001-1 and a001:1 print false. true1.erere passes both the
     * keyword check and the pattern.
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
