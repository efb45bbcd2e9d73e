/*
 * A rule whose check accepts every position and whose init does nothing. parse waits for a
 * complete expression and adds the node built by syntaxUtil.getObject; unlike CalSyntax, it sets
 * no status. handle leaves evaluation to syntaxValueManager.doCalValue.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.manager.SyntaxValueManager;
import com.lorrorix.lowcode.exp.util.SyntaxUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ObjectSyntax extends LorrorixSyntax{

    public static String type = "obj";

    @Resource
    private SyntaxUtil syntaxUtil;

    @Resource
    private SyntaxValueManager syntaxValueManager;

    @Override
    public boolean check(SyntaxContent content) {
        return true;
    }

    @Override
    public void init(SyntaxContent content) {

    }

    @Override
    public void parse(SyntaxContent content) {
        // parse may be called many times before the expression ends; only the final call adds a
        // node, and a null object leaves the content unchanged.
        if(!content.isAExpEnd()){
            return;
        }

        JSONObject obj = syntaxUtil.getObject(content);
        if(obj == null){
            return;
        }

        content.addCurrentObject(obj);
    }

    @Override
    public void handle(SyntaxExp exp) throws BizException {
        syntaxValueManager.doCalValue(exp);
    }

    @Override
    public String getName() {
        return type;
    }
}
