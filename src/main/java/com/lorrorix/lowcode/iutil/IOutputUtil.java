package com.lorrorix.lowcode.iutil;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 节点输出
 */
public interface IOutputUtil {

    /**
     * 先按节点配置的 dataHandle / dataHandleBatch 处理数据，再按returnKey输出
     *
     * @param content 上下文
     * @param data    节点的结果数据
     */
    void handleAndPutData(ProcessContent content, Object data) throws BizException;

    /**
     * 按节点配置的returnKey、valueTo输出数据
     *
     * @param content 上下文
     * @param data    节点的结果数据
     */
    void putData(ProcessContent content, Object data);

    /**
     * 节点未配置returnKey时使用的key
     *
     * @param content 上下文
     * @param key     默认key
     */
    void setDefaultReturnKey(ProcessContent content, String key);
}
