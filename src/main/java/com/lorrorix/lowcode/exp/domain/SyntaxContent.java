/*
 * Holds the mutable state of one character-by-character scan over expression. Each scanned char
 * goes through addHandleData into two buffers: handleData keeps all text scanned so far for
 * look-behind checks, while currentData holds only the segment since the last outCurrentData call.
 * Open braces are counted on objectStack and ifStack, recursionNum marks the objectStack depth
 * where a nested region started, and each JSONObject passed to addCurrentObject is appended to
 * result. index must point at the current position in expression before getAfterHandle or
 * isAExpEnd is called.
 */
package com.lorrorix.lowcode.exp.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.Stack;

/**
 * Lombok skips generating any method written here by hand, so the equals, hashCode, toString and
 * setRecursionNum(Integer) below are the ones used.
 */
@Data
public class SyntaxContent {

    //输出格式化结果，中间步骤数据
    String formatResult;
    //对象处理栈
    Stack<String> objectStack;
    //if处理栈
    Stack<String> ifStack;
    //处理状态
    String status;
    //返回结果
    JSONArray result;
    //当前活动对象
    JSONObject currentObject;
    //表达式
    String expression;
    //处理过数据
    StringBuilder handleData;
    //临时数据，未处理
    StringBuilder currentData;
    //准备追加的数据
    String willAppend;
    //当前索引
    private Integer index;
    //上个字符
    private char lastChar;

    /**
     * Set only by addHandleData, so it is the last char appended, which isAExpEnd tests for ';'.
     */
    private char nowChar;
    //是否在对象处理中
    private boolean inObject = false;
    //是否在if判断处理中
    private boolean inIf = false;
    //递归层，-1表示不在递归中
    private Integer recursionNum = -1;

    /**
     * The stacks, both buffers and result are created here so the append and push methods work at
     * once; expression, index and the other strings start as null.
     */
    public SyntaxContent() {
        this.objectStack = new Stack<>();
        this.ifStack = new Stack<>();
        this.currentData = new StringBuilder();
        this.handleData = new StringBuilder();
        this.result = new JSONArray();
    }

    //追加处理的数据
    public void addHandleData(char c){
        // Both buffers grow together, but only currentData is reset by outCurrentData, so
        // handleData keeps the full scanned text that checkLastHandle and getLastHandle look back
        // on.
        handleData.append(c);
        currentData.append(c);
        nowChar = c;
    }

    //添加对象处理中标识
    public void addObjectStack(){
        inObject = true;
        objectStack.add("{");
    }

    //设置递归独立区
    public void setRecursionNum(){
        // Records the current depth; isFinishRecursion is true right after this call, false after
        // one more addObjectStack, and true again once that brace is popped.
        recursionNum = objectStack.size();
    }

    //是否在递归区中
    public boolean isInRecursion(){
        if (recursionNum != -1){
            return true;
        }
        return false;
    }

    //对象栈回退到递归层时递归结束
    public boolean isFinishRecursion(){
        if (recursionNum == objectStack.size()){
            return true;
        }
        return false;
    }

    //添加if处理
    public void addIfStack(){
        // Checks handleData, so the '{' must already have been appended through addHandleData;
        // example: scanned "if(a>1){" ends with "){" and pushes, while "x={" ends with "={" and
        // does not.
        if (checkLastHandle("){") || checkLastHandle("else{")) {
            inIf = true;
            ifStack.add("{");
        }
    }

    //退出对象处理
    public void popObjectStack(){
        // Popping an empty stack throws EmptyStackException, so each call must match an earlier
        // addObjectStack; inObject returns to false only when the last open brace is popped.
        objectStack.pop();
        if (inObject){
            if (objectStack.size() == 0){
                inObject = false;
            }
        }
    }

    //退出if处理
    public void popIfStack(){
        // Like popObjectStack, this needs a matching earlier addIfStack push.
        ifStack.pop();
    }

    //输出临时数据
    public String getCurrentDataStr(){
        return currentData.toString();
    }

    //输出临时数据，并恢复临时数据空
    public String outCurrentData(){
        String result = currentData.toString();
        // A new builder replaces the old one instead of clearing it; handleData is left untouched.
        currentData = new StringBuilder();
        return result;
    }

