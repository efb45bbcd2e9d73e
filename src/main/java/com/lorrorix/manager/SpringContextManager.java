package com.lorrorix.manager;

import com.lorrorix.process.util.LorrorixSpringBeanUtil;

/**
 * 非Spring管理的类获取bean
 */
public class SpringContextManager {

    /**
     * 按类型获取bean
     *
     * @param clazz bean类型
     * @return bean
     */
    public static <T> T getBean(Class<T> clazz) {
        return LorrorixSpringBeanUtil.getBeanStatic(clazz);
    }
}
