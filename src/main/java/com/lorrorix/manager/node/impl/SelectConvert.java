/*
 * Stores a select item's chosen value in config under its name. valueData wins over value when
 * valueData is present and non-blank.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 选择转换类
 *
 */
@Service
public class SelectConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "select";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        // Only value is checked here, so an item with a blank value is skipped even when valueData
        // is set.
        if (StringUtil.isBlank(formUnit.getString("value"))) {
            return;
        }
        Object value = formUnit.get("value");
        Object valueData = formUnit.get("valueData");
        // For example, value cn with valueData {code:cn} stores the object, while an empty
        // valueData keeps cn.
        if ((null != valueData) && StringUtil.isNotBlank(valueData.toString())) {
            value = valueData;
        }
        // A Map result is wrapped as a JSONObject; strings, numbers and lists are stored
        // unchanged.
        if (value instanceof Map) {
            content.getConfig().put(formUnit.getString("name"), new JSONObject((Map) value));
        } else {
            content.getConfig().put(formUnit.getString("name"), value);
        }
    }
}
