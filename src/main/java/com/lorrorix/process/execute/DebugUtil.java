/*
 * In debug mode, records how each step of a process run changes the request, and turns the record
 * into a chart result. The shared state is the Debug object held on ProcessContent. pre creates
 * it, saves the entry request and pushes a frame whose "start" entry lists every entry parameter.
 * Each execute call adds the step's id to the executed set, appends a diff entry to the current
 * frame, and stores the step's parameters before and after it ran. When a sub-process finishes,
 * after marks the frame as finished, and the parent's next execute pops that frame and folds it
 * into its own entry. When only the outermost frame remains, after builds the chart through
 * DebugChartManager.
 */
package com.lorrorix.process.execute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.util.CollectionUtils;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import com.lorrorix.lowcode.manager.DebugChartManager;
import com.lorrorix.process.IProcessExecute;
import com.lorrorix.process.domain.Debug;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.util.ErrorTraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 调试式执行请求参数
 *
 */
@Component
public class DebugUtil  implements IProcessExecute {

    /**
     * Used only in after, to combine the flow's cells with the popped outermost frame.
     */
    @Resource
    private DebugChartManager debugChartManager;

    private static Logger LOGGER  = LoggerFactory.getLogger(DebugUtil.class);

    /**
     * The "debug" temp value must be non-null and not a HashMap, and no "debugInterrupt" value may
     * be present. For example, a String or Boolean debug value turns debug mode on, while any
     * debugInterrupt value turns it off. Every hook method checks this first, so runs that are not
     * in debug mode leave no trace.
     */
    public static boolean isDebug(ProcessContent content){
        Object debug = content.getTempContent("debug");
        if(debug == null || debug instanceof HashMap ){
            return false;
        }

       Object debugInterrupt = content.getTempContent("debugInterrupt");
       if(debugInterrupt != null){
           return false;
       }

        return true;
    }
    /**
     * 仅执行单节点
     * @param content
     * @return
     */
    public static boolean isSingleDebug(ProcessContent content){
        // The null check runs before equals, so a missing key is simply false. Only the String
        // "true" matches here, because a Boolean true is not equal to a String.
        return content.getTempContent("isSingle") != null && isDebug(content) &&
                content.getTempContent("isSingle").equals("true");
    }

    /**
     * debug  执行前
     * @param content
     */
    @Override
    public void pre(ProcessContent content) {
        if(!isDebug(content)){
            return;
        }

        // Created the first time debug mode runs; if the content already carries a Debug, that
        // object is reused.
        Debug debug = content.getDebug();
        if(debug == null){
            debug = new Debug();
            content.setDebug(debug);
        }
        // Sets the baseline that the first step's diff in initAdebug compares against.
        debug.setLastRequest(content.getRequest());


        Step step = content.getStep();
        // For module steps, a copy of the entry request without the flow-control keys is kept on
        // the step. execute and initAdebug restore it as the "before" parameters when the
        // sub-process returns. Because of that, the copy must be taken here, before any child step
        // changes the request.
        if(step != null &&(step.getName().equals("moduleProcess") || step.getName().equals("moduleProcess_v2"))){
            JSONObject parentRequest = new JSONObject();
            parentRequest.putAll(content.getRequest());
            parentRequest.remove("cells");
            parentRequest.remove("lorrorix_return_flag");
            parentRequest.remove("lorrorix_break_flag");

            step.setParentRequest(parentRequest);
        }

        // 记录上次步骤
        debug.setParentSteps(step);
        JSONArray aStepsDebug = new JSONArray();
        JSONObject aDebug = new JSONObject();
        // Diffing against an empty object reports every non-null key that is not filtered as NEW.
        // The start entry therefore lists all incoming parameters.
        JSONArray requestDiff  =  getDiffMap(new JSONObject(), content.getRequest());
        aDebug.put("params", requestDiff);
        aDebug.put("isModule",false);
        aDebug.put("id","start");
        aStepsDebug.add(aDebug);
        // This frame is popped either by the parent's execute once isExecuteStepsFinish is set, or
        // by after at the outermost level.
        debug.push(aStepsDebug);
    }

