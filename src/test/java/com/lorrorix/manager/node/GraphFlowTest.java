/*
 * Converts designer graphs into nested flow JSON and runs such graphs in debug mode through the
 * example runner. A graph is a JSON array of cells carrying ids, next links, positions, forms and
 * conf. toFlow chains NodeLinkedManager.node2Linked, which links the cells and builds each node's
 * conf, with NodeProcessManager.node2Process, which nests branches and loop bodies into steps. The
 * run tests send the cells inside the request, together with a tempContext, to the graph_debug or
 * graph_unpublished module. They then read the response, the debug result and the warn result,
 * using one Spring context shared by all tests.
 */
package com.lorrorix.manager.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.manager.node.biz.NodeLinkedManager;
import com.lorrorix.manager.node.biz.NodeProcessManager;
import com.lorrorix.process.domain.ProcessContent;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Turns designer graphs (cells) into flows and debugs them through ProcessChain.execute.
 */
class GraphFlowTest {

    /**
     * begin → if (else branch listed first, ordered by position) → if end → loop with a body →
     * loop end → a step → end.
     */
    private static final String CELLS = """
            [{"id":"b","name":"begin","title":"开始","next":["i"]},
             {"id":"i","name":"ifProcess","title":"判断","position":{"x":0,"y":100},"next":["c2","c1"]},
             {"id":"c1","name":"condition","position":{"x":-100,"y":200},"conf":{"expression":"a > 1"},"next":["s1"]},
             {"id":"c2","name":"condition","position":{"x":100,"y":200},"conf":{"expression":"else"},"next":["s2"]},
             {"id":"s1","name":"abstractUnit","title":"大","conf":{"valueTo":"response","dataHandle":{"size":"'big'"}},"next":["ie"]},
             {"id":"s2","name":"abstractUnit","title":"小","conf":{"valueTo":"response","dataHandle":{"size":"'small'"}},"next":["ie"]},
             {"id":"ie","name":"if end","next":["l"]},
             {"id":"l","name":"loopProcess","title":"循环","conf":{"inputKey":"items","lorrorixProcessVersion":402010100},"next":["l1"]},
             {"id":"l1","name":"abstractUnit","title":"末项","conf":{"valueTo":"response","dataHandle":{"last":"_this.n"}},"next":["le"]},
             {"id":"le","name":"loop end","next":["x"]},
             {"id":"x","name":"abstractUnit","title":"完成","conf":{"dataHandle":{"response":{"done":true}}},"next":["e"]},
             {"id":"e","name":"end","title":"结束"}]""";

