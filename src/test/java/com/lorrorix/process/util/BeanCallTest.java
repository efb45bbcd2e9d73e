/*
 * Builds the flow context once, takes its LorrorixSpringBeanUtil, and checks reflective calls made
 * either by bean name or by fully qualified class name, including an unknown method name and
 * argument arrays that are null or hold nulls. It also checks how a bean's methods are listed,
 * with parameter names and parameter types.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.process.impl.lock.impl.ReentrantLockImpl;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Reflective calls on beans and classes by name, in a context joined as the example joins it.
 */
class BeanCallTest {

    private static ConfigurableApplicationContext context;

    private static LorrorixSpringBeanUtil beanUtil;

    @BeforeAll
    static void createContext() {
        context = (ConfigurableApplicationContext) FlowExample.createContext(Paths.get("src/test/resources/flows"));
        beanUtil = context.getBean(LorrorixSpringBeanUtil.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @Test
    void invokesOnABeanOrAClassByName() {
        // A bean name resolves to that bean, and the returned lock is the same instance the
        // context holds.
        Object lock = beanUtil.invokeMethod("lorrorixLockManager", "getLorrorixLock", new Object[]{"reentrantLockImpl"});
        assertSame(context.getBean(ReentrantLockImpl.class), lock);

        // A fully qualified class name works the same way as a bean name.
        Object keyWord = beanUtil.invokeMethod(ProcessCheckUtil.class.getName(), "isKeyWord", new Object[]{"debug"});
        assertEquals(true, keyWord);

        // An unknown method name throws BizException with BIZ_ERROR and sub-code method_not_find.
        BizException missing = assertThrows(BizException.class,
                () -> beanUtil.invokeMethod("lorrorixLockManager", "noSuchMethod", new Object[]{"x"}));
        assertEquals("BIZ_ERROR", missing.getCode());
        assertEquals("method_not_find", missing.getSubCode());
    }

    @Test
    void listsABeansMethodsWithParameterNames() {
        // Methods are keyed by their value field. toMap throws on a duplicate key, so a listing
        // that repeated a method name would fail here.
        Map<String, JSONObject> methods = beanUtil.getMethodAndParamByClassOrBeanName("reentrantLockImpl").stream()
                .collect(Collectors.toMap(m -> m.getString("value"), m -> m));

        assertEquals(List.of("lock", "unLock"), methods.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals("lock(key,tryLockTimeOut,lockTimeOut,isFair)", methods.get("lock").getString("name"));
        // paramsType lists each parameter as "name = type;" followed by a newline.
        assertEquals("key = java.lang.Object;\n", methods.get("unLock").getString("paramsType"));
    }

    @Test
    void invokesWithANullParamsArrayOrNullArguments() {
        // A null params array is accepted for a method that takes no arguments.
        assertEquals(FunctionUtil.getCustomFunctionCatalog(),
                beanUtil.invokeMethod("functionUtil", "getCustomFunctionCatalog", null));

        // An array holding one null passes a single null argument, and isKeyWord(null) returns
        // false.
        assertEquals(false, beanUtil.invokeMethod(ProcessCheckUtil.class.getName(), "isKeyWord", new Object[]{null}));
    }
}
