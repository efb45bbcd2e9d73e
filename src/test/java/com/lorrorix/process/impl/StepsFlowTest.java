/*
 * Runs named flows from the test resources folder through one shared Spring context and checks the
 * finished ProcessContent: its response, request keys, error trace, interrupt level and debug
 * result. The context is built once before all tests, with SlowStep added as an extra step, and
 * closed after them, so any state its beans hold, and the static SlowStep.EVENTS list, outlive a
 * single test. The run, json and lastException helpers turn request text into a finished content,
 * convert values to JSONObject so equals compares content, and pick the newest recorded exception.
 * The lock test starts its own threads, and the log test swaps System.err for the length of one
 * run.
 */
package com.lorrorix.process.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.impl.lock.LorrorixLock;
import com.lorrorix.process.util.ErrorTraceUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sub-module, error-handling, retry, loop-control, lock, cache and log steps of project 7, run
 * through ProcessChain.execute as the example joins it.
 */
class StepsFlowTest {

    /**
     * Shared by every test; it is set in createContext and closed in closeContext.
     */
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void createContext() {
        // Passing SlowStep.class registers it in the context beside the steps found under the
        // flows folder, so a flow can run it as steps_slow.
        context = FlowExample.createContext(Paths.get("src/test/resources/flows"), SlowStep.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * A caller's own step that records when it runs and takes a while.
     */
    static class SlowStep implements IProcess {
        /**
         * Synchronized because the two flow threads in lockMakesTwoFlowsTakeTurns add to it at the
         * same time. It is static and never cleared, so the lock test's check of exactly four
         * entries holds only while no other test runs this step.
         */
        static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void process(ProcessContent content) {
            // The "in" and "out" entries bracket a 200 ms pause: if two runs overlapped, their
            // entries would interleave, so an unbroken in, out, in, out shows the runs took turns.
            EVENTS.add("in");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // This override declares no checked exception, so the interrupt is rethrown
                // wrapped as an unchecked one.
                throw new IllegalStateException(e);
            }
            EVENTS.add("out");
        }

        @Override
        public String getName() {
            return "steps_slow";
        }
    }

    /**
     * Parses the request text with fastjson and runs the flow to completion. Malformed text throws
     * from parseObject before any flow starts.
     */
    private static ProcessContent run(String code, String request) {
        return FlowExample.run(context, code, JSON.parseObject(request));
    }

    /**
     * The cast throws ClassCastException when the value converts to something other than an
     * object, such as an array or a plain string.
     */
    private static JSONObject json(Object value) {
        return (JSONObject) JSON.toJSON(value);
    }

    /**
     * Returns the newest recorded exception. It throws IndexOutOfBoundsException on an empty
     * trace, so call it only where a failure is expected.
     */
    private static BizException lastException(ProcessContent content) {
        List<BizException> exceptions = content.getErrorTrace().getExceptions();
        return exceptions.get(exceptions.size() - 1);
    }

    @Test
    void subModulesSharedIsolatedAndPinned() {
        ProcessContent content = run("steps_module", "{\"a\":1,\"n\":5}");

        assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        // shared: the module's new response keys move under returnKey, its new request keys go
        assertEquals(JSON.parseObject("{\"shared\":{\"x\":1,\"y\":\"sub\"},\"pinned\":{\"v\":\"two\"}}"),
                json(content.getResponse()));
        assertFalse(content.getRequest().containsKey("x"));
        // Here x is 5, the request's n, while the shared module produced x = 1, the request's a.
        // Only the module's result, under the key isolated, reaches the caller.
        assertEquals(JSON.parseObject("{\"x\":5,\"y\":\"sub\"}"), json(content.getRequest("isolated")));
        // isolated without params: the module starts from an empty request
        assertEquals(JSON.parseObject("{\"y\":\"sub\"}"), json(content.getRequest("bare")));
    }

    @Test
    void isolatedModuleKeepsItsParamsToItself() {
        ProcessContent content = run("steps_isolated", "{\"name\":\"Ann\"}");
        // The module is handed name as a param and its greeting comes back under hi, while the
        // caller's request keeps its own keys.
        assertEquals("Hi Ann", content.getRequest("hi"));
    }

    @Test
    void isolatedModuleCallsAnotherModule() {
        ProcessContent content = run("steps_nested", "{}");

        assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        // Both ways of calling the inner module, stored under viaV1 and viaV2, must give this same
        // result.
        JSONObject expected = JSON.parseObject("{\"inner\":{\"y\":\"sub\"}}");
        assertEquals(expected, json(content.getRequest("viaV1")));
        assertEquals(expected, json(content.getRequest("viaV2")));
    }

    @Test
    void subModuleCallingItselfOrMissing() {
        // A module that calls itself ends with SYSTEM_ERROR and sub-code circular_reference_code.
        BizException self = lastException(run("steps_self", "{}"));
        assertEquals("SYSTEM_ERROR", self.getCode());
        assertEquals("circular_reference_code", self.getSubCode());

        ProcessContent missing = run("steps_nomodule", "{}");
        assertEquals("module_is_null", lastException(missing).getSubCode());
        // This is the same interrupt level 3 that the other failing flows in these tests end with.
        assertEquals(3, missing.getInterruptLevel());
    }

    @Test
    void configuredErrorsCaughtAsThrowable() {
        // Each of e1 to e3 holds the record of one configured error: a project code, a ResultCode
        // with sub-code, and a raw code whose message, raw bob, is built from the request's who.
        ProcessContent content = run("steps_errors", "{\"who\":\"bob\"}");

        JSONObject projectCode = json(content.getRequest("e1")).getJSONObject("error");
        assertEquals("E701", projectCode.getString("resultCode"));
        assertEquals("project error", projectCode.getString("resultMsg"));
        assertEquals(418, projectCode.getIntValue("resultStatus"));
        JSONObject resultCode = json(content.getRequest("e2")).getJSONObject("error");
        assertEquals("PARAM_IS_ERROR", resultCode.getString("resultCode"));
        assertEquals("age_is_bad", resultCode.getString("resultSubCode"));
        assertEquals(400, resultCode.getIntValue("resultStatus"));
        JSONObject raw = json(content.getRequest("e3"));
        assertEquals("t3a", raw.getString("id"));
        // The record of e3 names the failing step t3a, yet it has no context key, because this
        // request sets no showErrorStack.
        assertFalse(raw.containsKey("context"));
        assertEquals("X9", raw.getJSONObject("error").getString("resultCode"));
        assertEquals("raw bob", raw.getJSONObject("error").getString("resultMsg"));
        assertEquals(409, raw.getJSONObject("error").getIntValue("resultStatus"));
        // a matched "throwable" entry drops every exception of its steps
        assertTrue(content.getErrorTrace().getExceptions().isEmpty());
        // getErrorTraces renders from that same trace, so it has no entries either.
        assertEquals(0, ErrorTraceUtil.getErrorTraces(content).size());
    }

    @Test
    void catchEntryMapsDataThenOneRethrows() {
        // The catch entry maps the caught code and the request's who under handled in the
        // response, and a later step rethrows as R702. That rethrow ends the flow at level 3.
        ProcessContent content = run("steps_catch", "{\"who\":\"bob\"}");

        assertEquals(JSON.parseObject("{\"handled\":{\"caught\":\"E701\",\"who\":\"bob\"}}"), json(content.getResponse()));
        BizException rethrown = lastException(content);
        assertEquals("R702", rethrown.getCode());
        assertEquals("rethrown", rethrown.getResultTrace().getMsg());
        assertEquals(3, content.getInterruptLevel());
        // The step after the try block never ran, because the rethrow had already stopped the
        // flow.
        assertNull(content.getRequest("after"));
    }

    @Test
    void catchInADebugRunHandlesTheFailure() {
        // An inline graph: begin, a try block whose catch entry matches code E9, a step that
        // throws E9, the try end, an abstractUnit that writes response.after, and end. graph_debug
        // runs it with tempContext.debug set to true.
        String cells = """
                [{"id":"b","name":"begin","next":["t"]},
                 {"id":"t","name":"tryCatchProcess","title":"try","conf":{"exceptionShow":true,
                   "catch":[{"catchCode":"E9","dataHandle":{"caught":"catchCode"},"returnKey":"handled","valueTo":"response"}]},"next":["t1"]},
                 {"id":"t1","name":"throwsException","title":"boom","conf":{"resultCode":"E9"},"next":["te"]},
                 {"id":"te","name":"try end","next":["a"]},
                 {"id":"a","name":"abstractUnit","title":"after","conf":{"dataHandle":{"response":{"after":true}}},"next":["e"]},
                 {"id":"e","name":"end"}]""";
        ProcessContent content = run("graph_debug", "{\"tempContext\":{\"debug\":true},\"cells\":" + cells + "}");

        // The catch mapped the code under handled, and the flow went on to the after step.
        assertEquals(JSON.parseObject("{\"handled\":{\"caught\":\"E9\"},\"after\":true}"), json(content.getResponse()));
        // The caught failure's record is left in the request key exception, naming the throwing
        // cell t1.
        assertEquals("t1", json(content.getRequest("exception")).getString("id"));
        // The catch handled t1's failure, so the debug result does not list t1 among errorNodeIds.
        assertFalse(content.getDebug().getResult().getJSONArray("errorNodeIds").contains("t1"));
    }

    @Test
    void errorTracesWithAndWithoutStack() {
        // Without showErrorStack, a trace record carries the step name and result code but neither
        // a context nor an exceptionStack.
        JSONArray plain = ErrorTraceUtil.getErrorTraces(run("steps_boom", "{}"));
        assertEquals(1, plain.size());
        JSONObject trace = plain.getJSONObject(0);
        assertEquals("cacheRamProcess", trace.getString("name"));
        assertEquals("SYSTEM_ERROR", trace.getJSONObject("error").getString("resultCode"));
        assertFalse(trace.containsKey("context"));
        assertFalse(trace.getJSONObject("error").containsKey("exceptionStack"));

        // With showErrorStack set in tempContext, the same failure's record adds the request
        // context, the exception class name (NumberFormatException) and a non-empty stack.
        JSONObject shown = ErrorTraceUtil.getErrorTraces(
                run("steps_boom", "{\"tempContext\":{\"showErrorStack\":true}}")).getJSONObject(0);
        assertTrue(shown.getJSONObject("context").containsKey("request"));
        JSONObject error = shown.getJSONObject("error");
        assertEquals(NumberFormatException.class.getName(), error.getString("exceptionName"));
        assertFalse(error.getJSONArray("exceptionStack").isEmpty());
    }

    @Test
    void retryRunsUntilTheStepsSucceed() {
        // Starting from n = 0, the retried steps are expected to leave n at 3.
        ProcessContent content = run("steps_retry", "{\"n\":0}");
        assertEquals(3, content.getRequest("n"));
    }

    @Test
    void continueSkipsTheRestOfTheLoopBody() {
        // The total ends at 4 rather than the full sum 6 of 1, 2 and 3, so part of the loop body
        // was skipped. The continue marker is not left behind as a request key.
        ProcessContent content = run("steps_continue", "{\"items\":[1,2,3],\"total\":0}");
        assertEquals(4, content.getRequest("total"));
        assertFalse(content.getRequest().containsKey("continue"));
    }

    @Test
    void plainValuesGoUnderTheLoopInputKeyForOnePassEach() {
        // The keys byKey and byThis each reach 6 = 1 + 2 + 3, once when each value is read under
        // the loop input key and once when it is read as this.
        ProcessContent content = run("steps_values", "{\"nums\":[1,2,3],\"byKey\":0,\"byThis\":0,\"count\":0}");

        assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        assertEquals(6, content.getRequest("byKey"));
        assertEquals(6, content.getRequest("byThis"));
        assertEquals(2, content.getRequest("count"));
    }

    @Test
    void scoreMatchAppliesEveryMatchingRange() {
        // With a score of 75, two ranges match and both are applied: grade becomes B and edge
        // becomes in.
        ProcessContent content = run("steps_score", "{\"score\":75}");
        assertEquals(JSON.parseObject("{\"grade\":\"B\",\"edge\":\"in\"}"), json(content.getResponse()));
    }

    @Test
    void abstractUnitAndUserDefinePassDataThrough() {
        // abstractUnit copies user.name to person.who and user.age to person.years in the
        // response, and userDefine passes who through under viaUser.
        ProcessContent content = run("steps_unit", "{\"user\":{\"name\":\"bob\",\"age\":20}}");
        assertEquals(JSON.parseObject("{\"person\":{\"who\":\"bob\",\"years\":20}}"), json(content.getResponse()));
        assertEquals(JSON.parseObject("{\"who\":\"bob\"}"), json(content.getRequest("viaUser")));
    }

    @Test
    void lockMakesTwoFlowsTakeTurns() throws Exception {
        // The start latch holds both threads until countDown, so their flows reach the lock
        // together. A thread whose wait is interrupted returns without adding a content, and
        // contents.get(1) would then throw.
        CountDownLatch start = new CountDownLatch(1);
        List<ProcessContent> contents = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                ProcessContent content = run("steps_lock", "{\"key\":\"turns\"}");
                // The worker threads finish in any order, so access to the plain ArrayList is
                // synchronized, and the checks below treat both entries alike.
                synchronized (contents) {
                    contents.add(content);
                }
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        // Joining both threads makes the EVENTS list and the contents complete before they are
        // checked.
        for (Thread thread : threads) {
            thread.join();
        }

        // Each "in" is followed by its own "out" before the next "in", so the lock kept the two
        // SlowStep runs from overlapping.
        assertEquals(List.of("in", "out", "in", "out"), SlowStep.EVENTS);
        assertTrue(contents.get(0).getErrorTrace().getExceptions().isEmpty());
        assertTrue(contents.get(1).getErrorTrace().getExceptions().isEmpty());

        // An unknown lock type fails with lock_type_is_null, and the step after it, which would
        // set ran, does not run.
        ProcessContent unknown = run("steps_lock_unknown", "{}");
        assertEquals("lock_type_is_null", lastException(unknown).getSubCode());
        assertNull(unknown.getRequest("ran"));
    }

    @Test
    void cacheSetThenGet() {
        // The record is set into the cache and then read back. It comes back as name plus tag t,
        // both in response.cached and in the default request key outputData.
        ProcessContent content = run("steps_cache", "{\"id\":\"c7\",\"name\":\"bob\"}");
        JSONObject cached = JSON.parseObject("{\"name\":\"bob\",\"tag\":\"t\"}");
        assertEquals(cached, json(content.getResponse().get("cached")));
        assertEquals(cached, json(content.getRequest("outputData")));
    }

    @Test
    void logWritesOnlyWhenItsConditionHolds() {
        // The log output is caught by swapping System.err for an in-memory stream. The finally
        // block restores it even if the run throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            run("steps_log", "{\"name\":\"bob\",\"flag\":1}");
        } finally {
            System.setErr(err);
        }
        String logged = out.toString();
        // With flag set to 1, two log steps write, and the gated one writes nothing.
        assertTrue(logged.contains("steps log hello bob"), logged);
        assertTrue(logged.contains("steps log passed bob"), logged);
        assertFalse(logged.contains("steps log gated"), logged);
    }

