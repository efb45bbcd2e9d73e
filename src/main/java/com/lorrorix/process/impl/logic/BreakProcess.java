/*
 * Sets the request flag lorrorix_break_flag to true when its condition holds. The condition comes
 * either from a checkConditionArray, which is packaged into an expression string, or from an
 * expression already in the step config. It is then checked by ProcessConfUtil and evaluated by
 * LorrorixConditionUtil. The flag is never set to false here.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.check.CheckConditionUtil;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.LorrorixConditionUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BreakProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;
    @Resource
    private LorrorixConditionUtil lorrorixConditionUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONArray checkConditionArray=content.getStepConf().getJSONArray("checkConditionArray");
        if(checkConditionArray!=null&&checkConditionArray.size()>0){
            // The packaged condition overwrites any configured "expression" in the step config
            // itself, so the change stays for later reads of that config.
            JSONObject checkConditionJson = CheckConditionUtil.checkConditionPackage(checkConditionArray);
            String expression = checkConditionJson.getString("checkCondition");
            content.getStepConf().put("expression",expression);
        }
        processConfUtil.checkConf(content,"expression");
        String expression = content.getStepConfString("expression");
        // The literal text "true" sets the flag without calling the condition evaluator.
        if(expression.equals("true")){
            content.putRequest("lorrorix_break_flag", true);
            return;
        }
        Boolean happened = lorrorixConditionUtil.isHappened(expression, content);
        if(happened){
            content.putRequest("lorrorix_break_flag", true);
        }
    }
    @Override
    public String getName() {
        return "breakProcess";
    }
}
