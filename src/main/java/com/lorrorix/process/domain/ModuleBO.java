package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 模块（流程）信息
 * <p>
 * Serializable, because ProcessDataSource hands out deep copies of cached modules.
 */
@Data
public class ModuleBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long projectId;

    /**
     * 模块编码
     */
    private String code;

    private String name;

    /**
     * 模块地址，对外为 url
     */
    private String path;

    private String systemVersion;

    /**
     * 模块类型，0为旧版模块
     */
    private Integer moduleType;

    /**
     * 允许的请求方式
     */
    private String requestMode;

    /**
     * 没有节点时返回的默认值
     */
    private JSONObject mock;

    /**
     * 中断配置，如 ProcessDataSource.formatInterrupt 所建
     */
    private Map<String, Integer> interrupt;

    private List<Step> steps;
}
