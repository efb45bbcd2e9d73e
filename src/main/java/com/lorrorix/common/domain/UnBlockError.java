/*
 * Holds one non-blocking error: the step, type, name and message are set once by the constructor
 * into final fields and are only read back through the getters, with no setters.
 */
package com.lorrorix.common.domain;

import com.lorrorix.process.domain.Step;

/**
 * 非阻断异常：记录后流程继续执行
 */
public class UnBlockError {

    /**
     * 出错的节点
     */
    private final Step step;

    /**
     * 异常类型，如 module
     */
    private final String type;

    /**
     * 名称，模块节点为执行路径
     */
    private final String name;

    /**
     * Stored exactly as given by whoever records the error, so it may be null.
     */
    private final String message;

    public UnBlockError(Step step, String type, String name, String message) {
        this.step = step;
        this.type = type;
        this.name = name;
        this.message = message;
    }

    public Step getStep() {
        return step;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
