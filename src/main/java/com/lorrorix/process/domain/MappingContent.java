/*
 * Builds a nested mapping result while the mapping configuration is walked. push and pop keep a
 * path of keys, and put writes into the object at the end of that path, creating insertion-ordered
 * objects along the way. For example, push("a"), push("b"), put("c", 1) gives {"a":{"b":{"c":1}}}.
 */
package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据映射内容：映射配置、映射结果和当前的key路径
 * <p>
 * Nested configuration is walked with push/pop, and put writes under the current path, so
 * {"a":{"b":"x"}} gives the result {"a":{"b":...}}.
 */
public class MappingContent {

    /**
     * 当前处理的映射配置
     */
    private JSONObject mappingConf;

    /**
     * 映射结果，按配置顺序
     */
    private final JSONObject mappingResult = new JSONObject(true);

    /**
     * 当前key路径
     */
    private final List<String> keyPath = new ArrayList<>();

    public JSONObject getMappingConf() {
        return mappingConf;
    }

    public void setMappingConf(JSONObject mappingConf) {
        this.mappingConf = mappingConf;
    }

    public JSONObject getMappingResult() {
        return mappingResult;
    }

    /**
     * 进入下一层key
     */
    public void push(String key) {
        keyPath.add(key);
    }

    /**
     * 回到上一层，已在最外层时不变
     */
    public void pop() {
        if (!keyPath.isEmpty()) {
            keyPath.remove(keyPath.size() - 1);
        }
    }

    /**
     * 在当前路径下写入结果，路径上缺少的对象会被创建
     */
    public void put(String key, Object value) {
        JSONObject current = mappingResult;
        for (String pathKey : keyPath) {
            Object child = current.get(pathKey);
            // A non-object value already stored at a path key is replaced by a new empty object
            // and lost. For example, {"a":5} with path [a] and put("b", 1) becomes {"a":{"b":1}}.
            if (!(child instanceof JSONObject)) {
                child = new JSONObject(true);
                current.put(pathKey, child);
            }
            current = (JSONObject) child;
        }
        // An existing key at this level is overwritten.
        current.put(key, value);
    }
}
