/*
 * Holds the helpers doFormat calls per character: handleNote and setWillAppend decide when pending
 * text is written, append, appendYKH and appendYKH2 build it, and errorHandle with getStr adds
 * nearby source text to an error. Pending text carries a "<>" marker where a later note can be
 * spliced in. handleNote replaces that marker with the note when '>' arrives, and setWillAppend
 * deletes it otherwise. Indentation is one tab per entry in the content's bracket stack at the
 * moment the pending text is built.
 */
package com.lorrorix.lowcode.exp.manager;

import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.exp.domain.FormatContent;
import com.lorrorix.lowcode.exp.domain.TipContent;

/**
 * 表达式格式化的辅助方法
 * <p>
 * - 对象都是 以 {开始，以}结束
 * - 分隔符和括号先放入待追加内容，延时加入结果
 * - < > 之间为注释，注释原样拼接
 */
public class FormatLorrorixExpUtil {

    /**
     * 错误处理，附加出错位置前后的代码段
     */
    protected void errorHandle(String exp, FormatContent content) {
        String error = content.getError();
        if (error == null) return;
        // The index is that of the character being processed when the error arose, so the snippets
        // are taken on either side of it.
        int index = content.getIndex();
        // Up to 20 characters are requested on each side. The message names the gap between both
        // snippets, or only one side when the other is blank, and is left unchanged when both are
        // blank.
        String frontMsg = getStr(index, -20, exp);
        String endMsg = getStr(index, 20, exp);
        StringBuilder err = new StringBuilder(error);
        err.append(" 在 ");
        if (StringUtil.isNotBlank(frontMsg) && StringUtil.isNotBlank(endMsg)) {
            err.append(frontMsg).append(" 和 ").append(endMsg).append(" 之间");
            content.setError(err.toString());
            return;
        }
        if (StringUtil.isNotBlank(frontMsg)) {
            err.append(frontMsg).append(" 之后");
            content.setError(err.toString());
            return;
        }
        if (StringUtil.isNotBlank(endMsg)) {
            err.append(endMsg).append(" 之前");
            content.setError(err.toString());
            return;
        }
    }

    /**
     * 获取错误代码段
     */
    private String getStr(int index, int offset, String exp) {
        TipContent content = new TipContent();
        String result = null;
        if (offset > 0) {//向后找
            // The scan stops once offset drops below zero, so it collects up to 21 counted
            // characters. Characters inside ## ... ## and every '#' are copied but not counted, so
            // parameter names appear whole.
            for (int i = index + 1; i <= exp.length() - 1 && offset >= 0; i++) {
                char s = exp.charAt(i);
                content.setNowChar(s);
                //处理#字符串
                checkParam(content);
                if (content.isInParam()) {

                } else if (s == '#') {

                } else {
                    offset--;
                }
                content.setLastChar(s);
                content.append(s);
            }
            result = content.getResultStr();
        } else {//向前找
            // Mirrors the forward scan, collecting characters from right to left.
            for (int i = index - 1; i >= 0 && offset <= 0; i--) {
                char s = exp.charAt(i);
                content.setNowChar(s);
                //处理#字符串
                checkParam(content);
                if (content.isInParam()) {

                } else if (s == '#') {

                } else {
                    offset++;
                }
                content.setLastChar(s);
                content.append(s);
            }
            // The characters were gathered right to left, so the buffer is reversed into reading
            // order.
            result = content.getResult().reverse().toString();
        }
        // Newlines and tabs are removed so the snippet fits into the one-line error message.
        result = result.replace("\n", "")
                .replace("\t", "");
        return result;
    }

    /**
     * 遇到 ## 时切换是否处于参数中
     */
    private void checkParam(TipContent content) {
        // Two '#' in a row switch the param state. For "##id##", the second '#' turns it on and
        // the last '#' turns it off.
        if (!content.isInParam() && content.getNowChar() == '#' && content.getLastChar() == '#') {//判断 ##
            content.setInParam(true);
        } else if (content.isInParam() && content.getNowChar() == '#' && content.getLastChar() == '#') {//判断 ##
            content.setInParam(false);
        }
    }

    /**
     * 处理注释
     */
    protected void handleNote(FormatContent content, char s) {
        // '<' starts a note and '>' ends it. doFormat collects the characters in between,
        // including the '<', and this method adds the closing '>' itself.
        if (s == '<' || s == '>' || content.isInNote()) {
            if (s == '<') {
                content.setInNote(true);
            } else if (s == '>') {
                content.setInNote(false);
                content.addNote(s);//添加进去
                String willAppend = content.getWillAppend();
                String note = content.getAndCleanNote();
                // A pending separator keeps its place in front of the note. With pending ";<>\n\t"
                // and note "<x>", the output gets ";<x>\n\t", so the note stays on the separator's
                // line.
                if (willAppend != null) {
                    willAppend = willAppend.replace("<>", note);
                    content.append(willAppend);
                    content.setWillAppend(null);
                } else {
                    content.append(note);
                }
            }
        } else {
            // Any other character outside a note first flushes the pending text, so that text
            // lands before the character; a '<' does not flush, which lets the note claim the
            // marker.
            setWillAppend(content);
        }
    }

    /**
     * 将待追加内容加入结果
     */
    protected void setWillAppend(FormatContent content) {
        // The marker is dropped when no note was spliced in, and pending is cleared so the text is
        // written only once.
        String willAppend = content.getWillAppend();
        if (willAppend != null) {
            willAppend = willAppend.replace("<>", "");
            content.append(willAppend);
            content.setWillAppend(null);
        }
    }

    //分隔符先放入待追加内容，延时加入
    protected void append(FormatContent content) {
        // Pending text here is the separator, its marker, a newline and one tab per open bracket;
        // for ';' at depth one it is ";<>\n\t".
        StringBuilder sb = new StringBuilder();
        sb.append(content.getNowChar()).append("<>").append("\n");
        for (int i = 0; i < content.getBracketStack().size(); i++) {
            sb.append("\t");
        }
        content.setWillAppend(sb.toString());

    }

    /**
     * Puts the current character on a fresh line indented by bracket depth, keeping any pending
     * text in front of it. For a '}', doFormat has already called popStack, so with no bracket
     * left open, a ';' queued for an if block comes out as ";\n}<>".
     */
    protected void appendYKH(FormatContent content) {
        StringBuilder sb = new StringBuilder();
        if (content.getWillAppend() != null) {
            sb.append(content.getWillAppend());
        }
        sb.append("\n");
        for (int i = 0; i < content.getBracketStack().size(); i++) {
            sb.append("\t");
        }
        sb.append(content.getNowChar()).append("<>");
        content.setWillAppend(sb.toString());
    }

    /**
     * Used for a ';' right after '}': the ';' stays on the brace's line, and the following newline
     * carries no indentation. It replaces rather than extends the pending text, which handleNote
     * has already flushed for this character.
     */
    protected void appendYKH2(FormatContent content) {
        StringBuilder sb = new StringBuilder();
        sb.append(content.getNowChar()).append("<>").append("\n");
        content.setWillAppend(sb.toString());
    }
}
