/*
 * Runs a step's JavaScript with Nashorn, either once or once per element of a request list, and
 * writes the script's global variables back into the flow. process registers the ProcessContent
 * with JsContextManager first, so JsFun.doFun calls from the generated wrappers see it. It then
 * gets the code from breakpoint, which may add logging lines in debug mode, compiles it and calls
 * execute. execute merges the flow's funMap with the shared funBindings, builds the context,
 * evaluates it and copies globals into request and optionally response. When processShare contains
 * "class", Java classes held in script globals are kept in the flow's funMap for later JS steps.
 */
package com.lorrorix.lowcode.process.js;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.resource.Resource;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.fun.ICustomFunction;
import com.lorrorix.fun.IFunction;
import com.lorrorix.lowcode.ecmascript.ManateeeScriptParser;
import com.lorrorix.lowcode.process.js.manager.JsContextManager;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.execute.DebugUtil;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * js执行节点
 * 执行js代码、函数
 */
@Service
public class JsProcess implements IProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsProcess.class);

    /**
     * Shared by every execution. execute copies it into a fresh Bindings each time after the
     * flow's funMap, so a name present in both resolves to the entry from here.
     */
    private static Bindings funBindings = new SimpleBindings();
    static {
        // Besides global_fun.js, this defines one script wrapper for every function in
        // FunctionUtil.getFunMap() that is not an ICustomFunction. For a name "abc" it defines
        // function abc(), which collects the arguments into a java.util.ArrayList and returns
        // lorrorixJsFun.doFun("abc", values.toArray()). The map is read only here at class load, so
        // functions added to it later get no wrapper. If either eval throws, funBindings stays
        // empty.
        ScriptEngine scriptEngine = JsContextManager.getScriptEngine();
        try {
            Resource jsResource = ResourceUtil.getResourceObj("jsfun/global_fun.js");
            scriptEngine.eval(jsResource.readUtf8Str());
            Map<String, IFunction> funMap = FunctionUtil.getFunMap();
            if(funMap != null){
                StringBuilder funStr = new StringBuilder();
                for(String funName : funMap.keySet()){
                    if(!(funMap.get(funName) instanceof ICustomFunction)){
                        funStr.append(
                                "function "+ funName +"() {\n" +
                                        "    var values = new java.util.ArrayList();\n" +
                                        "    for (var i = 0; i < arguments.length; i++) {\n" +
                                        "        values.add(arguments[i]);\n" +
                                        "    }\n" +
                                        "    return lorrorixJsFun.doFun(\""+funName+"\", values.toArray());\n" +
                                        "}\n");
                    }
                }
                // All wrappers go through a single eval, so one map key that is not a valid
                // JavaScript identifier fails the whole batch.
                scriptEngine.eval(funStr.toString());
            }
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

            // 设置请求脚本上下文
            Map<String, Object> request = processContent.getRequest();
            Map<String, Object> header = processContent.getHeader() == null ? new HashMap<>() : processContent.getHeader();
            //重要：header的副本，js中对header的修改不影响原始变量
            Map<String, Object> headerNew = new HashMap<>(header);

            // Unlike the deprecated auto-create node, jsCode is read straight from the step config
            // as code, not resolved as a variable name.
            String jsCode = breakpoint(processContent);

            if("batch".equals(processContent.getStepConf().getString("handleType"))){
                //执行方式是批级处理，需要遍历执行
                String paramsKey = processContent.getStepConf().getString("paramsKey");
                // In batch mode paramsKey names a list in request; a null or empty list ends the
                // step without running the script or writing any output.
                List list = (List) request.get(paramsKey);
                if(CollUtil.isEmpty(list)){
                    //列表为空，不处理
                    return;
                }

                //临时变量名称，如果不配置，默认是_this
                String foreachKey = processContent.getStepConfString("foreachKey");
                if(StrUtil.isBlank(foreachKey)) foreachKey="_this";
                // Example: paramsKey "items", foreachKey "row" and code "row.n = 1" compile to
                // "for each( _this in items){ row = _this\n\n row.n = 1 }", so the step code runs
                // once per element with both _this and row set to it. for each is Nashorn's
                // value-iterating loop, and paramsKey is used as a script variable name.
                String forTemp="for each( _this in %s){ %s = _this\n\n %s }";
                CompiledScript compiledScript = jsContextManager.getCompiledScript(processContent, String.format(forTemp, paramsKey, foreachKey, jsCode));
                // The whole loop is one compiled script, so execute runs once and reads globals
                // only after the last element, when the loop variables hold the final element.
                execute(processContent, request, headerNew, compiledScript);
            }else{
                // 获取编译后的脚本
                CompiledScript compiledScript = jsContextManager.getCompiledScript(processContent, jsCode);
                execute(processContent, request, headerNew, compiledScript);
            }



        } catch (ScriptException e) {
            throw new BizException(e);
        }
    }


    /**
     * 执行js脚本，并将处理结果放入到请求数据和响应数据中
     * @param processContent
     * @param request
     * @param headerNew
     * @param compiledScript
     * @throws ScriptException
     */
    private void execute(ProcessContent processContent, Map<String, Object> request, Map<String, Object> headerNew, CompiledScript compiledScript) throws ScriptException, BizException {

        // Built fresh on each call, so combining this flow's funMap with the shared bindings never
        // writes into funBindings itself.
        Bindings funs = new SimpleBindings();
        if(CollectionUtil.isNotEmpty(processContent.getFunMap())){
            funs.putAll(processContent.getFunMap());
        }
        funs.putAll(funBindings);

        ScriptContext context = jsContextManager.getScriptContext(request, headerNew, processContent, funs);
        //是否共享自定义函数
        Boolean shareFun = processContent.getStepConf("shareFun") == null ? false : (Boolean) processContent.getStepConf("shareFun");
        //扩展共享属性,这样便于扩展
        Object processShare = processContent.getStepConf("processShare");
        Boolean shareClass = false;
        if(processShare != null){
            // processShare must be a fastjson JSONArray such as ["fun","class"]; "class" turns on
            // keeping Java class globals below.
            JSONArray processShareArray = (JSONArray) processShare;
            shareFun = shareFun ? shareFun : processShareArray.contains("fun");
            shareClass = processShareArray.contains("class");
        }

        // 设置当前脚本上下文引擎
        jsContextManager.putScriptContent(context);
        //运行代码
        try{
            compiledScript.eval(context);
        }catch(Exception e){
            // Only the direct cause is checked, so a BizException nested deeper leaves inside the
            // original exception. The bare throw e compiles because Java's precise rethrow limits
            // e to ScriptException or unchecked types.
            if(e.getCause() != null && e.getCause() instanceof BizException){
                //javascript中执行java代码，抛出的业务异常，仍然封装为业务异常，便于上层判断
                throw (BizException) e.getCause();
            }else{
                throw e;
            }
        }

        // 获取返回参数,并对参数进行处理是否放入response中
        ScriptObjectMirror result = (ScriptObjectMirror) context.getBindings(ScriptContext.ENGINE_SCOPE).get("nashorn.global");
        List<String> excludeKeyList;
        // 获取排除的变量，这些变量不返回（可配置）
        String excludeKeys = variableUtil.calVarInConf(processContent, "excludeKeys");
        if (StringUtil.isNotBlank(excludeKeys)) {
            // Split on commas with no trimming, so "a,b" excludes a and b, but "a, b" excludes a
            // and " b".
            String[] split = excludeKeys.split(",");
            excludeKeyList = Arrays.asList(split);
        } else {
            excludeKeyList = new ArrayList<>();
        }
        // 将结果设置到request中
        String valueTo = OutputUtil.getDefaultValueTo(processContent);
        for (Map.Entry<String, Object> var : result.entrySet()) {
            // 获取变量名
            String varKey = var.getKey();
            Object value = var.getValue();
            // 排除Dict传递进来的参数
            if (resExcludeVar.contains(varKey) || excludeKeyList.contains(varKey)) {
                continue;
            }else if(value != null && StrUtil.equals(value.getClass().getSimpleName(), "StaticClass")){
                if(shareClass){
                    //如果配置了共享类，将类放入funMap中
                    processContent.getFunMap().put(varKey, value);
                }
                continue;
            }
            // Everything else, script functions and objects included, is stored exactly as the
            // global object returned it, without JSON conversion.
            processContent.putRequestSubValue(varKey, value);
            // 默认行为：valueTo为response时，将结果同时放置进response，否则只放入request中
            if ("response".equals(valueTo)) {
                processContent.putResponseSubValue(varKey, value);
            }
        }
        // Batch runs publish the iterated list itself to response under paramsKey when valueTo is
        // "response", and strip the _this loop variable from response; _this stays in request.
        if("batch".equals(processContent.getStepConf().getString("handleType"))){
            //执行方式是批级处理，需要遍历执行
            String paramsKey = processContent.getStepConf().getString("paramsKey");
            if ("response".equals(valueTo)) {
                processContent.putResponseSubValue(paramsKey, request.get(paramsKey));
            }
            processContent.getResponse().remove("_this");
        }



    }

    /**
     * 如果List是Map，直接返回，另一种按照list处理
     * @param list
     * @return
     */
    @Deprecated
    private List<Map<String,Object>> getListMap(List list){
        // Example: [1, 2] becomes [{_this: 1}, {_this: 2}], while [1, {a: 1}] contains a Map and
        // is therefore returned as a shallow copy with the 1 unchanged.
        if(isListMap(list)){
            return new ArrayList(list);
        }else{
            List<Map<String,Object>> paramList=new ArrayList<>();
            for(Object object: list){
                Map<String,Object> map= new HashMap<>();
                //存放当前数据
                map.put("_this", object);
                paramList.add(map);
            }
            return paramList;
        }
    }

    @Deprecated
    private boolean isListMap(List list){
        for(Object value : list){
            //找到Map，返回真
            if(value instanceof Map) return true;
        }
        return false;
    }

    /**
     * 断点
     * 如果配置了断点，调整代码，在断点处加入日志输出代码，打印调试变量数据
     * @param processContent
     * @return
     */
    public String breakpoint(ProcessContent processContent){
        String jsCode = processContent.getStepConfString("jsCode");
        // Outside debug mode, or with no breakpoints configured under jsCode, the code is returned
        // unchanged.
        if(DebugUtil.isDebug(processContent)){
            String title = processContent.getStepConfString("title");
            JSONObject breakpoints = (JSONObject) processContent.getStepConf("breakpoints");
            if(breakpoints == null){
                return jsCode;
            }
            List<Integer> lines = new ArrayList<>();
            if(breakpoints.containsKey("jsCode")){
                JSONArray jsCodeBreakpoints = breakpoints.getJSONArray("jsCode");
                for(Object breakpoint : jsCodeBreakpoints){
                    JSONObject breakpointJson = (JSONObject) breakpoint;
                    // The expected config is {"jsCode":[{"line":3}, ...]}. Line numbers are
                    // 1-based and refer to the original code, because inserted log lines do not
                    // advance the counter.
                    lines.add(breakpointJson.getIntValue("line"));
                }
            }

            if(lines.size() <= 0){
                return jsCode;
            }

            StringBuilder sbJsCode = new StringBuilder();
            String[] strArray = jsCode.split("\n");
            int line = 1;
            for(String str : strArray){
                sbJsCode.append(str);
                if(lines.contains(line)){
                    List<String> logList = ManateeeScriptParser.parseVariableNames(str);
                    if(logList != null && logList.size() > 0){
                        sbJsCode.append("\n");
                        sbJsCode.append("log.info(\"【"+title+"】第【"+(line)+"】行 - ");
                        for(String var : logList){
                            sbJsCode.append(var + "({}):{};");
                        }
                        sbJsCode.append("\", ");
                        int index = 0;
                        for(String var : logList){
                            sbJsCode.append(var + " != null ? "+var+".class : null, "+var);
                            if(index < logList.size()-1){
                                sbJsCode.append(", ");
                            }
                            index ++;
                        }
                        sbJsCode.append(");");
                    }else{
                        sbJsCode.append("\n");
                        sbJsCode.append("log.info(\"【"+title+"】第【"+(line)+"】行 - 该行无变量\");");
                    }
                }
                // Every original line is re-emitted with a trailing newline, so the returned code
                // ends with one even when the input did not.
                sbJsCode.append("\n");
                line ++;
            }

            jsCode = sbJsCode.toString();
        }
        return jsCode;
    }

    @Override
    public String getName() {
        return "jsProcess";
    }
}
