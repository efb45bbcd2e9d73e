package com.lorrorix.lowcode.ecmascript;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openjdk.nashorn.api.tree.CatchTree;
import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.FunctionDeclarationTree;
import org.openjdk.nashorn.api.tree.FunctionExpressionTree;
import org.openjdk.nashorn.api.tree.IdentifierTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.PropertyTree;
import org.openjdk.nashorn.api.tree.SimpleTreeVisitorES5_1;
import org.openjdk.nashorn.api.tree.VariableTree;

/**
 * js脚本解析
 * 找出一行js代码中的变量，调试断点据此打印变量
 */
public class ManateeeScriptParser {

    /**
     * 获取一行代码中的全部变量名
     * Names come in the order they appear, each once, and can all be referenced after the line
     * has run: for "x.y" only x is given, object keys are left out, and so are the parameters and
     * bodies of functions and catch clauses (a declared function gives its name). A line that does
     * not parse on its own, such as "if (a) {", gives an empty list.
     * @param line 一行js代码
     * @return 变量名
     */
    public static List<String> parseVariableNames(String line) {
        List<String> vars = new ArrayList<>();
        if (StringUtils.isBlank(line)) {
            return vars;
        }
        // 有语法错误时返回null，错误交给空的监听器
        CompilationUnitTree tree = Parser.create().parse("line.js", line, diagnostic -> { });
        if (tree == null) {
            return vars;
        }
        Set<String> names = new LinkedHashSet<>();
        tree.accept(new SimpleTreeVisitorES5_1<Void, Void>() {
            @Override
            public Void visitIdentifier(IdentifierTree node, Void p) {
                if (!"this".equals(node.getName())) {
                    names.add(node.getName());
                }
                return null;
            }

            @Override
            public Void visitVariable(VariableTree node, Void p) {
                node.getBinding().accept(this, p);
                return super.visitVariable(node, p);
            }

            @Override
            public Void visitFunctionDeclaration(FunctionDeclarationTree node, Void p) {
                names.add(node.getName().getName());
                return null;
            }

            @Override
            public Void visitFunctionExpression(FunctionExpressionTree node, Void p) {
                return null;
            }

            @Override
            public Void visitProperty(PropertyTree node, Void p) {
                if (node.getValue() != null) {
                    node.getValue().accept(this, p);
                }
                return null;
            }

            @Override
            public Void visitCatch(CatchTree node, Void p) {
                return null;
            }
        }, null);
        vars.addAll(names);
        return vars;
    }
}
