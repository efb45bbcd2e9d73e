package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 按节点层级记录的调试信息：每层节点列表一帧
 * <p>
 * The common part of Debug and Warn: one frame of step entries per nested step list, and the
 * flag that tells the next step that the nested list it ran has just finished.
 */
public abstract class StepFrames {

    /**
     * 每层节点列表的信息
     */
    private final List<JSONArray> stack = new ArrayList<>();

    /**
     * 子节点列表刚执行完毕
     */
    private boolean executeStepsFinish;

    public void push(JSONArray frame) {
        stack.add(frame);
    }

    /**
     * 取出最上层，没有时为null
     */
    public JSONArray pop() {
        return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
    }

    /**
     * 查看最上层，没有时为null
     */
    public JSONArray peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public int size() {
        return stack.size();
    }

    public boolean isExecuteStepsFinish() {
        return executeStepsFinish;
    }

    public void setExecuteStepsFinish(boolean executeStepsFinish) {
        this.executeStepsFinish = executeStepsFinish;
    }
}
