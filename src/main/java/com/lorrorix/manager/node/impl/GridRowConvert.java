/*
 * Flattens a grid row: each child in the item's children array puts its value into config under
 * the child's name, with no dispatch by type and no blank check.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 栅格行转换类
 *
 */
@Service
public class GridRowConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "gridRow";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        JSONArray  children = formUnit.getJSONArray("children");
        for (Object obj : children) {
            JSONObject childrenJson = new JSONObject((Map) obj);
            // Values go in raw, so a blank or null child value is still put, and a later child
            // with the same name overwrites an earlier one.
            content.getConfig().put(childrenJson.getString("name"), childrenJson.get("value"));
        }
    }
}
