/*
 * Runs the flow of a module for one request. execute loads the ModuleBO through ProcessDataSource,
 * or rebuilds its steps from request cells in debug mode, puts project configuration and module
 * details into ProcessContent, and hands the steps to executeSteps. Each step list runs inside the
 * pre, execute and after hooks of ProcessExecuteUtil, and each step is run by the IProcess that
 * ProcessUtil holds under the step name. A failing step is recorded on the content and mapped to
 * an interrupt level: 3 throws out of the list, while 2 or a break, continue or return flag in the
 * request stops the current list.
 */
package com.lorrorix.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.lowcode.util.InterruptUtil;
import com.lorrorix.process.domain.Debug;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;
import com.lorrorix.process.util.ProcessCheckUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * 请求数据处理流程
 */
@Service
public class ProcessChain implements InitializingBean {

    /**
     * 日志
     */
    protected static Logger log = LoggerFactory.getLogger(ProcessChain.class);

    /**
     * Spring-injected collaborators: the hook runner, the module and configuration source, the
     * interrupt rules and the step-name lookup of IProcess.
     */
    @Resource
    private ProcessExecuteUtil processExecuteUtil;
    @Resource
    private ProcessDataSource processDataSource;
    @Resource
    private InterruptUtil interruptUtil;
    @Resource
    private ProcessUtil processUtil;

    @Override
    public void afterPropertiesSet() throws Exception {

    }


    /**
     * Never throws: any Throwable from loading, request checks or the steps ends in
     * logWithoutStep, so callers read failures from the content.
     */
    public void execute(ProcessContent content) {
        try {
            ModuleBO moduleBO = initModuleAndProjectConf(content);

            ProcessCheckUtil.requestModeVerify(content, moduleBO);

            // 执行协议
            executeSteps(content, moduleBO);

            // Cleared only after a normal run; on failure the failing step stays set for
            // logWithoutStep.
            content.setStep(null);
        } catch (Throwable e) {
            // A BizException that already carries a step name is not logged again; anything else
            // is added to the content, with level 3 when no step is set.
            logWithoutStep(content, e);
        }
    }

    /**
     * Returns null when neither the stored module nor a debug build yields one, and then sets no
     * project configuration or module details.
     */
    private ModuleBO initModuleAndProjectConf(ProcessContent content) throws BizException {

        // 获取请求协议
        String code = content.getCode();
        Long projectId = content.getProjectId();
        ModuleBO moduleBO = processDataSource.getData(code, projectId);
        // 保留原模块的系统版本号
        String systemVersion = null;
        // The system version comes from the published module, so a debug run keeps it even when
        // its steps are rebuilt; with nothing published it becomes null.
        if (moduleBO != null) {
            systemVersion = moduleBO.getSystemVersion();
        }
        if (DebugUtil.isDebug(content)) {
            moduleBO = processDataSource.getDebugModuleBO(content, moduleBO);
            if (moduleBO != null) {
                moduleBO.setSystemVersion(systemVersion);
            }
        }
        if (moduleBO == null) {
            return null;
        }
        // A request without a project id takes the module's own.
        if (projectId == null) {
            projectId = moduleBO.getProjectId();
        }
        JSONObject projectConf = null;
        // A positive project id uses the cached project conf, falling back to an empty object when
        // none is stored. Any other id, or none at all (a debug run of an unpublished module),
        // uses ConfUtil.DEFAULT_PROJECT_CONF.
        if (projectId != null && projectId > 0) {
            projectConf = processDataSource.getProjectConfCache(projectId);
            if (projectConf == null) {
                projectConf = new JSONObject();
            }
        }else{
            projectConf = ConfUtil.DEFAULT_PROJECT_CONF;
        }
        content.setProjectConf(projectConf);
        content.putModule("systemVersion", moduleBO.getSystemVersion());
        content.putModule("name", moduleBO.getName());
        content.putModule("url", moduleBO.getPath());
        content.putModule("lowcodeModule", moduleBO.getCode());
        return moduleBO;
    }

    /**
     * 执行流程节点
     *
     * @param content
     * @param moduleBO
     * @throws BizException
     */
    public void executeSteps(ProcessContent content, ModuleBO moduleBO) throws BizException {

        // 无可执行节点时返回mock值或记录错误
        if (isNullSteps(moduleBO)) {
            // A null module reports process_not_found, a module without steps process_not_publish;
            // in either case a non-empty mock is returned as the response and no error is
            // recorded.
            String error = "process_not_publish";
            if (moduleBO == null) {
                // A fresh ModuleBO lets getMock be called without a null check.
                moduleBO = new ModuleBO();
                error = "process_not_found";
            }
            // 获取默认Mock值.
            JSONObject mock = moduleBO.getMock();
            if (mock != null && mock.size() > 0) {
                content.setResponse(mock);
                return;
            }
            log.error("[ProcessChain.executeSteps]_{},code:{}", error, content.getCode());
            BizException exception = new BizException(ResultCode.CONF_ERROR, error);
            content.addException(exception);
            // No exception is thrown here: level 3 and the recorded error are left on the content
            // for the caller.
            content.setInterruptLevel(3);
            return;
        }
        // 流程信息初始化
        interruptUtil.initInterruptConf(content, moduleBO);
        List<Step> steps = moduleBO.getSteps();
        // 执行流程
        executeSteps(content, steps);
    }

