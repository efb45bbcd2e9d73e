/*
 * Runs flow modules from the test flow resources through FlowExample.run. It covers branching,
 * loops, switch fall-through, interrupt levels, missing steps and modules, mocks and debug error
 * tracking. Each test reads the response map, the interrupt level and the exceptions gathered in
 * the error trace of the returned ProcessContent. One Spring context, created before the first
 * test and closed after the last, serves all of them.
 */
package com.lorrorix.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.process.domain.ProcessContent;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs modules of project 1 through ProcessChain.execute, joined as the example joins it.
 */
class FlowChainTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void createContext() {
        context = FlowExample.createContext(Paths.get("src/test/resources/flows"));
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    private static ProcessContent run(String code, String request) {
        return FlowExample.run(context, code, JSON.parseObject(request));
    }

    /**
     * Fails unless the error trace holds exactly one exception, printing the whole list in the
     * failure message, and returns that exception for code checks.
     */
    private static BizException onlyException(ProcessContent content) {
        List<BizException> exceptions = content.getErrorTrace().getExceptions();
        assertEquals(1, exceptions.size(), exceptions.toString());
        return exceptions.get(0);
    }

    @Test
    void runsIfElseLoopWithBreakAndSwitch() {
        ProcessContent content = run("flow_main",
                "{\"age\":15,\"items\":[{\"n\":1},{\"n\":2},{\"n\":3},{\"n\":4}],\"color\":\"blue\"}");

        // age 15 gives group minor. sum is 3 over four items even though their n values add to 10,
        // so the loop does not add every item.
        assertEquals(JSON.parseObject("{\"group\":\"minor\",\"sum\":3,\"colors\":\"blue\",\"fellThrough\":true}"),
                new JSONObject(content.getResponse()));
        assertTrue(content.getErrorTrace().getExceptions().isEmpty());
        Map<String, Object> request = content.getRequest();
        // The break flag and the current-element _this are internal markers and must not remain in
        // the request after the run.
        assertFalse(request.containsKey("lorrorix_break_flag"));
        assertFalse(request.containsKey("_this"));
    }

    @Test
    void levelThreeStopsTheFlowAndLevelTwoTheCurrentList() {
        // Level 3 halts the whole flow: only before reaches the response, and E3 is the single
        // exception.
        ProcessContent stopped = run("flow_interrupt3", "{}");
        assertEquals(JSON.parseObject("{\"before\":true}"), new JSONObject(stopped.getResponse()));
        assertEquals(3, stopped.getInterruptLevel());
        assertEquals("E3", onlyException(stopped).getCode());

        // Level 2 stops only the list being processed: outer still reaches the response, and E2 is
        // recorded once.
        ProcessContent listStopped = run("flow_interrupt2", "{}");
        assertEquals(JSON.parseObject("{\"outer\":true}"), new JSONObject(listStopped.getResponse()));
        assertEquals(2, listStopped.getInterruptLevel());
        assertEquals("E2", onlyException(listStopped).getCode());
    }

    @Test
    void configuredLevelGoesOnAndSkipsTheStepsThatDependOnTheFailure() {
        // The configured level lets the flow carry on to after, with interrupt level 1 and the
        // step_is_null failure kept in the trace.
        ProcessContent content = run("flow_interrupt_conf", "{}");

        assertEquals(JSON.parseObject("{\"after\":true}"), new JSONObject(content.getResponse()));
        assertEquals(1, content.getInterruptLevel());
        assertEquals("step_is_null", onlyException(content).getSubCode());
    }

    @Test
    void unknownStepFailsWithStepIsNullAndStopsTheFlow() {
        // An unknown step name ends the flow at level 3 with an empty response, CONF_ERROR and
        // sub-code step_is_null.
        ProcessContent content = run("flow_step_missing", "{}");

        assertTrue(content.getResponse().isEmpty());
        assertEquals(3, content.getInterruptLevel());
        BizException exception = onlyException(content);
        assertEquals(ResultCode.CONF_ERROR.getCode(), exception.getCode());
        assertEquals("step_is_null", exception.getSubCode());
    }

    @Test
    void moduleWithoutStepsAnswersItsMockAndAnUnknownModuleIsNotFound() {
        // flow_mock has no steps, so its mock response comes back without errors. flow_absent does
        // not exist and ends at level 3 with process_not_found.
        ProcessContent mocked = run("flow_mock", "{}");
        assertEquals(JSON.parseObject("{\"ok\":1}"), new JSONObject(mocked.getResponse()));
        assertTrue(mocked.getErrorTrace().getExceptions().isEmpty());

        ProcessContent missing = run("flow_absent", "{}");
        assertTrue(missing.getResponse().isEmpty());
        assertEquals(3, missing.getInterruptLevel());
        BizException exception = onlyException(missing);
        assertEquals(ResultCode.CONF_ERROR.getCode(), exception.getCode());
        assertEquals("process_not_found", exception.getSubCode());
    }

    @Test
    void debugRunWithoutAGraphRecordsTheFailedStep() {
        // A debug run with no cells in the request still records the failing step's id, fail, in
        // errorNodeIds.
        ProcessContent content = run("flow_interrupt3", "{\"tempContext\":{\"debug\":true}}");

        assertEquals(3, content.getInterruptLevel());
        assertEquals(JSON.parseArray("[\"fail\"]"), content.getDebug().getResult().getJSONArray("errorNodeIds"));
    }

    @Test
    void textFieldNamedContinueIsNoFlowFlag() {
        // A request field named continue that holds text is treated as plain data. With three
        // items the result equals the four-item run, with sum still 3.
        ProcessContent content = run("flow_main",
                "{\"age\":15,\"items\":[{\"n\":1},{\"n\":2},{\"n\":3}],\"color\":\"blue\",\"continue\":\"no\"}");

        assertEquals(JSON.parseObject("{\"group\":\"minor\",\"sum\":3,\"colors\":\"blue\",\"fellThrough\":true}"),
                new JSONObject(content.getResponse()));
        assertTrue(content.getErrorTrace().getExceptions().isEmpty());
    }
}
