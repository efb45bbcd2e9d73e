package com.lorrorix.manager.node.domain;

import java.util.Map;

import lombok.Data;

@Data // nodeMap:  nodeId,node
public class NodeLinked {
    /**
     * Id of the first node; nodes are looked up by id in nodeMap.
     */
    String head ; // 头节点指向
    Map<String,Node> nodeMap ;  // 节点列表

}