    @Override
    public void after(ProcessContent content) {
        if(!isDebug(content)){
            return;
        }
        Debug debug = content.getDebug();
        // Tells the next execute call to pop this frame; execute clears the flag after folding the
        // frame in.
        debug.setExecuteStepsFinish(true);

        List<Step> parentSteps = debug.getParentSteps();
        // 将父步骤的结束节点id记入已执行节点，中断级别为3时不记录
        if (CollUtil.isNotEmpty(parentSteps) && content.getInterruptLevel() != 3) {
            // Every recorded parent's end node counts as executed, so it appears in
            // executeNodeIds.
            for (Step parentStep : parentSteps) {
                if(parentStep != null && parentStep.getEndId()!=null){
                    debug.putExecuteNodeIds(parentStep.getEndId());
                }
            }
        }

        // 上一个父step是模块组件时将其设为当前父step
        if (debug.getLastParentStep() != null && debug.getLastParentStep().getName() != null && (debug.getLastParentStep().getName().equals("moduleProcess") || debug.getLastParentStep().getName().equals("moduleProcess_v2"))) {
            // The current step takes the module step's id, so the entry that the next execute
            // builds is keyed by the module node.
            String id = debug.getLastParentStep().getId();
            content.getStep().setId(id);
            debug.setParentStep(debug.getLastParentStep());
        } else {
            debug.setParentStep(null);
        }

        // This runs after the reads of getLastParentStep above, so those reads still see the
        // entry.
        debug.removeLastParentStep();
        // 只剩最外层流程或中断级别为3时生成调试结果
        if (debug.size() == 1 || content.getInterruptLevel() == 3) {
            JSONArray aProcessStack = debug.pop();
            // Without "cells", the popped frame is dropped and no result is set.
            if (content.getRequest("cells") != null) {
                Object cellObj = content.getRequest("cells");
                JSONArray cells;
                // A plain ArrayList is wrapped in a JSONArray. Anything else is cast, so any other
                // type throws ClassCastException.
                if (cellObj instanceof ArrayList) {
                    cells = new JSONArray((ArrayList)cellObj);
                } else {
                    cells = (JSONArray) cellObj;
                }

                JSONObject result = this.debugChartManager.toDebugChart(cells,aProcessStack);
                content.removeRequest("cells");

                result.put("executeNodeIds", debug.getExecuteNodeIds());
                result.put("executeSqls", debug.getExecuteSqls());
                // 异常节点列表
                result.put("unBlockErrorNodeIds", this.getUnBlockErrorStepIdList(content));
                List<JSONObject> stepParams = debug.getStepParams();
                //在debug结果里，每个节点执行时参数只保留最新的
                List<JSONObject> stepParamsNew = new ArrayList<>();
                // Entries are processed in order: an earlier entry with the same stepId is removed
                // and the new one is appended. For example, A1, B1, A2 becomes B1, A2. Two null
                // stepIds also count as equal.
                if (stepParams != null && stepParams.size() > 0) {
                    for (JSONObject stepParam :stepParams) {
                        int index = 0;
                        boolean shouldAdd = false;
                        if(stepParamsNew.size() > 0){
                            for (JSONObject jsonObject : stepParamsNew) {
                                if(StringUtils.equals(jsonObject.getString("stepId"), stepParam.getString("stepId"))){
                                    shouldAdd = true;
                                    index = stepParamsNew.indexOf(jsonObject);
                                    break;
                                }
                            }
                        }
                        if(shouldAdd){
                            stepParamsNew.remove(index);
                        }
                        stepParamsNew.add(stepParam);
                    }
                }
                result.put("stepParams", stepParamsNew);

                debug.setResult(result);
            }
        }
    }

