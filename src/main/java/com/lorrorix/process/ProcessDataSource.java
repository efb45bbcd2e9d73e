/*
 * Loads flow modules and model data for the process engine: subclasses supply the raw lookups, and
 * this class wraps each in a read-through cache of CacheRamUtil. A key is a prefix or code, then
 * StrSplit.D, then the project id, and each entry is stored with UPDATE_TIME as its lifetime. Most
 * getters return a copy made by cloneByStream so callers can change the result, while
 * getProjectConfCache and getModule return what the cache holds. For debug runs it also turns the
 * cells sent in a request into steps through NodeLinkedManager, NodeProcessManager and
 * formatSteps.
 */
package com.lorrorix.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.util.ObjectUtil;
import com.lorrorix.lowcode.util.CacheRamUtil;
import com.lorrorix.manager.node.biz.NodeLinkedManager;
import com.lorrorix.manager.node.biz.NodeProcessManager;
import com.lorrorix.manager.node.domain.NodeLinked;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

/**
 * 流程协议数据源加载类
 *
 */
public abstract class ProcessDataSource {

    @Resource
    private CacheRamUtil cacheRamUtil;

    /**
     * Lifetime passed to every setCache call, in the unit CacheRamUtil uses.
     */
    private Long UPDATE_TIME = 10L;

    /**
     * 从流程数据源获取信息
     *
     * @param code
     * @param projectId
     * @return
     */
    public abstract ModuleBO getDataSource(String code, Long projectId) throws BizException;

    /**
     * 获取模块对应的历史协议信息
     *
     * @param code
     * @param projectId
     * @param moduleVersion
     * @return
     * @throws BizException
     */
    public abstract ModuleBO getModuleByVersion(String code, Long projectId, String moduleVersion) throws BizException;

    /**
     * 获取项目配置
     *
     * @param projectId
     * @return
     * @throws BizException
     */
    public abstract JSONObject getProjectConf(Long projectId) throws BizException;

    /**
     * 获取项目下所有模块信息
     *
     * @param projectId
     * @return
     * @throws BizException
     */
    public abstract JSONArray getProjectAllModule(Long projectId) throws BizException;


    /**
     * 获取所有项目配置
     *
     * @return
     * @throws BizException
     */
    public abstract JSONArray getAllProjectConf() throws BizException;


    /**
     * 根据模块id获取模块信息
     *
     * @param moduleId
     * @param projectId
     * @return
     * @throws BizException
     */
    public abstract ModuleBO getModuleById(Long moduleId, Long projectId) throws BizException;

    /**
     * 获取数据模型基础数据
     *
     * @param projectId
     * @param logicCode
     * @return
     * @throws BizException
     */
    public abstract JSONObject getDataModelByLogicCode(Long projectId, String logicCode) throws BizException;

    /**
     * 获取逻辑模型属性
     *
     * @param projectId
     * @param logicId
     * @return
     * @throws BizException
     */
    public abstract List<Map<String, Object>> getLogicAttrByLogicId(Long projectId, Long logicId) throws BizException;

    /**
     * 获取逻辑行为实现模型关联关系表
     *
     * @param projectId
     * @param relId
     * @return
     */
    public abstract JSONObject getLogicBehaviorRelById(Long projectId, Long relId) throws BizException;

    /**
     * 获取实现模型的基础信息
     *
     * @param projectId
     * @param relId
     * @return
     * @throws BizException
     */
    public abstract JSONObject getLogicBehaviorById(Long projectId, Long relId) throws BizException;

    /**
     * 获取入参 / 出参
     *
     * @param behaviorId
     * @param paramClass
     * @return
     * @throws BizException
     */
    public abstract List<Map<String, Object>> getBehaviorParamsByBehaviorId(Long behaviorId, Integer paramClass) throws BizException;

    /**
     * 获取实现模块id
     *
     * @param projectId
     * @param code
     * @return
     */
    public abstract Long getModuleIdByImplLogicCode(Long projectId, String code) throws BizException;

    /**
     * 获取协议，格式化成steps返回
     *
     * @param code
     * @param projectId
     * @return
     * @throws BizException
     */
    public List<Step> getSteps(String code, Long projectId) throws BizException {
        // Returns the steps of the copy from getData, or null when no module exists.
        ModuleBO moduleBO = getData(code, projectId);
        if (moduleBO == null) {
            return null;
        }
        return moduleBO.getSteps();
    }

    /**
     * 获取数据，并缓存
     *
     * @param code
     * @param projectId
     * @return
     * @throws BizException
     */
    public ModuleBO getData(String code, Long projectId) throws BizException {
        // 缓存
        //不同项目下相同的编码也是不同的模块
        String codeKey = getCodeKey(code, projectId);
        ModuleBO moduleBO = (ModuleBO) cacheRamUtil.getCache(codeKey);
        if (moduleBO == null) {
            // 从流程集合获取steps
            moduleBO = getDataSource(code, projectId);
            cacheRamUtil.setCache(codeKey, moduleBO, UPDATE_TIME);
            // Both branches copy, so changes such as getDebugModuleBO replacing steps never reach
            // the cached entry.
            return ObjectUtil.cloneByStream(moduleBO);
        } else {
            // 返回副本，避免修改缓存内容
            return ObjectUtil.cloneByStream(moduleBO);
        }
    }

