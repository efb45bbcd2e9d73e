/*
 * Reformats an expression string into line-broken, indented text by walking it one character at a
 * time. format skips blank input, doFormat drives the scan, and the inherited
 * FormatLorrorixExpUtil helpers build the text each character leaves pending; errorHandle then
 * adds nearby source text to any error. All scan state lives in one FormatContent created per
 * call: the bracket, object, if and function stacks, the note buffer, the last character and the
 * pending text. A separator or '}' is held as pending text and is written only when the next
 * non-note character or a closing '>' arrives.
 */
package com.lorrorix.lowcode.exp.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.FormatContent;

import java.util.EmptyStackException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 格式化表达式
 * <p>
 * - 处理方法
 * 1、从首部依次读各个字符
 * - 不需要处理的，直接拼接
 * - 需要特殊处理的，将 结果拼接待处理的
 * <p>
 * - 对象的处理特点
 * - 对象都是 以 {开始，以}结束
 * - 对象内不能使用分号分隔，需使用逗号
 * <p>
 * - 方法的处理特点
 * - 方法都是以 ( ) 为标记
 */
@Service
public class FormatLorrorixExpManager extends FormatLorrorixExpUtil {

    /**
     * 格式化表达式
     */
    public JSONObject format(String exp) {
        // Blank input returns an empty JSONObject without scanning, so no error can be recorded
        // for it.
        if (StringUtil.isBlank(exp)) {
            return new JSONObject();
        }
        FormatContent content = doFormat(exp);
        // format does not throw for bad syntax; it returns getFormatJsonResult whether or not an
        // error was recorded.
        errorHandle(exp, content);
        return content.getFormatJsonResult();
    }

    /**
     * 逐字符格式化表达式
     */
    private FormatContent doFormat(String exp) {
        FormatContent content = new FormatContent();
        String formatExpression = null;
        try {
            // addChar holds one character to inject before the next real one; a space means
            // nothing is pending, and only ';' is ever injected.
            char addChar = ' ';
            for (int i = 0; i < exp.length(); i++) {
                char s = exp.charAt(i);
                content.setIndex(i);
                // An injected character is processed in place of the current one, and i is stepped
                // back so the real character is read on the next pass. For "{a:1}b", the '}' sets
                // addChar, the next pass handles ';', and then 'b' is read again. The index set
                // above still points at the real character.
                if (addChar != ' ') {
                    s = addChar;
                    addChar = ' ';
                    i--;
                }
                content.setNowChar(s);
                //处理注释
                handleNote(content, s);
                // Characters between '<' and '>' are only collected, so brackets there touch no
                // stack, and lastChar keeps its value from before the note.
                if (content.isInNote()) {
                    content.addNote(s);
                } else {
                    //处理特殊字符
                    if (s == '{') {
                        content.addStack("{");
                        content.addObjectStack();
                        content.addIfStack();
                    } else if (s == '}') {
                        content.popStack();
                        // When a '}' closes the outermost object, a ';' is injected unless the
                        // next character already is one, so consecutive objects end like
                        // statements; at the end of input the ';' is appended after the loop
                        // instead.
                        if (content.isInObject() && content.getObjectStack().size() == 1) {
                            if (i + 1 >= exp.length()) {
                                addChar = ';';
                            } else {
                                char ch = exp.charAt(i + 1);
                                if (ch != ';') {
                                    addChar = ';';
                                }
                            }
                        } else if (content.isInIf() && content.getIfStack().size() >= 1) {
                            // For an if block, a ';' is queued before the closing brace unless the
                            // last statement already ended with ';' or the block was '{}';
                            // appendYKH below keeps it in front of the brace.
                            char ch = content.getLastChar();
                            if (ch != ';' && ch != '{') {
                                content.setWillAppend(";");
                            }
                        }
                        if (content.isInObject()) {
                            content.popObjectStack();
                        } else if (content.isInIf()) {
                            content.popIfStack();
                        }
                    }
                    //对象中不允许使用分号分隔
                    if (s == ';' && content.isInObject()) {
                        // The BizException is caught below and its sub code becomes the error, so
                        // the scan ends here.
                        throw new BizException(ResultCode.SYSTEM_ERROR, "对象中分隔符请使用 , ");
                    }
                    //处理方法
                    if (s == '(') {
                        content.addFunStack();
                    } else if (s == ')') {
                        content.popFunStack();
                    }
                    // The order of these checks matters. A ';' right after '}' stays on the
                    // brace's line, any other character after '}' starts a new line, and only then
                    // do '{', ';' and ',' end a line with indentation.
                    if (s == '}') {
                        appendYKH(content);
                    } else if (s == ';' && content.getLastChar() == '}') {
                        appendYKH2(content);
                    } else if (content.getLastChar() == '}' && s != ';') {
                        appendYKH(content);
                    } else if (s == ';' || s == '{' || s == ',') {
                        append(content);
                    } else {
                        if (s != '>') {//注释结束符 > 已在注释处理中拼接
                            content.append(s);
                        }
                    }
                    content.setLastChar(s);
                }
            }
            // Flushes text still pending from the last separator or brace, with its note marker
            // removed, before any injected ';' is added.
            setWillAppend(content);
            if (addChar != ' ') {
                content.append(addChar);
            }
            formatExpression = content.getResult();
            // A lone '=' is padded, so "a=1" becomes "a = 1". The '=' of "==", ">=", "<=" and "!="
            // and any '=' inside quoted text are kept as they are.
            formatExpression = Pattern.compile("\"[^\"]*\"|'[^']*'|(?<![=!<>])=(?!=)").matcher(formatExpression)
                    .replaceAll(m -> "=".equals(m.group()) ? " = " : Matcher.quoteReplacement(m.group()));
            // The padded text is stored before the bracket checks, so an unclosed-bracket error
            // still leaves this result in place.
            content.setFormatResult(formatExpression);

            // An unclosed '{' is reported in preference to an unclosed '(' when both remain.
            if (content.getBracketStack().size() != 0) {
                content.setError("存在没有闭合的 {");
            } else if (content.getFunStack().size() != 0) {
                content.setError("存在没有闭合的（");
            }
        } catch (EmptyStackException e) {
            // An EmptyStackException, which Stack.pop throws on an empty stack, means a closing
            // '}' or ')' had nothing to match; the current character is named in the message.
            content.setError("有没有闭合的 " + content.getNowChar());
        } catch (Throwable e) {
            // Any other failure becomes a generic message, so no exception leaves doFormat.
            if (e instanceof BizException) {//业务自定义错误
                BizException bizException = (BizException) e;
                content.setError(bizException.getSubCode());
            } else {
                content.setError("格式错误");
            }
        }
        return content;
    }

}
