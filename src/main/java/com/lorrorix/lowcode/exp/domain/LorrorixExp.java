/*
 * Models one expression part: a key, a type, a separator and a text value built up from fragments,
 * plus an optional value that is already typed. appendValue joins fragments with splitType.
 * appendWhenBracket feeds fragments while counting braces in bracketStack, so a caller that has
 * pushed the opening braces collects a block's body and learns where it closes. When the block
 * closes, the text from the closing brace onward is kept in bracketAfterStr. getObjectValue turns
 * unquoted numeric text into an Integer or a Double.
 */
package com.lorrorix.lowcode.exp.domain;

import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;
import lombok.Data;

import java.util.Stack;

/**
 * 表达式
 *
 */

@Data
public class LorrorixExp extends MappingContent {

    //key
    String key;
    //类型
    String type;
    //分割类型
    String splitType;

    //内容，3+2 , {}, 1,2,3
    String value;

    //当value结果不是json，字符串的时候使用 ( value是任意类型的时候)
    Object objectValue;

    //表达式状态
    String status;

    //临时存储括号闭合后的内容
    Stack<String> bracketAfter = new Stack<>();

    //括号闭合后剩余的表达式片段
    String bracketAfterStr;
    //括号栈
    Stack<String> bracketStack = new Stack<>();

    //其他
    ProcessContent content;

    private boolean hasThisHandle = false;


    /**
     * A set objectValue wins. Otherwise unquoted text that NumberUtils.isNumeric accepts becomes a
     * Double if it has a '.', for example "2.5", and an Integer otherwise, for example "42".
     * Anything else is returned as the string. An accepted digit string beyond int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Object getObjectValue() {
        if(objectValue != null){
            return objectValue;
        }
        Object valueObj =  value;
        //value 不是class格式，不含有引号的时候
        if(value.indexOf("\"") == -1 && NumberUtils.isNumeric(value)){
            if(value.indexOf(".")!=-1){ //含有.说明是double类型
                valueObj = Double.valueOf(value);
            }else{//否则是int类型
                valueObj = Integer.valueOf(value);
            }
        }
        return valueObj;
    }

    /**
     * The separator goes in front of every fragment, even the first. With value null, splitType
     * "," and exp "a", value becomes ",a", and a later "b" gives ",a,b".
     */
    public void appendValue(String exp) {
        if(value == null){
            value = "";
        }
        StringBuilder sb = new StringBuilder(value);
        sb.append(splitType).append(exp);
        value = sb.toString();
    }

    public void addBracketAfter(String bracket) {
        bracketAfter.add(bracket);
    }

    public String popBracketAfter() {
        return bracketAfter.pop();
    }

    public void addBracketStack(String bracket) {
        bracketStack.add(bracket);
    }

    /**
     * Unlike appendWhenBracket, this does nothing on an empty stack instead of throwing.
     */
    public void popBracketStack() {
        if(hasBracket()){
            bracketStack.pop();
        }
    }

    public boolean hasBracket(){
        if(bracketStack.size() > 0){
            return true;
        }
        return false;
    }

    /**
     *
     * @param exp 追加的表达式片段
     * @return true 标识 括号结束了
     */
    public boolean appendWhenBracket(String exp) {
        // A fragment with '}' but no '{' ends the block at once if no brace is open, without
        // appending. Otherwise its braces are counted below like any other fragment's.
        if(exp.indexOf("{") == -1 && exp.indexOf("}") != -1){
            if(bracketStack.size() == 0){
                return true;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < exp.length(); i++) {
            char s  = exp.charAt(i);
             if(s == '{'){
                bracketStack.add("{");
             }else if(s == '}'){
                 // A '}' reached with no open brace makes Stack.pop throw EmptyStackException.
                 // That can happen when the fragment also holds a '{', because the early return
                 // above does not apply then.
                 bracketStack.pop();
                 if(bracketStack.size() == 0){
                     if(sb.length() > 0){
                         appendValue(sb.toString());
                     }
                     if(i<exp.length()){
                         // The remainder begins at the closing brace itself, not after it. That
                         // brace is not added to sb, so the value gets only the text before it.
                         bracketAfterStr = exp.substring(i);
                     }else {
                         bracketAfterStr = null;
                     }
                     return true;
                 }
             }
             sb.append(s);
        }
        // No brace closed the block, so the whole fragment, inner braces included, is appended and
        // the caller keeps feeding fragments.
        appendValue(sb.toString());
        return false;

    }

    /**
     * Trace: with two braces open, the first '}' leaves one open and is kept in sb. The second '}'
     * empties the stack, so "}" is appended, bracketAfterStr becomes "}else if(){" and true is
     * returned.
     */
    public static void main(String[] args) {
        LorrorixExp lorrorixExp = new LorrorixExp();
        lorrorixExp.addBracketStack("{");
        lorrorixExp.addBracketStack("{");
        String exp = "}}else if(){";
        lorrorixExp.appendWhenBracket(exp);
        System.out.println(lorrorixExp.getValue());
    }

}
