/*
 * Holds the working state of a formatter fed single characters: the output buffer, pending note
 * characters, and stacks for brackets, object braces, if braces and function parentheses. The
 * previous character decides whether an opening brace counts as an object or an if block, and
 * inObject and inIf stay set until their own stack empties. getFormatJsonResult reports either the
 * error or formatResult.
 */
package com.lorrorix.lowcode.exp.domain;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@Data
public class FormatContent {
    String error;
    String formatResult;

    /**
     * 接下来的注释标识
     * 有可能每个注释结合后格式化
     */
    List<String> note;
    /**
     * 括号
     */
    Stack<String> bracketStack;
    /**
     * 对象标识
     */
    Stack<String> objectStack;

    /**
     * if 标识
     */
    Stack<String> ifStack;
    /**
     * 函数
     */
    Stack<String> funStack;

    StringBuilder result;

    //是否当前准备 是等号
    String willAppend;


    private Integer index;
    /**
     * 上次字符
     */
    private char lastChar;
    private char nowChar;

    private boolean inNote = false;
    private boolean inObject = false;
    private boolean inIf = false;

    public FormatContent() {
        this.note = new ArrayList<>();
        this.bracketStack = new Stack<>();
        this.objectStack = new Stack<>();
        this.funStack = new Stack<>();
        this.ifStack = new Stack<>();
        this.result = new StringBuilder();
    }

    public void addNote(char ch) {
        note.add(ch + "");
    }

    /**
     * Joins the collected note characters in order and starts a new list, so each note is handed
     * out once; with no characters it returns an empty string.
     */
    public String getAndCleanNote() {
        StringBuilder sb = new StringBuilder();
        for (String str : note) {
            sb.append(str);
        }
        note = new ArrayList<>();
        return sb.toString();
    }

    public void append(char ch) {
        result.append(ch);
    }

    public void append(String str) {
        result.append(str);
    }

    /**
     * Declared by hand, so Lombok generates no getter for result; it returns the buffer's text,
     * which is separate from the formatResult field.
     */
    public String getResult() {
        return result.toString();
    }

    public void addFunStack() {
        funStack.add("(");
    }

    public void popFunStack() {
        funStack.pop();
    }

    public void addStack(String str) {
        bracketStack.add(str);
    }

    public void popStack() {
        bracketStack.pop();
    }

    /**
     * A brace right after ')' or 'e' is left to addIfStack, so for a given lastChar exactly one of
     * the two methods pushes.
     */
    public void addObjectStack() {
        //排除 条件的 {
        if (lastChar != ')' && lastChar != 'e') {
            inObject = true;
            objectStack.add("{");
        }
    }

    public void addIfStack() {
        if (lastChar == ')' || lastChar == 'e') {
            inIf = true;
            ifStack.add("{");
        }
    }

    /**
     * Stack.pop throws EmptyStackException when the stack is empty, so each call must match an
     * earlier push; inObject clears only when the last object brace closes.
     */
    public void popObjectStack() {
        objectStack.pop();
        if (inObject && objectStack.size() == 0) {
            inObject = false;
        }
    }

    public void popIfStack() {
        ifStack.pop();
        if (inIf && ifStack.size() == 0) {
            inIf = false;
        }
    }

    public JSONObject getFormatJsonResult() {
        JSONObject re = new JSONObject();

        if (error != null) {
            re.put("msg", error);
            return re;
        }
        re.put("formatExpression", getFormatResult());
        return re;
    }

}