    //添加对象
    public void addCurrentObject(JSONObject object){
        currentObject = object;
        // result stores the same instance as currentObject, so later changes made through
        // currentObject also show in result.
        result.add(object);
    }

    /**
     * Tests whether handleData ends with str; example: with "if(x){" and "){", start is 6 - 2 = 4
     * and the suffix "){" matches, while a str longer than handleData gives false.
     */
    public boolean checkLastHandle(String str) {
        if (handleData.length() == 0){
            return false;
        }
        int start = handleData.length() - str.length();
        if (start < 0){
            return false;
        }
        String endStr = handleData.substring(start);
        if (endStr.equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the last searchLength chars of handleData, or "" when nothing has been scanned yet.
     */
    public String getLastHandle(Integer searchLength){
        if (handleData.length() == 0){
            return "";
        }
        // Asking for more than the scanned length returns "". Example: with "abc", 2 gives "bc",
        // 3 gives "abc" and 4 gives "".
        Integer start = handleData.length() - searchLength;
        if (start < 0){
            return "";
        }
        return handleData.substring(start);
    }

    /**
     * Looks ahead in expression from the char after index, reading up to searchLength chars and
     * clipping at the end; example: with "a;b" and index 0, 2 gives ";b", while index 2 gives null
     * since start 3 equals the clipped end 3.
     */
    public String getAfterHandle(Integer searchLength){
        Integer start = index + 1;
        Integer end = start + searchLength;
        if (end > expression.length()){
            end = expression.length();
        }
        if (start >= end){
            return null;
        }
        return expression.substring(start,end);
    }

    /**
     * True when index sits on the last char of expression or the char last passed to addHandleData
     * is ';'; example: with "a;b", index 2 ends by length, index 1 only if ';' was the last char
     * appended.
     */
    public boolean isAExpEnd() {
        int nextIndex = index + 1;
        if (nextIndex >= expression.length()){
            return true;
        }
        if (getNowChar() == ';'){
            return true;
        }
        return false;

    }

    /**
     * Sets the marker directly; passing -1 makes isInRecursion false again.
     */
    public void setRecursionNum(Integer recursionNum) {
        this.recursionNum = recursionNum;
    }

    /**
     * 内容相同的两个对象，则认为是相同的
     */
    @Override
    public boolean equals(Object o) {
        // Compares every field in turn, counting two nulls as equal and comparing the primitive
        // fields with !=; canEqual lets a subclass refuse the comparison.
        if (o == this){
            return true;
        }
        if (!(o instanceof SyntaxContent)){
            return false;
        }
        SyntaxContent other = (SyntaxContent)o;
        if (!other.canEqual(this)){
            return false;
        }
        Object this$formatResult = this.getFormatResult();
        Object other$formatResult = other.getFormatResult();
        if (this$formatResult == null? other$formatResult != null : !this$formatResult.equals(other$formatResult)){
            return false;
        }
        Object this$objectStack = this.getObjectStack();
        Object other$objectStack = other.getObjectStack();
        if (this$objectStack == null? other$objectStack != null : !this$objectStack.equals(other$objectStack)){
            return false;
        }
        Object this$ifStack = this.getIfStack();
        Object other$ifStack = other.getIfStack();
        if (this$ifStack == null? other$ifStack != null : !this$ifStack.equals(other$ifStack)){
            return false;
        }
        Object this$status = this.getStatus();
        Object other$status = other.getStatus();
        if (this$status == null? other$status != null : !this$status.equals(other$status)){
            return false;
        }
        Object this$result = this.getResult();
        Object other$result = other.getResult();
        if (this$result == null? other$result != null : !this$result.equals(other$result)){
            return false;
        }
        Object this$currentObject = this.getCurrentObject();
        Object other$currentObject = other.getCurrentObject();
        if (this$currentObject == null? other$currentObject != null : !this$currentObject.equals(other$currentObject)){
            return false;
        }
        Object this$expression = this.getExpression();
        Object other$expression = other.getExpression();
        if (this$expression == null? other$expression != null : !this$expression.equals(other$expression)){
            return false;
        }
        Object this$handleData = this.getHandleData();
        Object other$handleData = other.getHandleData();
        if (this$handleData == null? other$handleData != null : !this$handleData.equals(other$handleData)){
            return false;
        }
        Object this$currentData = this.getCurrentData();
        Object other$currentData = other.getCurrentData();
        if (this$currentData == null? other$currentData != null : !this$currentData.equals(other$currentData)){
            return false;
        }
        Object this$willAppend = this.getWillAppend();
        Object other$willAppend = other.getWillAppend();
        if (this$willAppend == null? other$willAppend != null : !this$willAppend.equals(other$willAppend)){
            return false;
        }
        Object this$index = this.getIndex();
        Object other$index = other.getIndex();
        if (this$index == null? other$index != null : !this$index.equals(other$index)){
            return false;
        }
        if (this.getLastChar() != other.getLastChar()){
            return false;
        }
        if (this.getNowChar() != other.getNowChar()){
            return false;
        }
        if (this.isInObject() != other.isInObject()){
            return false;
        }
        if (this.isInIf() != other.isInIf()){
            return false;
        }
        Object this$recursionNum = this.getRecursionNum();
        Object other$recursionNum = other.getRecursionNum();
        if (this$recursionNum == null? other$recursionNum != null : !this$recursionNum.equals(other$recursionNum)){
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other){
        return other instanceof SyntaxContent;
    }

    /**
     * 按所有属性计算哈希值
     */
    @Override
    public int hashCode() {
        // Folds each field in as result * 59 + hash, using 43 for a null field and 79 or 97 for
        // true or false, over the same fields that equals compares.
        int PRIME = 59;
        int result = 1;
        Object $formatResult = this.getFormatResult();
        result = result * PRIME + ($formatResult == null ? 43 : $formatResult.hashCode());
        Object $objectStack = this.getObjectStack();
        result = result * PRIME + ($objectStack == null ? 43 : $objectStack.hashCode());
        Object $ifStack = this.getIfStack();
        result = result * PRIME + ($ifStack == null ? 43 : $ifStack.hashCode());
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        Object $result = this.getResult();
        result = result * PRIME + ($result == null ? 43 : $result.hashCode());
        Object $currentObject = this.getCurrentObject();
        result = result * PRIME + ($currentObject == null ? 43 : $currentObject.hashCode());
        Object $expression = this.getExpression();
        result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
        Object $handleData = this.getHandleData();
        result = result * PRIME + ($handleData == null ? 43 : $handleData.hashCode());
        Object $currentData = this.getCurrentData();
        result = result * PRIME + ($currentData == null ? 43 : $currentData.hashCode());
        Object $willAppend = this.getWillAppend();
        result = result * PRIME + ($willAppend == null ? 43 : $willAppend.hashCode());
        Object $index = this.getIndex();
        result = result * PRIME + ($index == null ? 43 : $index.hashCode());
        result = result * PRIME + this.getLastChar();
        result = result * PRIME + this.getNowChar();
        result = result * PRIME + (this.isInObject() ? 79 : 97);
        result = result * PRIME + (this.isInIf() ? 79 : 97);
        Object $recursionNum = this.getRecursionNum();
        result = result * PRIME + ($recursionNum == null ? 43 : $recursionNum.hashCode());
        return result;
    }

    /**
     * 按约定格式输出所有属性值
     */
    @Override
    public String toString() {
        // Lists every field in declaration order as name=value through the getters, so both
        // buffers print their current text.
        return "SyntaxContent(formatResult=" + this.getFormatResult() + ", objectStack=" + this.getObjectStack() + ", ifStack=" + this.getIfStack() + ", status=" + this.getStatus() + ", result=" + this.getResult() + ", currentObject=" + this.getCurrentObject() + ", expression=" + this.getExpression() + ", handleData=" + this.getHandleData() + ", currentData=" + this.getCurrentData() + ", willAppend=" + this.getWillAppend() + ", index=" + this.getIndex() + ", lastChar=" + this.getLastChar() + ", nowChar=" + this.getNowChar() + ", inObject=" + this.isInObject() + ", inIf=" + this.isInIf() + ", recursionNum=" + this.getRecursionNum() + ")";
    }
}
