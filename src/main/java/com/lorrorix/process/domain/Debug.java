/*
 * Holds the state of one debug run. Parent steps form a stack: setParentSteps pushes,
 * getLastParentStep reads the top and removeLastParentStep pops. The request and response
 * snapshots are shallow copies taken when they are set, so later puts or removes on the live maps
 * do not reach them, but nested maps and lists are still shared. Executed node ids keep their
 * first-run order, and SQLs and step params are appended in call order.
 */
package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 调试信息
 * <p>
 * Per-run state of a debug run: one frame of step entries per nested step list, the parent
 * steps entered, request/response snapshots for the parameter diffs, the executed node ids,
 * SQLs and step params, and the final result.
 */
public class Debug extends StepFrames {

    /**
     * 进入过的父节点，可含null
     */
    private final List<Step> parentSteps = new ArrayList<>();

    /**
     * 当前的父模块节点
     */
    private Step parentStep;

    /**
     * Null until setLastRequest is called, and set back to null when that call is given a null
     * map.
     */
    private JSONObject lastRequest;

    private JSONObject lastResponse;

    /**
     * 已执行的节点id，按执行顺序
     */
    private final Set<String> executeNodeIds = new LinkedHashSet<>();

    private final List<JSONObject> executeSqls = new ArrayList<>();

    private final List<JSONObject> stepParams = new ArrayList<>();

    /**
     * 调试结果，有 cells 时在流程结束时生成
     */
    private JSONObject result = new JSONObject();

    /**
     * 记录进入的父节点（入栈）
     */
    public void setParentSteps(Step step) {
        // A null step is pushed like any other, so the stack depth still counts every entry.
        parentSteps.add(step);
    }

    public List<Step> getParentSteps() {
        return parentSteps;
    }

    public Step getLastParentStep() {
        // Returns null for an empty stack as well as for a pushed null, so the two cases cannot be
        // told apart here.
        return parentSteps.isEmpty() ? null : parentSteps.get(parentSteps.size() - 1);
    }

    public void removeLastParentStep() {
        // Popping an empty stack does nothing and does not throw.
        if (!parentSteps.isEmpty()) {
            parentSteps.remove(parentSteps.size() - 1);
        }
    }

    public Step getParentStep() {
        return parentStep;
    }

    public void setParentStep(Step parentStep) {
        this.parentStep = parentStep;
    }

    public JSONObject getLastRequest() {
        return lastRequest;
    }

    /**
     * 保存请求的快照（浅拷贝），之后对请求的修改不影响快照
     */
    public void setLastRequest(Map<String, Object> request) {
        this.lastRequest = snapshot(request);
    }

    public JSONObject getLastResponse() {
        return lastResponse;
    }

    /**
     * 保存响应的快照（浅拷贝）
     */
    public void setLastResponse(Map<String, Object> response) {
        this.lastResponse = snapshot(response);
    }

    public Set<String> getExecuteNodeIds() {
        return executeNodeIds;
    }

    /**
     * 记录已执行的节点，null 不记录
     */
    public void putExecuteNodeIds(String id) {
        if (id != null) {
            // Because the set is a LinkedHashSet, a node that runs again keeps the position of its
            // first run.
            executeNodeIds.add(id);
        }
    }

    public List<JSONObject> getExecuteSqls() {
        return executeSqls;
    }

    public void putExecuteSqls(JSONObject sql) {
        executeSqls.add(sql);
    }

    public List<JSONObject> getStepParams() {
        return stepParams;
    }

    public void putStepParams(JSONObject stepParam) {
        stepParams.add(stepParam);
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }

    private static JSONObject snapshot(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // Only the top-level entries are copied. A nested value changed in place later also
        // changes inside this snapshot.
        JSONObject copy = new JSONObject();
        copy.putAll(map);
        return copy;
    }
}
