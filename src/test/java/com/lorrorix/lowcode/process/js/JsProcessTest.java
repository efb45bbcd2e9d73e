/*
 * Runs JavaScript flow steps end to end and checks what each script leaves in the request and
 * response maps. The Spring context is built once from the flow definitions under
 * src/test/resources/flows. Each test passes a flow code and a JSON request to run, which hands
 * them to FlowExample.run and returns the ProcessContent to inspect. Three nested components
 * supply named functions, and the js_fun and js_fun_error checks match what they return or throw.
 * The script parser and JsService are also called directly, without a flow.
 */
package com.lorrorix.lowcode.process.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.fun.ICustomFunction;
import com.lorrorix.fun.IFunction;
import com.lorrorix.fun.domain.FunctionContent;
import com.lorrorix.lowcode.ecmascript.ManateeeScriptParser;
import com.lorrorix.process.domain.ProcessContent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

class JsProcessTest {

    /**
     * Shared by every test in the class: it is built before the first test and closed after the
     * last, so no test may close or replace it.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // The relative path is resolved against the working directory the tests run from.
        context = FlowExample.createContext(Paths.get("src/test/resources/flows"));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * A failing step does not throw here; js_error's failure is read from the returned content
     * instead.
     */
    private static ProcessContent run(String code, String request) {
        return FlowExample.run(context, code, JSON.parseObject(request));
    }

    @Test
    void scriptGlobalsGoToRequestAndToResponseWhenValueToIsResponse() {
        // With price 2 and qty 3 the expected values are total 6 and shown 7. They are compared
        // through Number.doubleValue so the check holds whatever Number subtype comes back.
        ProcessContent content = run("js_globals", "{\"price\": 2, \"qty\": 3}");

        assertNull(content.getException());
        assertEquals(6.0, ((Number) content.getRequest().get("total")).doubleValue());
        assertEquals(7.0, ((Number) content.getRequest().get("shown")).doubleValue());
        // Only some script globals are copied: tmp stays out of the request, and shown reaches the
        // response while total does not.
        assertFalse(content.getRequest().containsKey("tmp"));
        assertEquals(7.0, ((Number) content.getResponse().get("shown")).doubleValue());
        assertFalse(content.getResponse().containsKey("total"));
    }

    @Test
    void scriptErrorFailsTheStepWithBizException() {
        ProcessContent content = run("js_error", "{}");
        // The failing script is recorded as the step exception, with the script engine's
        // ScriptException as its cause.
        assertInstanceOf(ScriptException.class, content.getException().getCause());

        // A business error thrown by a function the script calls reaches the flow as it is.
        content = run("js_fun_error", "{}");
        assertEquals("js_test_fail", content.getException().getSubCode());
    }

    @Test
    void batchModeChangesEveryElementOfTheList() {
        // Each element is handled on its own: 2*3 gives 6 for the first and 1*5 gives 5 for the
        // second, matching price times qty.
        ProcessContent content = run("js_batch", "{\"items\": [{\"price\": 2, \"qty\": 3}, {\"price\": 1, \"qty\": 5}]}");

        List<?> items = (List<?>) content.getResponse().get("items");
        assertEquals(6.0, ((Number) ((Map<?, ?>) items.get(0)).get("amount")).doubleValue());
        assertEquals(5.0, ((Number) ((Map<?, ?>) items.get(1)).get("amount")).doubleValue());
        // row is left in the response, but the per-element _this binding is removed once the batch
        // ends.
        assertTrue(content.getResponse().containsKey("row"));
        assertFalse(content.getResponse().containsKey("_this"));
    }

    @Test
    void scriptCallsRegisteredAndCustomFunctions() {
        ProcessContent content = run("js_fun", "{\"name\": \"a\"}");

        assertNull(content.getException());
        // JoinFunction turns each parameter into text with String.valueOf, so a missing argument
        // shows as null: "a", 2 and null give a|2|null. twice is the 42 that TwiceFunction
        // returns, so its parameter's int value is 21.
        assertEquals("a|2|null", content.getResponse().get("joined"));
        assertEquals(42, ((Number) content.getResponse().get("twice")).intValue());
    }

    @Test
    void breakpointsLogTheVariablesOfTheirLinesInDebugMode() {
        // System.err is swapped for an in-memory stream to capture the debug log. The original is
        // restored in finally so a failing run does not leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flush is on so each println reaches the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            run("js_debug", "{\"tempContext\": {\"debug\": true}}");
        } finally {
            System.setErr(err);
        }
        String text = new String(log.toByteArray(), StandardCharsets.UTF_8);

