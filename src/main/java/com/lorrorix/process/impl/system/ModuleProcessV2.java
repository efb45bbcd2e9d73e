/*
 * Runs a stored low-code module's steps as one step of the calling process. The module code comes
 * from step config and is resolved through variables. The module is then loaded by version when
 * moduleVersion is set on a new enough config, and otherwise by code and project. When
 * isTransmitContext is blank or "true", the steps run on the caller's own content, and putData
 * gathers the response keys they added under one return key. When it is "false", the steps run on
 * a fresh content built from "params", and the child's response, debug SQL and module paths are
 * copied back. The caller's module JSON is swapped out while the steps run and put back after they
 * return.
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

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond the injected collaborators, so one instance serves every step
 * of this type.
 */
@Service
public class ModuleProcessV2 implements IProcess {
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
    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content,"lowcodeModule");
        JSONObject conf = content.getStepConf();
        String code = conf.getString("lowcodeModule");
        // returnKey goes through variable resolution while valueTo is read raw, so only returnKey
        // may contain variables.
        String returnKey = variableUtil.calVarInConf(content, "returnKey");
        String valueTo = conf.getString("valueTo");

        // The self-reference check compares the raw configured code before calVar resolves its
        // variables, so it only catches a module that names its own code literally.
        if(content.getCode().equals(code)){
            BizException exception = new BizException(ResultCode.SYSTEM_ERROR, "circular_reference_code");
            exception.putDefaultParam(code);
            throw exception;
        }

        Long projectId = content.getProjectId();
        if(projectId==null){
            projectId = content.getProjectId();
        }
        code = variableUtil.calVar(content, code);
        ModuleBO moduleBO = null;
        String moduleVersion = conf.getString("moduleVersion");
        Long lorrorixProcessVersion = conf.getLong("lorrorixProcessVersion");
        // The versioned lookup is taken only when moduleVersion is non-blank and
        // lorrorixProcessVersion is at least 405040100. A config saved with 405040099, or with no
        // version field, loads by code and project through getData.
        if(StringUtils.isNotBlank(moduleVersion)&&lorrorixProcessVersion!=null&&lorrorixProcessVersion>=405040100L){
            moduleBO = processDataSource.getModuleByModuleVersion(code,projectId, moduleVersion);
        }else{
            moduleBO = processDataSource.getData(code,projectId);
        }
        // A missing module, or one without a step list, ends in module_is_null carrying the
        // resolved code.
        if(moduleBO != null && moduleBO.getSteps() != null){
            List<Step> steps = moduleBO.getSteps();
            JSONObject moduleJson = content.getModule();
            // This JSON is what the module's steps see from content.getModule(), in both modes.
            JSONObject tempModuleJson = new JSONObject();
            tempModuleJson.put("systemVersion",moduleBO.getSystemVersion());
            tempModuleJson.put("name",moduleBO.getName());
            tempModuleJson.put("url",moduleBO.getPath());
            tempModuleJson.put("lowcodeModule",moduleBO.getCode());

            // Read raw from step config, so only a value whose text parses as true enables it.
            Object returnDataShow = content.getStepConf().get("returnDataShow");
            String isTransmitContext = variableUtil.calVarInConf(content, "isTransmitContext");
            if(StringUtil.isBlank(isTransmitContext)||Objects.equals(isTransmitContext,"true")){
                // These are copies of the key sets, not live views, so they keep the pre-run keys
                // that putData compares against.
                Set<String> originalResponseKeys = new HashSet<>();
                Set<String> originalRequestKeys = new HashSet<>();
                backupResponseAndRequestKeys(content, originalResponseKeys, originalRequestKeys);

                content.setModule(tempModuleJson);
                // The steps share the caller's request and response maps, which is why putData
                // must diff keys afterwards.
                processChain.executeSteps(content,steps);

                content.setModule(moduleJson);
                // In this mode returnKey defaults to outputData only when returnDataShow is true.
                // With a blank returnKey, putData does nothing and the keys the module added stay
                // where they are.
                if(returnDataShow != null && Boolean.valueOf(returnDataShow.toString())){
                    if (StringUtils.isBlank(returnKey)){
                        returnKey = "outputData";
                    }
                }
                putData(content, originalResponseKeys, originalRequestKeys, returnKey, valueTo);
                ProcessCommonUtil.initRequest(content, conf);
                ProcessCommonUtil.initResponse(content, conf);
                //移除manatee_return_flag
                content.removeRequest("lorrorix_return_flag");
                //移除manatee_break_flag
                content.removeRequest("lorrorix_break_flag");

            }else if(Objects.equals(isTransmitContext,"false")){
                // Null-valued params are reported as a non-blocking error instead of stopping the
                // step. For example, {a:null, b:1, c:null} yields the message naming "a、c" once
                // the trailing separator is cut.
                Map<String, Object> params  = inputUtil.getHandleObject(content,  "params");
                if(params != null && params.size()>0){
                    StringBuilder errorMsg = new StringBuilder();
                    for(Map.Entry<String,Object> entry : params.entrySet()){
                        if(entry.getValue() == null){
                            errorMsg.append(entry.getKey()).append("、");
                        }
                    }
                    if(errorMsg.length()>1){
                        String errorMsgStr = errorMsg.substring(0,errorMsg.length() - 1);
                        addUnBlockError(content, "入参参数" + errorMsgStr + "为空");
                    }
                }
                // The JSON round trip gives the child a request object separate from the map
                // inputUtil returned, so writes by the module do not reach that map.
                JSONObject paramsNew = params == null ? new JSONObject() : JSONObject.parseObject(JSONObject.toJSONString(params));
                // The child shares the caller's transaction connection, header and module path
                // list, but starts with only params as its request and no caller response.
                ProcessContent moduleContent = new ProcessContent();
                moduleContent.setCode(code);
                moduleContent.setRequest(paramsNew);
                moduleContent.setTransactionCon(content.getTransactionCon());
                moduleContent.setModule(tempModuleJson);
                moduleContent.setHeader(content.getHeader());
                moduleContent.addAllModulePath(content.getModulePathList());
                // paramsNew is already the child's request, so these two caller values are visible
                // to the module even though it is isolated.
                paramsNew.put("tempContext", content.getRequest("tempContext"));
                paramsNew.put("cells", content.getRequest("cells"));
                processChain.executeSteps(moduleContent,steps);
                content.setModule(moduleJson);
                Map<String,Object> moduleResponse = moduleContent.getResponse();
                // Unlike the shared mode, a missing returnDataShow also selects outputData as the
                // default return key here.
                if(returnDataShow == null || Boolean.valueOf(returnDataShow.toString())){
                    outputUtil.setDefaultReturnKey(content,"outputData");
                }
                // The child's whole response map is handed to the output utility, which writes it
                // into the caller under the configured or default key.
                outputUtil.handleAndPutData(content,moduleResponse);
                // Debug data lives on the child content, so its executed SQL and context step info
                // are copied onto the caller's debug and step config.
                if(DebugUtil.isDebug(content)){
                    if(moduleContent.getDebug()!=null){
                        List<JSONObject> executeSqlList = moduleContent.getDebug().getExecuteSqls();
                        if(executeSqlList!=null&&executeSqlList.size()>0){
                            for(JSONObject jsonObject :executeSqlList){
                                content.getDebug().putExecuteSqls(jsonObject);
                            }
                        }
                        JSONObject contextStepInfos = moduleContent.getDebug().getResult().getJSONObject("contextStepInfos");
                        content.getStep().getConf().put("contextStepInfos", contextStepInfos);
                    }
                    if(moduleContent.getModulePathList()!=null){
                        content.addAllModulePath(moduleContent.getModulePathList());
                    }
                }
            } else{
                throw new BizException(ResultCode.PARAM_IS_ERROR,"是否传递上下文配置有误");
            }
        }else {
            BizException exception = new BizException(ResultCode.SYSTEM_ERROR, "module_is_null");
            exception.putDefaultParam(code);
            throw exception;
        }
    }

    /**
     * Fills the two caller-supplied sets with the current keys, so later changes to the maps do
     * not show up in them.
     */
    private void backupResponseAndRequestKeys(ProcessContent content, Set<String> originalResponseKeys,
                                              Set<String> originalRequestKeys) {
        originalResponseKeys.addAll(content.getResponse().keySet());
        originalRequestKeys.addAll(content.getRequest().keySet());
    }

    /**
     * For example, response {a:1} before the run, with the module adding b:2 to the response and t
     * to the request, gives request[returnKey] = {b:2}. b is removed from the response and t from
     * the request. Request keys the module added are dropped, not collected. Keys that existed
     * before and were only overwritten stay in place.
     */
    private void putData(ProcessContent content, Set<String> originalResponseKeys, Set<String> originalRequestKeys,
                         String returnKey, String valueTo) {
        if (StringUtil.isNotBlank(returnKey)) {
            Set<String> afterResponseKeys = content.getResponse().keySet();
            Set<String> afterRequestKeys = content.getRequest().keySet();


            Set<String> diffResponseSet = new HashSet<>();
            diffResponseSet.addAll(afterResponseKeys);
            diffResponseSet.removeAll(originalResponseKeys);

            Set<String> diffRequestSet = new HashSet<>();
            diffRequestSet.addAll(afterRequestKeys);
            diffRequestSet.removeAll(originalRequestKeys);

            Map<String,Object> afterResponse= content.getResponse();
            // Keys come from a HashSet, so the entry order in data follows hashing, not the order
            // the module wrote them.
            Map data = new LinkedHashMap();
            for(String key:diffResponseSet){
                data.put(key,afterResponse.get(key));
                content.getResponse().remove(key);
            }

            for(String key:diffRequestSet){
                content.getRequest().remove(key);
            }

            // This is put after the removals, so a returnKey the module itself added to the
            // request is replaced by the collected map and not lost.
            content.putRequest(returnKey,data);
            // With valueTo "response", the same map object is also placed in the response under
            // returnKey.
            if("response".equals(valueTo)){
                content.putResponse(returnKey,data);
            }
        }
    }

    /**
     * Shows that keySet is a live view: the removeAll on afterResponseKeys also deletes "a" from
     * the response map, leaving {b:2}.
     */
    public static void main(String[] args) {
        Map<String,Object> response = new LinkedHashMap();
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
     * Builds the execute path before recording the error. With no path yet, it is the module path
     * joined by "=>", such as "A=>B", or the step title in the main module. An existing path gets
     * " => " and the step title appended.
     */
    public static void addUnBlockError(ProcessContent content, String message) {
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
                // 主模块的节点异常，展示自身的名字
                exception.setExecutePath(content.getStep().getTitle());
            } else {
                exception.setExecutePath(CollUtil.join(modulePath, "=>"));
            }
        } else {
            exception.setExecutePath(exception.getExecutePath() + " => " + content.getStep().getTitle());
        }
        UnBlockError unBlockError = new UnBlockError(content.getStep(), "module", exception.getExecutePath(), message);
        errorTrace.addUnBlockError(unBlockError);
    }


    @Override
    public String getName() {
        return "moduleProcess_v2";
    }

}
