/*
 * Copies a form item's value into config under the item's name and skips blank values. A Map value
 * is wrapped in a JSONObject; any other value is stored as it is.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 默认转换类
 * 普通类型
 *
 */
@Service
public class GeneralConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "general";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        // The blank test uses the text form of value, so a Map value passes whenever that text is
        // non-blank.
        if (StringUtil.isBlank(formUnit.getString("value"))) {
            return;
        }
        // Wrapping a Map keeps config entries as fastjson objects, so later code can read nested
        // keys with the JSONObject getters.
        if (formUnit.get("value") instanceof Map) {
            content.getConfig().put(formUnit.getString("name"), new JSONObject((Map) formUnit.get("value")));
        } else {
            content.getConfig().put(formUnit.getString("name"), formUnit.get("value"));
        }
    }
}
