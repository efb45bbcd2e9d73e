/*
 * Evaluates function calls written in expression text. funHandle repeatedly finds the first
 * outermost call with findAFun, runs it through doFunWithFunAndParm and splices the result back in
 * until no call is left. doFunWithFunAndParm splits the parameter text and turns each parameter
 * into a value with getAParm: a quoted literal, a number, a nested call evaluated recursively
 * through functionExpression, or a variable looked up in the ProcessContent. It then hands names
 * and values to FunctionUtil in a fresh FunctionContent. The static helpers test or split
 * expression text and check parameter lists for functions.
 */
package com.lorrorix.lowcode.exp.manager;

import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.fun.FunctionUtil;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.fun.impl.cal.CalFun;
import com.lorrorix.fun.util.FunctionSplitUtil;
import com.lorrorix.fun.util.SymbolUtil;
import com.lorrorix.lowcode.exp.domain.LorrorixExp;
import com.lorrorix.lowcode.exp.util.SpecialSymbolsUtil;
import com.lorrorix.lowcode.util.ExpSymbolsUtil;
import com.lorrorix.process.domain.ErrorTrace;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.var.manager.VarManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 解释表达式
 * - user.Id      取值
 * - "123456"  默认值，也是字符串
 * - subtract(5,1,3)  函数值
 * - pay(5,singPay(3,6))  函数套函数
 */
@Service
public class FunManager {

    private Logger log = LoggerFactory.getLogger(FunManager.class);

    @Resource
    private FunctionUtil functionUtil;
    @Resource
    private VarManager varManager;

    /**
     * 获取表达式的值
     *
     * @param content 上下文
     * @param expression 表达式
     */
    public Object functionExpression(ProcessContent content, MappingContent mappingContent, String expression) throws BizException {
        // When findAFun finds no call it returns null, and doFunWithFunAndParm then returns null
        // too.
        Pair<String, String> parm = findAFun(expression);
        return doFunWithFunAndParm(content, mappingContent, parm);
    }

    /**
     * 执行方法
     */
    public Object doFunWithFunAndParm(ProcessContent content, MappingContent mappingContent, Pair<String, String> parm) throws BizException {
        // A null pair or a blank function name yields null without calling any function.
        if (parm == null || StringUtil.isBlank(parm.getLeft())) {
            return null;
        }
        String pam = parm.getRight();
        //key 列表和 值列表
        if (pam.indexOf(StrSplit.D) != -1) {//点号替换为占位符
            pam = pam.replace(StrSplit.D, "##FUND##");
        }
        // Keys are the raw parameter texts, still carrying any ##FUND## placeholder, and values
        // are their evaluated results in the same order.
        Pair<List<String>, List<Object>> parmPair = getParmInFun(pam, content, mappingContent);
        List<Object> parms = parmPair.getValue();
        // The new FunctionContent receives the request, response, step, temp data, files and trace
        // id from the process context, so the function works on the same state.
        FunctionContent funContent = new FunctionContent();
        funContent.setRequest(content.getRequest());
        funContent.setResponse(content.getResponse());
        funContent.setStep(content.getStep());
        funContent.setTemp(content.getTemp());
        funContent.addTempData(content.getTempData());
        funContent.setParameters(parms);
        funContent.setParamKeys(parmPair.getKey());
        funContent.setFile(content.getFile());
        funContent.setFiles(content.getFiles());
        funContent.setTraceId(content.getTraceId());
        // The function is chosen by the name text found before its '('.
        Object result = functionUtil.function(parm.getLeft(), funContent);
        ErrorTrace funErrorTrace = funContent.getErrorTrace();
        // Non-blocking errors the function recorded are copied into the process context, and the
        // result is returned either way.
        if (Objects.nonNull(funErrorTrace)) {
            content.addUnBlockErrorList(funErrorTrace.getUnBlockErrorList());
        }
        return result;
    }

    /**
     * 获取本层方法内的参数
     */
    private Pair<List<String>, List<Object>> getParmInFun(String parm, ProcessContent content, MappingContent mappingContent) throws BizException {
        List<Object> parmList = new ArrayList<>();
        // Splitting is left to FunctionSplitUtil.getParamList, and each piece is then evaluated on
        // its own.
        List<String> pams = FunctionSplitUtil.getParamList(parm);
        for (String aParam : pams) {
            Object aParm = getAParm(content, mappingContent, aParam);
            //复原特殊字符
            if (aParm instanceof String) {
                String strParm = (String) aParm;
                aParm = ExpSymbolsUtil.specialSymbolBack(strParm);
            }
            parmList.add(aParm);
        }
        return Pair.of(pams, parmList);
    }

