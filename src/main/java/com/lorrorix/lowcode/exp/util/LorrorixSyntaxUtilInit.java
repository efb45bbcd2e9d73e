/*
 * Once Spring has built this bean, it fills the static LorrorixSyntaxUtil.splitMap with every
 * LorrorixSyntax bean, keyed by getName. Spring calls setApplicationContext before
 * afterPropertiesSet, so context is set by then.
 */
package com.lorrorix.lowcode.exp.util;

import com.lorrorix.lowcode.exp.syntax.LorrorixSyntax;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 *@Description is -> 处理器加载
 */
@Service
public class LorrorixSyntaxUtilInit implements InitializingBean, ApplicationContextAware {

    private ApplicationContext context;

    @Override
    public void afterPropertiesSet() {
        Map<String, LorrorixSyntax> beanMap = context.getBeansOfType(LorrorixSyntax.class);
        // If two beans share a name, the later put replaces the earlier one, and the order is
        // whatever getBeansOfType returns.
        for(Map.Entry<String,LorrorixSyntax> aBean:beanMap.entrySet()){
            LorrorixSyntax syntax = aBean.getValue();
            LorrorixSyntaxUtil.splitMap.put(syntax.getName(),syntax);
        }
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

}
