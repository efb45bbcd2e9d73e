package com.lorrorix.manager.node.biz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.manager.node.FormConvertUtil;
import com.lorrorix.manager.node.domain.FormConvertContent;
import com.lorrorix.manager.node.domain.Node;
import com.lorrorix.manager.node.domain.NodeLinked;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 将流程图节点（cells）转换为节点链表
 */
public class NodeLinkedManager {

    /**
     * 开始节点名称
     */
    private static final String BEGIN = "begin";

    /**
     * 将流程图节点转换为节点链表
     * Each cell is one node: {"id", "name", "title", "position": {x, y}, "next": [ids in link
     * order], "conf": {step fields}}, or "form": [form units] in place of conf. The head is the
     * "begin" node; a single cell without a begin node is its own head.
     *
     * @param cells 流程图节点
     * @return NodeLinked
     */
    public static NodeLinked node2Linked(JSONArray cells) {
        // Ordered, so nodes keep the order of the cells.
        Map<String, Node> nodeMap = new LinkedHashMap<>();
        String head = null;
        for (int i = 0; i < cells.size(); i++) {
            Node node = cell2Node(cells.getJSONObject(i));
            nodeMap.put(node.getId(), node);
            if (BEGIN.equals(node.getName())) {
                head = node.getId();
            }
        }
        // 单节点调试时没有开始节点，该节点即为头节点
        if (head == null && nodeMap.size() == 1) {
            head = nodeMap.keySet().iterator().next();
        }
        NodeLinked linked = new NodeLinked();
        linked.setHead(head);
        linked.setNodeMap(nodeMap);
        return linked;
    }

    /**
     * 将单个节点转换为 Node
     */
    private static Node cell2Node(JSONObject cell) {
        Node node = new Node();
        node.setId(cell.getString("id"));
        node.setName(cell.getString("name"));
        node.setTitle(cell.getString("title"));
        node.setPosition(cell.getJSONObject("position"));
        JSONArray next = cell.getJSONArray("next");
        if (next != null) {
            node.setNext(next.toJavaList(String.class));
        }
        // A form, when given, is converted into the conf; otherwise conf is taken as it is.
        JSONArray form = cell.getJSONArray("form");
        if (form != null) {
            node.setConf(form2Conf(form));
        } else {
            node.setConf(cell.getJSONObject("conf"));
        }
        return node;
    }

    /**
     * 将表单项转换为节点配置
     * Each unit is converted by the converter of its "type" into one ordered config, so a later
     * unit with the same name overwrites an earlier one.
     */
    private static JSONObject form2Conf(JSONArray form) {
        FormConvertContent content = new FormConvertContent();
        content.setConfig(new JSONObject(true));
        for (int i = 0; i < form.size(); i++) {
            JSONObject formUnit = form.getJSONObject(i);
            content.setFormUnit(formUnit);
            FormConvertUtil.getFormConvert(formUnit.getString("type")).doConvert(content);
        }
        return content.getConfig();
    }
}
