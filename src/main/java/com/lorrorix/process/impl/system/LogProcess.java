/*
 * Writes a message to the application log at a configured level, optionally only when a condition
 * holds. The message is the log setting with variables substituted, and the condition comes either
 * from an expression or from a list of check conditions.
 */
package com.lorrorix.process.impl.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.check.CheckConditionUtil;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.LorrorixConditionUtil;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogProcess implements IProcess {

    protected Logger log = LoggerFactory.getLogger(LogProcess.class);

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private LorrorixConditionUtil lorrorixConditionUtil;

    @Resource
    private IVariableUtil variableUtil;
    /**
     * @param content 流程节点属性
     * @throws BizException 业务异常
     */
    @Override
    public void process(ProcessContent content) throws BizException {
        //类型校验
        processConfUtil.checkConf(content,"log");
        String expression = content.getStepConfString("expression");
        // Only a missing expression (null, not merely blank) falls back to packaging
        // checkConditionArray into one condition string. An empty or absent array leaves it null.
        if (expression == null) {
            JSONArray checkConditionArray = content.getStepConf().getJSONArray("checkConditionArray");
            if (checkConditionArray != null && checkConditionArray.size() > 0) {
                JSONObject checkConditionJson = CheckConditionUtil.checkConditionPackage(checkConditionArray);
                expression = checkConditionJson.getString("checkCondition");
            }
        }
        // A blank expression means the message is always logged. Otherwise a false result ends the
        // step without logging.
        if (StringUtil.isNotBlank(expression)) {
            Boolean happened = lorrorixConditionUtil.isHappened(expression, content);
            if (!happened) {
                return;
            }
        }
        // Variables in the log text are resolved only after the condition passes.
        String logInfo = variableUtil.calVarInConf(content,"log");
        String level = content.getStepConfString("level");
        // Any level other than info, debug or error, including a missing one, logs at warn.
        if ("info".equals(level)) {
            log.info(logInfo);
        } else if ("debug".equals(level)) {
            log.debug(logInfo);
        } else if ("error".equals(level)) {
            log.error(logInfo);
        } else {
            log.warn(logInfo);
        }
    }

    @Override
    public String getName() {
        return "logProcess";
    }
}
