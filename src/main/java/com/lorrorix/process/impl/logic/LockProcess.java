/*
 * Runs nested steps while holding a lock described by the step config. It requires steps,
 * lockObjKey and lockType. The lock key is resolved from lockObjKey through VariableUtil, and
 * LorrorixLockManager supplies the LorrorixLock implementation for lockType. That lock receives
 * the optional tryLockTimeOut, lockTimeOut and isFair strings as given. The steps then run through
 * ProcessChain, and the lock is released with the same key.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.impl.lock.LorrorixLock;
import com.lorrorix.process.impl.lock.LorrorixLockManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 锁业务包装
 */
@Service
public class LockProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;
    @Resource
    LorrorixLockManager lorrorixLockManager;
    @Resource
    private ProcessChain processChain;
    @Resource
    private VariableUtil variableUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content, "steps");
        processConfUtil.checkConf(content, "lockObjKey");
        processConfUtil.checkConf(content, "lockType");
        JSONObject conf =content.getStepConf();
        String   lockType = conf.getString("lockType");
        String   tryLockTimeOut = conf.getString("tryLockTimeOut");
        String   lockTimeOut = conf.getString("lockTimeOut");
        String   isFair = conf.getString("isFair");
        Object lockObj = variableUtil.calVarInConf(content, "lockObjKey");
        // A string key ending in ".class" becomes the Class object itself. For example,
        // "a.b.Order.class" loses its last 6 characters to give "a.b.Order", which Class.forName
        // loads, so every step naming that class shares one key.
        if(lockObj!=null&& lockObj instanceof String&&lockObj.toString().endsWith(".class")){
            String lockObjString = lockObj.toString();
            lockObjString = lockObjString.substring(0, lockObjString.length()-6);
            try {
                lockObj = Class.forName(lockObjString);
            } catch (ClassNotFoundException e) {
                // An unknown class name surfaces as a RuntimeException, not as a BizException.
                throw new RuntimeException(e);
            }
        }
        LorrorixLock lorrorixLock = lorrorixLockManager.getLorrorixLock(lockType);
        // The finally block calls unLock with the same key in every case: when the steps finish,
        // when they throw, and when the lock wait is interrupted.
        try {
            //获取锁
            lorrorixLock.lock(lockObj,tryLockTimeOut,lockTimeOut,isFair);
            //执行程序
            List<Step> steps = ProcessDataSource.formatSteps(conf);
            processChain.executeSteps(content, steps);
        }catch (InterruptedException e){
            // Interruption while waiting for the lock becomes a BizException, so callers see only
            // that checked exception type.
            throw new BizException(e);
        }finally {
            //解锁
            lorrorixLock.unLock(lockObj);
        }
    }

    @Override
    public String getName() {
        return   "lockProcess";
    }
}
