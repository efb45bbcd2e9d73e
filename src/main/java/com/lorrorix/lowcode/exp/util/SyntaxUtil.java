/*
 * Turns one statement from a SyntaxContent into a JSON node: conditional or brace-assignment text
 * goes to LorrorixSyntaxTreeManager, and anything else becomes a k/v object.
 */
package com.lorrorix.lowcode.exp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.fun.impl.cal.CalFun;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.manager.LorrorixSyntaxTreeManager;
import com.lorrorix.lowcode.exp.syntax.CalSyntax;
import com.lorrorix.lowcode.exp.syntax.ObjectSyntax;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class SyntaxUtil {
    @Resource
    private LorrorixSyntaxTreeManager lorrorixSyntaxTreeManager;

    public JSONObject getObject(SyntaxContent content){
        String currentData = content.outCurrentData();
        String exp = currentData;
        if(StringUtil.isBlank(exp)){
            return null;
        }
        // Only one trailing semicolon is removed, and a lone } yields null.
        String end = exp.substring(exp.length()-1);
        if(";".equals(end)){
            exp = exp.substring(0,exp.length()-1);
        }
        if(StringUtil.isBlank(exp)){
            return null;
        }
        if("}".equals(exp)){
            return null;
        }
        // The tree check uses the untrimmed currentData, and falls back to the k/v form when no
        // tree comes back.
        if(currentData.indexOf("={") != -1 || (currentData.indexOf("?") != -1 && currentData.indexOf(":") != -1)){
            JSONObject obj = getSyntaxTree(currentData);
            if(obj != null){
               return obj;
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("t", ObjectSyntax.type);
        // The text splits at the first =, so a=b+c gives k "a" and v "b+c", and the type becomes
        // CalSyntax.type when CalFun.isCal accepts the value.
        if(exp.indexOf("=") != -1){
            int index = exp.indexOf("=");
            String key = exp.substring(0,index);
            String value = exp.substring(index+1);
            obj.put("k",key);
            obj.put("v",value);
            if(CalFun.isCal(value)){
                obj.put("t", CalSyntax.type);
            }
        }else if(FunctionUtil.isFunExp(exp)){
            obj.put("k","void");
            obj.put("v",exp);
        }else if(StringUtil.isNotBlank(exp)){
            obj.put("k",exp);
            obj.put("v",exp);
        }else{
            return null;
        }
        return obj;
    }

    public JSONObject getSyntaxTree(String exp){
        JSONArray treeArray = lorrorixSyntaxTreeManager.getSyntaxTree(exp);
        // Only the first tree node is used, and null is returned for an empty array.
        if(treeArray.size()>=1){
            return treeArray.getJSONObject(0);
        }
        return null;
    }
}
