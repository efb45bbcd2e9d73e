/*
 * Spring service that, once its context is set, collects every ICheck bean from that context into
 * a map keyed by each bean's getName() and hands the beans out by that name. Spring calls
 * setApplicationContext before afterPropertiesSet, and the lookup depends on that order because
 * afterPropertiesSet reads context.
 */
package com.lorrorix.check;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class CheckUtil implements InitializingBean, ApplicationContextAware {

	private Map<String, ICheck> checkMap;

	private ApplicationContext context;

	public CheckUtil() {
		checkMap = new HashMap<String, ICheck>();
	}

	@Override
	public void afterPropertiesSet()  {
		Map<String, ICheck> beanMap = context.getBeansOfType(ICheck.class);
		for (Map.Entry<String, ICheck> aBean : beanMap.entrySet()) {
			ICheck check = aBean.getValue();
			// Beans that report the same name overwrite each other, so only one survives per name.
			this.checkMap.put(check.getName(), check);
		}
	}

	/**
	 * Returns null for a name that no bean reported.
	 */
	public ICheck getCheck(String name) {
		return checkMap.get(name);
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.context = applicationContext;
	}

	/**
	 * Lets the context be set outside Spring's callback; it has to be set before
	 * afterPropertiesSet runs.
	 */
	public void setContext(ApplicationContext context) {
		this.context = context;
	}

}
