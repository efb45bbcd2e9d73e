/*
 * Throws a configured business exception, optionally only when a condition holds. The condition is
 * the expression string, or one built from checkConditionArray; with neither, the exception is
 * always thrown. Message, sub code and status are resolved through variables and written back into
 * the step config, because getException reads only that config. getException resolves the code
 * first against the project's global errorType list, then against ResultCode, and otherwise keeps
 * the raw code with status 500. TryCatchProcess reuses getException for its rethrows.
 */
package com.lorrorix.process.impl.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.check.CheckConditionUtil;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.CollectionUtils;
import cn.hutool.core.util.NumberUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.LorrorixConditionUtil;
import com.lorrorix.process.util.ProjectConfUtil;
import com.lorrorix.common.util.StringUtil;

import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ThrowsExceptionProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private LorrorixConditionUtil lorrorixConditionUtil;

    @Resource
    private VariableUtil variableUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        //校验是否配置了异常码
        processConfUtil.checkConf(content, "resultCode");

        // The array is consulted only when expression is absent. An empty-string expression skips
        // it, fails the isNotBlank test and so throws unconditionally.
        String expression = content.getStepConfString("expression");
        if(expression == null){
            JSONArray checkConditionArray = content.getStepConf().getJSONArray("checkConditionArray");
            if(checkConditionArray != null && checkConditionArray.size()>0) {
                JSONObject checkConditionJson = CheckConditionUtil.checkConditionPackage(checkConditionArray);
                expression = checkConditionJson.getString("checkCondition");
            }
        }
        //判断满足条件后再继续执行。
        if (StringUtil.isNotBlank(expression)) {
            // A false result returns without throwing, so the step then does nothing.
            Boolean happened = lorrorixConditionUtil.isHappened(expression, content);
            if(!happened){
                return;
            }
        }
        String resultMsg = variableUtil.calVarInConf(content,"resultMsg");
        // Writing the resolved text back means getException, and anything later reading this step
        // config, sees resolved values and not the raw templates.
        content.getStepConf().put("resultMsg",resultMsg);
        String resultSubCode = variableUtil.calVarInConf(content,"resultSubCode");
        content.getStepConf().put("resultSubCode",resultSubCode);
        String resultStatus = variableUtil.calVarInConf(content,"resultStatus");
        content.getStepConf().put("resultStatus",resultStatus);
        BizException bizException = getException(content.getStepConf(), content);
        bizException.setStepName(getName());
        // The step id and the condition text travel with the exception for later error tracing.
        bizException.putContent("id",content.getStep().getId());
        bizException.putContent("expression",expression);
        throw bizException;
    }

    /**
     * 获取异常
     */
    public static BizException getException(JSONObject conf, ProcessContent content){
        // Interrupt level 3 applies unless the config has an interruptLevel entry.
        int interruptLevel = 3;
        if (conf.containsKey("interruptLevel")){
            interruptLevel = conf.getInteger("interruptLevel");
        }
        String resultCodeConf = conf.getString("resultCode");
        String msg = null;
        Integer status = 500;
        BizException bizException = new BizException();

        Object errorType = ProjectConfUtil.getArrayGlobalConf(content, "errorType");
        // The global config is normalized through a JSON round trip so each entry can be read as a
        // JSONObject whatever type it was stored as.
        JSONArray errorArray = JSONArray.parseArray(JSONObject.toJSONString(errorType));
        boolean isResultCode = true;
        if (CollectionUtils.isNotEmpty(errorArray)){
            //全局配置的报错信息
            for (Object error : errorArray) {
                JSONObject errorJsonObject= JSONObject.parseObject(JSONObject.toJSONString(error));
                if(Objects.nonNull(errorJsonObject)){
                    // The first global entry whose code equals resultCode wins and supplies the
                    // message name and status, and the ResultCode lookup below is then skipped.
                    if(Objects.equals(errorJsonObject.getString("code"), resultCodeConf)){
                        msg = errorJsonObject.getString("name");
                        status = errorJsonObject.getInteger("status");
                        bizException.setResultStatus(status);
                        bizException.setCode(resultCodeConf);
                        isResultCode = false;
                        break;
                    }
                }
            }
        }

        // For example, a code found neither in the global list nor in ResultCode keeps the raw
        // code with status 500.
        if (isResultCode){
            Boolean exist = ResultCode.exist(resultCodeConf);
            if(exist){
                ResultCode resultCode = ResultCode.getResultCode(resultCodeConf);
                bizException.setResultCode(resultCode);
            }else{
                //无相应的异常码配置。
                bizException.setCode(resultCodeConf);
                bizException.setResultStatus(status);
            }
        }
        String resultMsg = conf.getString("resultMsg");
        // A configured resultMsg overrides the global name. A whole-number resultStatus below
        // overrides any status set so far.
        bizException.setMsg(StringUtils.isNotBlank(resultMsg) ? resultMsg : msg);
        String resultSubCode = conf.getString("resultSubCode");
        bizException.setSubCode(resultSubCode);
        String resultStatus = conf.getString("resultStatus");
        // A value such as "404" replaces the status, while a non-integer or blank value leaves it
        // as set above.
        if(NumberUtil.isInteger(resultStatus)){
            bizException.setResultStatus(Integer.valueOf(resultStatus));
        }
        bizException.setInterrupt(interruptLevel);
        return bizException;
    }

    @Override
    public String getName() {
        return "throwsException";
    }


}
