package com.lorrorix.var.manager;

import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.ProcessContent;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 变量替换
 */
@Service
public class VarManager {

    @Resource
    private VariableUtil variableUtil;

    /**
     * 替换参数名中的变量，例如 user.${field} 在 field 为 name 时得到 user.name
     *
     * @param content 上下文
     * @param text    参数原文
     * @return 替换后的文本，没有变量时原样返回
     */
    public String varsReplace(ProcessContent content, String text) {
        return variableUtil.calVar(content, text);
    }
}
