/*
 * Runs the steps of another low-code module, looked up by code and project, as a sub-flow of the
 * current step. With context passing on (blank or "true"), the module runs on the caller's own
 * ProcessContent. The request and response key sets are snapshotted first, and afterwards the keys
 * the module added are gathered under a return key and stripped out. With "false", the module runs
 * in a fresh ProcessContent built from the params, and its response is handed to the output
 * utility with debug data merged back. In both modes the caller's temp variables are backed up
 * before the run and restored after it.
 */
package com.lorrorix.process.impl.system;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.collection.CollUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.ProcessCommonUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ErrorTrace;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ModuleProcess implements IProcess {

    @Resource
    private ProcessChain processChain;
    @Resource
    private ProcessDataSource processDataSource;
    @Resource
    private VariableUtil variableUtil;
    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    protected InputUtil inputUtil;
    @Resource
    private IOutputUtil outputUtil;
    /**
     * @param content 流程节点属性
     * @throws BizException 业务异常
     */
    @Override
    public void process(ProcessContent content) throws BizException {
        //类型校验
        processConfUtil.checkConf(content,"lowcodeModule");

        // lowcodeModule holds the module code, and valueTo decides whether the return data is also
        // copied into the response. Only returnKey gets variable substitution here.
        JSONObject conf = content.getStepConf();
        String code = conf.getString("lowcodeModule");
        String returnKey = variableUtil.calVarInConf(content,"returnKey");
        String valueTo = conf.getString("valueTo");

        //临时变量备份
        Map<String,Object> params = inputUtil.getHandleObject(content, "params");
        Map<String,Object> originaTemp = new HashMap<>();
        // When params are given they are added to the caller's temp after the backup. Any
        // null-valued param is reported as a non-blocking error rather than stopping the step.
        if (params != null && params.size() > 0) {
            backupTemp(content,originaTemp,params);
            //加工参数存在null的check
            StringBuilder errorMsg = new StringBuilder();
            for (Map.Entry<String,Object> entry:params.entrySet()) {
                if (entry.getValue() == null) {
                    errorMsg.append(entry.getKey()).append("、");
                }
            }
            // Each null key is followed by a separator, so the last character is trimmed: params a
            // and b both null give "a、b、", which is reported as "a、b".
            if (errorMsg.length() > 1) {
                String errorMsgStr = errorMsg.substring(0, errorMsg.length() - 1);
                addUnBlockError(content, "入参参数" + errorMsgStr + "为空");
            }
        } else {
            backupTemp(content,originaTemp);
        }
        // A module whose configured code equals the running flow's code is rejected as a circular
        // reference before anything runs.
        if (content.getCode().equals(code)) {
            BizException exception = new BizException(ResultCode.SYSTEM_ERROR, "circular_reference_code");
            exception.putDefaultParam(code);
            throw exception;
        }
        Long projectId = content.getProjectId();
        if(projectId == null){
            projectId = content.getProjectId();
        }
        // Variables in the code are resolved only after that check, and the result loads the
        // module for the project. A missing module, or one without steps, fails with
        // module_is_null.
        code = variableUtil.calVar(content,code);
        ModuleBO moduleBO = processDataSource.getData(code, projectId);
        if (moduleBO == null || moduleBO.getSteps() == null) {
            BizException exception = new BizException(ResultCode.SYSTEM_ERROR, "module_is_null");
            exception.putDefaultParam(code);
            throw exception;
        }
        List<Step> steps = moduleBO.getSteps();
        Object returnDataShow = content.getStepConf().get("returnDataShow");
        String isTransmitContext = variableUtil.calVarInConf(content,"isTransmitContext");
        // A blank or "true" isTransmitContext runs the module on the caller's context. "false"
        // runs it in an isolated one, and any other value is a parameter error.
        if(StringUtil.isBlank(isTransmitContext) || Objects.equals(isTransmitContext,"true"))
        {
            //备份响应内容
            Set<String> originalResponseKeys = new HashSet<>();
            //备份请求内容
            Set<String> originalRequestKeys = new HashSet<>();
            // The key snapshot must be taken before executeSteps, because putData treats every key
            // present afterwards but not now as produced by the module.
            backupResponseAndRequestKeys(content, originalResponseKeys, originalRequestKeys);
            processChain.executeSteps(content, steps);

            if (StringUtil.isBlank(isTransmitContext)) {
                //临时变量恢复
                recoverTemp(content, originaTemp);
            } else {
                //临时变量恢复
                newRecoverTemp(content, originaTemp);
            }
            //要求返回值且没有指定返回key，则使用outputData
            if (returnDataShow != null && Boolean.valueOf(returnDataShow.toString()) && StringUtils.isBlank(returnKey)) {
                returnKey = "outputData";
            }

            //返回值放到指定key
            putData(content, originalResponseKeys, originalRequestKeys, returnKey, valueTo);
            //处理请求初始化
            ProcessCommonUtil.initRequest(content, conf);
            //处理响应初始化
            ProcessCommonUtil.initResponse(content, conf);
            //删除return标志
            content.removeRequest("lorrorix_return_flag");
            // Together with the line above, this drops the return and break flags from the request
            // so they are not left set in the caller after the module's steps end.
            content.removeRequest("lorrorix_break_flag");
        }
        else if(Objects.equals(isTransmitContext,"false"))
        {
            if (params == null) {
                params = new HashMap<>();
            }
            // The isolated context takes params as its request and shares the transaction
            // connection, header and module path list with the caller. The caller's module is
            // passed on only when moduleSystemVersion is true.
            ProcessContent moduleContent = new ProcessContent();
            moduleContent.setCode(code);
            moduleContent.setRequest(params);
            moduleContent.setTransactionCon(content.getTransactionCon());
            moduleContent.setHeader(content.getHeader());
            Boolean moduleSystemVersion = content.getStepConf().getBoolean("moduleSystemVersion");
            if (moduleSystemVersion != null && moduleSystemVersion) {
                moduleContent.setModule(content.getModule());
            }
            moduleContent.addAllModulePath(content.getModulePathList());
            // tempContext and cells are copied from the caller's request into params before the
            // run.
            params.put("tempContext",content.getRequest("tempContext"));
            params.put("cells",content.getRequest("cells"));
            processChain.executeSteps(moduleContent, steps);
            //临时变量恢复
            recoverTemp(content, originaTemp);
            //返回值放到response
            Map<String,Object> moduleResponse = moduleContent.getResponse();
            //要求返回值且没有指定返回key，则使用outputData
            if (returnDataShow == null || Boolean.valueOf(returnDataShow.toString())) {
                outputUtil.setDefaultReturnKey(content,"outputData");
            }
            outputUtil.handleAndPutData(content,moduleResponse);
            //debug
            if (DebugUtil.isDebug(content)) {
                if (moduleContent.getDebug() != null) {
                    List<JSONObject> executeSqlList = moduleContent.getDebug().getExecuteSqls();
                    if (executeSqlList != null && executeSqlList.size() > 0) {
                        for (JSONObject jsonObject : executeSqlList) {
                            content.getDebug().putExecuteSqls(jsonObject);
                        }
                    }

                    JSONObject contextStepInfos = moduleContent.getDebug().getResult().getJSONObject("contextStepInfos");
                    content.getStep().getConf().put("contextStepInfos", contextStepInfos);
                }
                if (moduleContent.getModulePathList() != null) {
                    content.addAllModulePath(moduleContent.getModulePathList());
                }
            }
        }
        else
        {
            throw new BizException(ResultCode.PARAM_IS_ERROR,"是否传递上下文配置有误");
        }
    }

    /**
     * Copies the caller's temp into originaTemp, then adds params to the caller's temp so the
     * module can read them as temp variables.
     */
    private void backupTemp(ProcessContent content, Map<String, Object> originaTemp, Map<String, Object> params) {
        if (content.getTemp() != null) {
            if (originaTemp == null) {
                originaTemp = new HashMap<>();
            }
            originaTemp.putAll(content.getTemp());
        }
        content.addTemp(params);
    }

    private void backupTemp(ProcessContent content, Map<String, Object> originaTemp) {
        if (content.getTemp() != null) {
            if (originaTemp == null) {
                originaTemp = new HashMap<>();
            }
            originaTemp.putAll(content.getTemp());
        }
    }

    /**
     * Clears the caller's temp and puts back the copy taken before the run, discarding temp values
     * that the params or the module left behind.
     */
    private void recoverTemp(ProcessContent content, Map<String, Object> originaTemp) {
        content.removeTemp();
        if (originaTemp != null) {
            content.addTemp(originaTemp);
        }
    }

    /**
     * Performs the same clear-and-restore as recoverTemp. It is the variant used when
     * isTransmitContext is "true".
     */
    private void newRecoverTemp(ProcessContent content, Map<String, Object> originaTemp) {
        content.removeTemp();
        if (originaTemp != null) {
            content.addTemp(originaTemp);
        }

    }

    private void backupResponseAndRequestKeys(ProcessContent content, Set<String> originalResponseKeys, Set<String> originalRequestKeys) {
        originalResponseKeys.addAll(content.getResponse().keySet());
        originalRequestKeys.addAll(content.getRequest().keySet());
    }

    /**
     * Compares the current key sets with the snapshot. With response {a} before and {a, b} after,
     * b is moved out of the response into a new map, while new request keys are deleted without
     * being collected. The map is then stored in the request under returnKey, and also in the
     * response when valueTo is "response". A blank returnKey skips all of this.
     */
    private void putData(ProcessContent content, Set<String> originalResponseKeys, Set<String> originalRequestKeys, String returnKey, String valueTo) {
        if (StringUtil.isNotBlank(returnKey)) {
            Set<String> afterResponseKeys = content.getResponse().keySet();
            Set<String> afterRequestKeys = content.getRequest().keySet();

            // The differences are built in fresh sets because keySet returns live views, and
            // removing from them would delete entries from the maps themselves.
            Set<String> diffResponseSet = new HashSet<>();
            diffResponseSet.addAll(afterResponseKeys);
            diffResponseSet.removeAll(originalResponseKeys);

            Set<String> diffRequestSet = new HashSet<>();
            diffRequestSet.addAll(afterRequestKeys);
            diffRequestSet.removeAll(originalRequestKeys);


            Map<String, Object> afterResponse = content.getResponse();
            Map data = new LinkedHashMap<>();
            for (String key : diffResponseSet) {
                data.put(key, afterResponse.get(key));
                content.getResponse().remove(key);
            }
            for (String key : diffRequestSet) {
                content.getRequest().remove(key);
            }
            content.putRequest(returnKey, data);
            if ("response".equals(valueTo)) {
                content.putResponse(returnKey, data);
            }
        }

    }

    /**
     * Shows that keySet is a live view: it prints ["a","b"], ["a"], ["a"] and ["b"], and the final
     * removeAll also deletes a from the response map.
     */
    public static void main(String[] args) {
        Map<String,Object> response =  new LinkedHashMap<>();
        response.put("a",1);
        Set<String> originalResponseKeys = new HashSet<>();
        originalResponseKeys.addAll(response.keySet());
        response.put("b",2);
        Set<String> afterResponseKeys = response.keySet();


        System.out.println(JSONObject.toJSONString(afterResponseKeys));
        System.out.println(JSONObject.toJSONString(originalResponseKeys));
        afterResponseKeys.removeAll(originalResponseKeys);
        System.out.println(JSONObject.toJSONString(originalResponseKeys));
        System.out.println(JSONObject.toJSONString(afterResponseKeys));
    }

    /**
     * Adds a non-blocking error to an ErrorTrace and builds its execution path. With no path yet,
     * the path is the step title, or the module path joined by "=>" (so [A, B] gives "A=>B"). An
     * existing path gets " => " and the step title appended.
     */
    public static void addUnBlockError(ProcessContent content,String message){

        ErrorTrace errorTrace = content.getErrorTrace();
        if (errorTrace == null) {
            errorTrace = new ErrorTrace();
        }
        BizException exception = errorTrace.getException();
        if (exception == null) {
            exception = new BizException();
        }
        if (exception.getExecutePath() == null) {
            List<String> modulePath = content.getModulePath();
            if (CollUtil.isEmpty(modulePath)) {
                exception.setExecutePath(content.getStep().getTitle());
            } else {
                exception.setExecutePath(CollUtil.join(modulePath, "=>"));
            }
        } else {
            exception.setExecutePath(exception.getExecutePath() + " => " + content.getStep().getTitle());
        }
        UnBlockError unBlockError = new UnBlockError(content.getStep(), "module", exception.getExecutePath(), message);
        //添加错误跟踪信息, 异常未中断
        errorTrace.addUnBlockError(unBlockError);
    }


    @Override
    public String getName() {
        return "moduleProcess";
    }
}