    @Test
    void requestModeMustMatchWhenTheProjectAsks() {
        // These contents are built by hand, with no request, so that setRequestMode can be set
        // before execute. The flow answers POST with ok = yes.
        ProcessChain processChain = context.getBean(ProcessChain.class);
        ProcessContent post = new ProcessContent();
        post.setCode("steps_mode");
        post.setRequestMode("POST");
        processChain.execute(post);
        assertEquals("yes", post.getResponse().get("ok"));

        ProcessContent get = new ProcessContent();
        get.setCode("steps_mode");
        get.setRequestMode("GET");
        processChain.execute(get);
        // A GET is refused with METHOD_NOT_ALLOWED before any step writes to the response.
        assertEquals("METHOD_NOT_ALLOWED", lastException(get).getCode());
        assertTrue(get.getResponse().isEmpty());
    }

    @Test
    void retryThatNeverSucceedsFailsTheFlow() {
        // Starting from n = 0, the retry stops at n = 2 still failing with E701. The flow then
        // ends at level 3, and the after step never runs.
        ProcessContent content = run("steps_retry_used_up", "{\"n\":0}");

        assertEquals(2, content.getRequest("n"));
        assertEquals("E701", lastException(content).getCode());
        assertEquals(3, content.getInterruptLevel());
        assertNull(content.getRequest("after"));
    }

