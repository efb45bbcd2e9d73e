package com.lorrorix.process;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 流程节点：按名称注册的步骤处理器
 */
public interface IProcess {

    /**
     * 节点名称，即步骤配置中的name
     */
    String getName();

    /**
     * 执行节点
     *
     * @param content 流程上下文
     * @throws BizException
     */
    void process(ProcessContent content) throws BizException;
}
