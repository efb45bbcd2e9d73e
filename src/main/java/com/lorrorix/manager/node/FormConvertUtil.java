package com.lorrorix.manager.node;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * 表单项转换类集合
 */
@Service
public class FormConvertUtil implements InitializingBean, ApplicationContextAware {

    /**
     * 默认转换类名称
     */
    private static final String GENERAL = "general";

    /**
     * Static, so the converters can look each other up without injection. Keyed by getName().
     */
    private static Map<String, IFormConvert> formConvertMap = new HashMap<>();

    private ApplicationContext context;

    @Override
    public void afterPropertiesSet() {
        Map<String, IFormConvert> beanMap = context.getBeansOfType(IFormConvert.class);
        for (IFormConvert formConvert : beanMap.values()) {
            formConvertMap.put(formConvert.getName(), formConvert);
        }
    }

    /**
     * 获取表单项类型对应的转换类
     * A blank or unknown type gives the "general" converter.
     *
     * @param type 表单项类型
     * @return IFormConvert
     */
    public static IFormConvert getFormConvert(String type) {
        IFormConvert formConvert = formConvertMap.get(type);
        if (formConvert == null) {
            formConvert = formConvertMap.get(GENERAL);
        }
        return formConvert;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
