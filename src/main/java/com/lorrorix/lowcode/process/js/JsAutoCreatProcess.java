/*
 * Runs a JavaScript snippet held in flow data and copies each global variable the script leaves
 * behind into the flow's request, and also into its response when the output target is "response".
 * A class-load block evaluates jsfun/global_fun.js once and keeps the engine-scope bindings, with
 * "log" bound to this class's logger, as funBindings for every run. process first registers the
 * ProcessContent with JsContextManager so that JsFun.doFun calls made while the script runs see
 * this content. It then compiles the script, builds a script context, runs it and walks the global
 * object.
 */
package com.lorrorix.lowcode.process.js;

import com.alibaba.fastjson.JSON;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.io.resource.Resource;
import cn.hutool.core.io.resource.ResourceUtil;
import com.lorrorix.lowcode.process.js.manager.JsContextManager;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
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

import jdk.dynalink.beans.StaticClass;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * js代码自动生成变量节点
 * 运行js代码，并将脚本中的全局变量写入流程数据（已废弃）
 */
@Service
@Deprecated
public class JsAutoCreatProcess implements IProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsAutoCreatProcess.class);

    /**
     * Starts as empty bindings and is replaced only when global_fun.js evaluates without a
     * ScriptException, so after a failure scripts run without those functions and without log.
     */
    private static Bindings funBindings = new SimpleBindings();
    static {
        ScriptEngine scriptEngine = JsContextManager.getScriptEngine();
        // Only ScriptException is caught; any other exception from reading or evaluating the
        // resource propagates out of class initialization.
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
    private ProcessConfUtil processConfUtil;
    @javax.annotation.Resource
    private JsContextManager jsContextManager;
    @javax.annotation.Resource
    private VariableUtil variableUtil;

    private static final List<String> reqExcludeVar = new ArrayList<>(Arrays.asList("cells", "tempContext"));
    private static final List<String> resExcludeVar = new ArrayList<>(Arrays.asList("DB", "lorrorixJsFun"));

    @Override
    public void process(ProcessContent processContent) throws BizException {
        // 检查节点配置
        processConfUtil.checkConf(processContent, "jsCode");
        try {
            // 设置流程引擎上下文
            jsContextManager.putContent(processContent);
            // 从流程全部变量中获取JS代码
            String jsCodeKey = variableUtil.calVarInConf(processContent, "jsCode");
            String jsCode = String.valueOf(processContent.getValue(jsCodeKey));
            // 获取编译后的脚本
            CompiledScript compiledScript = jsContextManager.getCompiledScript(processContent, jsCode);

            // 设置请求脚本上下文
            Map<String, Object> request = processContent.getRequest();
            // A null header is replaced by an empty map so the context builder always receives a
            // map.
            Map<String, Object> header = processContent.getHeader() == null ? new HashMap<>() : processContent.getHeader();
            ScriptContext context = jsContextManager.getScriptContextForAutoCreat(request, header, funBindings);
            // 设置当前脚本上下文引擎
            jsContextManager.putScriptContent(context);

            // 运行js代码
            compiledScript.eval(context);

            // 获取返回参数,并对参数进行处理是否放入response中
            ScriptObjectMirror result = (ScriptObjectMirror) context.getBindings(ScriptContext.ENGINE_SCOPE).get("nashorn.global");
            List<String> excludeKeyList;
            // 获取排除的变量，这些变量不返回（可配置）
            String excludeKeys = variableUtil.calVarInConf(processContent, "excludeKeys");
            if (StringUtil.isNotBlank(excludeKeys)) {
                // The split does no trimming: "a,b" excludes a and b, while "a, b" excludes a and
                // " b".
                String[] split = excludeKeys.split(",");
                excludeKeyList = Arrays.asList(split);
            } else {
                excludeKeyList = new ArrayList<>();
            }
            // 将结果设置到request中
            String valueTo = OutputUtil.getDefaultValueTo(processContent);
            // Entries are dropped when named DB or lorrorixJsFun, listed in excludeKeys, holding a
            // Java class (StaticClass) or holding a script function; other script objects and
            // arrays pass through JSON.toJSON before being stored.
            for (Map.Entry<String, Object> var : result.entrySet()) {
                // 获取变量名
                String varKey = var.getKey();
                Object value = var.getValue();
                // 排除ManateeJsFun传递进来的参数
                if (resExcludeVar.contains(varKey) || excludeKeyList.contains(varKey) || value instanceof StaticClass) {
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
                // 空字典视为null
                if(value instanceof ManteeJsDict && ((ManteeJsDict) value).size() <= 0){
                    value = null;
                }
                // Every kept variable goes into request; only valueTo "response" adds the same
                // value to response, so any other valueTo leaves the response untouched.
                processContent.putRequestSubValue(varKey, value);
                // 默认行为：valueTo为response时，将结果同时放置进response，否则只放入request中
                if ("response".equals(valueTo)) {
                    processContent.putResponseSubValue(varKey, value);
                }
            }
        } catch (ScriptException e) {
            throw new BizException(e);
        }
    }

    @Override
    public String getName() {
        return "jsAutoCreatProcess";
    }
}
