/*
 * Converts a tab list whose value is an array of tabs, each tab itself an array of form items.
 * Every item in a tab is dispatched by type into a fresh ordered config for that tab. The per-tab
 * configs are collected in tab order into an array stored under the item's name, so tabs stay
 * separate instead of being merged flat.
 */
package com.lorrorix.manager.node.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import cn.hutool.core.collection.CollectionUtil;
import com.lorrorix.manager.node.FormConvertUtil;
import com.lorrorix.manager.node.IFormConvert;
import com.lorrorix.manager.node.domain.FormConvertContent;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 标签列表转换类
 *
 */
@Service
public class TabListConvert implements IFormConvert {

    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    @Override
    public String getName() {
        return "tabList";
    }

    /**
     * 执行转换操作
     *
     * @param content 转换内容
     */
    @Override
    public void doConvert(FormConvertContent content) {
        JSONObject formUnit = content.getFormUnit();
        JSONArray tabListItems = formUnit.getJSONArray("value");
        if (CollectionUtil.isEmpty(tabListItems)) {
            // An empty or missing value array returns here, so the item's name is then not set at
            // all.
            return;
        }
        FormConvertContent subContent = new FormConvertContent();
        JSONArray configArr = new JSONArray();
        for (Object tabItems : tabListItems) {
            // A new config for each tab keeps tabs from sharing keys; reusing one object would
            // make every array element the same map.
            subContent.setConfig(new JSONObject(true));
            JSONArray tabItemsJsonArr = null;
            // A tab may be a plain ArrayList or a JSONArray; the ArrayList is wrapped so that both
            // iterate the same way.
            if (tabItems instanceof ArrayList) {
                tabItemsJsonArr = new JSONArray((ArrayList<Object>)tabItems);
            } else {
                tabItemsJsonArr = (JSONArray)tabItems;
            }
            for (Object tabItem : tabItemsJsonArr) {
                JSONObject tabItemJson = new JSONObject((Map) tabItem);
                subContent.setFormUnit(tabItemJson);
                IFormConvert formConvert = FormConvertUtil.getFormConvert(tabItemJson.getString("type"));
                formConvert.doConvert(subContent);
            }
            // For example, tabs [[a],[b,c]] give [{a:…},{b:…,c:…}] under the item's name.
            configArr.add(subContent.getConfig());
        }
        content.getConfig().put(formUnit.getString("name"), configArr);
    }
}
