package com.lorrorix.manager.node.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 流程图节点
 */
@Data
public class Node {
    /**
     * 节点id
     */
    private String id;

    /**
     * Step name (e.g. "jsProcess", "ifProcess") or a structural name such as "begin", "end",
     * "if end"; it steers the walk in NodeProcessManager.
     */
    private String name;

    /**
     * 节点标题
     */
    private String title;

    /**
     * Step fields, copied flat into the generated step.
     */
    private JSONObject conf;

    /**
     * 节点坐标 {x, y}, read to order the branches of if-type nodes.
     */
    private JSONObject position;

    /**
     * Ids of the nodes this node links to, in link order. Never null.
     */
    private List<String> next = new ArrayList<>();

    /**
     * Ids of the nodes linking to this node, filled by NodeProcessManager. Never null.
     */
    private List<String> prior = new ArrayList<>();

    /**
     * Id of the "x end" node that closes this node, recorded on the first one reached.
     */
    private String endNodeId;

    /**
     * 添加前置节点
     *
     * @param priorId 前置节点id
     */
    public void addPrior(String priorId) {
        prior.add(priorId);
    }
}