    /**
     * 处理单个参数
     */
    private Object getAParm(ProcessContent content, MappingContent mappingContent, String aPam) throws BizException {
        // The text is trimmed before every test, so " 5 " is read as the number 5.
        if (aPam != null) {
            aPam = aPam.trim();
        }
        Object value = null;
        // The checks run in this order: literal (blank, or wrapped in StrSplit.Y, double quotes or
        // ##YINHAO## markers) with the wrapping removed, then number, then call, then variable.
        if (isDefaultValue(aPam)) {
            value = filterYH(aPam);
        } else {
            // Numbers return at once, so the _thisHandle check below never applies to them.
            if (NumberUtils.isNumericType(aPam)) {
                return NumberUtils.formatNum(new BigDecimal(aPam));
            } else {
                // A parameter holding both '(' and ')' is evaluated through functionExpression,
                // which comes back here for its own parameters, so calls nested to any depth are
                // resolved inside-out.
                if (aPam.indexOf("(") != -1 && aPam.indexOf(")") != -1) {//有 (，需要解析函数里的内容，使用参数对应的值
                    value = functionExpression(content, mappingContent, aPam);//递归获取所有值
                } else {
                    // Variables are replaced first, and the resulting text is then used as the key
                    // into the process context.
                    aPam = varManager.varsReplace(content, aPam);
                    value = content.getValue(aPam);
                }
            }
        }
        // The name _thisHandle, compared after variable replacement, takes the current mapping
        // result instead of the looked-up value.
        if ("_thisHandle".equals(aPam)) {
            value = mappingContent.getMappingResult();
        }
        return value;
    }

    /**
     * 判断表达式中有没有函数
     */
    public static boolean mayFun(String exp) {
        // Only the presence of both brackets is checked, not their order, so ")a(" also passes.
        if (exp.indexOf("(") != -1 && exp.indexOf(")") != -1) {
            return true;
        }
        return false;
    }

    /**
     * 过滤引号
     */
    private String filterYH(String aPam) {
        // replaceAll treats both StrSplit constants as regular expressions and removes every
        // match, not only those at the ends; the ##YINHAO## markers are then removed as plain
        // text.
        String value = aPam.replaceAll(StrSplit.Y, "");
        value = value.replaceAll(StrSplit.SY, "");
        if (value.indexOf("##YINHAO##") != -1) {
            value = value.replace("##YINHAO##", "");
        }
        return value;
    }

    /**
     * Splits a call into name and parameter text with a greedy first group, so the name ends at
     * the last '(' that has a ')' after it; "timeForShow(receiveTime)" gives timeForShow and
     * receiveTime. Text that isFunExp rejects yields null.
     */
    public static Pair<String, String> parseFunAndParm(String expression) {
        if (!isFunExp(expression)) {
            return null;
        }
        Pair<String, String> funAndParm = null;
        String msg = "(.*)" + SymbolUtil.ZKH + "(.*)" + SymbolUtil.YKH;
        if (expression.indexOf("(") != -1) {
            msg = "(.*)\\((.*)\\)";

        }
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(expression);

        if (!matcher.find()) {
            return funAndParm;
        }
        if (matcher.groupCount() != 2) {
            return funAndParm;
        }
        return Pair.of(matcher.group(1), matcher.group(2));
    }

    /**
     * 解析函数返回 函数名，参数
     */
    private static Pair<String, String> parseFunNameAndParam(String exp) {
        // The text must contain a '(' before its first ')', or substring throws. Everything after
        // the first ')' is dropped, so the sample "subtract(k1,k2),200,..." is cut to subtract and
        // k1,k2 before matching.
        int index = exp.indexOf("(");
        int indexYKH = exp.indexOf(")");

        StringBuilder expSb = new StringBuilder(exp.substring(0, index));
        expSb.append(SymbolUtil.symbolMap.get("("));
        String mid = exp.substring(index + 1, indexYKH);
        expSb.append(mid).append(SymbolUtil.symbolMap.get(")"));
        exp = expSb.toString();

        Pair<String, String> funAndParm = null;
        String msg = "(.*)" + SymbolUtil.ZKH + "(.*)" + SymbolUtil.YKH;
        Pattern p = Pattern.compile(msg);
        Matcher matcher = p.matcher(exp);

        if (!matcher.find()) {
            return funAndParm;
        }
        if (matcher.groupCount() != 2) {
            return funAndParm;
        }
        return Pair.of(matcher.group(1), matcher.group(2));
    }

    /**
     * Gives the parameter text of a call, or the whole expression unchanged when it is not a call.
     */
    public String getParmFromExp(String expression) {
        Pair<String, String> funAndParm = parseFunAndParm(expression);
        if (funAndParm == null) {
            return expression;
        }
        return funAndParm.getValue();
    }

    /**
     * 判断是否是函数表达式
     */
    public static boolean isFunExp(String exp) {
        if (StringUtil.isBlank(exp)) {
            return false;
        }
        // A call must contain '(', end with ')' and not start with '('; "(a)" and "max(a)+1" are
        // both rejected.
        String firstStr = exp.substring(0, 1);
        String endStr = exp.substring(exp.length() - 1);
        if (exp.indexOf("(") != -1 && ")".equals(endStr) && !"(".equals(firstStr)) {
            return true;
        }
        return false;
    }