    /**
     * 获取指定历史版本的模块
     *
     * @param code
     * @param projectId
     * @param moduleVersion
     * @return
     * @throws BizException
     */
    public ModuleBO getModuleByModuleVersion(String code, Long projectId, String moduleVersion) throws BizException {
        // History versions get their own key: code "order", version "3" and project 7 give
        // "history_order_3", StrSplit.D and "7".
        String codeKey = getCodeKey("history_" + code + "_" + moduleVersion, projectId);
        ModuleBO moduleBO = (ModuleBO) cacheRamUtil.getCache(codeKey);
        if (moduleBO == null) {
            // 从流程集合获取steps
            moduleBO = getModuleByVersion(code, projectId, moduleVersion);
            // A history entry is stored under its own key and never shares an entry with the
            // current module cached by getData.
            cacheRamUtil.setCache(codeKey, moduleBO, UPDATE_TIME);
        }

        return ObjectUtil.cloneByStream(moduleBO);

    }

    /**
     * 获取项目级配置
     *
     * @param projectId
     * @return
     */
    public JSONObject getProjectConfCache(Long projectId) throws BizException {
        // Cached under "projectConf" per project and returned without cloneByStream, unlike
        // getData; ProcessChain puts this object on the content.
        String codeKey = getCodeKey("projectConf", projectId);
        JSONObject projectConf = (JSONObject) cacheRamUtil.getCache(codeKey);
        if (projectConf == null) {
            // A project without stored configuration may come back null here; ProcessChain then
            // uses an empty JSONObject.
            projectConf = getProjectConf(projectId);
            cacheRamUtil.setCache(codeKey, projectConf, UPDATE_TIME);
        }
        return projectConf;
    }


    /**
     * debug时根据请求中的节点构建流程
     *
     * @param content
     * @param moduleBO
     * @return
     * @throws BizException
     */
    public ModuleBO getDebugModuleBO(ProcessContent content, ModuleBO moduleBO) throws BizException {
        // Without cells in the request, the given module comes back unchanged.
        if (content.getRequest("cells") != null) {
            Object cellList = content.getRequest("cells");
            JSONArray cells;
            // Cells may arrive as a plain ArrayList or already as a JSONArray; any other type
            // fails the cast.
            if (cellList instanceof ArrayList) {
                cells = new JSONArray((ArrayList) cellList);
            } else {
                cells = (JSONArray) cellList;
            }

            NodeLinked nodeLinked = NodeLinkedManager.node2Linked(cells);
            JSONObject processConf = null;
            if (DebugUtil.isSingleDebug(content)) {
                processConf = NodeProcessManager.singleNodeProcess(nodeLinked);
            } else {
                processConf = NodeProcessManager.node2Process(nodeLinked, true);
            }
            if (processConf != null) {
                // The rebuilt steps replace those of the passed module, which from getData is a
                // copy; with no module a new one is made, so a debug run also works for a code
                // with no stored module.
                if (moduleBO == null) {
                    moduleBO = new ModuleBO();
                }
                // A configuration without a steps array gives null steps, which
                // ProcessChain.isNullSteps treats as no steps.
                List<Step> steps = formatSteps(processConf);
                moduleBO.setSteps(steps);
            }
        }
        return moduleBO;
    }

    /**
     * 拼接缓存key
     *
     * @param code
     * @param projectId
     * @return
     */
    private String getCodeKey(String code, Long projectId) {
        // The project id is appended through StringBuilder, so a null id becomes the text "null"
        // in the key.
        StringBuilder sb = new StringBuilder(code);
        sb.append(StrSplit.D).append(projectId);
        return sb.toString();
    }


    /**
     * 格式化流程
     *
     * @param processConf
     * @return
     */
    public static List<Step> formatSteps(JSONObject processConf) throws BizException {
        // Returns null, not an empty list, when there is no steps array.
        JSONArray stepArray = processConf.getJSONArray("steps");
        if (stepArray == null) {
            return null;
        }
        List<Step> steps = new ArrayList<>();
        // The array order is kept, and executeSteps runs the steps in this order.
        for (int i = 0; i < stepArray.size(); i++) {
            JSONObject aConf = stepArray.getJSONObject(i);
            Step step = new Step();
            step.setName(aConf.getString("name"));
            step.setId(aConf.getString("id"));
            step.setTitle(aConf.getString("title"));
            // Each step keeps its whole JSON entry as conf, so settings beyond name, id, title and
            // endId stay available.
            step.setConf(aConf);
            step.setEndId(aConf.getString("endId"));
            steps.add(step);
        }
        return steps;
    }

    /**
     * 格式化中断配置
     *
     * @param interrupt
     * @return
     */
    protected Map<String, Integer> formatInterrupt(JSONObject interrupt) {
        // Every value must be an Integer; any other type stops the copy with a ClassCastException.
        Map<String, Integer> interruptMap = new HashMap<>();
        Set<String> keys = interrupt.keySet();
        for (String key : keys) {
            Integer level = (Integer) interrupt.get(key);
            interruptMap.put(key, level);
        }
        return interruptMap;
    }

