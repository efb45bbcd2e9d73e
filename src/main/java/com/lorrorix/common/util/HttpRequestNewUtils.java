/*
 * Overloads that turn each kind of request body into one call on HttpUtils. GET sends no body.
 * JSON objects, maps and lists become multipart parts through postMultipart, and plain text goes
 * out through send as a UTF-8 string. Timeout defaulting, header handling and the response shape
 * are all decided in HttpUtils.
 */
package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Http请求工具，GET 与各种请求体的 POST
 *
 * newStructure 为 true 时返回包含状态码、响应头和响应体的 JSON 对象，否则原样返回响应体；
 * timeout 单位毫秒，为 null 时取默认值。
 */
public class HttpRequestNewUtils {

    public static String httpGet(String url, Map<String, Object> headers, boolean newStructure, Integer timeout) {
        // Headers whose value is null are left out by send.
        return HttpUtils.send("GET", url, headers, null, HttpRequest.BodyPublishers.noBody(), newStructure, timeout);
    }

    /**
     * JSON 对象请求体，各字段以 multipart/form-data 发送
     */
    public static String httpPost(String url, Map<String, Object> headers, JSONObject body, boolean newStructure,
                                  Integer timeout) {
        // Fields whose value is null produce no part.
        return HttpUtils.postMultipart(url, headers, body.entrySet(), newStructure, timeout);
    }

    /**
     * 同上，原样返回响应体
     */
    public static String httpPost(String url, Map<String, Object> headers, JSONObject body, int timeout) {
        // The int timeout is boxed and never null, so this overload never falls back to the
        // default timeout.
        return httpPost(url, headers, body, false, timeout);
    }

    /**
     * Map 请求体，各字段以 multipart/form-data 发送
     */
    public static String httpPost(String url, Map<String, Object> headers, Map<String, Object> body,
                                  boolean newStructure, Integer timeout) {
        return HttpUtils.postMultipart(url, headers, body.entrySet(), newStructure, timeout);
    }

    /**
     * List 请求体，以 multipart/form-data 发送，每个元素一个 part，字段名都为 key
     */
    public static String httpPost(String url, Map<String, Object> headers, List<Object> body, String key,
                                  boolean newStructure, Integer timeout) {
        // Each element becomes its own entry under the same key. For example, key files and
        // elements [a, b] give two parts, both named files. Null elements are dropped later by
        // postMultipart.
        List<Map.Entry<String, Object>> fields = body.stream()
                .map(value -> new AbstractMap.SimpleEntry<>(key, value))
                .collect(Collectors.toList());
        return HttpUtils.postMultipart(url, headers, fields, newStructure, timeout);
    }

    /**
     * 文本请求体，原样发送，Content-Type 取自请求头
     */
    public static String httpPost(String url, Map<String, Object> headers, String body, boolean newStructure,
                                  Integer timeout) {
        // send receives no content type here, so the only Content-Type is whatever the caller put
        // in headers.
        return HttpUtils.send("POST", url, headers, null,
                HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8), newStructure, timeout);
    }
}
