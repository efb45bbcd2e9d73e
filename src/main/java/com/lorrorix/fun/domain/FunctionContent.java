package com.lorrorix.fun.domain;

import com.lorrorix.process.domain.ProcessContent;

import java.util.List;
import java.util.Map;

/**
 * 函数调用上下文
 * <p>
 * A flow context holding what the caller copies in (request, response, step, temp and temp data)
 * plus the evaluated parameters and their raw texts. Non-blocking errors a function records in
 * getErrorTrace() are copied back to the flow by the caller.
 */
public class FunctionContent extends ProcessContent {

    //已计算的参数
    private List<Object> parameters;

    //参数原文，与parameters顺序一致
    private List<String> paramKeys;

    /**
     * 第一个参数，没有参数时为null
     */
    public Object getParameter() {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        return parameters.get(0);
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    public List<String> getParamKeys() {
        return paramKeys;
    }

    public void setParamKeys(List<String> paramKeys) {
        this.paramKeys = paramKeys;
    }

    /**
     * The entries are copied, so what a function adds to its temp stays out of the flow's temp.
     */
    public void setTemp(Map<String, Object> temp) {
        if (temp != null) {
            addTemp(temp);
        }
    }

    public void addTempData(Map<String, Object> tempData) {
        if (tempData == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : tempData.entrySet()) {
            addTempData(entry.getKey(), entry.getValue());
        }
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setFile(Object file) {
        this.file = file;
    }

    public void setFiles(Object files) {
        this.files = files;
    }
}