    /**
     * 获取代码块信息
     *
     * @param projectId
     * @param moduleId
     * @return
     * @throws BizException
     */
    public ModuleBO getModule(Long projectId, Long moduleId) throws BizException {
        // Cached by module id under the "module_" prefix and returned without cloneByStream,
        // unlike getData.
        String codeKey = getCodeKey("module_" + moduleId, projectId);
        ModuleBO moduleBO = (ModuleBO) cacheRamUtil.getCache(codeKey);
        if (moduleBO == null) {
            // 从流程集合获取steps
            moduleBO = getModuleById(moduleId, projectId);
            cacheRamUtil.setCache(codeKey, moduleBO, UPDATE_TIME);
        }
        return moduleBO;
    }

    /**
     * 获取代码块内节点
     *
     * @param projectId
     * @param moduleId
     * @return
     * @throws BizException
     */
    public List<Step> getSteps(Long projectId, Long moduleId) throws BizException {
        // Takes the project id first and the module id second, unlike the code-based getSteps, and
        // returns the steps list of the object getModule returns.
        ModuleBO moduleBO = getModule(projectId, moduleId);
        if (moduleBO == null) {
            return null;
        }
        return moduleBO.getSteps();
    }

    /**
     * 获取数据模型
     *
     * @param projectId
     * @param logicCode
     * @return
     */
    public JSONObject getDataModel(Long projectId, String logicCode) throws BizException {
        // Same read-through pattern: prefix plus id plus project as key, subclass lookup on a
        // miss, copy on return.
        String codeKey = getCodeKey("data_model_logic_" + logicCode, projectId);
        JSONObject logicBaseJson = (JSONObject) cacheRamUtil.getCache(codeKey);
        if (logicBaseJson == null) {
            logicBaseJson = getDataModelByLogicCode(projectId, logicCode);
            cacheRamUtil.setCache(codeKey, logicBaseJson, UPDATE_TIME);
        }
        return ObjectUtil.cloneByStream(logicBaseJson);
    }

    /**
     * 模型属性
     *
     * @param projectId
     * @param logicId
     * @return
     * @throws BizException
     */
    public List getDataModelLogicAttr(Long projectId, Long logicId) throws BizException {
        // The list from the subclass is cached as is and copied on return.
        String codeKey = getCodeKey("logic_attr_" + logicId, projectId);
        List list = (List) cacheRamUtil.getCache(codeKey);
        if (list == null) {
            list = getLogicAttrByLogicId(projectId, logicId);
            cacheRamUtil.setCache(codeKey, list, UPDATE_TIME);
        }
        return ObjectUtil.cloneByStream(list);
    }

    /**
     * 逻辑行为关联关系
     *
     * @param projectId
     * @param relId
     * @return
     * @throws BizException
     */
    public JSONObject getLogicBehaviorRel(Long projectId, Long relId) throws BizException {
        String codeKey = getCodeKey("logic_behavior_rel_" + relId, projectId);
        JSONObject behaviorRelJson = (JSONObject) cacheRamUtil.getCache(codeKey);
        // Relation and behavior lookups use their own key prefixes, so a relation and a behavior
        // with equal ids never share an entry.
        if (behaviorRelJson == null) {
            behaviorRelJson = getLogicBehaviorRelById(projectId, relId);
            cacheRamUtil.setCache(codeKey, behaviorRelJson, UPDATE_TIME);
        }
        return ObjectUtil.cloneByStream(behaviorRelJson);
    }

    /**
     * 逻辑行为
     *
     * @param projectId
     * @param behaviorId
     * @return
     * @throws BizException
     */
    public JSONObject getLogicBehavior(Long projectId, Long behaviorId) throws BizException {
        String codeKey = getCodeKey("logic_behavior_" + behaviorId, projectId);
        JSONObject behaviorJson = (JSONObject) cacheRamUtil.getCache(codeKey);
        if (behaviorJson == null) {
            behaviorJson = getLogicBehaviorById(projectId, behaviorId);
            cacheRamUtil.setCache(codeKey, behaviorJson, UPDATE_TIME);
        }
        return ObjectUtil.cloneByStream(behaviorJson);
    }

    /**
     * 行为参数
     *
     * @param projectId
     * @param behaviorId
     * @param paramClass
     * @return
     * @throws BizException
     */
    public List getBehaviorParams(Long projectId, Long behaviorId, Integer paramClass) throws BizException {
        // Both the behavior id and paramClass go into the key, so behavior 12 with class 1 gives
        // "logic_behavior_params_12_1"; the project id is added to the key even though the
        // subclass lookup does not take it.
        String codeKey = getCodeKey("logic_behavior_params_" + behaviorId + "_" + paramClass, projectId);
        List list = (List) cacheRamUtil.getCache(codeKey);
        if (list == null) {
            list = getBehaviorParamsByBehaviorId(behaviorId, paramClass);
            cacheRamUtil.setCache(codeKey, list, UPDATE_TIME);
        }
        return ObjectUtil.cloneByStream(list);
    }

}