    /**
     * 是否是默认值
     */
    public static boolean isDefaultValue(String value) {
        if (StringUtil.isBlank(value)) {
            return true;
        }
        // Blank text counts as a literal. The ##YINHAO## case needs at least 20 characters so that
        // both 10-character markers fit at the ends.
        String first = value.substring(0, 1);
        String end = value.substring(value.length() - 1);
        if (StrSplit.Y.equals(first) && StrSplit.Y.equals(end)) {
            return true;
        }
        if ("\"".equals(first) && "\"".equals(end)) {
            return true;
        }
        if ("#".equals(first) && "#".equals(end) && value.indexOf("##YINHAO##") != -1 && value.length() >= 20) {
            first = value.substring(0, 10);
            end = value.substring(value.length() - 10);
            if ("##YINHAO##".equals(first) && "##YINHAO##".equals(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查参数
     * @param parameters 参数列表
     * @param size 长度
     */
    public static boolean checkParameter(List<Object> parameters, int size) {
        // Returns true only when the list has at least size entries and none of the first size
        // entries is null. Later entries are not checked, and a size of 0 accepts any non-null
        // list.
        if (parameters == null || parameters.size() < size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (parameters.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查参数
     * @param content 方法上下文
     * @param size 长度
     */
    public static boolean checkParameter(FunctionContent content, int size) {
        // getParameters is called on content directly, so content must not be null.
        List<Object> parameters = content.getParameters();
        return checkParameter(parameters, size);
    }

    /**
     * 找一个方法
     */
    public Pair<String, String> findAFun(String exp) {
        // Returns the first call whose brackets close back to depth zero, as (name, parameter
        // text), or null. For "x#max(a,min(b,c))", the '#' restarts the name, giving max and
        // a,min(b,c) unless CalFun.lastIsCal accepts max.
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
            // Single quotes toggle the quoted state, but the quote characters are still copied
            // into the name or parameter text.
            if (s == '\'') {
                inQuote = !inQuote;
            }
            // Only the first '(' is left out of param; nested brackets are kept so the parameter
            // text can be scanned again.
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
                    // Brackets with a blank name before them, as in "(a)", are grouping; their
                    // contents are dropped and scanning continues.
                    String funStr = fun.toString();
                    if (StringUtil.isBlank(funStr)) {
                        inFun = false;
                        param = new StringBuilder();
                    } else {
                        if (CalFun.lastIsCal(fun.toString())) {//是运算字符不算
                            fun = new StringBuilder();
                            param = new StringBuilder();
                            inFun = false;
                        } else {//不是运算字符就认为是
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
        // Reaching the end without a closing bracket at depth zero that has a usable name means
        // there is no call.
        return null;
    }

    /**
     * 处理表达式的方法，并且将值替换，并且将对象结果字符串化
     */
    public String funHandle(LorrorixExp lorrorixExp) throws BizException {
        // Text without both brackets is returned unchanged.
        String value = lorrorixExp.getValue();
        if (!mayFun(value)) {
            return value;
        }
        boolean hasFun = true;
        // Each pass replaces at least one call with its result, and the loop ends once findAFun
        // finds none.
        while (hasFun) {
            Pair<String, String> funPair = findAFun(value);
            if (hasFun(funPair)) {//找到方法，如 a(b()) 的情况
                String innerFun = funPair.getRight();
                Pair<String, String> innerFunPair = findAFun(innerFun);
                // For a(b(1)), the inner b(1) is run and replaced first. The outer pair is then
                // found again so its parameter text matches the updated expression before a runs.
                if (hasFun(innerFunPair)) {//参数中还有方法，先执行内层
                    value = doFun(lorrorixExp, value, innerFunPair);
                    funPair = findAFun(value);
                }
                value = doFun(lorrorixExp, value, funPair);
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
    private String doFun(LorrorixExp lorrorixExp, String value, Pair<String, String> funPair) throws BizException {
        // The LorrorixExp is passed as the MappingContent, so a _thisHandle parameter resolves to
        // its mapping result.
        Object obj = doFunWithFunAndParm(lorrorixExp.getContent(), lorrorixExp, funPair);
        // A null result is written as an empty quoted string.
        if (obj == null) {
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
        // The call text is rebuilt exactly as findAFun extracted it, and every identical
        // occurrence is replaced with this single result. A string result stays a quoted literal
        // that getAParm reads back as a default value.
        value = value.replace(funExp, obj + "");
        return value;
    }

    /**
     * Prints sample parses; the first one prints true,timeForShow,receiveTime with no line break
     * after it.
     */
    public static void main(String[] args) {
        String exp = "timeForShow(receiveTime)";
        Boolean result = FunManager.isFunExp(exp);
        Pair<String, String> pair = FunManager.parseFunAndParm(exp);
        System.out.print(result + "," + pair.getLeft() + "," + pair.getRight());

        String str = "subtract(k1,k2),200,k2,aa(dd,bb),kk(hh)";
        Pair<String, String> strs = parseFunNameAndParam(str);
        System.out.println(strs.getLeft() + "," + strs.getRight());

    }

}
