package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSON;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 变量替换
 * <p>
 * A variable is written ${path}, where path is a name or a dotted path that ProcessContent.getValue
 * resolves. Code text of the expression language carries the same variable as
 * ##VAR##path##VARS##, and both forms are replaced. A variable whose value is null is left as it
 * is, so cleanVar can later turn it into a plain name.
 */
@Component
public class VariableUtil implements IVariableUtil {

    /**
     * ${path} 或 ##VAR##path##VARS##
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(.+?)}|##VAR##(.+?)##VARS##");

    /**
     * 去掉变量标记，只留下变量名，如 ${a.b} 变为 a.b
     *
     * @param text 文本
     * @return 去掉标记后的文本
     */
    public static String cleanVar(String text) {
        return replaceVars(text, (name, marked) -> name);
    }

    /**
     * 替换赋值key中的变量，规则与calVar相同
     */
    public String calRepVar(ProcessContent content, String key) {
        return calVar(content, key);
    }

    /**
     * 将文本中的变量替换为上下文中的值
     * <p>
     * A text value goes in as it is, a map or a list as JSON text, anything else by toString.
     */
    @Override
    public String calVar(ProcessContent content, String text) {
        return replaceVars(text, (name, marked) -> {
            Object value = content.getValue(name);
            return value == null ? marked : toText(value);
        });
    }

    /**
     * 将文本中的每个变量标记替换为 replacement(变量名, 标记原文) 的结果
     */
    private static String replaceVars(String text, BiFunction<String, String, String> replacement) {
        if (text == null || (text.indexOf("${") == -1 && text.indexOf("##VAR##") == -1)) {
            return text;
        }
        Matcher matcher = VAR_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(name.trim(), matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 取节点配置的值并替换变量，非文本的配置转为文本
     */
    @Override
    public String calVarInConf(ProcessContent content, String confKey) {
        Object value = content.getStepConf(confKey);
        if (value == null) {
            return null;
        }
        return calVar(content, toText(value));
    }

    /**
     * 值转为文本
     */
    private static String toText(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection) {
            return JSON.toJSONString(value);
        }
        return value.toString();
    }
}
