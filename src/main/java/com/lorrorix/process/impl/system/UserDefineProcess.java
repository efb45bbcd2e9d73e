/*
 * Runs the step as a named process: it checks that processName is configured, renames the current
 * step to that name and executes it through the chain.
 */
package com.lorrorix.process.impl.system;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class UserDefineProcess implements IProcess {

    @Resource
    private ProcessChain processChain;

    @Resource
    private ProcessConfUtil processConfUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content, "processName");
        String processName = (String) content.getStepConf("processName");
        Step step = content.getStep();
        // The step object is renamed in place, so the new name stays on the step after this call.
        step.setName(processName);
        processChain.executeAStep(content, step);
    }

    public static void main(String[] args) {

    }
    @Override
    public String getName() {
        return "userDefineProcess";
    }
}
