/*
 * Splits text into spans enclosed by a one-character delimiter, recording the start and end index
 * and the inner text of each.
 */
package com.lorrorix.lowcode.exp.util;

import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.SubStr;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class StrsUtil {

    /**
     * It returns null, not an empty list, when exp is blank or lacks str, and str must not be
     * empty. Only str's first character counts and openings alternate with closings, so "a'b'c'd'"
     * gives (1,3,"b") and (5,7,"d"); a final unpaired delimiter adds nothing.
     */
    public List<SubStr> findStrs(String exp, String str){
        List<SubStr> aList  = new ArrayList<>();
        if(StringUtil.isBlank(exp)){
            return null;
        }
        if(exp.indexOf(str) == -1){
            return null;
        }
        char aStr = str.charAt(0);
        StringBuilder param = new StringBuilder();
        Stack<String> bracketStack = new Stack<>();
        boolean inFun = false;
        SubStr aSub = null;
        for(int i=0;i<exp.length();i++){
            char s = exp.charAt(i);
            if(s == aStr && bracketStack.size() == 0){
                bracketStack.add(str);
                inFun = true;
                aSub = new SubStr();
                aSub.setStart(i);
            }else if(s == aStr && bracketStack.size() == 1){
                bracketStack.pop();
                inFun = false;
                aSub.setEnd(i);
                aSub.setValue(param.toString());
                param = new StringBuilder();
                aList.add(aSub);
            }else if(inFun){
                param.append(s);
            }
        }
        return aList;
    }
}
