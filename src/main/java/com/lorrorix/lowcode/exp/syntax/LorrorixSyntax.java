/*
 * Contract of one syntax rule: check tells whether the rule starts at the current parse position,
 * init opens its node, parse is fed while inside the rule, handle executes the finished node
 * against a SyntaxExp, and getName returns the rule's type tag.
 */
package com.lorrorix.lowcode.exp.syntax;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.exp.domain.SyntaxContent;
import com.lorrorix.lowcode.exp.domain.SyntaxExp;

public abstract class LorrorixSyntax {

    /**
     * 判断当前char是否时该规则起始
     *
     * @param content
     * @return true代表是该规则开始
     */
    public abstract boolean check(SyntaxContent content);

    /**
     * 表达式开始
     *
     * @param content
     */
    public abstract void init(SyntaxContent content);

    /**
     * 在表达式中
     *
     * @param content
     */
    public abstract void parse(SyntaxContent content) throws BizException;

    /**
     * 表达式解析完成，开始执行
     *
     * @param exp
     */
    public abstract void handle(SyntaxExp exp) throws BizException;

    public abstract String getName();


}
