/*
 * Carries one form item (formUnit) into a converter and the config object that converter writes
 * its output keys into. Nested converters reuse one instance, swapping formUnit for each child
 * while config keeps collecting results.
 */
package com.lorrorix.manager.node.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 表单转换内容
 *
 */
@Data
public class FormConvertContent {
    /**
     * 表单项
     */
    private JSONObject formUnit;

    /**
     * Output map shared by every converter that runs against this content; keys are item names or
     * fixed keys.
     */
    private JSONObject config;

    public JSONObject getFormUnit() {
        return formUnit;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * 设置表单项数据
     * @param formUnit 表单项数据
     */
    public void setFormUnit(JSONObject formUnit) {
        this.formUnit = formUnit;
    }

    /**
     * 设置配置信息
     * @param config 配置信息
     */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

}
