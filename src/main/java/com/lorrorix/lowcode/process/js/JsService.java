/*
 * Evaluates a JavaScript snippet for request handling outside a flow step and returns its global
 * variables as a map instead of writing them into the flow. getHandleMapConf registers the
 * ProcessContent with JsContextManager, copies the header, compiles the code and calls execute.
 * execute merges the flow's funMap with funBindings, builds the context with getScriptContextV2,
 * runs the script and filters the globals. funBindings is filled once at class load from
 * jsfun/global_fun.js plus a "log" binding, without the per-function wrappers JsProcess generates.
 */
package com.lorrorix.lowcode.process.js;

import com.alibaba.fastjson.JSON;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.resource.Resource;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.lowcode.process.js.manager.JsContextManager;
import com.lorrorix.process.domain.ProcessContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * js处理服务
 * 处理rest请求时，提供的一些服务类，框架的一些js处理，不放在流程引擎中处理
 */
@Service
public class JsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsService.class);

    /**
     * Stays empty if global_fun.js fails to evaluate; the error is only logged.
     */
    private static Bindings funBindings = new SimpleBindings();
    static {
        ScriptEngine scriptEngine = JsContextManager.getScriptEngine();
        try {
            Resource jsResource = ResourceUtil.getResourceObj("jsfun/global_fun.js");
            scriptEngine.eval(jsResource.readUtf8Str());
            funBindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            funBindings.put("log",LOGGER);
        } catch (ScriptException e) {
            LOGGER.error("init js fun error,{}", e);
        }
    }

    @javax.annotation.Resource
    private JsContextManager jsContextManager;

    private static final List<String> reqExcludeVar = new ArrayList<>(Arrays.asList("cells", "tempContext"));
    private static final List<String> resExcludeVar = new ArrayList<>(Arrays.asList("DB", "lorrorixJsFun"));

    /**
     * 获取处理函数配置
     * @param processContent 流程全案
     * @param jsCode js代码片段，集合返回的类似json对象
     * @return 返回一个json对象
     * @throws BizException 业务处理异常
     */
    public Map<String,Object> getHandleMapConf(ProcessContent processContent, String jsCode) throws BizException {
        // Blank or null code returns null, not an empty map, so callers see null for missing
        // configuration.
        if(StringUtils.isBlank(jsCode)){
            return null;
        }
        try {
            // 设置流程引擎上下文
            jsContextManager.putContent(processContent);

            // 设置请求脚本上下文
            Map<String, Object> request = processContent.getRequest();
            Map<String, Object> header = processContent.getHeader() == null ? new HashMap<>() : processContent.getHeader();
            //重要：header的副本，js中对header的修改不影响原始变量
            Map<String, Object> headerNew = new HashMap<>(header);

            // 获取编译后的脚本
            CompiledScript compiledScript = jsContextManager.getCompiledScript(processContent, jsCode);

            return execute(processContent, request, headerNew, compiledScript);
        } catch (ScriptException e) {
            // Any ScriptException, from compiling or running, is wrapped in BizException without
            // inspecting its cause.
            throw new BizException(e);
        }
    }

    /**
     * 执行js脚本，并返回脚本中的全局变量
     * @param processContent
     * @param request
     * @param headerNew
     * @param compiledScript
     * @throws ScriptException
     */
    private Map<String, Object> execute(ProcessContent processContent, Map<String, Object> request, Map<String, Object> headerNew, CompiledScript compiledScript) throws ScriptException, BizException {
        // Built fresh per call; keys are global names and values are filtered as below.
        Map<String, Object> resultMap = new HashMap<>();
        Bindings funs = new SimpleBindings();
        if(CollectionUtil.isNotEmpty(processContent.getFunMap())){
            funs.putAll(processContent.getFunMap());
        }
        // The shared bindings are copied last, so their entries replace same-named ones from the
        // flow's funMap.
        funs.putAll(funBindings);

        ScriptContext context = jsContextManager.getScriptContextV2(request, headerNew, processContent, funs);

        // 设置当前脚本上下文引擎
        jsContextManager.putScriptContent(context);
        //运行代码
        compiledScript.eval(context);
        // 获取返回参数
        ScriptObjectMirror result = (ScriptObjectMirror) context.getBindings(ScriptContext.ENGINE_SCOPE).get("nashorn.global");
        // Stays empty because there is no excludeKeys setting here, so only the fixed names filter
        // by key.
        List<String> excludeKeyList = new ArrayList<>();
        // Kept globals exclude the names DB and lorrorixJsFun, Java class references and functions.
        // Script objects and arrays are converted by JSON.toJSON, and other values are kept as
        // they are.
        for (Map.Entry<String, Object> var : result.entrySet()) {
            // 获取变量名
            String varKey = var.getKey();
            Object value = var.getValue();
            // 排除Dict传递进来的参数
            if (resExcludeVar.contains(varKey) || excludeKeyList.contains(varKey)) {
                continue;
            }else if(value != null && StrUtil.equals(value.getClass().getSimpleName(), "StaticClass")){
                //去除java类
                continue;
            } else if (value instanceof ScriptObjectMirror) {
                ScriptObjectMirror scriptObjectMirror = ((ScriptObjectMirror) value);
                if (scriptObjectMirror.isFunction()) {
                    // 排除js方法中的方法
                    continue;
                } else {
                    // 把js的一些结构转为Java结构
                    value = JSON.toJSON(value);
                }
            }
            // Nothing is written to request or response; kept globals reach the caller only
            // through this map.
            resultMap.put(varKey, value);
        }


        return resultMap;

    }
}
