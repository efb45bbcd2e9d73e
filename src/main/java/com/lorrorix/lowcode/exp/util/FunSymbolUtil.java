/*
 * Escapes symbols inside single-quoted literals and function-call text into ##...## tokens, using
 * its own symbolMap, and turns them back. yhHandle and escape encode the text, while symbolBack
 * and yhReplace decode it.
 */
package com.lorrorix.lowcode.exp.util;

import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *@Description is -> 方法符号处理
 */
public class FunSymbolUtil {
    /**
     * This is the two-character text of a backslash followed by a single quote.
     */
    public static String XD = "\\'";
    public static String ZKH = "##ZKH##";
    public static String YKH = "##YKH##";
    public static String DYH = "##DYH##";

    /**
     * 替换字符串数据
     * @param value
     * @return
     */
    public static Object yhReplace(Object value){
        // Non-String values pass through unchanged. Quote markers, including the ##YINHAO## that
        // SpecialSymbolsUtil writes around literals, become StrSplit.Y.
        if(!(value instanceof String)){
            return value;
        }
        String exp = (String)value;
        if(exp.indexOf(StrSplit.SY) != -1){
            exp = exp.replace(StrSplit.SY,StrSplit.Y);
        }
        if(exp.indexOf("##YINHAO##") != -1){
            exp = exp.replace("##YINHAO##",StrSplit.Y);
        }
        return exp;
    }

    //处理'转义
    public static String yhHandle(String exp){
        return symbolHandle(exp, StrSplit.Y);
    }

    //处理'转义
    public static String symbolHandle(String exp,String symbol){
        // The pattern always matches spans between single quotes, while each rewrite looks for the
        // span wrapped in symbol. For example, f('a,b') becomes f('a##DH##b'), and blank spans are
        // skipped.
        if(exp.indexOf(symbol) == -1){
            return exp;
        }
        String msg = "'(.+?)'";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group)){
                continue;
            }
            for(Map.Entry<String,String> aMap:symbolMap.entrySet()){
                String key = aMap.getKey();
                if(group.indexOf(key) == -1){
                    continue;
                }
                String value = aMap.getValue();
                String matchStr = group.replace(key,value);
                exp = exp.replace(symbol+group+symbol,symbol+matchStr+symbol);
                group = matchStr;
            }
        }
        return exp;
    }

    public static String symbolBack(String exp){
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        if(exp.indexOf("##") == -1){
            return exp;
        }
        for(Map.Entry<String,String> aMap:symbolMap.entrySet()){
            String value = aMap.getValue();
            if(exp.indexOf(value) == -1){
                continue;
            }
            exp = exp.replace(value,aMap.getKey());
        }
        if(exp.indexOf("##DH##") != -1){
            exp = exp.replace("##DH##", StrSplit.D);
        }
        if(exp.indexOf("##FUND##") != -1){
            exp = exp.replace("##FUND##", StrSplit.D);
        }
        return exp;
    }



    public static Map<String,String> symbolMap = new ConcurrentHashMap<String, String>();
    static {
        symbolMap.put("(","##XKH##");
        symbolMap.put(")","##YXKH##");
        symbolMap.put(",","##DH##");
        symbolMap.put(XD,DYH);
    }

    //方法转符号
    public static String escape(String exp){
        // The text must contain "(", or substring throws. Its last character is assumed to be the
        // closing parenthesis and is always replaced, so sum(a,b) becomes sum##XKH##a,b##YXKH##,
        // with the commas left as they are.
        if(exp.indexOf(XD) != -1){
            exp = exp.replace(XD,DYH);
        }
        int index = exp.indexOf("(");
        StringBuilder expSb = new StringBuilder(exp.substring(0,index));
        expSb.append(symbolMap.get("("));
        String mid = exp.substring(index + 1, exp.length()-1);
        expSb.append(mid).append(symbolMap.get(")"));
        return expSb.toString();
    }

    public static void main(String[] args) {
        String exp = "a='232323=23232'";
        String st = yhHandle(exp);
        System.out.println(st);
    }

}
