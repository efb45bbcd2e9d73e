/*
 * Holds the IProcessExecute hooks by name and runs them for ProcessChain: pre, execute and after
 * each call the "debug" hook and then the "warn" hook on the same content. Both names must be
 * registered when a flow runs, because a missing name gives null and the call fails with a
 * NullPointerException.
 */
package com.lorrorix.process;

import com.lorrorix.process.domain.ProcessContent;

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
public class ProcessExecuteUtil implements InitializingBean, ApplicationContextAware {

    /**
     * 执行器集合
     */
    private Map<String, IProcessExecute> processExecute = new HashMap<>();

    /**
     * context
     */
    private ApplicationContext context;

    /**
     * 依次调用的执行器名称
     */
    private String[] executes = {"debug", "warn"};

    /**
     * Runs after Spring has set the context through setApplicationContext; when beans share a
     * getName(), only the last one put is kept.
     */
    @Override
    public void afterPropertiesSet() {
        // 如果有对应的实现类，则加入到Map里
        Map<String, IProcessExecute> beanMap = context.getBeansOfType(IProcessExecute.class);
        for (Map.Entry<String, IProcessExecute> aBean : beanMap.entrySet()) {
            IProcessExecute process = aBean.getValue();
            processExecute.put(process.getName(), process);
        }
    }

    public IProcessExecute getProcessExecute(String name) {
        return processExecute.get(name);
    }

    /**
     * Called once per step list, before its first step.
     */
    public void pre(ProcessContent content) {
        for (String execute : executes) {
            IProcessExecute processExecute = getProcessExecute(execute);
            processExecute.pre(content);
        }
    }

    public void execute(ProcessContent content) {
        for (String execute : executes) {
            IProcessExecute processExecute = getProcessExecute(execute);
            processExecute.execute(content);
        }
    }


    public void after(ProcessContent content) {
        for (String execute : executes) {
            IProcessExecute processExecute = getProcessExecute(execute);
            processExecute.after(content);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Lets the context be set outside Spring, which must happen before afterPropertiesSet is
     * called.
     */
    public void setContext(ApplicationContext context) {
        this.context = context;
    }

}
