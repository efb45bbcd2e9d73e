/*
 * Parses "key=cond?v1:v2;" statements into nodes {"t":"ter","k","c","v1","v2"} and evaluates them.
 * check accepts only a complete expression with no braces that contains both '?' and ':'. init
 * splits the text at its first '=' into the key and a raw value. parse then splits that value into
 * condition and branches. handle evaluates the condition through lorrorixConditionUtil and hands
 * the chosen branch to syntaxValueManager.doCalValue as exp's object value.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.manager.SyntaxValueManager;
import com.lorrorix.process.util.LorrorixConditionUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 3目运算符
 */
@Component
public class TernaryOperatorSyntax extends LorrorixSyntax{

    private String type = "ter";

    @Autowired
    private LorrorixConditionUtil lorrorixConditionUtil;

    @Resource
    private SyntaxValueManager syntaxValueManager;

    @Override
    public boolean check(SyntaxContent content) {

        if(!content.isAExpEnd()){
            return false;
        }
        String exp = content.getCurrentDataStr();
        // Text with braces belongs to block rules such as maps or if bodies, even when it contains
        // '?' and ':'.
        if(exp.indexOf("{") != -1){
            return false;
        }
        if(exp.indexOf("}") != -1){
            return false;
        }
        if(exp.indexOf("?") == -1){
            return false;
        }
        if(exp.indexOf(":") == -1){
            return false;
        }
        return true;
    }

    @Override
    public void init(SyntaxContent content) {
        // =以前的内容计入key
        String exp = content.getCurrentDataStr();
        // The split is at the first '=': "x=a==1?2:3;" gives key "x" and value "a==1?2:3;". Text
        // without '=' adds no node.
        if(exp.indexOf("=") != -1){
            JSONObject obj = new JSONObject();
            obj.put("t",type);
            int index = exp.indexOf("=");
            String key = exp.substring(0,index);
            String value = exp.substring(index + 1);
            obj.put("k",key);
            obj.put("v",value);
            content.addCurrentObject(obj);
        }
    }

    @Override
    public void parse(SyntaxContent content) throws BizException {

        JSONObject obj = content.getCurrentObject();
        String value = obj.getString("v");

        // The condition ends at the first '?' and the first value at the next ':', neither
        // inside '...' text: "t=='10:30'?'a':'b'" gives "t=='10:30'", "'a'" and "'b'".
        String msg = "((?:'[^']*'|[^'?])*)\\?((?:'[^']*'|[^':])*):(.*)";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(value);

        // With no match, the raw "v" and the buffered text are both left as they are.
        if(!matcher.find()){
            return;
        }

        if(matcher.groupCount() != 3){
            throw new BizException(ResultCode.CONF_ERROR,"ternaryOperator_conf_error");
        }

        // For "a==1?2:3;", group 3 is "3;", which becomes "3".
        String value2 = getValue2(matcher.group(3));
        obj.put("c",matcher.group(1));
        obj.put("v1",matcher.group(2));
        obj.put("v2",value2);
        // Once split, only c, v1 and v2 remain on the node, and the buffered text is consumed.
        obj.remove("v");
        content.outCurrentData();
    }

    private String getValue2(String value2) {
        // 去掉结尾的分号
        if(StringUtil.isNotBlank(value2)){
            String end = value2.substring(value2.length() - 1);
            if(";".equals(end)){
                value2 = value2.substring(0,value2.length() - 1);
            }
        }
        return value2;
    }

    @Override
    public void handle(SyntaxExp exp) throws BizException {
        String condition = exp.getCondition();
        if(lorrorixConditionUtil.isExpHappened(exp.getContent(),condition)){
            Object data = exp.getData("v1");
            // The chosen branch is handed to doCalValue through exp's object value, then reset to
            // null so it does not linger on exp after this node.
            exp.setObjectValue(data);
            syntaxValueManager.doCalValue(exp);
            exp.setObjectValue(null);
        }else {
            Object data = exp.getData("v2");
            exp.setObjectValue(data);
            syntaxValueManager.doCalValue(exp);
            exp.setObjectValue(null);
        }
    }

    @Override
    public String getName() {
        return type;
    }
}
