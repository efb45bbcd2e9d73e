package com.lorrorix.fun;

import com.lorrorix.fun.domain.FunctionContent;

/**
 * 函数：以Spring组件注册，按名称被表达式、数据映射与脚本调用
 * <p>
 * FunctionUtil registers every bean of this type under getName(). Scripts get a global function of
 * the same name, so the name must be a valid script identifier.
 */
public interface IFunction {

    /**
     * 执行函数
     *
     * @param content 调用上下文，包含已计算的参数
     * @return 函数结果
     */
    Object doFunction(FunctionContent content);

    /**
     * 函数名称
     */
    String getName();
}
