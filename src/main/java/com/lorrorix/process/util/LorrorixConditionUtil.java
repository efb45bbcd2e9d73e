/*
 * Decides whether a condition expression from a process step holds against the current
 * ProcessContent. isHappened first substitutes variables and special symbols. Expressions without
 * parentheses go to a splitter that handles && and || directly. Parenthesised ones have each
 * condition rewritten to 1 or 0, and CalFun computes the resulting digits. Each single comparison
 * goes through isConditionHappened, which picks an operator by substring test and resolves both
 * sides with getExpValueObject. Values come from InputUtil, or from functions run by the syntax
 * tree manager. An error inside one comparison is logged and counts as false.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.CollectionUtils;
import cn.hutool.core.lang.PatternPool;
import cn.hutool.core.util.ReUtil;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.fun.impl.cal.CalFun;
import com.lorrorix.lowcode.exp.manager.LorrorixSyntaxTreeManager;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.lowcode.util.ExpSymbolsUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.impl.logic.IfProcess;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * A Spring bean whose only fields are the logger and injected collaborators, so callers share one
 * instance and each evaluation works only on its arguments.
 */
@Component
public class LorrorixConditionUtil {

    private Logger log = LoggerFactory.getLogger(IfProcess.class);

    /**
     * Resolves a variable or path name to its value in the ProcessContent; it supplies the left
     * side and unquoted right sides of comparisons, and bare keys.
     */
    @Resource
    private InputUtil inputUtil;


    /**
     * Runs function calls in a condition by evaluating them as an assignment statement, so their
     * result can be read back by name.
     */
    @Resource
    private LorrorixSyntaxTreeManager lorrorixSyntaxTreeManager;

    /**
     * Replaces variable references in the raw expression before any operator parsing happens.
     */
    @Resource
    private IVariableUtil variableUtil;


    /**
     * Entry point for expressions whose quote character arrives as the placeholder "##YINHAO##";
     * the placeholder is swapped for StrSplit.Y before evaluation so later quote checks see the
     * real character.
     */
    public boolean isExpHappened(ProcessContent content, String exp) {
        if (exp.indexOf("##YINHAO##") != -1) {
            exp = exp.replace("##YINHAO##", StrSplit.Y);
        }
        return isHappened(exp, content);
    }

    /**
     * 支持复杂关系多条件
     *
     * @param expression
     * @param content
     * @return
     */
    public boolean isHappened(String expression, ProcessContent content) {
        // Variable substitution must come first, so that values injected here are also cleaned and
        // symbol-handled by the next two steps before any operator is looked for.
        expression = variableUtil.calVar(content, expression);

        expression = VariableUtil.cleanVar(expression);

        expression = ExpressionUtil.specialSymbolHandle(expression);

        Boolean happenedStatus;

        // The route depends only on an opening parenthesis: "a > 1 || b == 2" takes the simple
        // path, "(a > 1) || b == 2" the arithmetic path.
        if (isSimpleCondition(expression)) {
            happenedStatus = isSimpleConditionHappened(content, expression);
        } else {
            happenedStatus = isComplexConditionHappened(content, expression);
        }
        return happenedStatus;
    }


    private boolean isSimpleCondition(String expression) {
        if (expression.indexOf("(") > -1) {
            return false;
        }
        return true;
    }


    /**
     * 升级版讲表达式中的条件，替换为true or false，最终组成 1 & 0 | 1 这种格式 只有数字和&，|这2个符号
     *
     * @param content
     * @param expression
     * @return
     */
    private String handleComplexCondition2(ProcessContent content, String expression) {
        // 简单处理2个并且符号
        expression = expression.replaceAll("&&", "&");
        // Narrowing && and || to single characters before conditions are located means the text
        // sent to CalFun ends with only & and | between the digits.
        expression = expression.replaceAll("\\|\\|", "\\|");

        // 表达式中所有条件
        List<String> conditionList = ExpressionUtil.getConditionList(expression);
        // With no conditions found, the expression comes back unchanged and its text goes straight
        // to CalFun.
        if (CollectionUtils.isEmpty(conditionList)) {
            return expression;
        }
        for (String condition : conditionList) {
            // Each condition is trimmed before evaluation and before it is searched for, so
            // surrounding spaces never stop the substitution.
            boolean conditionHappened = isConditionHappened(condition.trim(), content);

            // Only one occurrence is replaced per list entry (the final argument is 1). A
            // condition text that appears twice is rewritten twice only if the list names it
            // twice.
            expression = com.lorrorix.common.util.StringUtil.replace(expression, condition.trim(), conditionHappened ? "1" : "0", 1);
        }
        return expression;
    }

