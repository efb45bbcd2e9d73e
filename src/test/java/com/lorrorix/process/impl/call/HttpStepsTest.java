/*
 * Starts a JDK HttpServer on a free loopback port and builds the flow context once. Each test runs
 * a flow whose request carries that server's base URL, then reads back what the server echoed, as
 * the flow stored it in request keys. The answer method is the only handler and picks its reply by
 * path. The server and the context are stopped after all tests.
 */
package com.lorrorix.process.impl.call;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.example.FlowExample;
import com.lorrorix.process.domain.ProcessContent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * httpProcess and httpRequestNewProcess against a loopback server that echoes what it received:
 * /echo answers {method, query, token, contentType, body}, /text answers "hello", /empty answers
 * nothing and /slow echoes after one second.
 */
class HttpStepsTest {

    private static HttpServer server;
    private static ConfigurableApplicationContext ctx;
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port. The real port is read back after start to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests on separate threads, so the one-second /slow reply does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // The root context "/" matches every path, so answer handles all of them.
        server.createContext("/", HttpStepsTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ctx = FlowExample.createContext(Paths.get("src/test/resources/flows"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        ctx.close();
    }

    /**
     * Reads the whole request body as UTF-8 before choosing a reply. /empty gets no bytes and
     * /text gets hello. Every other path gets a JSON echo, which /slow sends only after a
     * one-second sleep.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        if ("/empty".equals(path)) {
            reply = "";
        } else if ("/text".equals(path)) {
            reply = "hello";
        } else {
            if ("/slow".equals(path)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the echo is still sent.
                    Thread.currentThread().interrupt();
                }
            }
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            // The raw query keeps the encoding as sent, so a test can see a space arrive as a plus
            // sign.
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("body", received);
            reply = echo.toJSONString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // In HttpServer a length of 0 means a chunked body and -1 means no body, so an empty reply
        // is sent with -1.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The request always gets base, followed by keyValues read as key, value pairs. An odd count
     * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    private static ProcessContent run(String code, Object... keyValues) {
        Map<String, Object> request = new HashMap<>();
        request.put("base", base);
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        return FlowExample.run(ctx, code, request);
    }

    private static JSONObject requestJson(ProcessContent content, String key) {
        return (JSONObject) JSONObject.toJSON(content.getRequest().get(key));
    }

    @Test
    void httpProcessGetAppendsParamsAndSendsHeaders() {
        // The value "c d" must arrive form-encoded as c+d, after the flow's own x=1, with the
        // X-Token header set.
        ProcessContent content = run("http_get", "word", "c d");

        JSONObject got = requestJson(content, "got");
        assertEquals("GET", got.getString("method"));
        assertEquals("x=1&q=c+d", got.getString("query"));
        assertEquals("tok-1", got.getString("token"));
    }

    @Test
    void httpProcessPostsJsonAndMultipartBodies() {
        ProcessContent content = run("http_post", "who", "bob");

        JSONObject json = requestJson(content, "json");
        assertEquals("application/json", json.getString("contentType"));
        // Both bodies are parsed before comparison, so key order does not matter.
        assertEquals(JSONObject.parseObject("{\"name\":\"bob\",\"n\":2}"), JSONObject.parseObject(json.getString("body")));

        JSONObject multi = requestJson(content, "multi");
        assertTrue(multi.getString("contentType").startsWith("multipart/form-data; boundary="));
        // A multipart part uses CRLF line ends, and this one checks that field a holds bob.
        assertTrue(multi.getString("body").contains("Content-Disposition: form-data; name=\"a\"\r\n\r\nbob\r\n"));
    }

    @Test
    void httpProcessOldStructureMapsJsonAndTextReplies() {
        // In the old structure, the JSON reply is mapped to m and the plain-text reply to t.
        ProcessContent content = run("http_reply");

        assertEquals("GET", requestJson(content, "mapped").getString("m"));
        assertEquals("hello", requestJson(content, "txt").getString("t"));
    }

    @Test
    void httpProcessFailsOnEmptyReply() {
        ProcessContent content = run("http_empty");

        // An empty reply fails the step with RESULT_IS_NULL and sub-code http_result_is_null, so
        // got is never written.
        BizException e = (BizException) content.getException();
        assertEquals(ResultCode.RESULT_IS_NULL.getCode(), e.getCode());
        assertEquals("http_result_is_null", e.getSubCode());
        assertNull(content.getRequest().get("got"));
    }

    @Test
    void httpRequestNewProcessSendsEachBodyKind() {
        // The request carries a map under payload and a list under items, so the flow can send
        // bodies taken from variables.
        ProcessContent content = run("http_new", "who", "bob",
                "payload", JSONObject.parseObject("{\"k\":\"v\"}"), "items", Arrays.asList("p", "q"));

        // GET: the new structure under the default key outputData
        JSONObject get = requestJson(content, "outputData");
        // The new structure stores status, headers and the parsed body under the default key.
        assertEquals(200, get.getIntValue("status"));
        assertTrue(get.getJSONObject("headers").containsKey("content-length"));
        assertEquals("tok-1", get.getJSONObject("body").getString("token"));

        JSONObject mapBody = requestJson(content, "mapBody").getJSONObject("body");
        assertEquals("application/json", mapBody.getString("contentType"));
        assertEquals("{\"n\":2}", mapBody.getString("body"));

        JSONObject form = requestJson(content, "form").getJSONObject("body");
        assertTrue(form.getString("contentType").startsWith("multipart/form-data; boundary="));
        assertTrue(form.getString("body").contains("name=\"a\"\r\n\r\nbob\r\n"));

        assertEquals("{\"k\":\"v\"}", requestJson(content, "fromVar").getJSONObject("body").getString("body"));

        String listBody = requestJson(content, "fromList").getJSONObject("body").getString("body");
        // The list becomes one multipart part per element, each with the same field name, items.
        assertTrue(listBody.contains("name=\"items\"\r\n\r\np\r\n"));
        assertTrue(listBody.contains("name=\"items\"\r\n\r\nq\r\n"));
    }

    @Test
    void httpRequestNewProcessTimeoutApplies() {
        // "300" ms is shorter than /slow's one-second delay, so the call fails as
        // http_request_error. With 5000 ms the same flow succeeds with status 200.
        ProcessContent slow = run("http_timeout", "ms", "300");
        BizException e = (BizException) slow.getException();
        assertEquals(ResultCode.SYSTEM_ERROR.getCode(), e.getCode());
        assertEquals("http_request_error", e.getSubCode());
        assertNull(slow.getRequest().get("got"));

        ProcessContent patient = run("http_timeout", "ms", "5000");
        assertNull(patient.getException());
        assertEquals(200, requestJson(patient, "got").getIntValue("status"));
    }

    @Test
    void postWithoutBodyInputsSendsAnEmptyBody() {
        ProcessContent content = run("http_post_without_body");

        // With no body inputs, the JSON bodies go out as {} and the multipart body as a form with
        // no parts.
        assertNull(content.getException());
        JSONObject old = requestJson(content, "old");
        assertEquals("application/json", old.getString("contentType"));
        assertEquals("{}", old.getString("body"));

        assertEquals("{}", requestJson(content, "map").getJSONObject("body").getString("body"));

        JSONObject form = requestJson(content, "form").getJSONObject("body");
        assertTrue(form.getString("contentType").startsWith("multipart/form-data; boundary="));
        assertFalse(form.getString("body").contains("Content-Disposition"));
    }
}
