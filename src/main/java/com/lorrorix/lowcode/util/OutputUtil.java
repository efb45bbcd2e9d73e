package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.manager.MappingValueManager;
import com.lorrorix.process.domain.ProcessContent;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 节点输出
 * <p>
 * Data goes into the request under the step conf's "returnKey" (variables allowed, a dotted key
 * writes a sub value), and into the response too when "valueTo" is "response". Without a
 * returnKey, a map is merged key by key: its "request" and "response" entries into the request
 * and the response, every other entry as if it had been given its own returnKey. Other data
 * without a returnKey is not written.
 */
@Component
public class OutputUtil implements IOutputUtil {

    /**
     * 映射中当前数据的变量名
     */
    private static final String THIS_KEY = "_this";

    /**
     * 批量映射中当前下标的变量名
     */
    private static final String INDEX_KEY = "_index";

    private static final String RESPONSE = "response";

    private static final String REQUEST = "request";

    @Resource
    private MappingValueManager mappingValueManager;

    @Resource
    private VariableUtil variableUtil;

    /**
     * 节点配置的valueTo，未配置时为request
     *
     * @param content 上下文
     * @return request 或 response（同时放入request与response）
     */
    public static String getDefaultValueTo(ProcessContent content) {
        String valueTo = content.getStepConfString("valueTo");
        if (StringUtils.isBlank(valueTo)) {
            return REQUEST;
        }
        return valueTo;
    }

    /**
     * 先处理数据再输出
     * <p>
     * With "dataHandle", the data is replaced by that mapping's result; the mapping reads the
     * data as _this. With "dataHandleBatch" and a list, each element is mapped on its own (as
     * _this, its position as _index) and the results form the new list.
     */
    @Override
    public void handleAndPutData(ProcessContent content, Object data) throws BizException {
        JSONObject conf = content.getStepConf();
        JSONObject dataHandle = conf.getJSONObject("dataHandle");
        JSONObject dataHandleBatch = conf.getJSONObject("dataHandleBatch");
        Object result = data;
        if (dataHandle != null) {
            result = mapData(content, dataHandle, data, null);
        } else if (dataHandleBatch != null && data instanceof List) {
            JSONArray resultList = new JSONArray();
            List dataList = (List) data;
            for (int i = 0; i < dataList.size(); i++) {
                resultList.add(mapData(content, dataHandleBatch, dataList.get(i), i));
            }
            result = resultList;
        }
        putData(content, result);
    }

    @Override
    public void putData(ProcessContent content, Object data) {
        String returnKey = variableUtil.calVarInConf(content, "returnKey");
        String valueTo = getDefaultValueTo(content);
        if (StringUtils.isNotBlank(returnKey)) {
            putValue(content, returnKey, data, valueTo);
            return;
        }
        if (!(data instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (REQUEST.equals(key) && value instanceof Map) {
                content.getRequest().putAll((Map<String, Object>) value);
            } else if (RESPONSE.equals(key) && value instanceof Map) {
                content.getResponse().putAll((Map<String, Object>) value);
            } else {
                putValue(content, key, value, valueTo);
            }
        }
    }

    /**
     * 按指定key输出，valueTo规则相同
     */
    public void putData(ProcessContent content, String key, JSONObject data) {
        putValue(content, key, data, getDefaultValueTo(content));
    }

    /**
     * 节点未配置returnKey时写入默认key
     */
    @Override
    public void setDefaultReturnKey(ProcessContent content, String key) {
        JSONObject conf = content.getStepConf();
        if (StringUtils.isBlank(conf.getString("returnKey"))) {
            conf.put("returnKey", key);
        }
    }

    private void putValue(ProcessContent content, String key, Object value, String valueTo) {
        content.putRequestSubValue(key, value);
        if (RESPONSE.equals(valueTo)) {
            content.putResponseSubValue(key, value);
        }
    }

    /**
     * 以_this（批量时还有_index）为当前数据执行映射，结束后恢复原临时变量
     */
    private JSONObject mapData(ProcessContent content, JSONObject mapping, Object data, Integer index) throws BizException {
        Map<String, Object> temp = content.getTemp();
        boolean hadThis = temp != null && temp.containsKey(THIS_KEY);
        Object oldThis = hadThis ? temp.get(THIS_KEY) : null;
        boolean hadIndex = temp != null && temp.containsKey(INDEX_KEY);
        Object oldIndex = hadIndex ? temp.get(INDEX_KEY) : null;
        if (data != null) {
            content.addTemp(THIS_KEY, data);
        }
        if (index != null) {
            content.addTemp(INDEX_KEY, index);
        }
        try {
            return mappingValueManager.mappingValue(content, mapping);
        } finally {
            restoreTemp(content, THIS_KEY, hadThis, oldThis);
            restoreTemp(content, INDEX_KEY, hadIndex, oldIndex);
        }
    }

    private void restoreTemp(ProcessContent content, String key, boolean had, Object oldValue) {
        if (had) {
            content.addTemp(key, oldValue);
        } else {
            content.removeTemp(key);
        }
    }
}
