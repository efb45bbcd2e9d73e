package com.lorrorix.manager.node;

import com.lorrorix.manager.node.domain.FormConvertContent;

/**
 * 表单项转换接口
 */
public interface IFormConvert {
    /**
     * 获取类名称
     *
     * @return String, 表单项类型
     */
    String getName();

    /**
     * Writes the form unit of content into its config.
     *
     * @param content 转换内容
     */
    void doConvert(FormConvertContent content);
}
