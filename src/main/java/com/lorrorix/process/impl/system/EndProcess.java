package com.lorrorix.process.impl.system;

import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Service;

/**
 * 结束节点
 * <p>
 * Debug flows built from a designer graph end with a step named "end". It marks the end of the
 * graph and does nothing.
 */
@Service
public class EndProcess implements IProcess {

    @Override
    public void process(ProcessContent content) {
    }

    @Override
    public String getName() {
        return "end";
    }
}
