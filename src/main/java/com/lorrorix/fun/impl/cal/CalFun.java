/*
 * Evaluates the cal function's expression text by building a fresh Calculator for each text. The
 * Calculator descends through or, and, add, multiply, unary and primary; each level calls the next
 * tighter one and loops over its own operators. A single index walks the text, and calculate
 * rejects anything left unread. doCal formats numeric results, while compute demands a number and
 * returns it as a double. isCal and lastIsCal only scan for operator characters and do no parsing.
 */
package com.lorrorix.fun.impl.cal;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.fun.IFunction;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.process.domain.ProcessContent;

import java.math.BigDecimal;
import java.math.MathContext;

import org.springframework.stereotype.Component;

/**
 * 计算函数 cal：四则运算与 0/1 的与或运算
 * <p>
 * Operands are numbers, quoted text ('...', "..." or ##YINHAO##...##YINHAO##, kept as text) and
 * bare names, which are the flow's variables read with content.getValue. Precedence from low to
 * high: |, &amp;, + -, * / %, unary minus, parentheses. Numeric text counts as a number and a
 * null variable as 0; "+" joins text (null as "") when either side is not a number. Division keeps 16 significant digits.
 * Example: with x = 5, "(x+1)*2" gives 12 and "'a'+x" gives "a5".
 */
@Component
public class CalFun implements IFunction {

    /**
     * Only these five characters are looked for by isCal and lastIsCal, so "1&0" or "1|0" is not
     * seen as a calculation.
     */
    private static final String OPERATORS = "+-*/%";

    /**
     * Text between two of these markers is returned as is; the marker is not a delimiter for
     * words, so it must start the operand.
     */
    private static final String YINHAO = "##YINHAO##";

    @Override
    public String getName() {
        return "cal";
    }

    /**
     * cal(表达式)：计算唯一的参数
     * <p>
     * The parameter is evaluated before the call, so the expression is given as text: cal('x+1').
     */
    @Override
    public Object doFunction(FunctionContent content) {
        Object exp = content.getParameter();
        // A null parameter gives null rather than an error.
        if (exp == null) {
            return null;
        }
        // toString lets a non-text parameter be evaluated, e.g. the number 3 is read as "3".
        return doCal(content, exp.toString());
    }

