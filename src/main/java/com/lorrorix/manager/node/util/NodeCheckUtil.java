/*
 * Checks node kinds while a flow graph is walked: isEnd decides whether a node closes the current
 * branch, keeping start and end nodes paired on the stack held by NodeContent, and the other
 * checks classify a node by its name. isIf and hasSteps test whether the name appears in a fixed
 * comma-separated list, while isBegin and isLoop compare it exactly.
 */
package com.lorrorix.manager.node.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.manager.node.domain.Node;
import com.lorrorix.manager.node.domain.NodeContent;

import java.util.HashMap;
import java.util.List;

/**
 * 流程相关属性校验
 */
public class NodeCheckUtil {
    private static String LOOP = "loopProcess";

    public static final HashMap START_END_PAIR_MAP = new HashMap<String, String>() {{
        put("if start", "if end");
    }};

    public static Boolean isEnd(NodeContent nodeContent) throws BizException {
        Node node = nodeContent.getThisNode();
        // 如果是if end 出栈，且只有当前节点才出栈
        String name = node.getName();
        if (name != null) {
            name = name.trim();
            // Any trimmed name of three or more characters ending in "end" takes this branch, such
            // as "if end" or a plain "end"; the stack is only peeked here, never popped.
            if (name.length() > 2 && name.substring(name.length() - 3).equals("end")) {
                Node popNode = nodeContent.peek();
                // 结束节点必须与栈顶节点记录的结束节点成对
                if (!"end".equals(name) && (popNode == null || (StrUtil.isNotBlank(popNode.getEndNodeId()) && !StrUtil.equals(node.getId(), popNode.getEndNodeId())))) {
                    throw new BizException(ResultCode.CONF_ERROR, "流程图配置错误，请检查节点是否成对出现");
                }
                // The first end node reached for a stack top is recorded as its end node, so a
                // later end node with another id fails the check above.
                if (!"end".equals(name) && (popNode != null && StrUtil.isBlank(popNode.getEndNodeId()))) {
                    popNode.setEndNodeId(node.getId());
                }
                return true;
            }
        }
        List<String> next = node.getNext();
        // A node with no successors ends the branch.
        if (next == null || next.size() == 0) {
            return true;
        }
        Node stackNode = nodeContent.peek();
        if (stackNode == null) {
            return false;
        }
        // Reaching the node on top of the stack closes it, so it is popped and true returned.
        if (stackNode.getId().equals(node.getId())) {
            nodeContent.pop();
            return true;
        }
        return false;
    }

    /**
     * if 节点
     *
     * @param node
     * @return
     */
    public static Boolean isIf(Node node) {
        String name = node.getName();
        String process = ",ifProcess,concurrentProcess,switchCaseProcess,abstractModule,";
        if (process.indexOf(name) != -1) {
            return true;
        }
        return false;
    }

    /**
     * begin节点
     *
     * @param node
     * @return
     */
    public static Boolean isBegin(Node node) {
        String name = node.getName();
        if ("begin".equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * loop节点
     *
     * @param node
     * @return
     */
    public static Boolean isLoop(Node node) {
        String name = node.getName();
        if (LOOP.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * 是否含有子节点
     *
     * @param node
     * @return
     */
    public static Boolean hasSteps(Node node) {
        String name = node.getName();
        String process = ",tryCatchProcess,loopProcess,transactionProcess,cacheProcess,retryProcess,asyProcess,seataTransactionProcess,sentinelProcess,lockProcess,";
        if (process.indexOf(name) != -1) {
            return true;
        }
        return false;
    }

}
