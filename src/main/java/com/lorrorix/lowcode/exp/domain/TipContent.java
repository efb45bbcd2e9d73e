/*
 * Collects text one char at a time through append and returns it from getResultStr, alongside
 * previous and current chars and an inParam flag that callers set.
 */
package com.lorrorix.lowcode.exp.domain;

import lombok.Data;

@Data
public class TipContent {

    private char lastChar;

    private char nowChar;

    private boolean inParam = false;

    //处理过数据
    StringBuilder result;

    public TipContent(){
        this.result = new StringBuilder();
    }

    //追加处理的数据
    public void append(char c){
        result.append(c);
    }

    public String getResultStr(){
        return result.toString();
    }
}
