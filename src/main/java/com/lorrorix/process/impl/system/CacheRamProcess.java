/*
 * Stores a value in, or reads a value from, an in-memory cache as a flow step, choosing the
 * operation from the step's action setting. Any action other than cacheSet or cacheGet does
 * nothing.
 */
package com.lorrorix.process.impl.system;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.CacheRamUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CacheRamProcess implements IProcess {

    @Resource
    private IVariableUtil variableUtil;

    @Resource
    protected InputUtil inputUtil;
    @Resource
    private IOutputUtil outputUtil;

    @Resource
    private CacheRamUtil cacheRamUtil;

    private final String CACHE_SET = "cacheSet";
    private final String CACHE_GET = "cacheGet";

    @Override
    public void process(ProcessContent content) throws BizException {
        String action = content.getStepConfString("action");
        if (StringUtils.equals(action, CACHE_SET)) {
            String cacheKey = variableUtil.calVarInConf(content,"cacheKey");
            // Both actions need a non-blank key after variable substitution. A blank key aborts
            // the step with a parameter error carrying interrupt flag 3.
            if (StringUtils.isBlank(cacheKey)) {
                BizException bizException = new BizException(ResultCode.PARAM_IS_ERROR,"缓存key不能为空");
                bizException.setInterrupt(3);
                throw bizException;
            }
            Object cacheValue =  inputUtil.getHandleData(content, "cacheValue");
            String cacheTime = variableUtil.calVarInConf(content,"cacheTime");
            // The expiry defaults to 10 when cacheTime is blank. Otherwise it must parse as a
            // long, so "60" gives 60, and a non-numeric value throws NumberFormatException.
            Long cacheTimeLong = 10L;
            if (StringUtils.isNotBlank(cacheTime)) {
                cacheTimeLong = Long.parseLong(cacheTime);
            }
            cacheRamUtil.setCache(cacheKey, cacheValue,cacheTimeLong);
        } else if (StringUtils.equals(action, CACHE_GET)) {
            String cacheKey = variableUtil.calVarInConf(content,"cacheKey");
            if (StringUtils.isBlank(cacheKey)) {
                BizException bizException = new BizException(ResultCode.PARAM_IS_ERROR,"缓存key不能为空");
                bizException.setInterrupt(3);
                throw bizException;
            }
            Object cacheValue = cacheRamUtil.getCache(cacheKey);
            // The default return key is set before putData so the value read lands under
            // outputData unless the step names another key.
            outputUtil.setDefaultReturnKey(content,"outputData");
            outputUtil.putData(content, cacheValue);
        }
    }

    @Override
    public String getName() {
        return "cacheRamProcess";
    }
}
