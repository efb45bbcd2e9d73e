/*
 * Expands a linkage item. Each entry of linkageItems goes to the converter FormConvertUtil returns
 * for its type, and all entries write into one shared, insertion-ordered sub-config. That
 * sub-config is then merged flat into the caller's config, and a null or empty linkageItems writes
 * nothing.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import cn.hutool.core.collection.CollectionUtil;
import com.lorrorix.manager.node.FormConvertUtil;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 联动转换类
 *
 */
@Service
public class LinkageConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "linkage";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        JSONArray linkageItems = formUnit.getJSONArray("linkageItems");
        if (CollectionUtil.isEmpty(linkageItems)) {
            return;
        }
        // Sharing one sub-content lets entries of any type, nested linkage items included, write
        // into a single map before the merge.
        FormConvertContent subContent = new FormConvertContent();
        subContent.setConfig(new JSONObject(true));
        for (Object linkageItem : linkageItems) {
            JSONObject linkageJson = new JSONObject((Map) linkageItem);
            subContent.setFormUnit(linkageJson);
            IFormConvert formConvert = FormConvertUtil.getFormConvert(linkageJson.getString("type"));
            formConvert.doConvert(subContent);
        }
        // Merged keys overwrite same-named keys already in the parent config.
        content.getConfig().putAll(subContent.getConfig());
    }
}
