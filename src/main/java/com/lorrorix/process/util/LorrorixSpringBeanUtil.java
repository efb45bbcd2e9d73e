/*
 * Finds a target object by Spring bean name, by class name or as an enum constant, then calls one
 * of its methods by reflection; it also lists a service's methods with templates for their
 * parameters. Each invokeMethod turns the argument values, or supplied type names, into parameter
 * classes and then resolves the Method. The two service variants use a cache keyed by class,
 * method name and argument classes, and on a miss they widen the argument classes to a fitting
 * declared signature. The Spring context sits in a static field that Spring fills through
 * setApplicationContext, and every bean lookup reads it. jointSb renders the parameter maps built
 * by getMethodAndParamByClassOrBeanName as text.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.lowcode.util.CacheRamUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class LorrorixSpringBeanUtil implements InitializingBean, ApplicationContextAware {
    /**
     * Null until Spring calls setApplicationContext, so any bean lookup made before then fails
     * with a NullPointerException.
     */
    private static ApplicationContext context;


    @Resource
    private CacheRamUtil cacheRamUtil;

    public LorrorixSpringBeanUtil() {
    }

    public void afterPropertiesSet() throws Exception {
    }

    public Object getBean(String name) {
        return context.getBean(name);
    }

    public static Object getBeanStatic(String name) {
        return context.getBean(name);
    }

    public static <T> T getBeanStatic(@Nullable Class<T> clazz) {
        return context.getBean(clazz);
    }

    /**
     * Writes the static field, so the last context set is the one every instance and static caller
     * sees.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Tries the name as a bean first; failing that, it treats the name as a fully qualified class
     * and builds an instance with the no-argument constructor. Errors from both attempts are
     * swallowed, so the outcome depends only on whether a method is found. Argument classes come
     * from the runtime values, so a null argument has no class and matches any parameter that is
     * not primitive.
     */
    public Object invokeMethod(String serviceName, String methodName, Object[] params) throws BizException {
        Object service = null;

        try {
            service = this.getBean(serviceName);
        } catch (Throwable e) {
        }

        Class serviceClass = null;
        if (service != null) {
            serviceClass = service.getClass();
        } else {
            try {
                // If the class loads but cannot be instantiated, service stays null while
                // serviceClass is set, so only a static method can still be invoked.
                serviceClass = Class.forName(serviceName);
                service = serviceClass.newInstance();
            } catch (Throwable e) {
            }
        }
        Class<?>[] paramClass = getParams(params);
        Method method = getMethod(serviceName, methodName, serviceClass, paramClass);
        // Runtime exceptions from the target propagate unchanged; Spring's ReflectionUtils wraps
        // checked ones.
        return ReflectionUtils.invokeMethod(method, service, params);
    }

    /**
     * Parameter classes come from param, whose values are type names paired in iteration order
     * with params: the first entry's type goes with params[0], and so on. A type name lets a
     * primitive parameter match. For example, "int" with value 5 resolves to int.class rather than
     * Integer.class.
     */
    public Object invokeMethod(String serviceName, String methodName, Object[] params, JSONObject param) throws BizException {
        Object service = null;

        try {
            service = this.getBean(serviceName);
        } catch (Throwable e) {

        }
        Class serviceClass = null;
        if (service != null) {
            serviceClass = service.getClass();
        } else {
            try {
                serviceClass = Class.forName(serviceName);
                service = serviceClass.newInstance();
            } catch (Throwable e) {

            }
        }
        // Each element is {"class": typeName, "value": argument}, the shape getParams(JSONArray)
        // reads.
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            Object paramValue = params[i];
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("class", entry.getValue().toString());
            jsonObject.put("value", paramValue);
            jsonArray.add(jsonObject);
            i++;
        }

        Class<?>[] paramClass = getParams(jsonArray);
        //判断是否是接口代理类
        if(service != null && Proxy.isProxyClass(service.getClass())){
            Class<?>[] classes = AopProxyUtils.proxiedUserInterfaces(service);
            if(classes.length>0) {
                serviceClass  = classes[0];
            }

        }
        Method method = getMethod(serviceName, methodName, serviceClass, paramClass);
        return ReflectionUtils.invokeMethod(method, service, params);
    }
    /**
     * A null serviceClass and a method that is not found both raise BIZ_ERROR "method_not_find"
     * with "serviceName.methodName" as its parameter.
     */
    private Method getMethod(String serviceName, String methodName, Class serviceClass, Class<?>[] paramClass) throws BizException {
        // A service name that is neither a bean nor a class has no method either.
        Method method = serviceClass == null ? null : this.getMethod(serviceClass, methodName, paramClass);
        if (method == null) {
            BizException e = new BizException(ResultCode.BIZ_ERROR, "method_not_find");
            e.putDefaultParam(serviceName + "." + methodName);
            throw e;
        }
        return method;
    }

    /**
     * serviceName must name an enum class and atributeName one of its constants, matched by
     * constant name. Lookup uses Class.getMethod directly, with no cache and no widening. Only a
     * public method whose parameter types equal the argument classes exactly is found, so an
     * Integer argument matches neither an int nor a Number parameter.
     */
    public Object invokeMethod(String serviceName, String atributeName, String methodName, Object[] params) throws BizException {
        Object service = null;
        Class serviceClass = null;
        try {
            serviceClass = Class.forName(serviceName);
            if (EnumUtil.isEnum(serviceClass)) {
                LinkedHashMap<String, ?> enumMap = EnumUtil.getEnumMap(serviceClass);
                service = enumMap.get(atributeName);
            }
        } catch (Throwable e) {
        }
        // Not a class, not an enum, or no such constant.
        if (service == null) {
            BizException biz = new BizException(ResultCode.BIZ_ERROR, "class_not_find");
            biz.putDefaultParam(serviceName + "." + atributeName);
            throw biz;
        }

        Class<?>[] paramClass = getParams(params);
        Class<?> aClass = service.getClass();
        Method method = null;
        try {
            method = aClass.getMethod(methodName, paramClass);
        } catch (NoSuchMethodException e) {
            BizException biz = new BizException(ResultCode.BIZ_ERROR, "class_not_find");
            biz.putDefaultParam(serviceName + "." + methodName);
            throw biz;

        }
        if (method == null) {
            BizException e = new BizException(ResultCode.BIZ_ERROR, "method_not_find");
            e.putDefaultParam(serviceName + "." + methodName);
            throw e;
        }
        return ReflectionUtils.invokeMethod(method, service, params);
    }


    /**
     * A cache hit is returned as is. On a miss the argument classes are widened by paramClassCheck
     * and then resolved with ReflectionUtils.findMethod, which also searches superclasses. The key
     * is built from the unwidened argument classes, so a later call with the same runtime types
     * hits directly. Only found methods are cached, so a missing method is searched for again on
     * every call.
     */
    private Method getMethod(Class serviceClass, String methodName, Class<?>[] paramClass) {
        Method method = null;
        String methodCacheKey = getMethodCacheKey(serviceClass, methodName, paramClass);
        Object methodObj = cacheRamUtil.getCache(methodCacheKey);
        if (methodObj != null) {
            method = (Method) methodObj;
        } else {
            paramClass = paramClassCheck(methodName, paramClass, serviceClass);
            method = ReflectionUtils.findMethod(serviceClass, methodName, paramClass);
            if (method != null) {
                cacheRamUtil.setCache(methodCacheKey, method, 1);
            }
        }
        return method;
    }


    /**
     * Joins the class name (written twice), the method name and each argument class name, with
     * "null" for a null argument. For example, com.a.Svc, run and (String, null) give
     * "com.a.Svc_com.a.Svc_run_java.lang.String_null".
     */
    private String getMethodCacheKey(Class serviceClass, String methodName, Class<?>[] paramClass) {
        StringBuilder keySb = new StringBuilder(serviceClass.getName());
        keySb.append("_").append(serviceClass.getName()).append("_").append(methodName);
        for (Class obj : paramClass) {
            keySb.append("_").append(obj == null ? null : obj.getName());
        }
        return keySb.toString();
    }


    /**
     * Picks the first public method, inherited ones included, with the same name and arity whose
     * declared types accept every argument class, and returns those declared types so findMethod
     * matches exactly. For example, (Integer, null) against run(Number, String) gives (Number,
     * String). With no fitting method the input is returned unchanged. A primitive parameter
     * accepts only the primitive class itself, and among several fitting overloads the one that
     * wins follows the order of getMethods.
     */
    private Class<?>[] paramClassCheck(String methodName, Class<?>[] paramClass, Class serviceClass) {
        //判断是方法入参是否有基类
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName)) {
                Class<?>[] originalParamClass = method.getParameterTypes();
                if (originalParamClass.length == paramClass.length) {
                    boolean isAssignable = true;
                    for (int i = 0; i < originalParamClass.length; i++) {
                        // A null argument (no class) fits any parameter that is not primitive.
                        isAssignable = paramClass[i] == null ? !originalParamClass[i].isPrimitive()
                                : originalParamClass[i].isAssignableFrom(paramClass[i]);
                        if (!isAssignable) {
                            break;
                        }
                    }
                    if (isAssignable) {
                        paramClass = originalParamClass;
                        break;
                    }
                }
            }
        }
        return paramClass;
    }

    /**
     * Collapses any List to List, a fastjson JSONObject to JSONObject and any other Map to Map.
     * The cache key therefore stays the same across implementations such as ArrayList and
     * LinkedList. A null argument leaves a null slot, and a null array gives an empty array, which
     * means a lookup for a method with no arguments.
     */
    private Class<?>[] getParams(Object[] params) {
        Class<?>[] paramClass = new Class[0];
        if (params != null) {
            int paramsLength = params.length;
            paramClass = new Class[paramsLength];
            for (int i = 0; i < paramsLength; i++) {
                if (params[i] instanceof List) {
                    paramClass[i] = List.class;
                } else if (params[i] instanceof Map) {
                    if (params[i] instanceof JSONObject) {
                        paramClass[i] = JSONObject.class;
                    } else {
                        paramClass[i] = Map.class;
                    }

                } else if (params[i] != null) {
                    paramClass[i] = params[i].getClass();
                }
            }
        }
        return paramClass;
    }


    /**
     * Lists and maps map as in getParams(Object[]); for other values the type name is looked up
     * first in classMap. A name missing from classMap is loaded with Class.forName only when the
     * value is null, and an unknown name then raises CONF_ERROR "<name> not found". With a
     * non-null value the runtime class wins, so "java.lang.Number" with value 3 gives Integer.
     */
    private Class<?>[] getParams(JSONArray jsonArray) throws BizException {
        Class<?>[] paramClass = null;
        if (jsonArray != null) {
            int paramsLength = jsonArray.size();
            paramClass = new Class[paramsLength];
            int i = 0;
            for (Object obj : jsonArray) {
                JSONObject entry = (JSONObject) obj;
                Object value = entry.get("value");
                if (value instanceof List) {
                    paramClass[i] = List.class;
                } else if (value instanceof Map) {
                    if (value instanceof JSONObject) {
                        paramClass[i] = JSONObject.class;
                    } else {
                        paramClass[i] = Map.class;
                    }
                } else {
                    Class aClass = null;
                    String key = (String) entry.get("class");
                    aClass = classMap.get(key);
                    if (aClass == null) {
                        if (StrUtil.isNotBlank(key)) {
                            if(value!=null){
                                aClass = value.getClass();
                            }else{
                                try {
                                    aClass = Class.forName(key);
                                } catch (ClassNotFoundException e) {
                                    throw new BizException(ResultCode.CONF_ERROR, key + " not found");
                                }

                            }
                        }
                    }
                    paramClass[i] = aClass == null && value != null ? value.getClass() : aClass;
                }
                i++;
            }
        }
        return paramClass;
    }

    /**
     * Short names Class.forName cannot load: the eight primitives, some boxed types and String,
     * written as they appear in the type names given to invokeMethod.
     */
    private static final HashMap<String, Class> classMap = new HashMap<String, Class>() {
        {
            put("double", double.class);
            put("int", int.class);
            put("long", long.class);
            put("char", char.class);
            put("float", float.class);
            put("boolean", boolean.class);
            put("byte", byte.class);
            put("short", short.class);
            put("Long", Long.class);
            put("Double", Double.class);
            put("Integer", Integer.class);
            put("String", String.class);
            put("Boolean", Boolean.class);
        }
    };

    /**
     * 目的是: 过滤掉系统方法
     */
    private static final Set<String> filterMethodSet = new HashSet<String>() {
        {
            // 通用方法
            add("protected void java.lang.Object.finalize() throws java.lang.Throwable");
            // 继承特有方法
            add("public final void java.lang.Object.wait(long,int) throws java.lang.InterruptedException");
            add("public final native void java.lang.Object.wait(long) throws java.lang.InterruptedException");
            add("public final void java.lang.Object.wait() throws java.lang.InterruptedException");
            add("public boolean java.lang.Object.equals(java.lang.Object)");
            add("public java.lang.String java.lang.Object.toString()");
            add("public native int java.lang.Object.hashCode()");
            add("public final native java.lang.Class java.lang.Object.getClass()");
            add("protected native java.lang.Object java.lang.Object.clone() throws java.lang.CloneNotSupportedException");
            add("private static native void java.lang.Object.registerNatives()");
            add("public final native void java.lang.Object.notify()");
            add("public final native void java.lang.Object.notifyAll()");
            //枚举系统方法过滤
            add("private void java.lang.Enum.readObjectNoData() throws java.io.ObjectStreamException");
            add("public final java.lang.String java.lang.Enum.name()");
            add("protected final void java.lang.Enum.finalize()");
            add("public final boolean java.lang.Enum.equals(java.lang.Object)");
            add("public java.lang.String java.lang.Enum.toString()");
            add("public final int java.lang.Enum.hashCode()");
            add("protected final java.lang.Object java.lang.Enum.clone() throws java.lang.CloneNotSupportedException");
            add("public int java.lang.Enum.compareTo(java.lang.Object)");
            add("public final int java.lang.Enum.compareTo(java.lang.Enum)");
            add("public static java.lang.Enum java.lang.Enum.valueOf(java.lang.Class,java.lang.String)");
            add("public final java.lang.Class java.lang.Enum.getDeclaringClass()");
            add("private void java.lang.Enum.readObject(java.io.ObjectInputStream) throws java.io.IOException,java.lang.ClassNotFoundException");
            add("public final int java.lang.Enum.ordinal()");

            //接口动态代理 Api 反查系统方法过滤
            add("protected void java.lang.Object.finalize() throws java.lang.Throwable");
            add("public final void java.lang.Object.wait() throws java.lang.InterruptedException");
            add("public final void java.lang.Object.wait(long,int) throws java.lang.InterruptedException");
            add("public final native void java.lang.Object.wait(long) throws java.lang.InterruptedException");
            add("public boolean java.lang.Object.equals(java.lang.Object)");
            add("public java.lang.String java.lang.Object.toString()");
            add("public native int java.lang.Object.hashCode()");
            add("public final native java.lang.Class java.lang.Object.getClass()");
            add("protected native java.lang.Object java.lang.Object.clone() throws java.lang.CloneNotSupportedException");
            add("public final native void java.lang.Object.notify()");
            add("public final native void java.lang.Object.notifyAll()");
            add("private static native void java.lang.Object.registerNatives()");
        }
    };

    /**
     * 根据 class 或者 beanName 获取 method 和参数
     *
     * @param classOrBeanName 全名 eg: com.xxx.xxx.service.impl.DemoServiceImpl，或者
     *                        bean名 eg: demoService
     */
    public List<JSONObject>  getMethodAndParamByClassOrBeanName(String classOrBeanName){

        // A name containing a dot is loaded as a class; any other name is looked up as a bean. An
        // unknown class or bean gives an empty list. Each entry holds a display name with
        // parameter names, the method name, the rendered parameters and types, and a key made of
        // the method name plus the hash of the type map's JSON text, which tells overloads apart.
        List<JSONObject> methodParamList = new ArrayList<>();

        Class serviceClass;
        if(classOrBeanName.indexOf(".")>-1){
            try {
                serviceClass = Class.forName(classOrBeanName);
            } catch (ClassNotFoundException e) {
                return new ArrayList<>();
            }
        }else{
            Object object = context.containsBean(classOrBeanName) ? this.getBean(classOrBeanName) : null;
            if (object == null) {
                return new ArrayList<>();
            }
            serviceClass = object.getClass();
            //判断是否是接口代理类
            if(Proxy.isProxyClass(object.getClass())){
                Class<?>[] classes = AopProxyUtils.proxiedUserInterfaces(object);
                if(classes.length>0) {
                    serviceClass  = classes[0];
                }
            }
        }
        // Public-only getMethods is the fallback when hutool's list is empty.
        Method[] methods = ReflectUtil.getMethods(serviceClass);
        if (methods.length<=0){
            methods = serviceClass.getMethods();
        }
        DefaultParameterNameDiscoverer discover = new DefaultParameterNameDiscoverer();
        for (Method method : methods) {
            JSONObject methodParamJson = new JSONObject();
            // Entries must equal Method.toString() exactly, modifiers and throws clause included;
            // an override declared in the service class prints its own class name and is still
            // listed.
            if (filterMethodSet.contains(method.toString())) {
                continue;
            }
            //过滤掉日志类的方法
            if(method.toString().indexOf("org.slf4j.Logger")>-1){
                continue;
            }
            // Ordered objects keep parameters in declaration order in the rendered text and in the
            // key.
            JSONObject paramJson = new JSONObject(true);
            JSONObject paramTypeJson = new JSONObject(true);

            // May be null when the class has no parameter name information; both maps then stay
            // empty, and the display name reads "method(null)" because StringUtils.join returns
            // null for a null array.
            String[] parameterNames = discover.getParameterNames(method);
            if(parameterNames!=null) {
                for (int i = 0; i < method.getParameters().length; i++) {
                    Parameter[] parameters = method.getParameters();
                    //获取参数名称

                    String paramName = parameterNames[i];
                    Object paramValue = paramName;
                    String paramtypeName = parameters[i].getType().getName();
                    // A packaged type outside java.* gets a template mapping each of its own
                    // declared field names to itself, so com.a.User with fields id and name gives
                    // {id: id, name: name}. Primitives and JDK types keep the parameter name as
                    // the value, and a class that fails to load gives an empty object.
                    if (paramtypeName.indexOf(".") != -1 && !paramtypeName.startsWith("java.")) {
                        try {
                            Class customClass = Class.forName(paramtypeName);
                            Field[] fields = customClass.getDeclaredFields();
                            JSONObject paramValueJson = new JSONObject();
                            for (Field field : fields) {
                                paramValueJson.put(field.getName(), field.getName());
                            }
                            paramValue = paramValueJson;
                        } catch (ClassNotFoundException e) {
                            paramValue = new JSONObject();
                        }
                    }
                    paramJson.put(paramName, paramValue);
                    paramTypeJson.put(paramName, paramtypeName);

                }
            }
            //拼接参数
            methodParamJson.put("name", method.getName() +"("+ StringUtils.join(parameterNames,",")+")");
            methodParamJson.put("value", method.getName());

            methodParamJson.put("params", jointSb(paramJson));

            methodParamJson.put("paramsType", jointSb(paramTypeJson));

            methodParamJson.put("key", method.getName()+paramTypeJson.toString().hashCode());
            methodParamList.add(methodParamJson);
        }
        return methodParamList;
    }


    /**
     * Writes one "key = value;" line per entry, and writes a nested object as a braced block of
     * tab-indented "key = value," lines with the last comma dropped. For example, {a: "a", b: {x:
     * "x", y: "y"}} gives "a = a;\nb = {\n\tx = x,\n\ty = y\n};\n", and an empty map gives an
     * empty string.
     */
    private String jointSb(JSONObject json){
        StringBuilder sb = new StringBuilder();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                JSONObject objJson = (JSONObject) value;
                sb = sb.append(key).append(" = ").append("{\n");
                for (String objKey : objJson.keySet()) {
                    Object objValue = objJson.get(objKey);
                    sb = sb.append("\t").append(objKey).append(" = ").append(objValue).append(",\n");
                }
                if(objJson.size() > 0) {
                    sb = new StringBuilder(sb.substring(0, sb.length() - 2));
                    sb.append("\n");
                }
                sb = sb.append("};\n");
                continue;
            }
            sb = sb.append(key).append(" = ").append(value).append(";\n");
        }
        if(json.size() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 2));
            sb.append(";\n");
        }
        return sb.toString();
    }
}
