/*
 * Keeps symbols inside expression text from being lost when all whitespace is stripped, and puts
 * them back afterwards. specialSymbolHandle runs the forward steps: vars marks ${...},
 * specialSymbolReplace swaps symbols inside double-quoted literals for ##...## tokens from
 * symbolMap, SpecialSymbolsUtil.funSymbolReplace marks separators inside parentheses, ifExpHandle
 * guards if conditions, notes turns // comments into tokens, and specialSymbolFilter drops spaces,
 * tabs and line breaks. specialSymbolBack, formatSymbolBack and ifExpBack reverse those tokens, on
 * a string or on a JSONObject serialized to text and parsed again. All methods are static and
 * share the public, mutable symbolMap.
 */
package com.lorrorix.lowcode.exp.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.domain.StrSplit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatSymbolsUtil {
    /**
     * Maps each raw symbol to its token: the forward steps replace keys with values, and
     * specialSymbolBack replaces values with keys. Every token is letters wrapped in ## and
     * contains none of the keys, so one replacement never breaks a token that an earlier one
     * inserted. As a ConcurrentHashMap, it is not guaranteed to iterate in the order of the put
     * calls.
     */
    public static Map<String,String> symbolMap = new ConcurrentHashMap<String, String>();

    static {
        symbolMap.put("(","##XKH##");
        symbolMap.put(")","##YXKH##");
        symbolMap.put("{","##DKH##");
        symbolMap.put("}","##YDKH##");
        symbolMap.put("[","##ZKH##");
        symbolMap.put("]","##YZKH##");
        symbolMap.put(";","##FH##");
        symbolMap.put(",","##DH##");
        symbolMap.put(" ","##KG##");
        symbolMap.put("=","##DENGYH##");
        // Mapping the comment marker means a // inside a string literal is already a token when
        // notes runs, so it is not read as a comment.
        symbolMap.put("//","##SXG##");
        symbolMap.put("<","##XIAOYU##");
        symbolMap.put(">","##DAYU##");
    }

    /****特殊符号过滤*****/
    private static String specialSymbolFilter(String exp){
        exp = exp.replace("\n","");
        exp = exp.replace("\t","");
        exp = exp.replace("\r","");
        exp = exp.replace(" ","");
        return exp;
    }

    /**
     * Works on the serialized text, where a line break inside a value appears as a backslash
     * followed by n. That is why the patterns below match the escaped form as well as a real
     * newline.
     */
    public static JSONObject formatSymbolBack(JSONObject json){
        String str = json.toString();
        if(str.indexOf("##") != -1 || str.indexOf("\\n\\t\\n") != -1){
            str = specialSymbolBack(str);
            if(str.indexOf("##") != -1){
                // Comment tokens from notes: ##KS## becomes //. ##K## becomes // right after a
                // value's opening quote, a newline plus // after an escaped newline, and a tab
                // plus // anywhere else. ##E## becomes a newline. The ##K## rules run most
                // specific first, because the last one would otherwise take every occurrence.
                str = str.replace("##KS##","//");
                str = str.replace("\":\"##K##","\":\"//");
                str = str.replace("\\n##K##","\n//");
                str = str.replace("##K##","\t//");
                str = str.replace("##E##\\n","\n");
                str = str.replace("##E##\n","\n");
                str = str.replace("##E##","\n");
            }
            //替换\n\t\n
            for(int i=0;i<6;i++){
                // Collapses an escaped newline, zero to five escaped tabs and another escaped
                // newline into one newline; for example, i = 2 builds \n\t\t\n.
                StringBuilder sb = new StringBuilder("\\n");
                for(int j=0;j<i;j++){
                    sb.append("\\t");
                }
                sb.append("\\n");
                str = str.replace(sb.toString(), "\n");
            }
        }
        str = ifExpBack(str);
        return JSONObject.parseObject(str);
    }

    /**
     * 返回特殊字符处理
     * @param exp
     */
    public static String ifExpBack(String exp){
        // The elseif( rule puts back the space that the whitespace filter removed from else if(.
        exp = exp.replace("##IFDENG##","=");
        exp = exp.replace("##IFXIAOYU##","<");
        exp = exp.replace("##IFDAYU##",">");
        exp = exp.replace("elseif(","else if(");
        exp = exp.replace("##IFKONGGE##"," ");
        exp = exp.replace(" =  = ","==");
        return exp;
    }

    public static JSONObject specialSymbolBack(JSONObject json){
        String str = json.toString();
        if(str.indexOf("##") != -1){
            str = specialSymbolBack(str);
            return JSONObject.parseObject(str);
        }
        return json;
    }

    /**
     * if控制结构处理
     * @param exp
     * @return
     */
    public static String ifExpHandle(String exp){

        // The lazy pattern stops at the first closing parenthesis, so in if(f(x)>1) the captured
        // condition is f(x. The matcher scans the original text while the replacements build up in
        // exp, and replace rewrites every identical condition at once.
        if(exp.indexOf("if(") == -1){
            return exp;
        }
        String msg = "if\\((.+?)\\)";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(group == null){
                continue;
            }
            String matchStr = group.replace(" ","##IFKONGGE##");
            matchStr = matchStr.replace("=","##IFDENG##");
            matchStr = matchStr.replace("<","##IFXIAOYU##");
            matchStr = matchStr.replace(">","##IFDAYU##");
            exp = exp.replace("if("+group+")", "if("+matchStr+")");
        }
        return exp;
    }

    /****特殊符号处理*****/
    private static String specialSymbolReplace(String exp){
        // Adjacent quote pairs are hidden as ##KONGGE## so that an empty literal cannot pair with
        // the quotes around it; they are restored at the end. For each key found, the literal is
        // rewritten in exp and group is updated, so the next key searches the rewritten text. For
        // example, "a, b" becomes "a##DH####KG##b".
        if(exp.indexOf("\"") == -1){
            return exp;
        }
        if(exp.indexOf("\"\"") != -1){//处理双引号的特殊内容
            exp = exp.replace("\"\"","##KONGGE##");
        }
        String msg = "\"([^\"]*)\"";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(group == null){
                continue;
            }
            for(Map.Entry<String,String> aMap:symbolMap.entrySet()){
                String key = aMap.getKey();
                if(group.indexOf(key) == -1){
                    continue;
                }
                String value = aMap.getValue();
                String matchStr = group.replace(key,value);
                exp = exp.replace("\""+group+"\"","\""+matchStr+"\"");
                group = matchStr;
            }
        }
        //替换临时标识
        exp = exp.replace("##KONGGE##","\"\"");
        return exp;
    }


    public static String noteSymbolReplace(String group){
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

    //注释处理
    public static String notes(String exp){
        // A newline is appended so that a comment on the last line also ends in one. The first
        // pass takes comments that start a line and consumes the newline before them, giving
        // ##KS##text##E##. The second pass takes the rest, so x=1 //set x becomes x=1
        // ##K##set##KG##x##E##.
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        if(exp.indexOf("//") == -1){
            return exp;
        }
        //一、匹配表达式中的注释 //....换行结束
        exp += "\n";
        exp = exp.replace("\r\n","\n");
        String msg = "\n//(.+?)\n";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group)){
                continue;
            }
            String groupStr = noteSymbolReplace(group);
            exp = exp.replace("\n//"+group+"\n","##KS##"+groupStr+"##E##");
        }

        // A comment line that directly follows another lands here, because the first pass already
        // consumed the newline between them.
        msg = "//(.+?)\n";
        p = Pattern.compile(msg);
        matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group)){
                continue;
            }
            String groupStr = noteSymbolReplace(group);
            exp = exp.replace("//"+group+"\n","##K##"+groupStr+"##E##");
        }
        return exp;
    }

    //变量${...}处理
    public static String vars(String exp){
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        if(exp.indexOf("${") == -1){
            return exp;
        }

        String msg = "\\$\\{(.+?)}";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()){
            String group = matcher.group(1);
            if(StringUtil.isBlank(group)){
                continue;
            }
            exp = exp.replace("${"+group+"}","##VAR##"+group+"##VARS##");
        }
        return exp;
    }

    /**
     * Literals are tokenized before notes runs, so // inside a string is not taken for a comment.
     * The filter runs last because only whitespace that has been turned into tokens survives it.
     */
    public static String specialSymbolHandle(String exp){
        if(StringUtil.isBlank(exp)){
            return exp;
        }
        //一、特殊符号处理
        exp = vars(exp);
        exp = specialSymbolReplace(exp);
        //二、替换表达式函数内的逗号
        exp = SpecialSymbolsUtil.funSymbolReplace(exp);
        //三、Iffun处理
        exp = ifExpHandle(exp);
        //四、注释处理
        exp = notes(exp);
        //五、特殊符号过滤
        return specialSymbolFilter(exp);
    }

    /**
     * ##KS##, ##K##, ##E## and the if placeholders are not in symbolMap and are left for
     * formatSymbolBack and ifExpBack.
     */
    public static String specialSymbolBack(String exp){
        if(StringUtil.isBlank(exp)){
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
        if(exp.indexOf("##VAR##") != -1){
            exp = exp.replace("##VAR##", "${");
            exp = exp.replace("##VARS##", "}");
        }
        return exp;
    }

    public static void main(String[] args) {
        String exp = "\"   c   \", \" aaa \n\"";
        String msg = "\"(.+?)\"";
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);
        while(matcher.find()) {
            System.out.println("-----");
            System.out.println(matcher.group(1));

        }
    }
}
