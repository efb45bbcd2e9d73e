/*
 * Turns a linked graph of flow nodes into a JSON script of nested "steps", walking from the head
 * node and following each node's next links. NodeContent is the shared cursor: it holds the
 * current node, the node map, a stack of open container nodes and the id of the last emitted node.
 * If nodes and nodes with "steps" hand their links to recursive walks that move that cursor, and
 * the outer walk resumes wherever the branch left it. Prior links are filled in first by
 * initPrior. Two search helpers then collect steps from a finished tree by name.
 */
package com.lorrorix.manager.node.biz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.manager.node.domain.Node;
import com.lorrorix.manager.node.domain.NodeContent;
import com.lorrorix.manager.node.domain.NodeLinked;
import com.lorrorix.manager.node.util.ComparatorNode;
import com.lorrorix.manager.node.util.NodeCheckUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 将节点转换为流程（执行脚本）
 */
@Service
public class NodeProcessManager {
    private Logger log = LoggerFactory.getLogger(NodeProcessManager.class);

    /**
     * 将节点连线转换成 JSONObject<steps>
     *
     * @param linked
     * @return
     */
    public static JSONObject node2Process(NodeLinked linked) throws BizException {
        NodeContent nodeContent = new NodeContent();
        String head = linked.getHead();
        Map<String, Node> nodeMap = linked.getNodeMap();
        Node thisNode = nodeMap.get(head);
        nodeContent.setThisNode(thisNode);
        nodeContent.setNodeMap(nodeMap);
        // Every node's prior list is filled from the next lists before walking; singleNodeProcess
        // skips this step.
        initPrior(nodeContent);
        JSONArray array = new JSONArray();
        genStepFromLinked(array, nodeContent);
        //构建返回的Json对象
        JSONObject result = new JSONObject();
        // Begin nodes produce no step, so a chain begin→A→B gives steps [A, B].
        result.put("steps", array);
        return result;
    }

    /**
     * 将节点连线转换成 JSONObject<steps>
     *
     * @param linked
     * @return
     */
    public static JSONObject node2Process(NodeLinked linked, boolean needEnd) throws BizException {
        NodeContent nodeContent = new NodeContent();
        String head = linked.getHead();
        Map<String, Node> nodeMap = linked.getNodeMap();
        Node thisNode = nodeMap.get(head);
        nodeContent.setThisNode(thisNode);
        nodeContent.setNodeMap(nodeMap);
        initPrior(nodeContent);
        JSONArray array = new JSONArray();
        // Filled by the walk with the id of the latest node whose name ends in " end"; stays
        // empty, and "endId" is "", when none is reached.
        StringBuilder endId = new StringBuilder();
        genStepFromLinked(array, nodeContent, needEnd, endId);
        //构建返回的Json对象
        JSONObject result = new JSONObject();
        result.put("steps", array);
        result.put("endId", endId.toString());
        return result;
    }

