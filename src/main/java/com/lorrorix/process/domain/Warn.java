package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;

/**
 * 警告信息
 * <p>
 * Per-run state of the performance hints of a debug run: one frame of step entries per nested
 * step list, the run's start and end time, the end time of the previous step, and the counters
 * the suggestions use.
 */
public class Warn extends StepFrames {

    /**
     * 执行开始时间，0为未开始
     */
    private long beginTime;

    private long endTime;

    /**
     * 上一个节点的结束时间
     */
    private long priorStepEndTime;

    /**
     * 流程图的节点数量
     */
    private int cellsCount;

    private int accessDbCount;

    private int updateCount;

    /**
     * 是否有节点在事务中执行
     */
    private boolean addTransaction;

    private JSONObject result;

    /**
     * 开始计时；嵌套的节点列表也会调用，只有第一次生效
     * <p>
     * The first step's time is then measured from this start.
     */
    public void executeTimeBegin() {
        if (beginTime == 0) {
            beginTime = System.currentTimeMillis();
            priorStepEndTime = beginTime;
        }
    }

    public void executeTimeEnd() {
        endTime = System.currentTimeMillis();
    }

    /**
     * 执行时长（毫秒）
     */
    public long getExecuteTime() {
        return endTime - beginTime;
    }

    public long getPriorStepEndTime() {
        return priorStepEndTime;
    }

    public void setPriorStepEndTime(long priorStepEndTime) {
        this.priorStepEndTime = priorStepEndTime;
    }

    public int getCellsCount() {
        return cellsCount;
    }

    public void setCellsCount(int cellsCount) {
        this.cellsCount = cellsCount;
    }

    public void addAccessDbCount() {
        accessDbCount++;
    }

    public int getAccessDbCount() {
        return accessDbCount;
    }

    public void addUpdateCount() {
        updateCount++;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public boolean isAddTransaction() {
        return addTransaction;
    }

    public void setIsAddTransaction(boolean addTransaction) {
        this.addTransaction = addTransaction;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
