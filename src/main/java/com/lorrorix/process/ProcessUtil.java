/*
 * Keeps IProcess beans in a static map keyed by getName(); ProcessChain.executeAStep asks
 * getProcess for the one named by each step.
 */
package com.lorrorix.process;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * 流程处理工具类
 */
@Service
public class ProcessUtil implements InitializingBean, ApplicationContextAware {
    /**
     * 流程实现集合
     */
    public static Map<String, IProcess> processMap = new HashMap<>();

    /**
     * context
     */
    private ApplicationContext context;

    /**
     * Every IProcess bean is registered under its getName(), as ProcessExecuteUtil registers its
     * executors.
     */
    @Override
    public void afterPropertiesSet() {
        Map<String, IProcess> beanMap = context.getBeansOfType(IProcess.class);
        for (Map.Entry<String, IProcess> aBean : beanMap.entrySet()) {
            IProcess process = aBean.getValue();
            // A later bean with an equal name replaces the earlier one, and since the map is
            // static it is shared by every ProcessUtil instance.
            processMap.put(process.getName(), process);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * 由名字获取对应的实现
     *
     * @param name
     * @return
     */
    public IProcess getProcess(String name) {
        // An unknown name gives null, which executeAStep turns into a step_is_null error.
        return processMap.get(name);
    }

}
