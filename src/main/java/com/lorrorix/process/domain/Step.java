package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

/**
 * 流程节点
 * <p>
 * Serializable, because modules are deep-copied with their steps.
 */
@Data
public class Step implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * 节点名称，即处理该节点的流程实现的名称
     */
    private String name;

    private String title;

    /**
     * 成对节点的结束节点id
     */
    private String endId;

    /**
     * 节点配置，即整个节点的JSON
     */
    private JSONObject conf;

    /**
     * 调试时进入模块节点前的请求快照
     */
    private JSONObject parentRequest;

    /**
     * 读取一项节点配置，无配置时为null
     */
    public Object getConf(String key) {
        return conf == null ? null : conf.get(key);
    }
}
