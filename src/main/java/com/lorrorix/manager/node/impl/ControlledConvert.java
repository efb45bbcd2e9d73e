/*
 * Converts a form item whose nested fields depend on a chosen control value. The item's ctlValue
 * picks one entry of ctlOptions by optName, and each item of that entry's optConfig is dispatched
 * to the converter FormConvertUtil returns for its type. Results gather in a fresh config and are
 * then merged into the caller's config, so nested keys sit flat beside the parent's keys.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.FormConvertUtil;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 受控转换类
 *
 */
@Service
public class ControlledConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "controlled";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        // A blank ctlValue means no option is chosen, so nothing is written.
        if (StringUtil.isBlank(formUnit.getString("ctlValue"))) {
            return;
        }
        JSONArray ctlOptions = formUnit.getJSONArray("ctlOptions");
        JSONArray optConfig  = new JSONArray();
        for (Object ctlOption : ctlOptions) {
            JSONObject ctlOptionJson = new JSONObject((Map) ctlOption);
            // If several options share the name, the last match wins; with no match, or a match
            // without optConfig, nothing is added.
            if (formUnit.getString("ctlValue").equals(ctlOptionJson.getString("optName"))) {
                optConfig = ctlOptionJson.getJSONArray("optConfig");
            }
        }
        if (optConfig == null) {
            return;
        }

        FormConvertContent subContent   = new FormConvertContent();
        // The true flag makes the JSONObject keep insertion order, so merged keys follow the
        // optConfig order.
        subContent.setConfig(new JSONObject(true));
        for (Object o : optConfig) {
            JSONObject optConfigJson = new JSONObject((Map) o);
            // One sub-content serves every child; only formUnit is swapped, and each child's
            // converter adds to the same config.
            subContent.setFormUnit(optConfigJson);
            IFormConvert formConvert = FormConvertUtil.getFormConvert(optConfigJson.getString("type"));
            formConvert.doConvert(subContent);
        }
        // putAll overwrites keys the parent config already holds, e.g. a child named a replaces an
        // earlier a.
        content.getConfig().putAll(subContent.getConfig());
    }
}
