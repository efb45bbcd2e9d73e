package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class Warn {
    public Warn() {
    }

    public void addAccessDbCount() {
        throw new UnsupportedOperationException();
    }

    public void addUpdateCount() {
        throw new UnsupportedOperationException();
    }

    public void executeTimeBegin() {
        throw new UnsupportedOperationException();
    }

    public void executeTimeEnd() {
        throw new UnsupportedOperationException();
    }

    public int getAccessDbCount() {
        throw new UnsupportedOperationException();
    }

    public int getCellsCount() {
        throw new UnsupportedOperationException();
    }

    public long getExecuteTime() {
        throw new UnsupportedOperationException();
    }

    public long getPriorStepEndTime() {
        throw new UnsupportedOperationException();
    }

    public int getUpdateCount() {
        throw new UnsupportedOperationException();
    }

    public boolean isAddTransaction() {
        throw new UnsupportedOperationException();
    }

    public boolean isExecuteStepsFinish() {
        throw new UnsupportedOperationException();
    }

    public JSONArray peek() {
        throw new UnsupportedOperationException();
    }

    public JSONArray pop() {
        throw new UnsupportedOperationException();
    }

    public void push(JSONArray p0) {
        throw new UnsupportedOperationException();
    }

    public void setCellsCount(int p0) {
        throw new UnsupportedOperationException();
    }

    public void setExecuteStepsFinish(boolean p0) {
        throw new UnsupportedOperationException();
    }

    public void setIsAddTransaction(boolean p0) {
        throw new UnsupportedOperationException();
    }

    public void setPriorStepEndTime(long p0) {
        throw new UnsupportedOperationException();
    }

    public void setResult(JSONObject p0) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        throw new UnsupportedOperationException();
    }
}