    /**
     * 将表达式中的条件，替换为true or false， 最后拼装为 1 & 0 | 1 这种格式
     *
     * @param content
     * @param expression
     * @return
     */
    private String handleComplexCondition(ProcessContent content, String expression) {
        String afterHandle = expression;
        afterHandle = afterHandle.replaceAll("\\(", " ");
        afterHandle = afterHandle.replaceAll("\\)", " ");

        afterHandle = afterHandle.replaceAll("&&", ",");
        afterHandle = afterHandle.replaceAll("\\|\\|", ",");

        afterHandle = afterHandle.replaceAll("&", ",");
        afterHandle = afterHandle.replaceAll("\\|", ",");


        String[] conditionArr = afterHandle.split(",");

        if (conditionArr.length > 0) {
            for (String simpleCondition : conditionArr) {
                boolean conditionHappened = isConditionHappened(simpleCondition.trim(), content);
                expression = expression.replace(simpleCondition.trim(), conditionHappened ? "1" : "0");
            }

        }

        //简单处理2个并且符号
        expression = expression.replaceAll("&&", "&");
        expression = expression.replaceAll("\\|\\|", "\\|");

        return expression;
    }


    /**
     * 处理树结构的复杂条件
     *
     * @param content
     * @param expression
     * @return
     */
    private Boolean isComplexConditionHappened(ProcessContent content, String expression) {
        //1. 验证表达式是否有效
        boolean valid = ExpressionUtil.isValid(expression);
        // A malformed tree expression raises BizException out to the caller. A failure inside one
        // condition is instead caught in isConditionHappened and becomes false.
        if (!valid) {
            throw new BizException("表达式格式错误，请检查表达式格式");
        }

        //2. 将表达式中的条件，转换为数字  1 表示true， 0 表示false
        expression = handleComplexCondition2(content, expression);

        //3. 拼装后的表达式计算判断
        FunctionContent varContent = new FunctionContent();

        // An empty FunctionContent is enough because the expression now holds only digits and
        // operators; any positive result counts as true, zero or below as false.
        double compute = CalFun.compute(varContent, expression);
        return compute > 0;
    }


    private Boolean isSimpleConditionHappened(ProcessContent content,
                                              String expression) {
        // Starts false, so an expression in which no piece holds, or whose split yields no pieces,
        // reports false.
        Boolean happenedStatus = false;
        // Without parentheses, "&&" binds tighter than "||": an expression with "&&" and no "||"
        // is a pure AND, true only if every piece holds. "a && b || c" is split on "||" first, and
        // its piece "a && b" is evaluated as such an AND.
        if (expression.contains("&&") && !expression.contains("||")) {
            // Stops at the first piece that fails. For "a > 1 && b == 2" with a = 5 and b = 3, the
            // first piece sets true, the second fails and the result drops back to false.
            String[] exps = expression.split("&&");
            for (int i = 0; i < exps.length; i++) {
                String exp = exps[i].trim();
                if (!isConditionHappened(exp, content)) {
                    happenedStatus = false;
                    break;
                }
                happenedStatus = true;
            }
        } else { // 暂时只处理 || 或
            // The regex is a character class, so it splits on every single '|': "a || b" gives "a
            // ", "" and " b". The empty piece reaches the blank branch of isConditionHappened and
            // returns false, so it never decides an OR. A lone '|' also acts as OR.
            String[] exps = expression.split("[||]"); //不严谨
            for (int i = 0; i < exps.length; i++) {
                String exp = exps[i].trim();
                // A piece still holding && recurses. Since the split removed every '|', the
                // recursive call always takes the AND branch.
                if (exp.contains("&&") ? isSimpleConditionHappened(content, exp) : isConditionHappened(exp, content)) {
                    happenedStatus = true;
                    break;
                }
            }
        }
        return happenedStatus;
    }