    /**
     * 是否含有运算符 + - * / %
     */
    public static boolean isCal(String exp) {
        if (exp == null) {
            return false;
        }
        for (int i = 0; i < exp.length(); i++) {
            // Any one occurrence counts, so a lone negative literal such as "-5" also returns
            // true.
            if (OPERATORS.indexOf(exp.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 最后一个字符是否是运算符
     */
    public static boolean lastIsCal(String exp) {
        if (exp == null || exp.isEmpty()) {
            return false;
        }
        // Only the very last character is checked: "x+" is true, "x+ " is false.
        return OPERATORS.indexOf(exp.charAt(exp.length() - 1)) != -1;
    }

    /**
     * 计算表达式，数字结果经 NumberUtils.formatNum 格式化
     */
    public Object doCal(ProcessContent content, String exp) {
        Object value = new Calculator(content, exp).calculate();
        // Other results, such as text from a "+" join or a raw variable value when the whole
        // expression is one name, are returned unformatted.
        if (value instanceof BigDecimal) {
            return NumberUtils.formatNum((BigDecimal) value);
        }
        return value;
    }

    /**
     * 计算 1 &amp; 0 | 1 形式的表达式，大于0即为真
     */
    public static double compute(FunctionContent content, String exp) {
        Object value = new Calculator(content, exp).calculate();
        // toNumber turns a null result into 0, so compute gives 0.0 for it; text that is not
        // numeric throws.
        BigDecimal number = Calculator.toNumber(value);
        if (number == null) {
            throw new BizException("表达式计算错误：" + exp);
        }
        return number.doubleValue();
    }

    /**
     * 递归下降的计算器，每个表达式一个实例
     */
    private static class Calculator {

        private final ProcessContent content;
        private final String exp;
        /**
         * Position of the next unread character, advanced by next, skipSpace and primary; an
         * instance is never rewound, so it serves one text only.
         */
        private int index = 0;

        Calculator(ProcessContent content, String exp) {
            this.content = content;
            this.exp = exp;
        }

        Object calculate() {
            Object value = or();
            skipSpace();
            // Without this check "1 2" would return 1, since primary stops at the space and
            // nothing else reads on.
            if (index < exp.length()) {
                throw error();
            }
            return value;
        }

        private Object or() {
            Object value = and();
            while (next('|')) {
                Object right = and();
                // The right side is always parsed, because index must move past it; isTrue makes
                // any non-numeric text throw, and the result is 1 or 0, e.g. "2|0" gives 1.
                value = isTrue(value) || isTrue(right) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            return value;
        }

        private Object and() {
            Object value = add();
            while (next('&')) {
                Object right = add();
                value = isTrue(value) && isTrue(right) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            return value;
        }

        private Object add() {
            Object value = multiply();
            while (true) {
                if (next('+')) {
                    Object right = multiply();
                    // Numeric text and null count as numbers here, so "'2'+3" gives 5 and null+1
                    // gives 1. A join happens only when a side will not parse, e.g. "'a'+1" gives
                    // "a1".
                    BigDecimal left = toNumber(value);
                    BigDecimal number = toNumber(right);
                    if (left == null || number == null) {
                        value = toText(value) + toText(right);
                    } else {
                        value = left.add(number);
                    }
                } else if (next('-')) {
                    // Minus is always numeric: a non-numeric text operand throws instead of being
                    // joined.
                    value = number(value).subtract(number(multiply()));
                } else {
                    return value;
                }
            }
        }

        private Object multiply() {
            Object value = unary();
            while (true) {
                if (next('*')) {
                    value = number(value).multiply(number(unary()));
                } else if (next('/')) {
                    // DECIMAL64 rounds to 16 digits, so 1/3 does not throw for a non-terminating
                    // result; a zero divisor still throws ArithmeticException from BigDecimal.
                    value = number(value).divide(number(unary()), MathContext.DECIMAL64);
                } else if (next('%')) {
                    // remainder keeps the dividend's sign: "-7%3" gives -1.
                    value = number(value).remainder(number(unary()));
                } else {
                    return value;
                }
            }
        }

        private Object unary() {
            if (next('-')) {
                // Recursing lets signs stack, e.g. "--2" gives 2.
                return number(unary()).negate();
            }
            if (next('+')) {
                // Unary plus still converts: "+'3'" gives the number 3, and non-numeric text
                // throws.
                return number(unary());
            }
            return primary();
        }

        private Object primary() {
            skipSpace();
            if (index >= exp.length()) {
                throw error();
            }
            char s = exp.charAt(index);
            if (s == '(') {
                index++;
                // A bracket restarts at the lowest level, so "(1|0)+1" gives 2.
                Object value = or();
                if (!next(')')) {
                    throw error();
                }
                return value;
            }
            if (s == '\'' || s == '"') {
                // The closing quote must match the opening one, and there is no escape, so text
                // cannot contain its own quote character.
                int end = exp.indexOf(s, index + 1);
                if (end == -1) {
                    throw error();
                }
                String text = exp.substring(index + 1, end);
                index = end + 1;
                return text;
            }
            if (exp.startsWith(YINHAO, index)) {
                int end = exp.indexOf(YINHAO, index + YINHAO.length());
                if (end == -1) {
                    throw error();
                }
                String text = exp.substring(index + YINHAO.length(), end);
                index = end + YINHAO.length();
                return text;
            }
            int start = index;
            // A word ends at an operator, bracket, quote, space or tab, so "a.b" stays one name
            // and "2.5" stays one number.
            while (index < exp.length() && "+-*/%&|()'\" \t".indexOf(exp.charAt(index)) == -1) {
                index++;
            }
            String word = exp.substring(start, index);
            if (word.isEmpty()) {
                throw error();
            }
            // Only words starting with a digit or a dot are tried as numbers; "12abc" fails to
            // parse and is then looked up as a variable.
            if (Character.isDigit(word.charAt(0)) || word.charAt(0) == '.') {
                try {
                    return new BigDecimal(word);
                } catch (NumberFormatException e) {
                    // not a number: read as a variable name
                }
            }
            // Without a content every name reads as null, which later counts as 0.
            return content == null ? null : content.getValue(word);
        }

        private boolean next(char s) {
            skipSpace();
            // Spaces are skipped before each check, so "1 + 2" and "1+2" parse alike.
            if (index < exp.length() && exp.charAt(index) == s) {
                index++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (index < exp.length() && Character.isWhitespace(exp.charAt(index))) {
                index++;
            }
        }

        private BigDecimal number(Object value) {
            BigDecimal number = toNumber(value);
            if (number == null) {
                throw error();
            }
            return number;
        }

        private boolean isTrue(Object value) {
            // Only values above zero are true: 0 and -1 are false, and non-numeric text throws
            // through number.
            return number(value).signum() > 0;
        }

        private BizException error() {
            return new BizException("表达式计算错误：" + exp);
        }

        /**
         * 数字或数字文本转为BigDecimal，null为0，其他为null
         */
        static BigDecimal toNumber(Object value) {
            if (value == null) {
                // Mapping null to 0 is what makes unset variables act as 0 in arithmetic and
                // logic.
                return BigDecimal.ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Number || value instanceof String) {
                try {
                    // trim lets " 5 " count as 5; other Number types go through their text form.
                    return new BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        private static String toText(Object value) {
            if (value instanceof BigDecimal) {
                return NumberUtils.formatNum((BigDecimal) value) + "";
            }
            return value == null ? "" : value.toString();
        }
    }
}
