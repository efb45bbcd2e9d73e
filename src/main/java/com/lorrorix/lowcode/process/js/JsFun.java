/*
 * Looks up FunctionUtil and JsContextManager from the Spring context on each call, because the
 * method is static, and hands FunctionUtil a fresh FunctionContent built from the current
 * ProcessContent plus the call's arguments.
 */
package com.lorrorix.lowcode.process.js;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.lowcode.process.js.manager.JsContextManager;
import com.lorrorix.manager.SpringContextManager;
import com.lorrorix.process.domain.ProcessContent;

import java.util.ArrayList;
import java.util.List;

import org.openjdk.nashorn.internal.runtime.Undefined;

/**
 * Bridge that scripts reach as lorrorixJsFun.doFun, including from the wrappers JsProcess
 * generates. It runs a registered function by name with a FunctionContent copied from the current
 * flow content.
 */
public class JsFun {

    public static Object doFun(String funName, Object... params) throws BizException {
        FunctionUtil functionUtil = SpringContextManager.getBean(FunctionUtil.class);
        JsContextManager jsContextManager = SpringContextManager.getBean(JsContextManager.class);

        FunctionContent fcontent = new FunctionContent();
        // Holds whatever the calling process registered with putContent before running the script.
        ProcessContent content = jsContextManager.getContent();
        fcontent.setRequest(content.getRequest());
        fcontent.setResponse(content.getResponse());
        fcontent.setStep(content.getStep());
        fcontent.setTemp(content.getTemp());
        fcontent.addTempData(content.getTempData());
        fcontent.setTraceId(content.getTraceId());
        List<Object> parameters = new ArrayList<>(params.length);
        for(Object param : params){
            // JavaScript undefined and null both become Java null, so abc(1, undefined, "x")
            // reaches the function as [1, null, "x"].
            if(param == null || param instanceof Undefined){
                parameters.add(null);
            }else{
                parameters.add(param);
            }
        }
        fcontent.setParameters(parameters);
        // The function's result goes back to the script unchanged.
        return functionUtil.function(funName, fcontent);
    }
}
