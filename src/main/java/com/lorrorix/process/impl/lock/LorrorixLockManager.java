package com.lorrorix.process.impl.lock;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 锁实现管理：lockType 即锁实现的 bean 名，例如 reentrantLockImpl
 */
@Service
public class LorrorixLockManager {

    /**
     * Every LorrorixLock bean, keyed by its bean name.
     */
    @Resource
    private Map<String, LorrorixLock> lorrorixLockMap;

    /**
     * An unknown lockType fails with CONF_ERROR lock_type_is_null and the type as its parameter.
     */
    public LorrorixLock getLorrorixLock(String lockType) throws BizException {
        LorrorixLock lorrorixLock = lorrorixLockMap.get(lockType);
        if (lorrorixLock == null) {
            BizException exception = new BizException(ResultCode.CONF_ERROR, "lock_type_is_null");
            exception.putDefaultParam(lockType);
            throw exception;
        }
        return lorrorixLock;
    }
}
