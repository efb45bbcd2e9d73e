package com.lorrorix.check;

/**
 * 校验：以Spring组件注册，CheckUtil按名称查找
 */
public interface ICheck {

    /**
     * 校验名称
     */
    String getName();
}
