/*
 * Hook called before a step list, after each step and after the list, found by getName().
 */
package com.lorrorix.process;

import com.lorrorix.process.domain.ProcessContent;

/**
 * 流程执行前后的处理器
 */
public interface IProcessExecute {

    void pre(ProcessContent content);

    void execute(ProcessContent content);

    void after(ProcessContent content);

    String getName();
}
