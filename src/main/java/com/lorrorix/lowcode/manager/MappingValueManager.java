/*
 * Runs a step's data mapping by reading a mapping configuration, evaluating every key and value
 * against the process content, and returning the formatted result. The public overloads only
 * locate the configuration and end in mappingValue(content, conf). That overload copies the top
 * level, walks it with mappingJson, removes recorded temporary keys and hands the result to
 * FormatResultManager. mappingJson substitutes variables in each key and string value, recurses
 * into nested objects under a pushed key and maps arrays element by element. It sends other values
 * to CalValueManager, which stores them in the shared MappingContent.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.MappingContent;
import com.lorrorix.process.domain.ProcessContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * @Description 执行取值
 */
@Service
public class MappingValueManager {

    @Resource
    private CalValueManager calValueManager;
    @Resource
    private VariableUtil variableUtil;
    @Resource
    private FormatResultManager formatResultManager;

    /**
     * 将conf配置转换，回溯找到起点上下文中的值
     */
    public JSONObject mappingValue(ProcessContent varContent) throws BizException {
        // Uses the step configuration entry named mapping.
        return mappingValue(varContent, "mapping");
    }

    /**
     * 将conf配置转换，回溯找到起点上下文中的值
     */
    public JSONObject mappingValue(ProcessContent content, String confKey) throws BizException {
        // The cast needs the step entry to be a JSON object or absent; an absent entry leads to a
        // null result.
        JSONObject conf = (JSONObject) content.getStepConf(confKey);
        return mappingValue(content, conf);
    }

    /**
     * 将conf配置转换，回溯找到起点上下文中的值
     */
    public JSONObject mappingValue(ProcessContent content, JSONObject conf, String confKey) throws BizException {
        // A missing confKey gives a null mapping configuration and so a null result.
        JSONObject mappingConf = conf.getJSONObject(confKey);
        return mappingValue(content, mappingConf);
    }

    /**
     * 处理数据映射
     */
    public JSONObject mappingValue(ProcessContent content, JSONObject conf) throws BizException {
        // Null means no mapping is configured, while an empty configuration gives an empty ordered
        // object, so callers can tell the two apart.
        if (conf == null) {
            return null;
        }
        JSONObject result = new JSONObject(true);
        //没有配置不需要进行数据转换
        if (conf.size() == 0) {
            return result;
        }

        //执行取值
        MappingContent mappingContent = new MappingContent();
        //复制一份配置，避免修改原配置
        JSONObject mappingConf = new JSONObject(true);
        // Top-level objects and arrays are cloned because mappingJson removes renamed keys from
        // the configuration it walks.
        for (String key : conf.keySet()) {
            Object value = conf.get(key);
            if (value instanceof JSONObject) {
                JSONObject json = (JSONObject) value;
                // fastjson's clone copies only the top level; nested objects are cloned again as
                // mappingJson reaches them.
                value = json.clone();
            } else if (value instanceof JSONArray) {
                JSONArray json = (JSONArray) value;
                value = json.clone();
            }
            mappingConf.put(key, value);
        }
        mappingContent.setMappingConf(mappingConf);

        // Temporaries are removed only after the whole walk, so values recorded for earlier keys
        // stay on the content while later keys are evaluated.
        mappingJson(content, mappingContent);
        //移除临时变量
        content.removeTempKeyList();
        //对结果进行处理
        return formatResultManager.formatJson(content, mappingContent.getMappingResult());
    }

    /**
     * 处理数据映射
     */
    private void mappingJson(ProcessContent content, MappingContent mappingContent) throws BizException {
        JSONObject mappingConf = mappingContent.getMappingConf();
        if (mappingConf == null || mappingConf.size() == 0) {
            return;
        }

        Set<String> mappingKeys = mappingConf.keySet();
        //克隆一个可以修改key的
        List<String> keys = new ArrayList<>();
        // Keys are copied because renamed keys are removed from mappingConf inside the loop, and
        // removing entries from the map while iterating its live key set would throw
        // ConcurrentModificationException.
        keys.addAll(mappingKeys);

        for (String key : keys) {
            // The value is read under the original key before any rename removes that entry.
            Object value = mappingConf.get(key);
            //直接修改key
            String newKey = variableUtil.calVar(content, key);
            // A key without variables keeps its entry; a renamed key is dropped from the
            // configuration, and its result goes only under newKey.
            if (key != null && !key.equals(newKey)) {
                //移除原来的key
                mappingConf.remove(key);
            }
            //计算值中的变量，$a子流程数据之类的。
            value = calVar(content, value);

            if (value instanceof JSONObject) {
                // A copy is walked, as renamed keys are removed from the configuration walked.
                JSONObject jsonValue = (JSONObject) ((JSONObject) value).clone();
                // The nested object becomes the current configuration for the recursive call; the
                // loop keeps using its own local mappingConf, so the old one is not restored
                // afterwards.
                mappingContent.setMappingConf(jsonValue);
                // push and pop bracket the recursive call with newKey and must stay paired.
                mappingContent.push(newKey);
                mappingJson(content, mappingContent);
                mappingContent.pop();
            } else if (value instanceof JSONArray) {
                //集合类型也判断是否是复杂json
                JSONArray newArray = new JSONArray();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    // Array elements are not passed through calVar; only the value holding the
                    // whole array was.
                    Object aValue = array.get(i);
                    // An object element is mapped by recursion into a content of its own, so its
                    // keys stay inside the element.
                    if (aValue instanceof JSONObject) {
                        JSONObject jsonValue = (JSONObject) ((JSONObject) aValue).clone();
                        MappingContent elementContent = new MappingContent();
                        elementContent.setMappingConf(jsonValue);
                        mappingJson(content, elementContent);
                        newArray.add(elementContent.getMappingResult());
                    } else {
                        // Non-object elements go through the three-argument doCalValue, which
                        // stores nothing and records no temporary; a null result is still added,
                        // keeping the array's length and positions.
                        aValue = calValueManager.doCalValue(content, mappingContent, aValue);
                        //处理转换数据
                        newArray.add(aValue);
                    }
                }
                // The array result is put under the computed key rather than through doCalValue.
                mappingContent.put(newKey, newArray);
            } else {
                //处理转换数据
                calValueManager.doCalValue(content, mappingContent, newKey, value);
            }
        }
    }

    /**
     * 计算值中的变量，非字符串原样返回
     *
     * @param content 上下文
     * @param value   待计算的值
     * @return 计算后的值
     */
    private Object calVar(ProcessContent content, Object value) {
        // Objects, arrays and null come back unchanged, so only string values get variable
        // substitution, by the same call that renames keys.
        if (!(value instanceof String)) {
            return value;
        }
        String str = (String) value;

        return variableUtil.calVar(content, str);
    }
}