    /**
     * Collects the distinct ids of steps attached to non-blocking errors, skipping errors that
     * have no step. The HashSet removes duplicates, so the list order is unspecified.
     */
    private List<String> getUnBlockErrorStepIdList(ProcessContent content) {
        List<String> stepIdList = new ArrayList<>();
        // 异常对象为空
        if (Objects.isNull(content.getErrorTrace())) {
            return stepIdList;
        }
        // 异常节点配置 ID 集合
        Set<String> stepIdSet = new HashSet<>();
        List<UnBlockError> unBlockErrorList = content.getErrorTrace().getUnBlockErrorList();
        if (CollectionUtils.isEmpty(unBlockErrorList)) {
            return stepIdList;
        }
        unBlockErrorList.forEach(unBlockError -> {
            Step step = unBlockError.getStep();
            if (Objects.nonNull(step)) {
                stepIdSet.add(step.getId());
            }
        });
        stepIdList.addAll(stepIdSet);
        return stepIdList;
    }

    private List<String> getErrorNodeIds(Debug debug) {
        List<String> stepIdList = new ArrayList<>();
        if (debug == null || debug.getResult() == null ) {
            return stepIdList;
        }
        List<String> errorNodeIds = (List<String>)debug.getResult().get("errorNodeIds");
        if (CollectionUtils.isEmpty(errorNodeIds)) {
            return stepIdList;
        }
        return errorNodeIds;
    }

    @Override
    public String getName() {
        return "debug";
    }

    @Override
    public void execute(ProcessContent content) {
        // 如果非调试模式直接退出
        if(!isDebug(content)){
            return;
        }

        Debug debug = content.getDebug();
        Step step = content.getStep();

        // 记录执行了那些节点
        putExecuteNodeId(step, debug);
        // 构建参数
        JSONObject aDebug = initAdebug(content);

        // 记录当前节点执行前的参数
        JSONObject paramsPre = new JSONObject();

        // With no saved request, the before parameters are the current request, so before and
        // after match.
        if (debug.getLastRequest() != null) {
            paramsPre.putAll(debug.getLastRequest());
        } else {
            paramsPre.putAll(content.getRequest());
        }

        // This must come after initAdebug and the copy into paramsPre, which both read the
        // previous value. Updating it earlier would make every diff compare the request with
        // itself.
        debug.setLastRequest(content.getRequest());
        debug.setLastResponse(content.getResponse());
        String name = step.getName();

        // 子流程步骤已执行完毕时，汇总其调试信息
        if (debug.isExecuteStepsFinish()) {
            // Pops the finished child frame so it can be folded into this step's entry.
            List<Object> array = debug.pop();
            // When both this step and the recorded parent are module steps, the child entries go
            // under "children". The before parameters become the module's saved entry request. The
            // parent step is then cleared, so it is used only once.
            if((name.equals("moduleProcess") || name.equals("moduleProcess_v2")) && debug.getParentStep() != null && (debug.getParentStep().getName().equals("moduleProcess") || debug.getParentStep().getName().equals("moduleProcess_v2"))){
                creatDebugInfo(array,aDebug, debug.getExecuteNodeIds(),true, debug.getExecuteNodeIds());
                paramsPre.clear();
                paramsPre.putAll(debug.getParentStep().getParentRequest());
                debug.setParentStep(null);
            }else{
                creatDebugInfo(array,aDebug, debug.getExecuteNodeIds(),false,debug.getExecuteNodeIds());
            }

            // Cleared so the next ordinary step does not pop another frame.
            debug.setExecuteStepsFinish(false);
        }

        // With no frame present, the entry lands only in this local array and is not kept in any
        // frame.
        JSONArray steps = debug.peek();
        if (steps == null) {
            steps = new JSONArray();
        }
        steps.add(aDebug);

        // 记录execute 过程中的调试消息
        Object moduleName = content.getModule("name");
        String code = content.getCode();
        String title = step.getTitle();
        String debugTitle = aDebug.getString("title");
        // The name logged is the module name, or the code if there is none. The title logged is
        // the step title, then the step name, then the entry's title.
        LOGGER.debug("请求ID:【{}】,接口名称:【{}】, 组件名称:【{}】,组件出参:【{}】",
                content.getTraceId(),
                moduleName == null ? code: moduleName,
                StringUtil.isNotBlank(title )? title : (StringUtil.isNotBlank(name) ? name :debugTitle),
                aDebug.get("context"));

        if (step != null) {
            JSONObject stepParam = new JSONObject();
            stepParam.put("stepId", step.getId());

            // Flow-control and internal keys are dropped from both snapshots before they are
            // stored.
            paramsPre.remove("cells");
            paramsPre.remove("lorrorix_return_flag");
            paramsPre.remove("lorrorix_break_flag");
            paramsPre.remove("tempContext");

            stepParam.put("paramsPre", stepParamsHandle(paramsPre));

            Map<String, Object> params = new HashMap<>();
            // A new map is filled here, so removing keys does not touch the live request.
            params.putAll(content.getRequest());
            params.remove("cells");
            params.remove("lorrorix_return_flag");
            params.remove("lorrorix_break_flag");
            params.remove("tempContext");
            stepParam.put("paramsAfter", stepParamsHandle(params));
            debug.putStepParams(stepParam);
        }
    }

