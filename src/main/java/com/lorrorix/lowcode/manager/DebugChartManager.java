/*
 * Builds a debug chart summary from a recorded process stack, with one JSON entry per executed
 * block. Each entry adds its SQL to executeSqls and, when it carries an error, its id to
 * errorNodeIds. It also adds a step record with isModule, params and children to contextStepInfos.
 * Executed node ids, including any extra ids an entry lists, are gathered in a set and stored
 * inside contextStepInfos under executeNodeIds.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import cn.hutool.core.collection.CollUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DebugChartManager {

    public JSONObject toDebugChart(JSONArray chartConfArray, JSONArray aProcessStack) {
        JSONObject result = new JSONObject();
        Map<String, JSONObject> debugStepMap = new HashMap<String, JSONObject>();
        List<String> errorNodeIdList = new ArrayList<String>();
        //1.获取实际执行节点
        //2.报错的节点
        Set<String> executNodeIdList = new HashSet<String>();
        List<String> executeSqls = new ArrayList<>();
        // Built in ordered mode, so block records keep stack order; a later entry with the same
        // key overwrites the earlier one.
        JSONObject contextStepInfo = new JSONObject(true);
        for (Object o : aProcessStack) {
            JSONObject debugStep = (JSONObject) o;
            String blockId = debugStep.getString("id");
            String executeSql = debugStep.getString("executeSql");
            debugStepMap.put(blockId, debugStep);
            // One SQL is added per stack entry, null when the entry has none, so positions follow
            // the stack order.
            executeSqls.add(executeSql);
            if (null != debugStep.get("error")) {
                //有报错
                errorNodeIdList.add(blockId);
            }

            // The set drops duplicates when a block appears several times or is also listed in
            // another entry's ids.
            executNodeIdList.add(blockId);

            //返回结构：params返回请求参数，children返回子过程
            JSONObject stepInfo = new JSONObject(true);
            Boolean isModule = debugStep.getBoolean("isModule");
            stepInfo.put("isModule", isModule);
            stepInfo.put("params", debugStep.getJSONArray("params"));
            //处理整体的子过程
            if (debugStep.getJSONObject("contextStepInfos") != null) {
                // contextStepInfos takes precedence; children is used only when contextStepInfos
                // is absent.
                stepInfo.put("children", debugStep.getJSONObject("contextStepInfos"));
            } else if (debugStep.getJSONObject("children") != null) {
                //隐形结构，在mapping不放在mapping中，而放在children中进行展示。
                stepInfo.put("children", debugStep.getJSONObject("children"));
            }
            if (CollUtil.isNotEmpty((Set) debugStep.get("ids"))) {
                executNodeIdList.addAll((Set) debugStep.get("ids"));
            }

            contextStepInfo.put(blockId, stepInfo);
            JSONObject steps = debugStep.getJSONObject("steps");
            if (CollUtil.isNotEmpty(steps)) {
                // The start step is removed from the entry's own steps object before merging, and
                // merged steps can replace block records that share their key.
                steps.remove("start");
                contextStepInfo.putAll(steps);
            }
        }
        // Written after the loop, so this key replaces any block or step record stored as
        // executeNodeIds.
        contextStepInfo.put("executeNodeIds", executNodeIdList);
        result.put("contextStepInfos", contextStepInfo);
        result.put("errorNodeIds", errorNodeIdList);

        //sql数组
        result.put("executeSqls", executeSqls);

        return result;
    }
}
