package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.process.util.ErrorTraceUtil;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The context's rules that flows rest on: how a failure is recorded, and where a path is read.
 */
class ProcessContentFlowTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void createContext() {
        context = FlowExample.createContext(Paths.get("src/test/resources/flows"));
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * A runtime error of a step nested in a branch is recorded once, as SYSTEM_ERROR with the
     * error as its cause and the failing step's name and title; it stays the content's
     * exception after the trace's current one is rendered.
     */
    @Test
    void recordsAForeignFailureOnceAsSystemErrorOfItsStep() {
        ProcessContent content = FlowExample.run(context, "domain_wrap",
                JSON.parseObject("{\"notAList\":\"text\",\"tempContext\":{\"showErrorStack\":true}}"));

        assertEquals(3, content.getInterruptLevel());
        assertEquals(new JSONObject(), new JSONObject(content.getResponse()));
        List<BizException> exceptions = content.getErrorTrace().getExceptions();
        assertEquals(1, exceptions.size(), exceptions.toString());
        BizException exception = exceptions.get(0);
        assertEquals(ResultCode.SYSTEM_ERROR.getCode(), exception.getCode());
        assertInstanceOf(ClassCastException.class, exception.getCause());
        assertEquals("jsProcess", exception.getStepName());
        assertEquals("batch over text", exception.getStepTitle());

        JSONObject trace = ErrorTraceUtil.getErrorTrace(content);
        assertEquals(ClassCastException.class.getName(), trace.getJSONObject("error").getString("exceptionName"));
        assertNull(content.getErrorTrace().getException());
        assertSame(exception, content.getException());
    }

    /**
     * A path whose root is both a temp variable and a request key is read from temp.
     */
    @Test
    void readsTempBeforeRequest() {
        ProcessContent content = FlowExample.run(context, "domain_shadow", JSON.parseObject("{\"loop\":{\"i\":9}}"));

        assertEquals(JSON.parseObject("{\"from\":\"temp\"}"), new JSONObject(content.getResponse()));
    }
}
