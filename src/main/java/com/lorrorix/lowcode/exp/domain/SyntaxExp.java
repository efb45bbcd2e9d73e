/*
 * Wraps one node of a JSON syntax tree, reading its condition, value and key from the short fields
 * "c", "v" and "k", and turns the value text into a typed Java value unless objectValue was
 * preset.
 */
package com.lorrorix.lowcode.exp.domain;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;
import lombok.Data;

@Data
public class SyntaxExp extends MappingContent {

    private JSONObject syntaxTree;

    //预设的值对象，设置后优先返回
    Object objectValue;

    //流程内容
    ProcessContent content;

    private boolean hasThisHandle = false;

    public String getCondition(){
        return syntaxTree.getString("c");
    }

    public String getValue(){
        return syntaxTree.getString("v");
    }

    public Object getData(String name){
        return syntaxTree.get(name);
    }

    public String getKey(){
        return syntaxTree.getString("k");
    }

    /**
     * Example: "12" becomes Integer 12, "3000000000" overflows int and becomes Long, "1.5" becomes
     * Double, and text containing a quote such as "\"12\"" is returned as is; the number branches
     * run only when NumberUtils.isNumeric accepts the text.
     */
    public Object getObjectValue() {
        if (objectValue != null){
            return objectValue;
        }
        //带引号的，仍然按字符串处理
        String string = getValue();
        Object result = string;
        if (string.indexOf("\"") != -1) {
            return result;
        }
        //数字类型的，需要进一步按类型分类处理
        boolean numeric = NumberUtils.isNumeric(string);
        if (numeric){
            if (string.indexOf(".") != -1) {
                result = Double.valueOf(string);
            } else {
                try {
                    result = Integer.valueOf(string);
                }catch (NumberFormatException e){ //超出int范围时按Long处理
                    result = Long.valueOf(string);
                }
            }
        }
        return result;
    }

    public static void main(String[] args) {
    }
}
