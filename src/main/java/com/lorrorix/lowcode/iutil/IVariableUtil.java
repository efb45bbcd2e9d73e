package com.lorrorix.lowcode.iutil;

import com.lorrorix.process.domain.ProcessContent;

/**
 * 变量替换
 */
public interface IVariableUtil {

    /**
     * 将文本中的变量 ${name} 替换为上下文中的值
     *
     * @param content 上下文
     * @param text    文本
     * @return 替换后的文本
     */
    String calVar(ProcessContent content, String text);

    /**
     * 取节点配置中key对应的值并替换其中的变量
     *
     * @param content 上下文
     * @param confKey 节点配置key
     * @return 替换后的文本，配置不存在时为null
     */
    String calVarInConf(ProcessContent content, String confKey);
}