    /**
     * Folds a popped child frame into aDebug. Each frame entry becomes an item with its params and
     * isModule flag, plus children for module items, keyed by id. Any nested "steps" map is merged
     * flat, which lifts deeper levels up to this one. ids gathers the entry ids, the nested keys
     * and all executed node ids. A later entry with the same id replaces an earlier one. With an
     * empty frame, only isModule is set on aDebug.
     */
    private static void creatDebugInfo(List<Object> array, JSONObject aDebug, Set<String> executeNodeIds,boolean isModule,Set<String> allExecuteNodeIds) {
        if (array != null && array.size() > 0) {
            // JSONObject(true) keeps insertion order, so the children follow execution order.
            JSONObject childrenObj = new JSONObject(true);
            Set<String> ids = new HashSet<>(array.size());
            JSONObject allDebugStep = new JSONObject(true);
            for (Object moduleDebugItem : array) {
                // Frame elements must be JSONObjects; any other element throws ClassCastException.
                JSONObject moduleDebugItemJson = (JSONObject) moduleDebugItem;
                JSONObject newItem = new JSONObject();
                newItem.put("params",moduleDebugItemJson.get("params"));

                Boolean itemIsModule = moduleDebugItemJson.getBoolean("isModule");
                newItem.put("isModule",itemIsModule);

                // A missing isModule flag is treated as false.
                if (itemIsModule != null && itemIsModule) {
                    JSONObject contextStepInfos = moduleDebugItemJson.getJSONObject("contextStepInfos");
                    // contextStepInfos takes precedence over the entry's own children.
                    if (MapUtil.isNotEmpty(contextStepInfos)) {
                        newItem.put("children",contextStepInfos);
                    } else {
                        newItem.put("children",moduleDebugItemJson.getJSONObject("children"));
                    }
                }
                String id = moduleDebugItemJson.getString("id");
                childrenObj.put(id, newItem);
                ids.add(id);
                if (!isModule){
                    JSONObject debugStep = new JSONObject(true);
                    debugStep.put("params", moduleDebugItemJson.get("params"));
                    debugStep.put("isModule", moduleDebugItemJson.get("isModule"));
                    if((moduleDebugItemJson.get("children") != null)){
                        debugStep.put("children", moduleDebugItemJson.get("children"));
                    }
                    allDebugStep.put(id, debugStep);
                }

                if (MapUtil.isNotEmpty(moduleDebugItemJson.getJSONObject("steps"))) {
                    JSONObject jsonObject = moduleDebugItemJson.getJSONObject("steps");
                    // This is merged after the entry's own put, so a nested key equal to an
                    // existing id replaces it.
                    childrenObj.putAll(jsonObject);
                    allDebugStep.putAll(jsonObject);
                    ids.addAll(jsonObject.keySet());
                }
            }
            //  当前流程执行的 所有节点id
            ids.addAll(executeNodeIds);
            childrenObj.put("executeNodeIds", ids);

            if (isModule) {
                aDebug.put("children", childrenObj);
            }else {
                //在外层移除start节点
                allDebugStep.remove("start");
            }
            aDebug.put("steps", allDebugStep);
            aDebug.put("ids", ids);
        }
        allExecuteNodeIds.addAll(executeNodeIds);
        aDebug.put("isModule",isModule);
    }

