/*
 * Sends HTTP requests through one shared JDK HttpClient that uses HTTP/1.1. request and
 * postMultipart prepare a body publisher, and postMultipart first writes a multipart text body
 * with a random boundary. Both then call send, which applies the timeout, headers and
 * Content-Type, blocks for the response, and returns either the raw body or a JSON object of
 * status, headers and parsed body. I/O failures and interruption surface as BizException with
 * SYSTEM_ERROR.
 */
package com.lorrorix.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Http请求工具，基于 JDK 自带的 HttpClient
 *
 * 其它 Http 工具类（HttpRequestUtils、HttpRequestNewUtils）共用这里的发送与 multipart 组装。
 */
public class HttpUtils {

    /**
     * 未指定超时时间时的默认值，单位毫秒
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Built once at class load and reused by every request, so every call shares the same client
     * settings.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * 任意方法的请求
     *
     * @param url          请求地址
     * @param headers      请求头
     * @param body         文本请求体，为 null 时不发送请求体
     * @param method       请求方法，如 GET、POST、PUT
     * @param newStructure 为 true 时返回包含状态码、响应头和响应体的 JSON 对象，否则原样返回响应体
     * @param timeout      超时时间，单位毫秒，为 null 时取默认值
     */
    public static String request(String url, Map<String, String> headers, String body, String method,
                                 boolean newStructure, Integer timeout) {
        // A null body becomes noBody rather than an empty string, so no payload is sent.
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
        return send(method, url, headers, null, publisher, newStructure, timeout);
    }

    /**
     * 以 multipart/form-data 发送 POST，每个字段一个 part
     *
     * @param fields 字段名与字段值；字符串原样发送，其它值以 JSON 文本发送，值为 null 的字段不发送
     */
    static String postMultipart(String url, Map<String, ?> headers, Iterable<? extends Map.Entry<String, ?>> fields,
                                boolean newStructure, Integer timeout) {
        // Dashes are removed from a random UUID to form the boundary. The same string goes into
        // the Content-Type so the receiver can split the parts.
        String boundary = "----LorrorixBoundary" + UUID.randomUUID().toString().replace("-", "");

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> field : fields) {
            Object value = field.getValue();
            // A null value produces no part at all, not an empty one.
            if (value == null) {
                continue;
            }
            // Each part is a delimiter line, a Content-Disposition line naming the field, a blank
            // line, then the value. Strings are sent as they are; other values go through
            // fastjson, so a map {x=1} is sent as {"x":1}.
            sb.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                    .append(value instanceof String ? value : JSON.toJSONString(value)).append("\r\n");
        }
        // The closing delimiter ends in -- and is written even when every field was skipped, which
        // gives a body with no parts.
        sb.append("--").append(boundary).append("--\r\n");

        return send("POST", url, headers, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofString(sb.toString(), StandardCharsets.UTF_8), newStructure, timeout);
    }

    /**
     * 发送请求并按返回格式处理响应
     *
     * @param contentType 不为 null 时作为 Content-Type 请求头
     */
    static String send(String method, String url, Map<String, ?> headers, String contentType,
                       HttpRequest.BodyPublisher body, boolean newStructure, Integer timeout) {
        // URI.create rejects a malformed url with IllegalArgumentException before anything is
        // sent. A null timeout becomes 10000 ms.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(timeout == null ? DEFAULT_TIMEOUT : timeout))
                .method(method, body);

        if (headers != null) {
            // 值为 null 的请求头不发送
            for (Map.Entry<String, ?> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    // Values are turned into text with String.valueOf, so the number 5 is sent as
                    // the header value 5.
                    builder.header(header.getKey(), String.valueOf(header.getValue()));
                }
            }
        }
        if (contentType != null) {
            // postMultipart passes the multipart type with its boundary; the other shown callers
            // pass null.
            builder.header("Content-Type", contentType);
        }

        HttpResponse<String> response;
        try {
            // Blocks until the response arrives or the timeout expires. The body is decoded with
            // the charset the response declares.
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // HttpTimeoutException is an IOException, so a timeout also ends up here as
            // http_request_error.
            throw new BizException(ResultCode.SYSTEM_ERROR, "http_request_error", e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before rethrowing to let callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new BizException(ResultCode.SYSTEM_ERROR, "http_request_interrupted", e);
        }

        // The status is not checked, so a 404 or 500 body is returned just like a 200 body.
        if (!newStructure) {
            return response.body();
        }

        // 新版返回格式：{status, headers, body}，body 是 JSON 时解析，否则为文本
        JSONObject responseHeaders = new JSONObject();
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            // A header with several values is joined into one string; values a and b become a,b.
            responseHeaders.put(header.getKey(), String.join(",", header.getValue()));
        }

        JSONObject result = new JSONObject();
        result.put("status", response.statusCode());
        result.put("headers", responseHeaders);
        result.put("body", parseBody(response.body()));
        return result.toJSONString();
    }

    private static Object parseBody(String body) {
        try {
            // Any JSON value is accepted, so text such as 123 or true becomes a number or a
            // boolean, not only an object or array.
            return JSON.parse(body);
        } catch (JSONException e) {
            // Text that fastjson rejects is kept as it is under body.
            return body;
        }
    }
}
