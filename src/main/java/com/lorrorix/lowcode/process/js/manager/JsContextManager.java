package com.lorrorix.lowcode.process.js.manager;

import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.springframework.stereotype.Component;

/**
 * js上下文管理
 * 一个共享的Nashorn引擎、编译脚本缓存，以及当前线程的流程上下文和脚本上下文
 */
@Component
public class JsContextManager {

    /**
     * One engine for the whole program, created when the class loads so that the static blocks of
     * the js processes can use it before Spring starts. Functions evaluated directly on it
     * (global_fun.js and the wrappers JsProcess generates) look up their free names, such as
     * lorrorixJsFun and log, in this engine's own global.
     */
    private static final ScriptEngine SCRIPT_ENGINE = new NashornScriptEngineFactory().getScriptEngine();

    /**
     * 编译后的脚本，以脚本代码为key
     */
    private static final Map<String, CompiledScript> COMPILED_SCRIPT_MAP = new ConcurrentHashMap<>();

    /**
     * 当前线程的流程上下文，JsFun通过它取得请求、响应等数据
     */
    private static final ThreadLocal<ProcessContent> CONTENT = new ThreadLocal<>();

    /**
     * 当前线程的脚本上下文
     */
    private static final ThreadLocal<ScriptContext> SCRIPT_CONTEXT = new ThreadLocal<>();

    public static ScriptEngine getScriptEngine() {
        return SCRIPT_ENGINE;
    }

    /**
     * 获取编译后的脚本，同样的代码只编译一次
     * @param processContent 流程上下文
     * @param jsCode js代码
     * @return 编译后的脚本，可在任意脚本上下文中执行
     * @throws ScriptException 语法错误
     */
    public CompiledScript getCompiledScript(ProcessContent processContent, String jsCode) throws ScriptException {
        CompiledScript compiledScript = COMPILED_SCRIPT_MAP.get(jsCode);
        if (compiledScript == null) {
            compiledScript = ((Compilable) SCRIPT_ENGINE).compile(jsCode);
            COMPILED_SCRIPT_MAP.put(jsCode, compiledScript);
        }
        return compiledScript;
    }

    /**
     * jsProcess的脚本上下文
     * @param request 请求数据，每个key都是脚本中的全局变量
     * @param header 请求头，脚本中的变量名为header
     * @param processContent 流程上下文
     * @param funs 函数等绑定
     * @return 脚本上下文
     */
    public ScriptContext getScriptContext(Map<String, Object> request, Map<String, Object> header, ProcessContent processContent, Bindings funs) {
        return createScriptContext(request, header, funs);
    }

    /**
     * JsService的脚本上下文，内容与getScriptContext相同
     */
    public ScriptContext getScriptContextV2(Map<String, Object> request, Map<String, Object> header, ProcessContent processContent, Bindings funs) {
        return createScriptContext(request, header, funs);
    }

    /**
     * jsAutoCreatProcess的脚本上下文。funBindings is the engine's own global; its entries are
     * copied, so the script never writes into that global.
     */
    public ScriptContext getScriptContextForAutoCreat(Map<String, Object> request, Map<String, Object> header, Bindings funBindings) {
        return createScriptContext(request, header, funBindings);
    }

    /**
     * The engine scope must be a plain SimpleBindings: Nashorn then runs the script in a fresh
     * global of its own, stores that global in the bindings under "nashorn.global" (the callers
     * read the script's new variables from it), and looks up names the script does not define in
     * these bindings. On a name clash the function bindings win over header, and header over the
     * request entries.
     */
    private ScriptContext createScriptContext(Map<String, Object> request, Map<String, Object> header, Bindings funs) {
        Bindings bindings = new SimpleBindings();
        if (request != null) {
            bindings.putAll(request);
        }
        bindings.put("header", header);
        if (funs != null) {
            bindings.putAll(funs);
        }
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        return context;
    }

    public void putContent(ProcessContent processContent) {
        CONTENT.set(processContent);
    }

    public ProcessContent getContent() {
        return CONTENT.get();
    }

    public void putScriptContent(ScriptContext scriptContext) {
        SCRIPT_CONTEXT.set(scriptContext);
    }
}
