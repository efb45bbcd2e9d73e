/*
 * Holds the state for walking a graph of nodes keyed by id. nodeMap resolves ids, thisNode is the
 * cursor moved by next, prior and setNode, and a lazily created stack records nodes to come back
 * to. next advances only when the current node has exactly one successor, so a fork or an end
 * leaves the cursor in place and returns false for the caller to handle. open, merge, lastPrior,
 * array and isOpen are left to callers through the Lombok-generated accessors.
 */
package com.lorrorix.manager.node.domain;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import lombok.Data;

@Data
public class NodeContent {
    Map<String, Node> nodeMap;  // 节点映射表
    Map<String, List<Node>> open = new HashMap<>();  // map<nodeId,list<node>>
    Map<String, List<Node>> merge = new HashMap<>();  // map<nodeId,list<node>>
    Node thisNode;   // 当前节点
    String lastPrior;    // 上一节点id,key : nodeId
    JSONArray array; // 生成的JSONArray内容
    Stack<Node> stack;
    boolean isOpen = false; // 是否开通了分支

    /***
     * 下一个(进入到对应的节点)
     */
    public boolean next() {
        List<String> next = thisNode.getNext();
        if (next.size() == 1) {
            String nextPoint = next.get(0);
            thisNode = nodeMap.get(nextPoint);
            return true;
        }
        return false;
    }

    public boolean prior() {
        List<String> prior = thisNode.getPrior();
        // Only the first predecessor is followed, so from a node reached by several branches the
        // walk back takes the first listed one.
        if (prior.size() > 0) {
            String nextPoint = prior.get(0);
            thisNode = nodeMap.get(nextPoint);
            return true;
        }
        return false;
    }

    public String getPrior() {
        List<String> prior = thisNode.getPrior();
        if (prior.size() > 0) {
            return prior.get(0);
        }
        return null;
    }

    public void addStack(Node node) {
        // The stack is created on first push, so pop and peek must treat a null stack as empty.
        if (stack == null) {
            stack = new Stack<Node>();
        }
        stack.add(node);
    }

    public Node pop() {
        if (stack != null && stack.size() > 0) {
            return stack.pop();
        }
        return null;
    }

    public Node peek() {
        if (stack == null) {
            return null;
        }
        // peek on an empty Stack throws EmptyStackException; that case returns null, the same as a
        // missing stack.
        try {
            return stack.peek();
        } catch (Throwable e) {
            return null;
        }
    }

    public void setNode(String node) {
        this.thisNode = nodeMap.get(node);
    }

    public Node getNode(String node) {
        // Unlike setNode, this tolerates a missing map and returns null.
        if (nodeMap == null) {
            return null;
        }
        return nodeMap.get(node);
    }

}