    /**
     * Builds the ordered entry for the current step. When an error trace exists, that trace object
     * is returned in place of the entry, without the title and id set here. Otherwise, params
     * holds the diff between the saved request (or an empty object) and the current request.
     */
    private JSONObject initAdebug(ProcessContent content){
        JSONObject aDebug = new JSONObject(true);
        Step step = content.getStep();
        aDebug.put("title", step.getTitle());
        aDebug.put("id", step.getId());

        Debug debug = content.getDebug();

        // 如果节点包含异常信息直接返回异常信息
        JSONObject trace = ErrorTraceUtil.getErrorTrace(content);
        if(trace != null){
            return trace;
        }

        JSONObject lastRequest = (debug.getLastRequest() == null ? new JSONObject() : debug.getLastRequest());

        // 子流程执行完毕的end节点且父step为模块组件时，与父节点的进入参数比较
        if(debug.isExecuteStepsFinish()&& step.getName().equals("end")&& debug.getParentStep() != null && (debug.getParentStep().getName().equals("moduleProcess") || debug.getParentStep().getName().equals("moduleProcess_v2"))){
            // The end node then shows the module's total change since it was entered, rather than
            // the change made by the last child step.
            lastRequest = debug.getParentStep().getParentRequest();
        }

        JSONArray requestDiff  =  getDiffMap(lastRequest, content.getRequest());

        // The isModule flag and contextStepInfos set here are what creatDebugInfo reads when this
        // entry is later folded into a parent.
        aDebug.put("params", requestDiff);

        // 节点配置了contextStepInfos时按模块记录
        if(step.getConf("contextStepInfos") != null){
            aDebug.put("isModule", true);
            aDebug.put("contextStepInfos", step.getConf("contextStepInfos"));
        }else{
            aDebug.put("isModule", false);
        }

        return aDebug;
    }

    private void initDiff(JSONObject aDebug,  JSONObject requestDiff){
        JSONObject context = new JSONObject();
        String [] keys  = {DELETE,UPDATE,NEW};
        for(String key: keys){
            JSONObject requestJson = requestDiff.getJSONObject(key);
            if(requestJson == null || requestJson.size() == 0){
                continue;
            }
            context.put(key, requestJson);
        }
        if(context.size() > 0){
            aDebug.put("context", context);
        }
    }

    /**
     * These labels are written as the third element of each diff item.
     */
    private String DELETE = "删除";
    private String UPDATE = "更新";
    private String NEW = "新增";

