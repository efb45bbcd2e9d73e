package com.lorrorix.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * multipart/form-data 方式的 POST 请求
 */
public class HttpRequestUtils {

    /**
     * 以 multipart/form-data 发送 JSON 对象的各个字段
     *
     * @param newStructure 为 true 时返回包含状态码、响应头和响应体的 JSON 对象，否则原样返回响应体
     * @param timeout      超时时间，单位毫秒，为 null 时取默认值
     */
    public static String httpPost(String url, Map<String, Object> headers, JSONObject body, boolean newStructure,
                                  Integer timeout) {
        return HttpUtils.postMultipart(url, headers, body.entrySet(), newStructure, timeout);
    }

    /**
     * 同上，原样返回响应体
     */
    public static String httpPost(String url, Map<String, Object> headers, JSONObject body, Integer timeout) {
        return httpPost(url, headers, body, false, timeout);
    }
}
