/*
 * Reads a sub-module selection and writes its code and projectId into config. It uses the fixed
 * keys lowcodeModule and lowcodeProjectId rather than the item's name.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 子模块选择器转换类
 *
 */
@Service
public class SubModuleSelectorConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "subModuleSelector";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        if (StringUtil.isBlank(formUnit.getString("subModuleInfo"))) {
            return;
        }
        // A subModuleInfo that is not a Map, such as plain text, writes nothing.
        if (formUnit.get("subModuleInfo") instanceof Map) {
            JSONObject subModuleInfo = new JSONObject((Map) formUnit.get("subModuleInfo"));
            Object code = subModuleInfo.get("code");
            Object projectId = subModuleInfo.get("projectId");
            // It falls back to the nested module object only when both top-level fields are null.
            // If just one is present, the other is stored as null.
            if (code == null && projectId == null) {
                JSONObject module = subModuleInfo.getJSONObject("module");
                code = module.get("code");
                projectId = module.get("projectId");
            }
            // Both keys are always written once this branch runs, and they replace any earlier
            // values under the same keys.
            content.getConfig().put("lowcodeModule", code);
            content.getConfig().put("lowcodeProjectId", projectId);
        }
    }
}