    /**
     * Typed as ConfigurableApplicationContext so that close can be called; it is shared by all
     * tests and closed after the last one.
     */
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void createContext() {
        context = (ConfigurableApplicationContext) FlowExample.createContext(Paths.get("src/test/resources/flows"));
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * Two passes: node2Linked parses the cells into linked nodes, taking each node's conf from its
     * conf or form. node2Process then returns an object whose steps hold the nested flow, with
     * condition nodes turned into config entries and begin, end, if end and loop end leaving no
     * step.
     */
    private static JSONObject toFlow(String cells) {
        return NodeProcessManager.node2Process(NodeLinkedManager.node2Linked(JSON.parseArray(cells)));
    }

    /**
     * Every debug request starts from a = 2 and items n = 1, 2, 3, so the a > 1 branch is taken
     * and a loop over items ends on n = 3. tempContext carries the debug switches and cells the
     * graph to run.
     */
    private static JSONObject debugRequest(String tempContext, String cells) {
        JSONObject request = JSON.parseObject("{\"a\":2,\"items\":[{\"n\":1},{\"n\":2},{\"n\":3}]}");
        request.put("tempContext", JSON.parseObject(tempContext));
        request.put("cells", JSON.parseArray(cells));
        return request;
    }

    @Test
    void graphBecomesNestedStepsInBranchOrder() {
        // Each condition becomes a config entry of id, expression and steps, and cell conf keys
        // are merged flat into their step. The loop cell l takes its body l1 as steps, and c1
        // comes first even though i lists c2 first in next.
        JSONObject expected = JSON.parseObject("""
                {"steps":[
                 {"id":"i","name":"ifProcess","title":"判断","config":[
                   {"id":"c1","expression":"a > 1","steps":[{"id":"s1","name":"abstractUnit","title":"大","valueTo":"response","dataHandle":{"size":"'big'"}}]},
                   {"id":"c2","expression":"else","steps":[{"id":"s2","name":"abstractUnit","title":"小","valueTo":"response","dataHandle":{"size":"'small'"}}]}]},
                 {"id":"l","name":"loopProcess","title":"循环","inputKey":"items","lorrorixProcessVersion":402010100,"steps":[
                   {"id":"l1","name":"abstractUnit","title":"末项","valueTo":"response","dataHandle":{"last":"_this.n"}}]},
                 {"id":"x","name":"abstractUnit","title":"完成","dataHandle":{"response":{"done":true}}}]}""");
        assertEquals(expected, toFlow(CELLS));
    }

    @Test
    void branchesFollowPositionAndMustCloseOnOneIfEnd() {
        // Targets stacked vertically (less than 60 degrees off the vertical) are ordered by y.
        JSONObject flow = toFlow("""
                [{"id":"b","name":"begin","next":["i"]},
                 {"id":"i","name":"ifProcess","next":["low","high"]},
                 {"id":"low","name":"condition","position":{"x":10,"y":300},"conf":{"expression":"else"},"next":["ie"]},
                 {"id":"high","name":"condition","position":{"x":0,"y":200},"conf":{"expression":"a > 1"},"next":["ie"]},
                 {"id":"ie","name":"if end","next":["e"]},
                 {"id":"e","name":"end"}]""");
        // The if is the first top-level step. high (y 200) sits above low (y 300), so it becomes
        // the first branch even though next lists low first.
        JSONArray config = flow.getJSONArray("steps").getJSONObject(0).getJSONArray("config");
        assertEquals("high", config.getJSONObject(0).getString("id"));
        assertEquals("low", config.getJSONObject(1).getString("id"));

        // Two branches closing on different "if end" nodes: the if has no matching end.
        BizException error = assertThrows(BizException.class, () -> toFlow("""
                [{"id":"b","name":"begin","next":["i"]},
                 {"id":"i","name":"ifProcess","next":["c1","c2"]},
                 {"id":"c1","name":"condition","position":{"x":0,"y":200},"conf":{"expression":"a > 1"},"next":["ie1"]},
                 {"id":"c2","name":"condition","position":{"x":0,"y":300},"conf":{"expression":"else"},"next":["ie2"]},
                 {"id":"ie1","name":"if end","next":["e"]},
                 {"id":"ie2","name":"if end","next":["e"]},
                 {"id":"e","name":"end"}]"""));
        // Closing the branches on two separate if end nodes is rejected during conversion, with
        // CONF_ERROR and the paired-nodes message as sub-code.
        assertEquals(ResultCode.CONF_ERROR.getCode(), error.getCode());
        assertEquals("流程图配置错误，请检查节点是否成对出现", error.getSubCode());
    }

    @Test
    void formUnitsBecomeConfKeys() {
        // One unit of each kind, mapped as the expected conf shows. Named units give name to
        // value, but the untyped blank unit adds no key while the empty y inside gridRow is kept.
        // A select with empty valueData keeps its value, and jsonarea text is parsed as JSON.
        // gridRow and linkage add their children, with the linkage select giving its valueData
        // object. controlled takes only the option named by ctlValue, B, tabList gives one object
        // per tab, and subModuleSelector adds lowcodeModule and lowcodeProjectId.
        String form = """
                [{"type":"input","name":"jsCode","value":"var b=a+1;"},
                 {"name":"blank","value":""},
                 {"type":"select","name":"handleType","value":"batch","valueData":""},
                 {"type":"jsonarea","name":"headers","value":" {\\"b\\":1,\\"a\\":2}"},
                 {"type":"gridRow","children":[{"name":"x","value":1},{"name":"y","value":""}]},
                 {"type":"linkage","linkageItems":[{"type":"select","name":"mode","value":"m","valueData":{"id":1}}]},
                 {"type":"controlled","ctlValue":"B","ctlOptions":[
                   {"optName":"A","optConfig":[{"type":"input","name":"url","value":"http://a"}]},
                   {"optName":"B","optConfig":[{"type":"input","name":"url","value":"http://b"}]}]},
                 {"type":"tabList","name":"catch","value":[[{"type":"input","name":"catchCode","value":"E1"}],[{"type":"input","name":"catchCode","value":"E2"}]]},
                 {"type":"subModuleSelector","subModuleInfo":{"module":{"code":"m1","projectId":7}}}]""";
        JSONArray cells = JSON.parseArray("[{\"id\":\"j\",\"name\":\"jsProcess\"}]");
        cells.getJSONObject(0).put("form", JSON.parseArray(form));

        // Only the linked node's conf is checked; no flow is built or run here.
        JSONObject conf = NodeLinkedManager.node2Linked(cells).getNodeMap().get("j").getConf();

        assertEquals(JSON.parseObject("""
                {"jsCode":"var b=a+1;","handleType":"batch","headers":{"b":1,"a":2},"x":1,"y":"",
                 "mode":{"id":1},"url":"http://b","catch":[{"catchCode":"E1"},{"catchCode":"E2"}],
                 "lowcodeModule":"m1","lowcodeProjectId":7}"""), conf);
        // Key order must follow form order, so a change that reorders keys fails this check even
        // when the contents are equal.
        assertEquals(List.of("jsCode", "handleType", "headers", "x", "y", "mode", "url", "catch",
                "lowcodeModule", "lowcodeProjectId"), List.copyOf(conf.keySet()));
    }

    @Test
    void debugRunsTheGraphAndTracesIt() {
        // With a = 2 the a > 1 branch sets size to big, the loop leaves last as the final item's
        // n, 3, and x adds done.
        ProcessContent content = FlowExample.run(context, "graph_debug", debugRequest("{\"debug\":true}", CELLS));

        assertEquals(JSON.parseObject("{\"size\":\"big\",\"last\":3,\"done\":true}"), new JSONObject(content.getResponse()));
        assertTrue(content.getErrorTrace().getExceptions().isEmpty());
        JSONObject debug = content.getDebug().getResult();
        // The executed ids cover every node on the taken path, including the if end and loop end
        // markers and end, but not begin, c2 or s2.
        assertEquals(Set.of("i", "c1", "s1", "ie", "l", "l1", "le", "x", "e"), Set.copyOf((Set<?>) debug.get("executeNodeIds")));
        // The s1 trace row records key size, type String, a change label, null, and the new value
        // big.
        assertEquals(JSON.parseArray("[[\"size\",\"String\",\"新增\",null,\"big\"]]"),
                debug.getJSONObject("contextStepInfos").getJSONObject("s1").getJSONArray("params"));
        JSONObject warn = content.getWarn().getResult();
        assertTrue(warn.getLong("executeTime") >= 0);
        JSONArray stepsWarn = warn.getJSONArray("stepsWarn");
        // stepsWarn holds the top-level steps plus end in run order: i, l, x, e. Nested steps such
        // as s1 and l1 are absent.
        assertEquals(List.of("i", "l", "x", "e"), stepsWarn.stream().map(s -> ((JSONObject) s).getString("id")).toList());

        // Without the debug flag the cells are not what runs: the module's own flow answers from
        // published, and no debug result is created.
        ProcessContent published = FlowExample.run(context, "graph_debug", debugRequest("{}", CELLS));
        assertEquals(JSON.parseObject("{\"from\":\"published\"}"), new JSONObject(published.getResponse()));
        assertNull(published.getDebug());
    }

    @Test
    void emptyElseBranchKeepsTheDebugResult() {
        // The loop wraps the if, whose else branch c2 goes straight to if end with no step. Only
        // item n = 1 passes _this.n == 1, so the response is first = 1.
        ProcessContent content = FlowExample.run(context, "graph_debug", debugRequest("{\"debug\":true}", """
                [{"id":"b","name":"begin","next":["l"]},
                 {"id":"l","name":"loopProcess","conf":{"inputKey":"items","lorrorixProcessVersion":402010100},"next":["i"]},
                 {"id":"i","name":"ifProcess","position":{"x":0,"y":100},"next":["c1","c2"]},
                 {"id":"c1","name":"condition","position":{"x":-100,"y":200},"conf":{"expression":"_this.n == 1"},"next":["s1"]},
                 {"id":"c2","name":"condition","position":{"x":100,"y":200},"conf":{"expression":"else"},"next":["ie"]},
                 {"id":"s1","name":"abstractUnit","conf":{"valueTo":"response","dataHandle":{"first":"_this.n"}},"next":["ie"]},
                 {"id":"ie","name":"if end","next":["le"]},
                 {"id":"le","name":"loop end","next":["e"]},
                 {"id":"e","name":"end"}]"""));

        assertEquals(JSON.parseObject("{\"first\":1}"), new JSONObject(content.getResponse()));
        // The cells key no longer remains in the request after the debug run.
        assertNull(content.getRequest("cells"));
        assertTrue(((Set<?>) content.getDebug().getResult().get("executeNodeIds")).containsAll(Set.of("l", "s1", "e")));
        // Nested steps and the empty else add no warn entries; only the top-level loop and end
        // appear.
        assertEquals(List.of("l", "e"), content.getWarn().getResult().getJSONArray("stepsWarn").stream()
                .map(s -> ((JSONObject) s).getString("id")).toList());
    }

    @Test
    void singleNodeDebugRunsJustThatNode() {
        String cell = "[{\"id\":\"one\",\"name\":\"abstractUnit\",\"conf\":{\"dataHandle\":{\"b\":\"a\"}}}]";
        // isSingle is passed as the string "true". With a = 2 in the request, the lone cell's
        // dataHandle copies a into b, and it runs without begin or end cells.
        ProcessContent content = FlowExample.run(context, "graph_debug",
                debugRequest("{\"debug\":true,\"isSingle\":\"true\"}", cell));

        assertEquals(JSON.parseObject("{\"b\":2}"), new JSONObject(content.getResponse()));
        // Only that node is recorded as executed.
        assertEquals(Set.of("one"), Set.copyOf(content.getDebug().getExecuteNodeIds()));
    }

    @Test
    void controlledOptionWithoutSubFieldsAddsNothing() {
        JSONArray cells = JSON.parseArray("[{\"id\":\"u\",\"name\":\"abstractUnit\"}]");
        cells.getJSONObject(0).put("form", JSON.parseArray("""
                [{"type":"controlled","ctlValue":"none","ctlOptions":[
                   {"optName":"none"},
                   {"optName":"remote","optConfig":[{"type":"input","name":"url","value":"http://a"}]}]},
                 {"type":"input","name":"inputKey","value":"items"}]"""));

        // ctlValue none selects the option without optConfig, which contributes nothing. The
        // remote option's url is ignored, leaving only inputKey.
        assertEquals(JSON.parseObject("{\"inputKey\":\"items\"}"),
                NodeLinkedManager.node2Linked(cells).getNodeMap().get("u").getConf());
    }

    @Test
    void debugRunsTheGraphOfAnUnpublishedModule() {
        // For the same cells the unpublished module gives the same result as graph_debug: size
        // big, last 3, done true, with no errors.
        ProcessContent content = FlowExample.run(context, "graph_unpublished", debugRequest("{\"debug\":true}", CELLS));

        assertEquals(JSON.parseObject("{\"size\":\"big\",\"last\":3,\"done\":true}"), new JSONObject(content.getResponse()));
        assertTrue(content.getErrorTrace().getExceptions().isEmpty());
    }
}