    /**
     * 遍历节点生成步骤
     */
    private static void genStepFromLinked(JSONArray array, NodeContent nodeContent) throws BizException {
        int count = 0;
        // Each call, top level or branch, keeps its own counter, so the 200 limit applies per
        // chain rather than to the whole graph.
        while (!NodeCheckUtil.isEnd(nodeContent)) {
            Node node = nodeContent.getThisNode();
            JSONObject json = node2Step(nodeContent.getThisNode());
            // The node is pushed before its handler recurses, and the handler pops it again once
            // its branches are built.
            if (NodeCheckUtil.isIf(node)) {//if 节点
                nodeContent.addStack(node);
                //处理
                handleIfNode(nodeContent, node, json);
            } else if (NodeCheckUtil.hasSteps(node)) {//有step属性则处理
                nodeContent.addStack(node);
                handleStepsNode(nodeContent, node, json);
            }
            // A begin node emits no step, but its links are still followed because next() runs for
            // it too.
            if (!NodeCheckUtil.isBegin(node)) {
                array.add(json);
            }
            // lastPrior must be the node just emitted before next() moves on.
            nodeContent.setLastPrior(node.getId());
            nodeContent.next();
            // The check comes before the increment, so the 201st pass throws after its step was
            // already added; a cycle in the links therefore ends in an error instead of looping
            // forever.
            if (count >= 200) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "节点异常，请检查节点连线是否正确");
            }
            count++;
        }
    }

    /**
     * 遍历节点生成步骤
     */
    private static void genStepFromLinked(JSONArray array, NodeContent nodeContent, boolean needEnd, StringBuilder endId) throws BizException {
        int count = 0;
        while (!NodeCheckUtil.isEnd(nodeContent)) {
            Node node = nodeContent.getThisNode();
            JSONObject json = node2Step(nodeContent.getThisNode());
            if (NodeCheckUtil.isIf(node)) {//if 节点
                nodeContent.addStack(node);
                //处理
                handleIfNode(nodeContent, node, json, needEnd);
            } else if (NodeCheckUtil.hasSteps(node)) {//有step属性则处理
                nodeContent.addStack(node);
                handleStepsNode(nodeContent, node, json, needEnd);
            }
            if (!NodeCheckUtil.isBegin(node)) {
                array.add(json);
            }
            nodeContent.setLastPrior(node.getId());
            //是否往下移动
            if (nodeContent.next()) {
                node = nodeContent.getThisNode();
                //如果节点是结束节点，要处理完这个节点再结束
                if (node == null) {
                    continue;
                }
                // lastPrior was just set to the emitted node's id, so this skips the case where
                // the cursor stayed on that same node.
                if (node.getId().equals(nodeContent.getLastPrior())) {
                    continue;
                }
                String name = node.getName();
                //如果是"end"
                if ("end".equals(name)) {
                    //end 节点后面不能再连接节点
                    if (CollUtil.isNotEmpty(node.getNext())) {
                        throw new BizException(ResultCode.SYSTEM_ERROR, "流程已结束，不可再连接其他节点。");
                    }
                    array.add(node2Step(node));
                    // Marks the end node as already emitted, so the id test above matches it if
                    // the cursor does not move again.
                    nodeContent.setLastPrior(node.getId());
                } else if (StrUtil.endWith(name, " end")) {
                    endId.delete(0, endId.length());
                    endId.append(node.getId());
                }
            }
            if (count >= 200) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "节点异常，请检查节点连线是否正确");
            }
            count++;
        }
    }

    /**
     * 根据单个自定义操作节点生成步骤
     */
    public static JSONObject singleNodeProcess(NodeLinked linked) throws BizException {
        // Builds one step from the head node only, without filling prior lists, and returns it as
        // a one-element "steps" array.
        Node node = linked.getNodeMap().get(linked.getHead());

        NodeContent nodeContent = new NodeContent();
        nodeContent.setThisNode(node);
        nodeContent.setNodeMap(linked.getNodeMap());

        JSONObject json = node2Step(nodeContent.getThisNode());
        if (NodeCheckUtil.isIf(node)) {//if 节点
            //处理
            handleIfNode(nodeContent, node, json);
        } else if (NodeCheckUtil.hasSteps(node)) {//有steps属性则处理
            handleStepsNode(nodeContent, node, json);
        }
        JSONArray array = new JSONArray();
        if (!NodeCheckUtil.isBegin(node)) {
            // valueTo "response" is set only on this single-node output, so its result is marked
            // as the response.
            json.put("valueTo", "response");
            array.add(json);
        }
        nodeContent.setLastPrior(node.getId());
        // The result of next() is ignored; no further node is turned into a step.
        nodeContent.next();

        //构建返回的Json对象
        JSONObject result = new JSONObject();
        result.put("steps", array);
        return result;
    }

    /**
     * 获取所有节点
     *
     * @param stepsJsonArray
     * @param stepName
     * @return
     */
    public static JSONArray getAllSteps(JSONArray stepsJsonArray, String stepName){
        // Only leaf steps are returned, meaning steps with neither a non-empty config nor
        // non-empty steps; containers are never included themselves.
        JSONArray result = new JSONArray();
        for(Object step : stepsJsonArray){
            JSONObject stepObj = (JSONObject) step;
            JSONArray config = stepObj.getJSONArray("config");
            // A non-empty config takes precedence, so a step that has both config and steps is
            // searched through config only.
            if(config != null && config.size() > 0 ){
                JSONArray allSteps = getAllSteps(config, stepName);
                result.addAll(allSteps);
            }else{
                JSONArray steps = stepObj.getJSONArray("steps");
                if(steps != null && steps.size() > 0){
                    JSONArray allSteps = getAllSteps(steps, stepName);
                    result.addAll(allSteps);
                }else{
                    // A leaf is kept when its name equals a non-blank stepName; with a blank
                    // stepName every leaf is kept. Example: [{config:[{steps:[{name:"a"}]}]}] with
                    // "a" yields [{name:"a"}].
                    if(StringUtil.isNoneBlank(stepName) && StringUtil.isNoneBlank(stepObj.getString("name")) && stepName.equals(stepObj.getString("name"))){
                        result.add(stepObj);
                    }else{
                        if(StringUtil.isBlank(stepName)){
                            result.add(stepObj);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按步骤名称获取步骤（包括嵌套的步骤）
     *
     * @param stepsJsonArray
     * @param stepName
     * @return
     */
    public static JSONArray getStepsByStepName(JSONArray stepsJsonArray, String stepName) {
        // Unlike getAllSteps, containers are also tested and added, each before its children; a
        // blank stepName returns every step at every depth.
        JSONArray result = new JSONArray();
        for (Object step : stepsJsonArray) {
            JSONObject stepObj = (JSONObject) step;
            //某个节点匹配成功
            if(StringUtil.isNoneBlank(stepName) && StringUtil.isNoneBlank(stepObj.getString("name")) && stepName.equals(stepObj.getString("name"))){
                result.add(stepObj);
            }else if (StringUtil.isBlank(stepName)){
                result.add(stepObj);
            }
            JSONArray config = stepObj.getJSONArray("config");
            if (config != null && config.size()>0){
                JSONArray allSteps = getStepsByStepName(config, stepName);
                result.addAll(allSteps);
                // The continue skips "steps" whenever config was searched, which keeps the same
                // precedence as getAllSteps.
                continue;
            }
            JSONArray steps = stepObj.getJSONArray("steps");
            if (steps != null && steps.size()>0){
                JSONArray allSteps = getStepsByStepName(steps, stepName);
                result.addAll(allSteps);
            }
        }
        return result;
    }

    /**
     * 处理 if 节点
     */
    private static void handleIfNode(NodeContent nodeContent, Node node, JSONObject json) throws BizException {
        // Each linked branch becomes one config entry. The branches are walked in on-screen order,
        // and each walk moves the shared cursor.
        List<String> nextList = node.getNext();
        // With no branches the node is emitted as it is, without a config.
        if (nextList.size() == 0) {
            return;
        }
        JSONArray config = new JSONArray();
        nextList = getOrderCondition(nodeContent, nextList);
        Node returnNode = null;
        for (String next : nextList) {
            // The cursor jumps to the branch head, and the recursive walk emits steps until that
            // branch reaches its end.
            nodeContent.setNode(next);
            JSONArray newArray = new JSONArray();
            genStepFromLinked(newArray, nodeContent);
            String name = nodeContent.getThisNode().getName();
            // The length guard keeps substring(length - 3) in range. "if end" or "xend" marks a
            // rejoin point, while plain "end" does not.
            if (name != null && name.length() > 2) {
                if (name.substring(name.length() - 3).equals("end") && !"end".equals(name)) {
                    returnNode = nodeContent.getThisNode();
                }
            }
            if (newArray.size() > 0) {
                // The first step of a branch holds its condition: its id becomes the branch id. If
                // it carries "expression" or "parentNodeId", it is removed and only that value is
                // copied onto the branch.
                JSONObject expJson = newArray.getJSONObject(0);
                String id = expJson.getString("id");
                JSONObject data = new JSONObject();
                data.put("id", id);
                if (expJson.containsKey("expression")) {
                    String expression = expJson.getString("expression");
                    newArray.remove(0);
                    data.put("expression", expression);
                } else if (expJson.containsKey("parentNodeId")) {
                    String parentNodeId = expJson.getString("parentNodeId");
                    newArray.remove(0);
                    data.put("parentNodeId", parentNodeId);
                }
                data.put("steps", newArray);
                // When the shortcut produces entries, they replace this branch, so only those
                // generated entries reach config.
                JSONArray shortcutArray = handleIfShortcut(data);
                if (shortcutArray.size() > 0) {
                    for (Object shortcutData : shortcutArray) {
                        config.add(shortcutData);
                    }
                } else {
                    config.add(data);
                }
            }
        }
        //if 后面俩条链路，其中一条是 if end，则结束位置定位到 if end 对应的 end 的位置
        if (returnNode != null) {
            // Outer walking resumes from the rejoin node of the last branch that reached one;
            // otherwise the cursor stays where the last branch stopped.
            nodeContent.setThisNode(returnNode);
        }
        // Pops the entry pushed by genStepFromLinked before this call.
        nodeContent.pop();
        json.put("config", config);
    }

    /**
     * 处理 if 节点
     */
    private static void handleIfNode(NodeContent nodeContent, Node node, JSONObject json, boolean needEnd) throws BizException {
        List<String> nextList = node.getNext();
        if (nextList.size() == 0) {
            return;
        }
        JSONArray config = new JSONArray();
        nextList = getOrderCondition(nodeContent, nextList);
        Node returnNode = null;
        // One builder is shared by all branches, so it ends up holding the id from the latest "
        // end" node reached in any of them.
        StringBuilder endId = new StringBuilder();
        for (String next : nextList) {
            nodeContent.setNode(next);
            JSONArray newArray = new JSONArray();
            genStepFromLinked(newArray, nodeContent, needEnd, endId);
            String name = nodeContent.getThisNode().getName();
            if (name != null && name.length() > 2) {
                if (name.substring(name.length() - 3).equals("end") && !"end".equals(name)) {
                    returnNode = nodeContent.getThisNode();
                }
            }
            if (newArray.size() > 0) {
                JSONObject expJson = newArray.getJSONObject(0);
                String id = expJson.getString("id");
                JSONObject data = new JSONObject();
                data.put("id", id);
                if (expJson.containsKey("expression")) {
                    String expression = expJson.getString("expression");
                    newArray.remove(0);
                    data.put("expression", expression);
                } else if (expJson.containsKey("parentNodeId")) {
                    String parentNodeId = expJson.getString("parentNodeId");
                    newArray.remove(0);
                    data.put("parentNodeId", parentNodeId);
                }
                data.put("steps", newArray);
                JSONArray shortcutArray = handleIfShortcut(data);
                if (shortcutArray.size() > 0) {
                    for (Object shortcutData : shortcutArray) {
                        config.add(shortcutData);
                    }
                } else {
                    config.add(data);
                }
            }
        }
        //if 后面俩条链路，其中一条是 if end，则结束位置定位到 if end 对应的 end 的位置
        if (returnNode != null) {
            nodeContent.setThisNode(returnNode);
        }
        nodeContent.pop();
        json.put("config", config);
        // The branch end id is attached to the if step next to its config.
        json.put("endId", endId);
    }

    /**
     * 将if中的脚本节点和js转为自动生成变量
     *
     * @param oldData
     * @return
     */
    private static JSONArray handleIfShortcut(JSONObject oldData) {


        // Only the first step's expressionList is expanded, each element becoming its own branch
        // {id, expression, steps}.
        JSONArray stepConfArray = oldData.getJSONArray("steps");
        JSONArray dataList = new JSONArray();
        if (stepConfArray.size() > 0) {
            if (stepConfArray.getJSONObject(0).containsKey("expressionList")) {
                JSONArray expressionArray = stepConfArray.getJSONObject(0).getJSONArray("expressionList");
                for (Object expression : expressionArray) {
                    JSONObject expressionJson = (JSONObject) expression;
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("id", oldData.get("id"));
                    dataJson.put("expression", expressionJson.get("expression"));
                    // The element is modified in place: its expression moves up to the branch, and
                    // the element itself becomes a setData step under the branch id.
                    expressionJson.remove("expression");
                    expressionJson.put("name", "setData");
                    expressionJson.put("id", oldData.get("id"));
                    JSONArray step = new JSONArray();
                    step.add(expressionJson);
                    // A break flag of true adds a breakProcess step after setData. The flag is
                    // removed in either case, so it never reaches the setData step.
                    if (expressionJson.containsKey("break")) {
                        if (expressionJson.getBoolean("break")) {
                            JSONObject breakJson = new JSONObject();
                            breakJson.put("name", "breakProcess");
                            breakJson.put("expression", "true");
                            step.add(breakJson);
                        }
                        expressionJson.remove("break");
                    }
                    dataJson.put("steps", step);
                    dataList.add(dataJson);
                }
            }
        }
        return dataList;
    }

    /**
     * 处理含有 steps 属性的节点
     *
     * @param node
     * @param json
     */
    private static void handleStepsNode(NodeContent nodeContent, Node node, JSONObject json) throws BizException {
        // Only the first link is followed, and the chain reached from it becomes this node's
        // nested "steps".
        List<String> nextList = node.getNext();
        if (nextList.size() == 0) {
            return;
        }
        //只取第一条链接
        String next = nextList.get(0);
        nodeContent.setNode(next);
        JSONArray newArray = new JSONArray();
        genStepFromLinked(newArray, nodeContent);
        // An empty chain leaves any "steps" value that came from the node's conf in place.
        if (newArray.size() > 0) {
            json.put("steps", newArray);
        }
        nodeContent.pop();
    }

    /**
     * 处理含有 steps 属性的节点
     *
     * @param node
     * @param json
     */
    private static void handleStepsNode(NodeContent nodeContent, Node node, JSONObject json, boolean needEnd) throws BizException {
        List<String> nextList = node.getNext();
        if (nextList.size() == 0) {
            return;
        }
        //只取第一条链接
        String next = nextList.get(0);
        nodeContent.setNode(next);
        JSONArray newArray = new JSONArray();
        // A local builder collects the end id for this nested chain alone, separate from the
        // caller's.
        StringBuilder endId = new StringBuilder();
        genStepFromLinked(newArray, nodeContent, needEnd, endId);
        if (newArray.size() > 0) {
            json.put("steps", newArray);
            json.put("endId", endId.toString());
        }
        nodeContent.pop();
    }

    /**
     * 获取排序后的if条件
     *
     * @param nextList
     * @return
     */
    private static List<String> getOrderCondition(NodeContent nodeContent, List<String> nextList) {
        // Orders branch ids by position: by y when every branch head lies nearly straight above or
        // below the first one, otherwise by x. Entries are sorted on "num" with ComparatorNode.
        List<JSONObject> xlist = new ArrayList<>();
        List<JSONObject> ylist = new ArrayList<>();
        for (String next : nextList) {
            JSONObject xJson = new JSONObject();
            JSONObject yJson = new JSONObject();
            xJson.put("id", next);
            yJson.put("id", next);
            Node node = nodeContent.getNode(next);
            JSONObject position = node.getPosition();

            Integer x = position.getInteger("x");
            Integer y = position.getInteger("y");
            xJson.put("num", x);
            xJson.put("x", x);
            xJson.put("y", y);
            yJson.put("num", y);

            xlist.add(xJson);
            ylist.add(yJson);
        }
        // The first branch is the reference point; a single branch leaves yFlag true.
        JSONObject xFirst = xlist.get(0);
        boolean yFlag = true;//true 按y周坐标方向
        for (int i = 1; i < xlist.size(); i++) {
            int angle = calAngle(xFirst.getDouble("x"), xFirst.getDouble("y"), xlist.get(i).getDouble("x"), xlist.get(i).getDouble("y"));
            // Example: first (100,100), other (100,300) gives angle 90, and 0 is not above 30, so
            // y is used. Other (300,150) gives about 14, and 76 is above 30, so x is used.
            if ((90 - angle) > 30) {
                //斜率大于30度，不按y轴，按x方向
                yFlag = false;
            }
        }

        ComparatorNode comparator = new ComparatorNode();
        List<JSONObject> list;
        if (yFlag) {
            list = ylist;
        } else {
            list = xlist;
        }

        //对结果进行排序
        Collections.sort(list, comparator);

        //重新封装集合，并签返回
        List<String> newList = new ArrayList<>();
        for (JSONObject json : list) {
            String id = json.getString("id");
            newList.add(id);
        }
        return newList;
    }

    /**
     * 计算对于坐标原点夹角，判断是坐标轴竖排还是横排
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static int calAngle(double x1, double y1, double x2, double y2) {
        // Returns the segment's angle to the horizontal in whole degrees, from 0 to 90. Absolute
        // differences make the direction of the segment irrelevant.
        double x = Math.abs(x1 - x2);
        double y = Math.abs(y1 - y2);
        double z = Math.sqrt(x * x + y * y);
        // Example: dx=200 and dy=50 give z≈206.2, and asin(0.2425)≈14.04° rounds to 14. Identical
        // points give 0/0 = NaN, and Math.round(NaN) returns 0.
        int angle = Math.round((float) (Math.asin(y / z) / Math.PI * 180));//最终计算结果
        return angle;
    }

    /**
     * 将节点中的相关属性转换为 step 对象
     */
    private static JSONObject node2Step(Node node) {
        // Maps id, name and title, then merges the node's conf. Keys such as "expression",
        // "expressionList" or "steps" come from conf.
        JSONObject json = new JSONObject();
        json.put("id", node.getId());
        json.put("name", node.getName());
        json.put("title", node.getTitle());
        JSONObject conf = node.getConf();
        if (conf != null) {
            // putAll runs last, so a conf key named id, name or title overwrites the value set
            // above.
            json.putAll(conf);
        }
        return json;
    }

    /**
     * 通过遍历，将节点的前置节点设置好
     *
     * @param nodeContent
     */
    private static void initPrior(NodeContent nodeContent) {
        // Adds each node's id to the prior list of every node it links to, so a link A→B puts A
        // into B's priors.
        Map<String, Node> nodeMap = nodeContent.getNodeMap();
        for (Map.Entry<String, Node> entry : nodeMap.entrySet()) {
            Node node = entry.getValue();
            List<String> next = node.getNext();
            if (next == null) {
                continue;
            }
            if (next.size() == 0) {
                continue;
            }
            for (String nextStr : next) {
                // Every id in a next list must be a key of the map; otherwise aNode is null here.
                Node aNode = nodeMap.get(nextStr);
                aNode.addPrior(node.getId());
            }
        }
    }

}
