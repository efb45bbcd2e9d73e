package com.lorrorix.fun;

/**
 * 自定义函数：带目录信息的函数，按类型分组展示在函数目录中
 * <p>
 * Registered as "CUSTOM-" plus its name, so it shadows a plain function of the same name.
 */
public interface ICustomFunction extends IFunction {

    /**
     * 函数说明
     */
    String getDesc();

    /**
     * 调用示例，例如 add(1,2)
     */
    String getExample();

    /**
     * 函数标题
     */
    String getTitle();

    /**
     * 函数类型，目录按此分组
     */
    String getType();
}
