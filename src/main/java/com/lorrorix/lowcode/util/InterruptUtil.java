package com.lorrorix.lowcode.util;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 流程中断
 * <p>
 * Levels: 3 stops the whole flow, 2 stops the current list of steps, any other level goes on with
 * the next step. A failure's level is the exception's own level when it has one, else the level
 * the module's interrupt configuration (step id to level) gives the failed step, else 3. A step
 * whose conf "dependOn" names a step that failed earlier is skipped. A content whose
 * configuration was never initialised (a module run by another module) gets these defaults.
 */
@Component
public class InterruptUtil {

    /**
     * 默认中断级别：中断整个流程
     */
    private static final int DEFAULT_LEVEL = 3;

    /**
     * 加载模块的中断配置，并清空失败节点记录
     *
     * @param content  上下文
     * @param moduleBO 模块
     */
    public void initInterruptConf(ProcessContent content, ModuleBO moduleBO) {
        Map<String, Integer> interrupt = moduleBO.getInterrupt();
        content.setInterruptConf(interrupt == null ? new HashMap<>() : interrupt);
        content.setFailedStepIds(new HashSet<>());
    }

    /**
     * 当前节点依赖的节点失败时跳过当前节点
     *
     * @param content 上下文
     * @return true 跳过
     */
    public boolean interruptDependOn(ProcessContent content) {
        Set<String> failedStepIds = content.getFailedStepIds();
        Step step = content.getStep();
        if (failedStepIds == null || failedStepIds.isEmpty() || step == null) {
            return false;
        }
        Object dependOn = step.getConf("dependOn");
        if (dependOn == null) {
            return false;
        }
        // 依赖节点id：数组，或逗号分隔的文本
        List<Object> dependIds = dependOn instanceof List
                ? (List<Object>) dependOn : Arrays.asList((Object[]) dependOn.toString().split(","));
        for (Object dependId : dependIds) {
            if (dependId != null && failedStepIds.contains(dependId.toString().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取失败节点的中断级别，并记录失败节点
     * <p>
     * The level is also stamped on the exception when it had none, so an enclosing list sees the
     * same level when a level 3 failure passes through it.
     *
     * @param content 上下文
     * @param e       异常
     * @return 中断级别
     */
    public int getInterruptLevelAndRecord(ProcessContent content, Throwable e) {
        BizException exception = e instanceof BizException ? (BizException) e : content.getException();
        Step step = content.getStep();
        String stepId = step == null ? null : step.getId();

        Integer level = exception == null ? null : exception.getInterrupt();
        if (level == null && stepId != null && content.getInterruptConf() != null) {
            level = content.getInterruptConf().get(stepId);
        }
        if (level == null) {
            level = DEFAULT_LEVEL;
        }
        if (exception != null && exception.getInterrupt() == null) {
            exception.setInterrupt(level);
        }

        if (stepId != null) {
            if (content.getFailedStepIds() == null) {
                content.setFailedStepIds(new HashSet<>());
            }
            content.getFailedStepIds().add(stepId);
        }
        return level;
    }
}