    /**
     * 循环执行流程节点
     *
     * @param content
     * @param steps   多层级的时候，只需要传入子集
     * @throws BizException
     */
    public void executeSteps(ProcessContent content, List<Step> steps) throws BizException {
        // An empty list runs nothing, and pushes no debug or warn frame that no step would pop.
        if (steps.isEmpty()) {
            return;
        }
        // 流程执行之前
        processExecuteUtil.pre(content);
        // For each step: a module-type step pushes its title onto the module path, the step is set
        // as current, a dependency check may skip it, then it runs; afterwards, on success or
        // failure, the path is popped and the execute hook runs.
        for (Step step : steps) {
            int level = -1;
            Throwable ex = null;
            // 记录模块路径
            if (StringUtils.equals(step.getName(), "moduleProcess")
                    || StringUtils.equals(step.getName(), "moduleProcess_v2")
                    || StringUtils.equals(step.getName(), "abstractModule")) {
                content.addModulePath(step.getTitle());
            }
            try {
                // 记录当前节点
                content.setStep(step);
                // 依赖检查未通过时跳过该节点
                if (interruptUtil.interruptDependOn(content)) {
                    // A skipped module step takes its module path off again.
                    if (StringUtils.equals(step.getName(), "moduleProcess")
                            || StringUtils.equals(step.getName(), "moduleProcess_v2")
                            || StringUtils.equals(step.getName(), "abstractModule")) {
                        content.removeLastModulePath();
                    }
                    // A skipped step jumps past the execute hook and the level checks below.
                    continue;
                }
                //执行步骤对应方法
                executeAStep(content, step);
            } catch (Throwable e) {
                // executeAStep 中可能修改当前节点，这里重新设置
                content.setStep(step);
                //记录异常
                log(content, e);
                // 全部流程中断时直接抛出异常，并在外层处理.
                checkIsInterruptAll(content, e);
                // 获取中断级别
                level = interruptUtil.getInterruptLevelAndRecord(content, e);
                // This level decides below whether the list goes on, stops or throws; a successful
                // step keeps level -1 and continues unless a flag is set.
                content.setInterruptLevel(level);
                ex = e;
            }
            // 移除模块路径
            if (StringUtils.equals(step.getName(), "moduleProcess")
                    || StringUtils.equals(step.getName(), "moduleProcess_v2")
                    || StringUtils.equals(step.getName(), "abstractModule")) {
                content.removeLastModulePath();
            }
            //步骤信息
            content.setStep(step);

            // 节点执行之后
            processExecuteUtil.execute(content);

            //只要某个模块存在异常级别为3导致流程中断,都要退出，并反馈异常给前端
            if (level == 3) {
                // 流程执行之后
                processExecuteUtil.after(content);
                // Read after log has added the caught exception to the content.
                BizException exception = content.getException();
                //记录异常节点
                Debug debug = content.getDebug();
                // Only debug runs collect error node ids and build the execute path.
                if (debug != null) {
                    JSONArray errorNodeIds = debug.getResult().getJSONArray("errorNodeIds");
                    if (errorNodeIds == null) {
                        errorNodeIds = new JSONArray();
                        debug.getResult().put("errorNodeIds", errorNodeIds);
                    }
                    errorNodeIds.add(step.getId());
                    //记录模块路径
                    if (StrUtil.isBlank(exception.getExecutePath())) {
                        exception.setExecutePath(step.getTitle());
                        exception.getResultTrace().setExecPath(step.getTitle());
                    } else {
                        // Each enclosing list prefixes its own step title as the throw passes
                        // outward: inner path "B" under step "A" becomes "A =>B".
                        exception.setExecutePath(step.getTitle() + " =>" + exception.getExecutePath());
                        exception.getResultTrace().setExecPath(step.getTitle() + " =>" + exception.getResultTrace().getExecPath());
                    }
                }
                exception.setId(step.getId());
                if (exception != null) {
                    // The throw leaves this list without reaching the after hook at the end of the
                    // method, which is why after was called just above.
                    throw exception;
                }
                throw new BizException(ResultCode.SYSTEM_ERROR, "interrupt_all", ex);

            } else if (level == 2
                    // continue 标记，读取后移除
                    || breakOrContinue(content, "continue")
                    // 退出循环标记,保留给外层
                    || breakOrContinue(content, "lorrorix_break_flag", false)
                    // 退出流程标记,保留给外层
                    || breakOrContinue(content, "lorrorix_return_flag", false)) {
                // Because of short-circuit evaluation, at level 2 the continue flag is neither
                // read nor removed; the break and return flags stay in the request, so the
                // enclosing list sees them when its own step finishes.
                break;
            }
        }
        // 流程执行之后
        processExecuteUtil.after(content);

    }

