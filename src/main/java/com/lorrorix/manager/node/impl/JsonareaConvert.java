/*
 * Stores a JSON text-area item in config under its name. A Map value is wrapped as a JSONObject,
 * and text that starts with { after trimming is parsed into an order-keeping JSONObject. Any other
 * text is kept as the trimmed string.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * JSON转换类
 *
 */
@Service
public class JsonareaConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "jsonarea";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        if (StringUtil.isBlank(formUnit.getString("value"))) {
            return;
        }
        if (formUnit.get("value") instanceof Map) {
            content.getConfig().put(formUnit.getString("name"), new JSONObject((Map) formUnit.get("value")));
        } else {
            // Trimming first lets leading whitespace before { still count as an object, e.g. "
            // {"a":1}" becomes {a:1}.
            String value = formUnit.get("value").toString().trim();
            String valueSb = value.substring(0, 1);
            if ("{".equals(valueSb)) {
                // Feature.OrderedField keeps the keys in the order they appear in the text.
                content.getConfig().put(formUnit.getString("name"), JSONObject.parseObject(value, Feature.OrderedField));
            } else {
                // Text starting with [ (an array) is not parsed and stays a string.
                content.getConfig().put(formUnit.getString("name"), value);
            }
        }
    }
}