    @Test
    void switchOnAnAbsentValueTakesTheDefaultCase() {
        // The switch reads a value that is absent from the empty request, and the default case
        // sets fee to 0 with no error.
        ProcessContent content = run("steps_switch_absent", "{}");

        assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        assertEquals(0, content.getRequest("fee"));
    }

    @Test
    void versionedLoopLeavesTheListItReadsInTemp() {
        // The loop reads its list from order.lines, and sum ends at 6 with no error recorded.
        ProcessContent content = run("steps_loop_param_call", "{\"order\":{\"lines\":[{\"n\":1},{\"n\":2}]},\"sum\":0}");

        assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        assertEquals(6, content.getRequest("sum"));
    }

    @Test
    void lockWaitThatRunsOutIsNotHeld() throws Exception {
        // The lock is taken straight from the context bean, outside any flow, to hold the key
        // steps_busy from another thread.
        LorrorixLock lock = context.getBean("reentrantLockImpl", LorrorixLock.class);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder takes the lock, signals held, and waits for release. Its finally unlocks even
        // when interrupted, so the key is freed.
        Thread holder = new Thread(() -> {
            try {
                lock.lock("steps_busy", null, null, null);
                held.countDown();
                release.await();
            } catch (InterruptedException e) {
                return;
            } finally {
                lock.unLock("steps_busy");
            }
        });
        holder.start();
        // The main thread waits until the holder really owns the lock before it tries to take the
        // lock.
        held.await();
        try {
            // The second argument is the try-lock wait (named tryLockTimeOut in the bean's
            // listing). With "0" the call gives up at once and returns false while the holder
            // keeps the key.
            assertFalse(lock.lock("steps_busy", "0", null, null));
            // the step's own wait runs out as well, and its release of a lock it never took is no failure
            ProcessContent content = run("steps_lock_busy", "{}");
            assertTrue(content.getErrorTrace().getExceptions().isEmpty(), content.getErrorTrace().getExceptions().toString());
        } finally {
            // Releasing and joining in finally frees the key even when an assertion fails, so
            // later tests do not meet a held lock.
            release.countDown();
            holder.join();
        }
    }
}
