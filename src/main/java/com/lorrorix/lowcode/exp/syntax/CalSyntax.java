/*
 * Handles arithmetic expressions in two phases: building a node while parsing, and computing it
 * when the node is run. During parsing, check accepts a position whose current character
 * CalFun.isCal recognises, and init sets the content status to "inCalAppend". After that, parse
 * waits until isAExpEnd reports a finished expression, then appends the node built by
 * syntaxUtil.getObject and clears the status. At run time, handle passes the value through
 * funSyntaxManager.funHandle, computes it with calFun.doCal, and stores the result through
 * syntaxValueManager.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.impl.cal.CalFun;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.manager.FunSyntaxManager;
import com.lorrorix.lowcode.exp.manager.SyntaxValueManager;
import com.lorrorix.lowcode.exp.util.SyntaxUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class CalSyntax extends LorrorixSyntax{

    public static String type = "cal";

    @Resource
    private SyntaxValueManager syntaxValueManager;

    @Resource
    private FunSyntaxManager funSyntaxManager;

    @Resource
    private SyntaxUtil syntaxUtil;

    @Resource
    private CalFun calFun;

    @Override
    public boolean check(SyntaxContent content) {

        // Appending "" turns the single char into a one-character String, the form CalFun.isCal
        // takes.
        String nowStr = content.getNowChar() + "";
        if(!CalFun.isCal(nowStr)){
            return false;
        }
        return true;
    }

    @Override
    public void init(SyntaxContent content) {
        content.setStatus("inCalAppend");
    }

    @Override
    public void parse(SyntaxContent content) {
        // parse is fed repeatedly while characters accumulate, so nothing is built until the
        // expression is complete.
        if(!content.isAExpEnd()){
            return;
        }

        JSONObject obj = syntaxUtil.getObject(content);
        if(obj == null){
            return;
        }

        content.addCurrentObject(obj);
        // The status is cleared only after a node was actually added; a null object leaves
        // "inCalAppend" in place for later calls.
        content.setStatus(null);
    }

    @Override
    public void handle(SyntaxExp exp) throws BizException {
        String value = exp.getValue();
        // A blank value stores nothing at all, not even a null.
        if(StringUtil.isBlank(value)){
            return;
        }
        // calFun receives funHandle's output in place of the raw value.
        value = funSyntaxManager.funHandle(exp);
        Object calValue = calFun.doCal(exp.getContent(),value);
        syntaxValueManager.doPutValue(exp, calValue);
    }

    @Override
    public String getName() {
        return type;
    }
}
