/*
 * Checks run during process execution: a fixed set of reserved keys, lookups of required step
 * configuration and request values, and a check that the request mode fits the module. Missing
 * values raise PARAM_IS_ERROR "<key>_is_null".
 */
package com.lorrorix.process.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.manager.VersionManager;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;

import java.util.HashMap;
import java.util.Map;

public class ProcessCheckUtil {
    /**
     * Only presence matters: isKeyWord is true for exactly these five keys.
     */
    public static final Map KEYWORD = new HashMap();

    static {
        KEYWORD.put("lowcodeModule","1");
        KEYWORD.put("debug","1");
        KEYWORD.put("lowcodeProjectId","1");
        KEYWORD.put("file","1");
        KEYWORD.put("isSingle","1");
    }
    public static boolean isKeyWord(String key){
        Object value = KEYWORD.get(key);
        if(value!=null){
            return true;
        }
        return false;
    }

    public static String getParam(ProcessContent content,String key) throws BizException {
        // A blank string counts as missing, just like null.
        String conf= (String) content.getStepConf(key);
        if(StringUtil.isBlank(conf)){
            throw new BizException(ResultCode.PARAM_IS_ERROR,key+"_is_null");
        }
        return conf;
    }

    public static Object getRequestData(ProcessContent content,String key) throws BizException {
        Object value = content.getRequestSubValue(key);
        if(value==null){
            throw new BizException(ResultCode.PARAM_IS_ERROR,key+"_is_null");
        }
        return value;
    }

    /**
     * 方法请求模式校验
     */
    public static void requestModeVerify(ProcessContent content, ModuleBO moduleBO) throws BizException {
        // Nothing is checked without a request mode or a module. A module of type 0 is rejected
        // whenever VersionManager.comparison reports true for its system version against 4.9.4.1.
        // Otherwise, when ConfUtil enables the check, the request mode must equal the module's.
        // Both failures raise METHOD_NOT_ALLOWED with its code as the message.
        if (content.getRequestMode() == null || moduleBO == null) {
            return;
        }
        //老项目判断系统版本
        if (moduleBO.getModuleType()!= null && moduleBO.getModuleType().intValue() == 0
                && VersionManager.comparison(moduleBO.getSystemVersion(), "4.9.4.1")){
            throw new BizException(ResultCode.METHOD_NOT_ALLOWED,ResultCode.METHOD_NOT_ALLOWED.getCode());
        }
        //判断当前请求模式与创建时是否一致
        if (ConfUtil.isVerifyRequestMode(content) && !content.getRequestMode().equals(moduleBO.getRequestMode())) {
            throw new BizException(ResultCode.METHOD_NOT_ALLOWED,ResultCode.METHOD_NOT_ALLOWED.getCode());
        }
    }

}
