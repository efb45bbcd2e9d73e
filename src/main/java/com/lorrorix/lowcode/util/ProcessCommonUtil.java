package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 节点公共处理
 */
@Component
public class ProcessCommonUtil {

    @Resource
    private IOutputUtil outputUtil;

    /**
     * 按节点配置 initRequest 初始化请求，如每次循环前重置的变量
     * <p>
     * Each entry of the "initRequest" object is put into the request as a fresh copy of the
     * configured value. Nothing happens when the key is absent.
     *
     * @param content 上下文
     * @param conf    节点配置
     */
    public static void initRequest(ProcessContent content, JSONObject conf) {
        JSONObject initRequest = conf.getJSONObject("initRequest");
        if (initRequest != null) {
            putCopies(content.getRequest(), initRequest);
        }
    }

    /**
     * 按节点配置 initResponse 初始化响应，规则同initRequest
     */
    public static void initResponse(ProcessContent content, JSONObject conf) {
        JSONObject initResponse = conf.getJSONObject("initResponse");
        if (initResponse != null) {
            putCopies(content.getResponse(), initResponse);
        }
    }

    /**
     * 没有子节点的分支（if、switch、分数段）输出结果
     * <p>
     * The branch is read as a step conf while it is handled, so its own "dataHandle",
     * "returnKey" and "valueTo" apply as in OutputUtil.
     *
     * @param content 上下文
     * @param branch  分支配置
     */
    public void setResult(ProcessContent content, JSONObject branch) throws BizException {
        content.setTempConf(branch);
        try {
            outputUtil.handleAndPutData(content, null);
        } finally {
            content.removeTempConf();
        }
    }

    private static void putCopies(Map<String, Object> target, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // 深拷贝，避免循环体修改配置中的值
            target.put(entry.getKey(), value == null ? null : JSON.parse(JSON.toJSONString(value)));
        }
    }
}
