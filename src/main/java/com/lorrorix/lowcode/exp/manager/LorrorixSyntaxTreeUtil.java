/*
 * Chooses which LorrorixSyntax starts at the current parse position. initLorrorixExp tries
 * syntaxes in the configured order and initialises the first whose check passes. needInit tells
 * the scanner when it may choose a new syntax at all.
 */
package com.lorrorix.lowcode.exp.manager;

import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.syntax.LorrorixSyntax;
import com.lorrorix.lowcode.exp.util.LorrorixSyntaxUtil;

import javax.annotation.Resource;

public class LorrorixSyntaxTreeUtil {

    @Resource
    protected LorrorixSyntaxUtil lorrorixSyntaxUtil;

    //<editor-fold desc="判断初始化sytax">

    /**
     * 判断代码所属的解析器
     **/
    protected LorrorixSyntax initLorrorixExp(SyntaxContent content) {
        // 初始化表达式
        String[] orders = lorrorixSyntaxUtil.getSyntaxOrder();
        LorrorixSyntax syntaxUtil = null;
        // Order matters: the first matching name wins, so a broader syntax listed earlier would
        // shadow a narrower one.
        for (int j = 0; j < orders.length; j++) {
            String syntaxName = orders[j];
            syntaxUtil = lorrorixSyntaxUtil.getSyntax(syntaxName);
            if (syntaxUtil.check(content)) {
                syntaxUtil.init(content);
                break;
            }
            syntaxUtil = null;
        }
        // This is null when no syntax accepts the content, because each failed candidate is
        // cleared.
        return syntaxUtil;
    }

    /**
     * This returns false while inside an if, an object or the inCalAppend status, so the current
     * syntax keeps consuming characters.
     */
    boolean needInit(SyntaxContent content) {
        if(content.isInIf()){
            return false;
        }

        if(content.isInObject()){
            return false;
        }

        if("inCalAppend".equals(content.getStatus())){
            return false;
        }

        return true;
    }

    //</editor-fold>
}
