/*
 * Runs the step's nested steps again after any Throwable, up to a configured number of attempts,
 * and stops at the first pass that completes.
 */
package com.lorrorix.process.impl.system;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class RetryProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private ProcessChain processChain;

    @Resource
    private VariableUtil variableUtil;
    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        String timeConf = variableUtil.calVarInConf(content,"time");
        // A blank time defaults to 3 attempts. A non-numeric value throws NumberFormatException,
        // and zero or less never runs the steps. The last attempt's failure fails the step.
        Integer time = (timeConf == null || timeConf.trim().isEmpty()) ? null : Integer.valueOf(timeConf);
        if(time == null){
            time = 3;
        }
        // With time 3, failures on the first two passes leave 2 and then 1, and a third failure
        // reaches 0 and rethrows that Throwable.
        while(time>0){
            try{
                // Each attempt reuses the same content, so request and response changes made by a
                // failed pass are still present when the next pass starts.
                doStepProcess(content,conf);
                break;
            }catch(Throwable e){
                time--;
                if(time <= 0){
                    throw e;
                }
            }
        }
    }

    /**
     * The nested steps are rebuilt from the step config on every attempt.
     */
    private void doStepProcess(ProcessContent content, JSONObject conf) throws BizException {
        List<Step> steps = ProcessDataSource.formatSteps(conf);
        processChain.executeSteps(content,steps);
    }

    @Override
    public String getName() {
        return "retryProcess";
    }
}
