package com.lorrorix.lowcode.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

/**
 * 节点配置校验
 */
@Component
public class ProcessConfUtil {

    /**
     * 校验节点配置中必须存在的key
     * <p>
     * A key that is missing, null or a blank text fails with CONF_ERROR "&lt;key&gt;_is_null".
     *
     * @param content 上下文
     * @param key     配置key
     * @throws BizException 配置缺失
     */
    public void checkConf(ProcessContent content, String key) throws BizException {
        Object value = content.getStepConf(key);
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            throw new BizException(ResultCode.CONF_ERROR, key + "_is_null");
        }
    }

    /**
     * 校验节点配置中必须存在的两个key，依次校验
     */
    public void checkConf(ProcessContent content, String key, String otherKey) throws BizException {
        checkConf(content, key);
        checkConf(content, otherKey);
    }
}