    /**
     * 比较新旧参数，每项差异记为 [key, 类型, 变化方式, 旧值, 新值]
     * @param oldMap
     * @param newMap
     * @return
     */
    private JSONArray getDiffMap(Map<String,Object> oldMap, Map<String,Object> newMap ){
        // Example: old {a:1, b:2, c:null} and new {a:1, b:3, d:4}. The key a is equal, so it is
        // skipped. b gives [b, Integer, update, 2, 3]. c gives [c, null, delete, null, null]. The
        // second loop adds [d, Integer, new, null, 4].
        JSONArray diff = new JSONArray();
        for(Map.Entry<String, Object> aMap : oldMap.entrySet()) {
            String key = aMap.getKey();
            Object value = aMap.getValue();
            Object newValue =  newMap.get(key);

            if(NEED_FILTER_KEY.contains(key)){
                continue;
            }

            //  删除的字段
            if(newValue == null){
                putDiffKey(diff,DELETE, key,getType(value), value, newValue);
                continue;
            }else if(value == null){
                // 老值为空, 新值不为空
                putDiffKey(diff,UPDATE, key, getType(newValue), value , newValue);
                continue;
            }

            // This uses equals, so nested maps and lists are compared by content, not by
            // reference.
            if(!value.equals(newValue)){
                // 内容改变
                putDiffKey(diff,UPDATE, key, getType(value), value , newValue);
            }
        }

        for(Map.Entry<String, Object> aMap : newMap.entrySet()) {
            String key = aMap.getKey();
            Object newValue =  aMap.getValue();
            if(NEED_FILTER_KEY.contains(key)){
                continue;
            }
            if(newValue == null){
                continue;
            }

            // A key that held null before was already reported as updated above.
            Object value = oldMap.get(key);
            if(!oldMap.containsKey(key)){
                putDiffKey(diff,NEW,key, getType(newValue), value , newValue );
            }
        }
        return diff;
    }

    private void putDiffKey(JSONObject diff, String type, String key, Object value){
        JSONObject update = diff.getJSONObject(type);
        if(update== null){
            update = new JSONObject();
            diff.put(type, update);
        }
        update.put(key, value);
    }

    private void putDiffKey(JSONArray diff, String type, String key, String varType ,Object beforeVar, Object afterVar){
        // The change kind lands third, after varType, whatever the order of the parameters.
        JSONArray diffItem = new JSONArray(5);
        diffItem.add(key);
        diffItem.add(varType);
        diffItem.add(type);
        diffItem.add(beforeVar);
        diffItem.add(afterVar);
        diff.add(diffItem);
    }

    /**
     * Also marks the configured abstractUnitNodeId as executed when the key is present in conf.
     */
    private void putExecuteNodeId(Step step, Debug debug){
        debug.putExecuteNodeIds(step.getId());
        if(step.getConf() != null && step.getConf().containsKey("abstractUnitNodeId")){
            debug.putExecuteNodeIds(step.getConf().getString("abstractUnitNodeId"));
        }
    }

    // 记录那些key 是需要过滤掉
    private static final Set<String> NEED_FILTER_KEY = new HashSet(){
        {
            // Applied in both loops of getDiffMap, so these keys never appear in any diff.
            add("cells");
            add("tempContext");
            add("debug");
            add("lorrorix_break_flag");
            add("lorrorix_return_flag");
            add("outputMsg");
        }
    };

    /**
     * Returns the simple class name, such as "Integer" or "JSONObject"; null has no type.
     */
    private static String getType(Object value){
        if(value == null){
            return null;
        }
        return value.getClass().getSimpleName();
    }

    /**
     * When the serialized parameters exceed 10000 characters, every non-empty List is cut down to
     * its first element. Other values and empty lists are kept as they are. For example,
     * {rows:[r1..r500], id:7} becomes {rows:[r1], id:7}. Below the limit, the map is copied
     * unchanged.
     */
    private JSONObject stepParamsHandle(Map<String, Object> stepParams) {
        JSONObject newStepParams = new JSONObject();
        if(stepParams == null){
            return newStepParams;
        }
        //出入参过长时，将列表型入参只保留第一条
        if(JSONObject.toJSONString(stepParams).length() >10000){
            for(Map.Entry<String, Object> aMap : stepParams.entrySet()) {
                String key = aMap.getKey();
                Object newValue =  aMap.getValue();
                if(newValue instanceof List){
                    List list = (List)newValue;
                    if(list == null || !(list.size()>0)){
                        newStepParams.put(key, list);
                        continue;
                    }
                    List newList = new ArrayList(1);
                    newList.add(list.get(0));
                    newStepParams.put(key, newList);
                }else {
                    newStepParams.put(key, newValue);
                }
            }
        }else{
            newStepParams.putAll(stepParams);
        }

        return newStepParams;
    }
}
