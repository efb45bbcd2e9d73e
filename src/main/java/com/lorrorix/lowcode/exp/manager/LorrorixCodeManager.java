/*
 * Runs and formats expression text. analysis2LorrorixExp returns null for a blank expression.
 * Otherwise it hands the text to LorrorixSyntaxTreeManager, which parses, caches and executes it,
 * and then passes the result through SpecialSymbolsUtil.specialSymbolBack. formatLorrorixExp
 * instead wraps FormatLorrorixExpManager.format between FormatSymbolsUtil's escape and restore
 * steps.
 */
package com.lorrorix.lowcode.exp.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.util.FormatSymbolsUtil;
import com.lorrorix.lowcode.exp.util.SpecialSymbolsUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class LorrorixCodeManager {

    @Resource
    private FormatLorrorixExpManager formatLorrorixExpManager;

    @Resource
    private LorrorixSyntaxTreeManager lorrorixSyntaxTreeManager;

    public Map<String, Object> analysis2LorrorixExp(Map param, String exp) throws BizException {
        ProcessContent content = new ProcessContent();
        content.setRequest(param);
        // The content holds only the request, so its _handleIndex counter starts empty and this
        // expression always gets the cache slot ending in _2.
        return analysis2LorrorixExp(content, exp);
    }

    public Map<String, Object> analysis2LorrorixExp(ProcessContent content, String exp) throws BizException {
        if (StringUtil.isBlank(exp)) {
            return null;
        }

        JSONObject value = lorrorixSyntaxTreeManager.doSyntaxCode(content, exp);

        return SpecialSymbolsUtil.specialSymbolBack(value);
    }


    public JSONObject formatLorrorixExp(String exp) throws BizException {
        // The symbols are escaped before formatting and restored in the returned JSON, so the
        // formatter sees only the escaped form.
        exp = FormatSymbolsUtil.specialSymbolHandle(exp);
        JSONObject json = formatLorrorixExpManager.format(exp);
        return FormatSymbolsUtil.formatSymbolBack(json);
    }

}