        assertTrue(text.contains("【dbg】第【2】行 - b("), text);
        assertTrue(text.contains("【dbg】第【3】行 - c(") && text.contains(";b("), text);
        assertFalse(text.contains("k("), text);
    }

    @Test
    void parserGivesTheNamesALineCanReference() {
        // Member names after a dot (y), string literals ('q') and the trailing // comment are
        // dropped, leaving x, foo and bar in order of appearance.
        assertEquals(Arrays.asList("x", "foo", "bar"), ManateeeScriptParser.parseVariableNames("x.y = foo(bar, 'q') // c"));
        // Names inside the function literal are not reported, neither its parameter p nor the q it
        // reads; only f and g are.
        assertEquals(Arrays.asList("f", "g"), ManateeeScriptParser.parseVariableNames("var f = function (p) { return p + q; }; g(f);"));
        // A line that only opens a block yields an empty list rather than the condition variable
        // a.
        assertTrue(ManateeeScriptParser.parseVariableNames("if (a) {").isEmpty());
    }

    @Test
    void jsAutoCreatRunsTheCodeHeldInAVariable() {
        JSONObject request = new JSONObject();
        // The script text declares an object, a number, a function and a Java object made through
        // Java.type.
        request.put("codeVar", "var o = {a: 1}; var n = 2; function f() {}"
                + " var d = new (Java.type('com.lorrorix.lowcode.process.js.ManteeJsDict'))();");
        ProcessContent content = FlowExample.run(context, "js_auto", request);

        assertNull(content.getException());
        // Plain globals come back in the request: the object literal as a JSONObject and the
        // number as a Number. The function f is not copied, and the Java object's key d is present
        // with a null value.
        assertEquals(1, ((JSONObject) content.getRequest().get("o")).getIntValue("a"));
        assertEquals(2, ((Number) content.getRequest().get("n")).intValue());
        assertFalse(content.getRequest().containsKey("f"));
        assertTrue(content.getRequest().containsKey("d"));
        assertNull(content.getRequest().get("d"));
    }

    @Test
    void jsServiceReturnsTheScriptGlobals() throws BizException {
        ProcessContent content = new ProcessContent();
        content.setRequest(JSON.parseObject("{\"t\": \"x\"}"));

        // The code is evaluated against the request, so t resolves to the request's "x", and the
        // script globals come back as a map.
        Map<String, Object> conf = context.getBean(JsService.class)
                .getHandleMapConf(content, "var h = {type: t}; var n = 1; function f() {}");

        // Only h and n come back; the function f is left out.
        assertEquals(JSON.parseObject("{\"h\": {\"type\": \"x\"}, \"n\": 1}"), new JSONObject(conf));
        // Blank code gives null rather than an empty map.
        assertNull(context.getBean(JsService.class).getHandleMapConf(content, " "));
    }

    /**
     * 测试函数：参数以|连接
     */
    @Component
    static class JoinFunction implements IFunction {
        /**
         * Every parameter is turned into text with String.valueOf, so null elements print as null,
         * and the pieces are joined with | in list order; an empty parameter list gives an empty
         * string.
         */
        @Override
        public Object doFunction(FunctionContent content) {
            return content.getParameters().stream().map(String::valueOf).collect(Collectors.joining("|"));
        }

        @Override
        public String getName() {
            return "jsTestJoin";
        }
    }

    /**
     * 测试自定义函数：参数乘2
     */
    @Component
    static class TwiceFunction implements ICustomFunction {
        /**
         * Reads the single parameter as a Number and doubles its int value, so 21 gives 42 and 2.5
         * gives 4 after truncation.
         */
        @Override
        public Object doFunction(FunctionContent content) {
            return ((Number) content.getParameter()).intValue() * 2;
        }

        @Override
        public String getName() {
            return "jsTestTwice";
        }

        @Override
        public String getDesc() {
            return "twice";
        }

        @Override
        public String getExample() {
            return "jsTestTwice(1)";
        }

        @Override
        public String getTitle() {
            return "twice";
        }

        @Override
        public String getType() {
            return "jsTest";
        }
    }

    /**
     * 测试自定义函数：抛出业务异常
     */
    @Component
    static class FailFunction implements ICustomFunction {
        /**
         * The BizException is wrapped in a RuntimeException, yet js_fun_error expects js_test_fail
         * as the sub-code of the recorded exception, so the wrapper must not hide it.
         */
        @Override
        public Object doFunction(FunctionContent content) {
            throw new RuntimeException(new BizException(ResultCode.PARAM_IS_ERROR, "js_test_fail"));
        }

        @Override
        public String getName() {
            return "jsTestFail";
        }

        @Override
        public String getDesc() {
            return "fail";
        }

        @Override
        public String getExample() {
            return "jsTestFail()";
        }

        @Override
        public String getTitle() {
            return "fail";
        }

        @Override
        public String getType() {
            return "jsTest";
        }
    }
}
