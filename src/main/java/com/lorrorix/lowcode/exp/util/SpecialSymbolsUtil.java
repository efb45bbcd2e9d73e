/*
 * Prepares expression text with the symbolMap it inherits from ExpSymbolsUtil: specialSymbolHandle
 * marks variables, wraps double-quoted literals in ##YINHAO## with their symbols tokenized, marks
 * separators inside parentheses, guards if conditions and then strips comments and whitespace.
 * Unlike FormatSymbolsUtil, it drops comments rather than keeping them, and it restores the if
 * placeholders at once. specialSymbolBack reverses the tokens.
 */
package com.lorrorix.lowcode.exp.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.ExpSymbolsUtil;
import com.lorrorix.common.domain.StrSplit;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialSymbolsUtil extends ExpSymbolsUtil {

    /****特殊符号过滤*****/
    private static String specialSymbolFilter(String exp){
        // notesFilter needs line breaks to find where a comment ends, so it runs before \n is
        // removed; otherwise a comment would swallow everything after it.
        exp = exp.replace("\r","");
        exp = notesFilter(exp);
        exp = exp.replace("\n","");
        exp = exp.replace("\t","");
        exp = exp.replace(" ","");
        return exp;
    }

    public static JSONObject specialSymbolBack(JSONObject json){
        String str = json.toString();
        String strNew = specialSymbolBack(str);
        // This is an identity check: specialSymbolBack returns the same instance when the text is
        // blank or holds no ##. Reparsing with OrderedField keeps the key order.
        if(str == strNew){
            return json;
        }
        return JSONObject.parseObject(strNew, Feature.OrderedField);
    }

    /****特殊符号处理*****/
    public static String funSymbolReplace(String exp){
        if(exp.indexOf("(") == -1){
            return exp;
        }
        // The greedy pattern spans from the first ( to the last ) on a line, so in f(x)+g(y) the
        // group is x)+g(y. Every StrSplit.D in that span becomes ##FUND##.
        String msg = "\\((.*)\\)";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group) || group.indexOf(StrSplit.D) == -1){
                continue;
            }
            String value = group.replace(StrSplit.D,"##FUND##");
            exp = exp.replace("("+group+")","("+value+")");
        }
        return exp;
    }

    /****特殊符号处理*****/
    private static String specialSymbolReplace(String exp){
        if(exp.indexOf("\"") == -1){
            return exp;
        }
        // Escaped quotes become ##XSYH## so the pattern does not end a literal at them;
        // specialSymbolBack restores them. Each literal, which must be at least one character, is
        // copied with its quotes replaced by ##YINHAO##. offset marks the end of the last match,
        // so the text between matches and the trailing text are copied unchanged.
        if(exp.indexOf("\r") != -1){
            exp = exp.replace("\r","\n");
        }
        if(exp.indexOf("\"\"") != -1){//处理双引号的特殊内容
            exp = exp.replace("\"\"","##KONGGE##");
        }

        StringBuilder expSb = new StringBuilder();
        int offset = 0;
        if(exp.indexOf("\\\"") != -1){//转义的双引号替换为临时标识
            exp = exp.replace("\\\"","##XSYH##");
        }
        String msg = "\"(.+?)\"";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(group == null){
                continue;
            }
            String sub = exp.substring(offset,matcher.start());
            expSb.append(sub);
            for(Map.Entry<String,String> aMap:symbolMap.entrySet()){
                String key = aMap.getKey();
                if(group.indexOf(key) == -1){
                    continue;
                }
                String value = aMap.getValue();
                group = group.replace(key,value);
            }
            expSb.append("##YINHAO##").append(group).append("##YINHAO##");
            offset = matcher.end();
        }
        if(offset < exp.length()){
            String sub = exp.substring(offset);
            expSb.append(sub);
        }
        String value = expSb.toString();
        //替换临时标识
        value = value.replace("##KONGGE##","\"\"");
        return value;
    }

    public static String symbolReplace(String group){
        for(Map.Entry<String,String> aMap:symbolMap.entrySet()){
            String key = aMap.getKey();
            if(group.indexOf(key) == -1){
                continue;
            }
            String value = aMap.getValue();
            group = group.replace(key,value);
        }
        return group;
    }

    public static String specialSymbolHandle(String exp){
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        //一、特殊符号处理
        exp = FormatSymbolsUtil.vars(exp);
        exp = specialSymbolReplace(exp);
        //二、替换表达式函数内的逗号
        exp = funSymbolReplace(exp);
        //三、Iffun处理
        exp = FormatSymbolsUtil.ifExpHandle(exp);
        //四、特殊符号过滤
        exp = specialSymbolFilter(exp);
        //五、Iffun返回
        return FormatSymbolsUtil.ifExpBack(exp);
    }

    /**
     * The appended newline ends a comment on the last line. Only // and its text are removed; the
     * newline stays and is stripped later. Blank comment text, or // at the end of a line, is not
     * removed.
     */
    public static String notesFilter(String exp){
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        if(exp.indexOf("//") == -1){
            return exp;
        }
        //一、匹配表达式中的注释 //....换行结束
        exp += "\n";
        String msg = "//(.+?)\n";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group)){
                continue;
            }
            exp = exp.replace("//"+group,"");
        }
        return exp;
    }

    /**
     * ##YINHAO## and ##VAR## markers are not reversed here.
     */
    public static String specialSymbolBack(String exp){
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
        if(exp.indexOf("##FUND##") != -1){
            exp = exp.replace("##FUND##", StrSplit.D);
        }
        if(exp.indexOf("##XSYH##") != -1){
            exp = exp.replace("##XSYH##", "\\\"");
        }
        return exp;
    }

}
