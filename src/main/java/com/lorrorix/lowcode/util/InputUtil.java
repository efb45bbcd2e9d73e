package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.manager.CalValueManager;
import com.lorrorix.lowcode.manager.MappingValueManager;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 节点输入
 * <p>
 * A step's input is the variable that its conf names under "inputKey". Mapping sections of the
 * conf (params, headers, body, cacheValue, ...) are evaluated with MappingValueManager.
 */
@Component
public class InputUtil {

    /**
     * 数字常量
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    @Resource
    private MappingValueManager mappingValueManager;

    @Resource
    private CalValueManager calValueManager;

    @Resource
    private VariableUtil variableUtil;

    /**
     * 节点的输入：inputKey配置的变量值，未配置时为null
     */
    public Object getData(ProcessContent content) {
        return getData(content, content.getStepConfString("inputKey"));
    }

    /**
     * 取变量或常量的值
     * <p>
     * 'text' and "text" give the text between the quotes, true and false a Boolean, null gives
     * null, a number gives the number. Anything else is a name or a dotted path resolved by
     * ProcessContent.getValue, null when it does not resolve.
     *
     * @param content 上下文
     * @param exp     变量路径或常量
     * @return 值
     */
    public Object getData(ProcessContent content, String exp) {
        if (exp == null) {
            return null;
        }
        String key = exp.trim();
        if (key.isEmpty()) {
            return null;
        }
        if (key.length() > 1 && (isQuoted(key, '\'') || isQuoted(key, '"'))) {
            return key.substring(1, key.length() - 1);
        }
        if ("true".equals(key) || "false".equals(key)) {
            return Boolean.valueOf(key);
        }
        if ("null".equals(key)) {
            return null;
        }
        if (NUMBER_PATTERN.matcher(key).matches()) {
            return toNumber(key);
        }
        return content.getValue(key);
    }

    /**
     * 循环的输入集合：inputKey配置的变量值，不是集合时为null
     */
    public List getList(ProcessContent content) {
        Object data = getData(content);
        if (data instanceof List) {
            return (List) data;
        }
        if (data instanceof Object[]) {
            return Arrays.asList((Object[]) data);
        }
        return null;
    }

    /**
     * 计算节点配置中的一个值
     * <p>
     * An object is a mapping evaluated by MappingValueManager; any other value is evaluated as
     * one mapping value (a 'literal', a variable, a function call). Null when the key is absent.
     *
     * @param content 上下文
     * @param confKey 节点配置key，如 cacheValue
     * @return 计算结果
     */
    public Object getHandleData(ProcessContent content, String confKey) throws BizException {
        Object conf = content.getStepConf(confKey);
        if (conf == null) {
            return null;
        }
        if (conf instanceof JSONObject) {
            return mappingValueManager.mappingValue(content, (JSONObject) conf);
        }
        if (conf instanceof String) {
            conf = variableUtil.calVar(content, (String) conf);
        }
        return calValueManager.doCalValue(content, new MappingContent(), conf);
    }

    /**
     * 计算节点配置中的一个映射对象，如 params、headers、body
     *
     * @param content 上下文
     * @param confKey 节点配置key
     * @return 映射结果，未配置时为null
     */
    public Map<String, Object> getHandleObject(ProcessContent content, String confKey) throws BizException {
        return mappingValueManager.mappingValue(content, confKey);
    }

    private static boolean isQuoted(String text, char quote) {
        return text.charAt(0) == quote && text.charAt(text.length() - 1) == quote;
    }

    /**
     * 数字常量：整数为Integer或Long，其他为BigDecimal
     */
    private static Object toNumber(String text) {
        BigDecimal number = new BigDecimal(text);
        if (number.scale() <= 0) {
            try {
                long value = number.longValueExact();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return (int) value;
                }
                return value;
            } catch (ArithmeticException e) {
                return number;
            }
        }
        return number;
    }
}