    private boolean isConditionHappened(String exp, ProcessContent content) {

        // Read once per condition; it decides whether a null left value may still satisfy ==, =
        // and != in the branches below.
        boolean conditionCompatible = ConfUtil.isConditionCompatible(content);

        // Collapsing runs of whitespace lets "x is  null" with two spaces still match the "is
        // null" test further down.
        exp = ReUtil.replaceAll(exp, "\\s+", " ");
        try {
            if ("true".equals(exp) || "false".equals(exp)) {
                return Boolean.valueOf(exp);
            } else if (exp.contains(">=")) {
                JSONObject expValueObj = getExpValueObject(content, exp, ">=");

                // getDoubleValue turns a missing right side into 0. Text that is not a number
                // throws, and the catch below turns that into false.
                double leftValue = expValueObj.getDoubleValue("leftValue");
                double rightValue = expValueObj.getDoubleValue("rightValue");
                if (leftValue >= rightValue) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("<=")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "<=");

                double leftValue = expValueObj.getDoubleValue("leftValue");
                double rightValue = expValueObj.getDoubleValue("rightValue");

                if (leftValue <= rightValue) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("!=")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "!=");

                Object leftObj = expValueObj.get("leftValue");
                Object rightObj = expValueObj.get("rightValue");

                // Maps are compared as their JSON text, so two objects match only when their
                // serialized forms are identical.
                String leftValue = leftObj instanceof Map ? JSONObject.toJSONString(leftObj)
                        : leftObj == null ? null : leftObj.toString();
                String rightValue = rightObj instanceof Map ? JSONObject.toJSONString(rightObj)
                        : rightObj == null ? null : rightObj.toString();

                // TODO 新条件 !=
                // TODO 1.默认情况 当值为null时 AB都满足（返回true）
                // TODO 2.当值非空时,兼容老版本 当输出为null时,认为不满足（返回false）
                if (conditionCompatible) {
                    // In compatible mode, a null left value with a right side of "null" counts as
                    // equal and so fails here; any other right side against a null left passes.
                    if (!equals(leftValue, rightValue)) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // Outside compatible mode, a null left value always fails !=, whatever the right
                // side is.
                if (leftValue != null && !equals(leftValue, rightValue)) {
                    return true;
                } else {
                    return false;
                }

            } else if (exp.contains("==")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "==");

                Object leftObj = expValueObj.get("leftValue");
                Object rightObj = expValueObj.get("rightValue");

                String leftValue = leftObj instanceof Map ? JSONObject.toJSONString(leftObj)
                        : leftObj == null ? null : leftObj.toString();
                String rightValue = rightObj instanceof Map ? JSONObject.toJSONString(rightObj)
                        : rightObj == null ? null : rightObj.toString();

                // TODO == 新条件
                // TODO 1.默认情况 当值为null时 AB都满足（返回true）
                // TODO 2.当值非空时,兼容老版本 当输出为null时,认为不满足（返回false）
                if (conditionCompatible) {
                    if (equals(leftValue, rightValue)) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // Outside compatible mode, a null left value never satisfies ==, even when the
                // right side is also null or "null".
                if (leftValue != null && equals(leftValue, rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("=")) {
                // A single "=" is treated exactly like "==". It can only be reached once "!=",
                // "==", ">=" and "<=" have been ruled out.
                JSONObject expValueObj = getExpValueObject(content, exp, "=");

                Object leftObj = expValueObj.get("leftValue");

                Object rightObj = expValueObj.get("rightValue");

                String leftValue = leftObj instanceof Map ? JSONObject.toJSONString(leftObj)
                        : leftObj == null ? null : leftObj.toString();
                String rightValue = rightObj instanceof Map ? JSONObject.toJSONString(rightObj)
                        : rightObj == null ? null : rightObj.toString();

                // TODO == 新条件
                // TODO 1.默认情况 当值为null时 AB都满足（返回true）
                // TODO 2.当值非空时,兼容老版本 当输出为null时,认为不满足（返回false）
                if (conditionCompatible) {
                    if (equals(leftValue, rightValue)) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (leftValue != null && equals(leftValue, rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains(">")) {
                JSONObject expValueObj = getExpValueObject(content, exp, ">");

                double leftValue = expValueObj.getDoubleValue("leftValue");
                double rightValue = expValueObj.getDoubleValue("rightValue");

                if (leftValue > rightValue) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("<")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "<");

                double leftValue = expValueObj.getDoubleValue("leftValue");
                double rightValue = expValueObj.getDoubleValue("rightValue");

                if (leftValue < rightValue) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("indexOf")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "indexOf");

                String leftValue = expValueObj.getString("leftValue");
                String rightValue = expValueObj.getString("rightValue");

                // indexOf and contains give the same answer here. A right side that resolves to
                // null throws inside the string call, and the catch then yields false.
                if (leftValue != null && leftValue.indexOf(rightValue) != -1) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("contains")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "contains");

                String leftValue = expValueObj.getString("leftValue");
                String rightValue = expValueObj.getString("rightValue");

                if (leftValue != null && leftValue.contains(rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("notContains")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "notContains");

                String leftValue = expValueObj.getString("leftValue");
                String rightValue = expValueObj.getString("rightValue");

                if (leftValue != null && !leftValue.contains(rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("startsWith")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "startsWith");

                String leftValue = expValueObj.getString("leftValue");
                String rightValue = expValueObj.getString("rightValue");

                if (leftValue != null && leftValue.startsWith(rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (exp.contains("endsWith")) {
                JSONObject expValueObj = getExpValueObject(content, exp, "endsWith");

                String leftValue = expValueObj.getString("leftValue");
                String rightValue = expValueObj.getString("rightValue");

                if (leftValue != null && leftValue.endsWith(rightValue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (ReUtil.contains("is null", exp)) {
                // The unary tests split on their phrase, so "x is null" yields only the left part
                // and no rightValue key is written.
                JSONObject expValueObj = getExpValueObject(content, exp, "is null");

                Object leftValue = expValueObj.get("leftValue");

                // The string "null" counts as null, because an unresolved value can arrive as that
                // text once it passes through trimValue.
                if (leftValue == null || leftValue.equals("null")) {
                    return true;
                } else {
                    return false;
                }
            } else if (ReUtil.contains("is object", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is object");

                Object leftValue = expValueObj.get("leftValue");

                // Only a Map counts as an object; a List or a JSON string of an object does not.
                if (leftValue == null || !(leftValue instanceof Map)) {
                    return false;
                }
                return true;
            } else if (ReUtil.contains("is not null", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is not null");

                Object leftValue = expValueObj.get("leftValue");

                if (leftValue == null || "null".equals(leftValue)) {
                    return false;
                } else {
                    return true;
                }
            } else if (ReUtil.contains("is empty", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is empty");

                Object leftValue = expValueObj.get("leftValue");

                // A String is empty only when it has no characters. Because string values were
                // trimmed in getExpValueObject, whitespace-only text becomes "" and counts as
                // empty.
                if (leftValue instanceof String) {
                    return StringUtils.isEmpty(leftValue);
                } else if (leftValue instanceof Map || leftValue instanceof List) {

                    // Collections and maps are judged by their JSON text, so an empty list
                    // serializes to "[]" and is empty.
                    String leftValueStr = JSONObject.toJSONString(leftValue);
                    if (leftValueStr == null || leftValueStr.equals("null") ||
                            leftValueStr.equals("[]") || leftValueStr.equals("{}")
                            || leftValueStr.equals("")) {
                        return true;
                    }
                    return false;
                }

                // Any other type reaches this check: null is empty, and a number or Boolean
                // compares unequal to these strings, so it is not empty.
                if (leftValue == null || leftValue.equals("null") ||
                        leftValue.equals("[]") || leftValue.equals("{}") || leftValue.equals("")) {
                    return true;
                } else {
                    return false;
                }
            } else if (ReUtil.contains("is not empty", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is not empty");

                Object leftValue = expValueObj.get("leftValue");

                if (leftValue instanceof String) {
                    return StringUtils.isEmpty(leftValue) ? false : true;
                } else if (leftValue instanceof Map || leftValue instanceof List) {

                    String leftValueStr = JSONObject.toJSONString(leftValue);
                    if (leftValueStr == null || "{}".equals(leftValueStr) || "[]".equals(leftValueStr)
                            || "".equals(leftValueStr) || "null".equals(leftValueStr)) {
                        return false;
                    } else {
                        return true;
                    }
                }

                if (leftValue == null || "{}".equals(leftValue) || "[]".equals(leftValue)
                        || "".equals(leftValue) || "null".equals(leftValue)) {
                    return false;
                } else {
                    return true;
                }

            } else if (ReUtil.contains("is blank", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is blank");

                Object leftValue = expValueObj.get("leftValue");

                // Unlike "is empty", a string "[]" or "{}" is not blank here.
                if (leftValue == null || leftValue.equals("null") ||
                        leftValue.equals("")) {
                    return true;
                } else {
                    return false;
                }

            } else if (ReUtil.contains("is not blank", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is not blank");

                Object leftValue = expValueObj.get("leftValue");

                if (leftValue == null || "".equals(leftValue) || "null".equals(leftValue)) {
                    return false;
                } else {
                    return true;
                }
            } else if (ReUtil.contains("is phone", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is phone");

                Object leftValue = expValueObj.get("leftValue");

                // A null left value throws on toString, and the catch turns that into false rather
                // than an error.
                if (ReUtil.isMatch(PatternPool.MOBILE.toString(), leftValue.toString())) {
                    return true;
                } else {
                    return false;
                }
            } else if (ReUtil.contains("is email", exp)) {
                JSONObject expValueObj = getExpValueObject(content, exp, "is email");

                Object leftValue = expValueObj.get("leftValue");

                if (ReUtil.isMatch(PatternPool.EMAIL.toString(), leftValue.toString())) {
                    return true;
                } else {
                    return false;
                }
            } else if (!com.lorrorix.common.util.StringUtil.isNotBlank(exp)) {
                return false;
            } else {
                //表达式中无符号的要么是单个值，要么是函数
                String key = trimValue(exp);

                boolean leftContainsFun = ExpressionUtil.isContainsFun(key);
                if (leftContainsFun) {
                    Object data = doFunction(content, key);
                    if (data instanceof Boolean) {
                        return (Boolean) data;
                    } else {
                        // This exception does not reach the caller: the catch below logs it and
                        // the condition becomes false.
                        throw new BizException(String.format("表达式中'%s'返回值不为boolean类型", key));
                    }
                }

                Object data = inputUtil.getData(content, key);

                if (data instanceof Boolean) {
                    return (Boolean) data;
                }

                // 单个exp 支持输出true，false（比如模板中解析后变成了true或者false）
                // 这里如果是布尔类型，直接处理，不用走字符串包含的逻辑
                if ("true".equals(key) || "false".equals(key)) {
                    return "true".equals(key) ? true : false;
                }

                return false;
            }
        } catch (Exception e) {
            // The module code comes from the module JSON when present, otherwise from temporary
            // content, so the log line can name the module either way.
            Object moduleCode;
            if (content.getModule() != null) {
                moduleCode = content.getModule().getString("lowcodeModule");
            } else {
                moduleCode = content.getTempContent("lowcodeModule");
            }
            String stepName = "";
            String stepTitle = "";
            if (content != null && content.getStep() != null) {
                stepName = content.getStep().getName();
                stepTitle = content.getStep().getTitle();
            }
            log.error("[ConditionUtil.isConditionHappened]_biz_occur,code:{},stepName:{},stepTitle{},msg:{}", moduleCode,
                    stepName, stepTitle, "isConditionHappened_Exception," + e.getMessage());
            e.printStackTrace();
            // Any failure while evaluating one condition makes that condition false, so an OR can
            // still succeed through another piece.
            return false;
        }
    }

    private boolean equals(String leftValue, String rightValue) {
        // A null left matches both a null right and the text "null". trimValue turns a missing
        // value into "null", so the two sides can still be equal.
        if (leftValue == null && (rightValue == null || "null".equals(rightValue))) {
            return true;
        }

        if (leftValue != null && leftValue.equals(rightValue)) {
            return true;
        }

        return false;
    }

    /**
     * The keyword is used as a regex split, so only the text before the first match and between
     * the first and second match are used; text after a second occurrence is dropped.
     */
    public JSONObject getExpValueObject(ProcessContent content, String singleExpression,
                                        String expressionKeyword) throws BizException {
        String[] exps = singleExpression.split(expressionKeyword);

        return getExpValueObject(content, exps);
    }

    private JSONObject getExpValueObject(ProcessContent content, String[] exps) {
        JSONObject result = new JSONObject();
        Object leftObj;

        //左值
        String leftExp = trimValue(exps[0]);
        String leftObjBack = ExpSymbolsUtil.specialSymbolBack(leftExp);
        //左值如果是函数，其中可能有"'"***"'",转义还原
        boolean leftContainsFun = ExpressionUtil.isContainsFun(leftObjBack);
        if (leftContainsFun) {
            Object funResult = doFunction(content, leftObjBack);
            result.put("leftValue", funResult);
        } else {
            leftObj = inputUtil.getData(content, leftExp);
            //这个地方的判断只适用于原始的表达式中的2边是""或者''
            if (leftObj instanceof String) {
                String leftValue = trimValue(leftObj);
                leftObjBack = ExpSymbolsUtil.specialSymbolBack(leftValue);
                leftObj = leftObjBack;
            }
            result.put("leftValue", leftObj);
        }

        //右值
        if (exps.length > 1) {
            String rightValue = trimValue(exps[1]);
            rightValue = ExpSymbolsUtil.specialSymbolBack(rightValue);
            String rightValueBack;
            //取值是数字 或 含有''
            if (rightValue.startsWith("'") && rightValue.endsWith("'")) {
                // Every single quote is removed, not only the outer pair: "'it''s'" becomes "its".
                rightValue = rightValue.replace("'", "");
                rightValueBack = ExpSymbolsUtil.specialSymbolBack(rightValue);
                result.put("rightValue", rightValueBack);
                return result;
            }

            if (rightValue.startsWith("\"") && rightValue.endsWith("\"")) {
                rightValue = rightValue.replace("\"", "");
                rightValueBack = ExpSymbolsUtil.specialSymbolBack(rightValue);
                result.put("rightValue", rightValueBack);
                return result;
            }

            // Numbers and true/false are kept as text. The numeric branches convert them with
            // getDoubleValue, and the equality branches compare them as strings.
            if (com.lorrorix.common.util.StringUtil.isNumber(rightValue)) {
                result.put("rightValue", rightValue);
                return result;
            }

            // 兼容布尔类型
            if("true".equals(rightValue) || "false".equals(rightValue)){
                result.put("rightValue", rightValue);
                return result;
            }

            // 右值如果是函数，其中可能有"'"***"'",转义还原
            rightValueBack = ExpSymbolsUtil.specialSymbolBack(rightValue);
            boolean rightContainsFun = ExpressionUtil.isContainsFun(rightValueBack);
            if (rightContainsFun) {
                Object funResult = doFunction(content, rightValueBack);
                rightValue = funResult.toString();
            } else {
                Object data = inputUtil.getData(content, rightValueBack);
                // trimValue turns a null lookup result into the text "null", which equals() treats
                // as matching a null left value.
                rightValue = trimValue(data);
            }

            // Symbol restoration runs again because the function result or looked-up data may
            // itself carry escaped symbols.
            rightValue = ExpSymbolsUtil.specialSymbolBack(rightValue);

            result.put("rightValue", rightValue);
        }

        return result;
    }


    private Object doFunction(ProcessContent content, String exp) {
        try {
            String key = "conditionFunctionResult";
            // Wrapping the call as "conditionFunctionResult= exp" makes the syntax tree store the
            // function's value under that key, which is then read back from the returned JSON.
            exp = key + "= " + exp;
            JSONObject jsonObject = lorrorixSyntaxTreeManager.doSyntaxCode(content, exp);
            return jsonObject.get(key);
        } catch (Throwable t) {
            // The throwable is rethrown unchanged, so a function failure reaches
            // isConditionHappened's catch and the condition becomes false.
            throw t;
        }

    }

    private String trimValue(Object s) {
        // Concatenating with "" maps null to "null" instead of throwing, which the null-as-text
        // checks above depend on.
        return (s + "").trim();
    }

    public static void main(String[] args) {
    }


}
