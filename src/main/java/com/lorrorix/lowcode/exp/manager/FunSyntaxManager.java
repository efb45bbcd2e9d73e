/*
 * Resolves function calls inside syntax-tree expression text. funHandle first substitutes
 * variables through VariableUtil.calVar, then loops: it finds the first outermost call, runs it
 * through FunManager.doFunWithFunAndParm with the SyntaxExp as mapping context, and splices the
 * quoted or stringified result back in until no call remains. findAFun repeats FunManager's
 * scanning rules in its own code, so a change to call detection in one class does not reach the
 * other.
 */
package com.lorrorix.lowcode.exp.manager;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.impl.cal.CalFun;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;
import com.lorrorix.lowcode.exp.util.SpecialSymbolsUtil;
import com.lorrorix.lowcode.util.VariableUtil;

import java.util.Stack;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * 处理语法树中的方法
 */

@Service
public class FunSyntaxManager {

    @Resource
    private FunManager funManager;
    @Resource
    private VariableUtil variableUtil;

    /**
     * 找一个方法
     */
    public Pair<String, String> findAFun(String exp) {
        // Scans the same way as FunManager.findAFun: operators and '#' restart the name, single
        // quotes hide brackets, and the first call closing at depth zero with a usable name is
        // returned, else null.
        if (StringUtil.isBlank(exp)) {
            return null;
        }
        if (exp.indexOf("(") == -1) {
            return null;
        }
        if (exp.indexOf(")") == -1) {
            return null;
        }
        StringBuilder fun = new StringBuilder();
        StringBuilder param = new StringBuilder();

        Stack<String> bracketStack = new Stack<>();
        boolean inFun = false;
        boolean inQuote = false;
        for (int i = 0; i < exp.length(); i++) {
            char s = exp.charAt(i);
            if (s == '\'') {
                inQuote = !inQuote;
            }
            // Only the outermost '(' is left out of param, which keeps nested calls intact for the
            // inner-first pass in funHandle.
            if (s == '(' && !inQuote) {
                bracketStack.add("(");
                if (inFun) {
                    param.append(s);
                }
                inFun = true;
            } else if (s == ')' && !inQuote && !bracketStack.isEmpty()) {
                // Brackets inside '...' text and a ')' with no open '(' are read as plain characters.
                bracketStack.pop();
                if (bracketStack.size() != 0) {
                    if (inFun) {
                        param.append(s);
                    }
                } else {
                    String funStr = fun.toString();
                    // A blank name means grouping brackets such as "(a)", whose contents are
                    // discarded.
                    if (StringUtil.isBlank(funStr)) {
                        inFun = false;
                        param = new StringBuilder();
                    } else {
                        if (CalFun.lastIsCal(fun.toString())) {//是运算字符不算
                            fun = new StringBuilder();
                            param = new StringBuilder();
                            inFun = false;
                        }
                        //不是运算字符就认为是
                        else {
                            return Pair.of(fun.toString(), param.toString());
                        }
                    }
                }
            } else if (inFun) {
                param.append(s);
            } else if (CalFun.isCal(s + "") || s == '#') {//找到一个运算符重新记录
                fun = new StringBuilder();
            } else {
                fun.append(s);
            }
        }
        return null;
    }

    /**
     * 处理表达式的方法，并且将值替换，并且将对象结果字符串化
     */
    public String funHandle(SyntaxExp syntaxExp) throws BizException {
        String value = syntaxExp.getValue();
        // The bracket test and every later scan see the text after calVar, not the raw value.
        value = variableUtil.calVar(syntaxExp.getContent(), value);
        if (!FunManager.mayFun(value)) {
            return value;
        }
        boolean hasFun = true;
        while (hasFun) {
            Pair<String, String> funPair = findAFun(value);
            if (hasFun(funPair)) {//找到方法，如 a(b()) 的情况
                String innerFun = funPair.getRight();
                Pair<String, String> innerFunPair = findAFun(innerFun);
                // One nested call is run first, then the text is scanned again so the outer pair
                // reflects the replaced text.
                if (hasFun(innerFunPair)) {//参数中还有方法，先执行内层
                    value = doFun(syntaxExp, value, innerFunPair);
                    funPair = findAFun(value);
                }
                value = doFun(syntaxExp, value, funPair);
            } else {//没有方法时结束
                hasFun = false;
            }
        }
        return value;
    }

    /**
     * 判断是否有 方法
     */
    public boolean hasFun(Pair<String, String> funPair) {
        if (funPair != null && !StringUtil.isBlank(funPair.getLeft())) {
            return true;
        }
        return false;
    }

    /**
     * 执行方法
     */
    private String doFun(SyntaxExp syntaxExp, String value, Pair<String, String> funPair) throws BizException {
        // The SyntaxExp serves as the MappingContent, so a _thisHandle parameter takes its mapping
        // result.
        Object obj = funManager.doFunWithFunAndParm(syntaxExp.getContent(), syntaxExp, funPair);
        if (obj == null) {
            // A null result is written as an empty quoted string.
            obj = "";
        }
        if (obj instanceof String) {//当返回的是字符串时，去掉双引号，摘掉特殊符号，加上双引号
            String funRe = (String) obj;
            funRe = funRe.replace("\"", "");//去双引号
            funRe = SpecialSymbolsUtil.symbolReplace(funRe);//去特殊字符
            obj = "\"" + funRe + "\"";
        }
        StringBuilder funB = new StringBuilder(funPair.getLeft());
        funB.append("(").append(funPair.getRight()).append(")");
        String funExp = funB.toString();
        // Every identical occurrence of the rebuilt call text is replaced with this one result.
        value = value.replace(funExp, obj + "");
        return value;
    }
}