    private void logWithoutStep(ProcessContent content, Throwable e) {
        if (e instanceof BizException) {
            BizException bizException = (BizException) e;
            if (bizException.getStepName() != null) {
                return;
            }
        }
        log(content, e);
    }


    /**
     * 异常信息
     *
     * @param content
     * @param e
     */
    private void log(ProcessContent content, Throwable e) {
        // Adds the exception to the content first; with no current step the failure gets level 3
        // and nothing is logged.
        Step step = content.getStep();
        content.addException(e);
        if (step == null) {
            content.setInterruptLevel(3);
            return;
        }

        // A non-business exception is logged with its stack trace; a BizException is logged with
        // its code and sub-code, and with the stack only for SYSTEM_ERROR.
        if (!(e instanceof BizException)) {
            log.error("[ProcessChain.execute]_exception,code:{},step:{},content:{}", content.getCode(), step.getName(), content.toString(), e);
        } else {
            BizException exception = content.getException();
            // 系统错误时输出异常堆栈
            String logStr = "[ProcessChain.execute]_exception,code:{},step:{},resultCode:{},resultSubCode:{},content:{}";
            if (ResultCode.SYSTEM_ERROR.getCode().equals(exception.getCode())) {
                log.error(logStr, content.getCode(), exception.getStepName(), exception.getCode(), exception.getSubCode(),content.toString(), e);
            } else {
                log.error(logStr, content.getCode(), exception.getStepName(), exception.getCode(), exception.getSubCode(),content.toString());
            }
        }
    }

    /**
     * 检查如果异常是全部流程中断则抛出
     *
     * @param content
     * @param e
     * @throws BizException
     */
    private void checkIsInterruptAll(ProcessContent content, Throwable e) throws BizException {
        //内部流程抛出全部流程中断则,外部直接退出流程
        if (e instanceof BizException) {
            // An interrupt_all BizException skips the level handling: both hooks run here because
            // the throw bypasses the hook calls after the catch, an enclosing executeSteps loop
            // rethrows it the same way, and execute finally catches it.
            BizException exception = (BizException) e;
            if ("interrupt_all".equals(exception.getSubCode())) {
                //只要抛出异常,就必须执行收尾工作.
                processExecuteUtil.execute(content);
                processExecuteUtil.after(content);
                throw exception;
            }
        }
    }

    /**
     * 执行一个节点
     *
     * @param content
     * @param step
     * @throws BizException
     */
    public void executeAStep(ProcessContent content, Step step) throws BizException {
        // 由节点名称获取对应的流程实现
        IProcess process = processUtil.getProcess(step.getName());
        // A step name with no registered IProcess fails as CONF_ERROR step_is_null, which the loop
        // handles like any other failing step.
        if (process == null) {
            throw new BizException(ResultCode.CONF_ERROR, "step_is_null", step.getName());
        }
        process.process(content);
    }


    /**
     * 是否不存在流程节点
     *
     * @param moduleBO
     * @return
     */
    private Boolean isNullSteps(ModuleBO moduleBO) {
        // executeSteps uses this to choose the mock or error path.
        if (moduleBO == null) {
            return true;
        }
        List<Step> steps = moduleBO.getSteps();
        if (steps == null || steps.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断是不是continue退出循环
     *
     * @param content
     * @param continueKey 关键字
     * @return
     */
    public Boolean breakOrContinue(ProcessContent content, String continueKey) {
        // The one-argument form removes the flag after reading it, as the continue check needs.
        return breakOrContinue(content, continueKey, true);
    }

    /**
     * 判断请求中是否有退出标记
     *
     * @param content
     * @param continueKey 关键字
     * @param removeFlag  是否移除该标记
     * @return
     */
    public Boolean breakOrContinue(ProcessContent content, String continueKey, boolean removeFlag) {
        // Only Boolean.TRUE counts; a value of another type, such as a text field of that name,
        // is no flag.
        Object re = content.getRequest(continueKey);
        if (Boolean.TRUE.equals(re)) {
            // When removeFlag is true the flag is removed, so it affects only the first check that
            // reads it.
            if (removeFlag) {
                // 移除标记，避免影响后续判断
                content.getRequest().remove(continueKey);
            }
            return true;
        }
        return false;
    }
}
