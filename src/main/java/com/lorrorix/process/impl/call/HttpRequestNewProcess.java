/*
 * Performs an HTTP call from a step's configuration with a per-step timeout and stores the reply
 * as a JSON object in the process context. The url is resolved for variables and extended with
 * encoded query params, and headers pass through as an object map. For POST, bodyType picks the
 * body: the body inputs as JSON, the same inputs as multipart form data, or a context value named
 * by bodyValue. Multipart bodies go to the HttpRequestNewUtils overload matching their type and
 * other POSTs send a JSON string. Every non-POST type is sent with httpGet.
 */
package com.lorrorix.process.impl.call;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.HttpRequestNewUtils;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HttpRequestNewProcess implements IProcess {

    protected Logger LOGGER = LoggerFactory.getLogger(HttpRequestNewProcess.class);

    @Resource
    protected OutputUtil outputUtil;

    @Resource
    protected InputUtil inputUtil;

    @Resource
    private IVariableUtil variableUtil;

    @Resource
    private ProcessConfUtil processConfUtil;

    //默认的超时时间，可以在配置中修改
    @Value("${lorrorix.http.timeout:10000}")
    private Integer callTimeout;


    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, "url");
        String url = variableUtil.calVarInConf(content, "url");

        // Resolved once and passed to every request branch below.
        Integer timeout = getTimeout(content);

        String requestType = content.getStepConfString("type");
        if (StringUtil.isBlank(requestType)) {
            requestType = "GET";    //默认为GET请求
        }

        // 查询参数
        Map<String, Object> params = inputUtil.getHandleObject(content, "params");

        if (params != null && params.size() > 0) {
            url = appendUrl(url, params);
        }

        // Values are passed as given, neither turned into strings nor filtered for null.
        Map<String, Object> headersMap = inputUtil.getHandleObject(content, "headers");
        String body = null; // 非POST请求
        String response = null;

        LOGGER.debug("exec http, url:【{}】, type:【{}】", url, requestType);
        if ("POST".equals(requestType)) {

            // Content-Type defaults to application/json only when unset, so a multipart header
            // supplied as input still reaches the multipart branch even with bodyType map.
            if (headersMap == null) {
                headersMap = new HashMap<>();
                headersMap.put("Content-Type", "application/json");//默认为JSON请求
            } else if (!headersMap.containsKey("Content-Type")) {
                headersMap.put("Content-Type", "application/json");//默认为JSON请求
            }

            String bodyType = content.getStepConfString("bodyType");  //map(默认)、formData，其他类型从 bodyValue 变量取值
            LOGGER.debug("exec http, bodyType:【{}】", bodyType);

            Object bodyJson = null;
            // A blank bodyType or "map" builds the body from the "body" inputs as a JSON object,
            // an empty one when there are no body inputs.
            if (StringUtil.isBlank(bodyType) || bodyType.equals("map")) { // 默认方式
                Map<String, Object> bodyMap = inputUtil.getHandleObject(content, "body");
                bodyJson = bodyMap == null ? new JSONObject() : new JSONObject(bodyMap);
                body = JSON.toJSONString(bodyJson);

            } else if (bodyType.equals("formData")) {
                // Overrides any given Content-Type, so the multipart branch below is always taken
                // for formData.
                headersMap.put("Content-Type", "multipart/form-data");

                Map<String, Object> bodyMap = inputUtil.getHandleObject(content, "body");
                bodyJson = bodyMap == null ? new JSONObject() : new JSONObject(bodyMap);
                body = JSON.toJSONString(bodyJson);

            } else {

                // bodyValue is resolved for variables to a key, and the body is the context value
                // stored under that key.
                String key = variableUtil.calVarInConf(content, "bodyValue");

                bodyJson = content.getValue(key);

                body = JSON.toJSONString(bodyJson);
            }

            // String.valueOf lets a non-string header value still be checked.
            String contentType = String.valueOf(headersMap.get("Content-Type"));
            if (contentType.indexOf("multipart/form-data") != -1) {

                // Dropped from the map that is sent, so the multipart call receives only the other
                // headers.
                headersMap.remove("Content-Type");
                // JSONObject is checked before Map because fastjson's JSONObject is itself a Map;
                // each goes to its own overload.
                if (bodyJson instanceof JSONObject) {
                    response = HttpRequestNewUtils.httpPost(url, headersMap, (JSONObject) bodyJson, true, timeout);

                } else if (bodyJson instanceof Map) {
                    response = HttpRequestNewUtils.httpPost(url, headersMap, (Map<String, Object>) bodyJson, true, timeout);

                } else {
                    // Any other body is cast to a List and sent with the raw bodyValue config, not
                    // the variable-resolved key used above.
                    String key = content.getStepConf().getString("bodyValue");

                    response = HttpRequestNewUtils.httpPost(url, headersMap, (List<Object>) bodyJson, key, true, timeout);
                }

            } else {
                response = HttpRequestNewUtils.httpPost(url, headersMap, body, true, timeout);
            }
        } else {
            // Any type other than exactly POST, such as PUT, is sent as a GET with no body.
            response = HttpRequestNewUtils.httpGet(url, headersMap, true, timeout);
        }

        LOGGER.debug("exec http, response:【{}】", response);
        if (StringUtil.isBlank(response)) {
            throw new BizException(ResultCode.SYSTEM_ERROR, "http_response_is_null");
        }

        // The reply must be JSON object text; it is stored with outputData as the default return
        // key.
        JSONObject result = JSONObject.parseObject(response);

        outputUtil.setDefaultReturnKey(content, "outputData");
        outputUtil.putData(content, result);

    }

    // 在url后添加参数
    private String appendUrl(String url, Map<String, Object> params) throws BizException {
        String firstStr = "?";
        if (url.indexOf("?") != -1) {
            firstStr = "&";

        }

        StringBuilder sb = new StringBuilder(url);

        int index = 0;
        for (Map.Entry<String, Object> aMap : params.entrySet()) {

            if (index == 0) sb.append(firstStr);
            else sb.append("&");

            try {
                sb.append(aMap.getKey()).append("=")
                        .append(URLEncoder.encode(aMap.getValue().toString(), "UTF-8"));
                index++;
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("http url error, params:【{}】", JSONObject.toJSONString(params), e);
                throw new BizException(ResultCode.CONF_ERROR, "http url encodde 异常");
            }
        }

        return sb.toString();
    }

    /**
     * 处理步骤名称
     */
    @Override
    public String getName() {
        return "httpRequestNewProcess";
    }

    /**
     * 指定超时时长 单位毫秒
     */
    private Integer getTimeout(ProcessContent content) {
        //添加支持变量/编码转义
        String timeoutStr = variableUtil.calVarInConf(content, "timeout");

        // A blank or non-numeric timeout falls back to lorrorix.http.timeout, which is 10000 ms
        // unless configured.
        if (StringUtil.isNotBlank(timeoutStr) && NumberUtils.isNumber(timeoutStr)) {
            // Example: "3000" gives 3000 ms, while "" or "abc" falls back to callTimeout.
            return Integer.valueOf(timeoutStr);
        }
        return callTimeout;
    }

    /**
     * Sends a fixed POST to a fixed address with a 1000 ms timeout and prints the reply; process
     * never calls it.
     */
    public static void main(String[] args) throws BizException, IOException {
        String url = "http://api.example/productCircle/getDetailOut";

        Map<String, Object> headers = new HashMap<>();

        JSONObject body = new JSONObject();
        body.put("id", "101508");
        body.put("circleId", "10");

        String s = HttpRequestNewUtils.httpPost(url, headers, body, 1000);
        System.out.println(s);

    }
}
