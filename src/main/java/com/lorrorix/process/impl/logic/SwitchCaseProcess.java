package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.ProcessCommonUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * @describe: 逻辑处理
 */
@Service
public class SwitchCaseProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private IVariableUtil variableUtil;

    @Resource
    private ProcessChain processChain;

    @Resource
    private ProcessCommonUtil processCommonUtil;

    /**
     * Cases are tried in order and behave like a Java switch without break. Once one case matches,
     * hasSwitched makes every later case run too, until a body sets lorrorix_break_flag. A
     * "default" case matches wherever it is reached.
     */
    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content, "config", "switchKey");

        JSONObject conf = content.getStepConf();
        JSONArray logicArray = conf.getJSONArray("config");
        
        Object switchKey = content.getValue(conf.getString("switchKey"));
        Boolean hasSwitched = false;
        for (int i = 0; i <logicArray.size() ; i++) {
            JSONObject aLogic = logicArray.getJSONObject(i);

            String switchCaseKey = aLogic.getString("expression");
            // Each case expression is resolved through calVar and compared as text with
            // switchKey.toString(); an absent or null switch value matches no case but default. A
            // blank result stops the step with an error carrying the case id.
            String switchValue = variableUtil.calVar(content, switchCaseKey);
            String id = aLogic.getString("id");
            if(StringUtil.isBlank(switchValue)) {
                BizException e = new BizException(ResultCode.PARAM_IS_ERROR, "caseCondition_is_null");
                e.setId(id);
                e.setStepName("caseCondition");
                throw e;
            }

            if (hasSwitched || (switchKey != null && switchKey.toString().equals(switchValue))
                    || "default".equals(switchValue)) {
                try {
                    //debug模式，记录节点轨迹
                    if(DebugUtil.isDebug(content)) {
                        content.getDebug().putExecuteNodeIds(id);
                    }

                    hasSwitched = true;
                    // 处理逻辑
                    Object stepConf = aLogic.get("steps");
                    if(stepConf != null) {
                        doSteps(content, aLogic);
                    } else {
                        processCommonUtil.setResult(content, aLogic);
                    }

                    // breakLoop removes the flag it consumes, so lorrorix_break_flag no longer
                    // remains in the request after this switch ends.
                    boolean isBreak = breakLoop(content);
                    if(isBreak) {
                        return;
                    }
                }catch (Throwable e) {
                    BizException bizException = null;
                    if(e instanceof BizException){
                        bizException = (BizException) e;
                        throw bizException;
                    }
                    bizException = new BizException(ResultCode.BIZ_ERROR, "switchCaseProcess_error", e);
                    bizException.setId(id);
                    bizException.setStepName("caseCondition");
                    throw bizException;
                }

            }
        }
    }

    private void doSteps(ProcessContent content, JSONObject aLogic) throws BizException {
        List<Step> steps = ProcessDataSource.formatSteps(aLogic);
        processChain.executeSteps(content, steps);
    }

    private Boolean breakLoop(ProcessContent content) {
        Boolean re = (Boolean) content.getRequest("lorrorix_break_flag");
        if(Boolean.TRUE.equals(re)) {
            content.getRequest().remove("lorrorix_break_flag");
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "switchCaseProcess";
    }

}
