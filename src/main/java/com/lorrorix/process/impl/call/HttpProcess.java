/*
 * Performs an HTTP call described by a step's configuration and stores the response in the process
 * context. The url is resolved for variables and extended with encoded query params, and headers
 * become string values. A POST gets a JSON body built from the body inputs, with Content-Type
 * defaulting to application/json. Multipart POSTs go through HttpRequestUtils and every other
 * request through HttpUtils. The reply is stored as a parsed JSON object under outputData, or in
 * the older format as parsed JSON or raw text.
 */
package com.lorrorix.process.impl.call;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.HttpRequestUtils;
import com.lorrorix.common.util.HttpUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.ConfUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 
 * Http请求
 *
 */
@Service
@Deprecated
public class HttpProcess implements IProcess {

    protected Logger log = LoggerFactory.getLogger(HttpProcess.class);

    @Resource
    protected OutputUtil outputUtil;

    @Resource
    protected InputUtil inputUtil;

    @Resource
    private VariableUtil variableUtil;

    @Resource
    private ProcessConfUtil processConfUtil;

    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, "url");
        String url = variableUtil.calVarInConf(content, "url");
        String type = content.getStepConfString("type");
        if (StringUtil.isBlank(type)) {
            // The comparison below is case-sensitive, so any value other than exactly POST,
            // including post, takes the non-POST branch with no body.
            type = "GET"; //默认为GET请求
        }

        // 查询参数
        Map<String, Object> params = inputUtil.getHandleObject(content, "params");

        if (params != null && params.size() > 0) {
            url = appendUrl(url, params);
        }

        Map<String, String> headersMap = null;

        Map<String, Object> headers = inputUtil.getHandleObject(content, "headers");

        // 支持header key value都是变量
        if (headers != null && headers.size() > 0) {
            headersMap = new HashMap<>();
            for (Map.Entry<String, Object> aMap : headers.entrySet()) {
                Object value = aMap.getValue();
                // Null header values are dropped; the rest become strings, e.g. 5 becomes "5".
                if (value == null) {
                    continue;
                }
                headersMap.put(aMap.getKey(), value + "");
            }
        }

        String body = null; // 非POST请求
        String response = null;

        if ("POST".equals(type)) {
            Map<String, Object> bodyMap = inputUtil.getHandleObject(content, "body");
            // No body inputs send an empty object.
            JSONObject bodyJson = bodyMap == null ? new JSONObject() : new JSONObject(bodyMap);
            body = bodyJson.toJSONString();

            // Content-Type is added only if the caller set none, so an explicit multipart header
            // reaches the check below.
            if (headersMap == null) {
                headersMap = new HashMap<>();
                headersMap.put("Content-Type", "application/json"); //默认为JSON请求
            } else if (!headersMap.containsKey("Content-Type")) {
                headersMap.put("Content-Type", "application/json"); //默认为JSON请求
            }

            if (headersMap.get("Content-Type").indexOf("multipart/form-data") != -1) {

                // Removes Content-Type from the input headers map, which is the map passed on here
                // rather than headersMap; the body goes as the JSON object, not the serialized
                // string.
                headers.remove("Content-Type");
                response = HttpRequestUtils.httpPost(url, headers, bodyJson, ConfUtil.isReturnNewHttpStructure(content),
                        null);

            } else {

                response = HttpUtils.request(url, headersMap, body, type, ConfUtil.isReturnNewHttpStructure(content),
                        null);
            }

        } else {
            // type is passed through as the method, e.g. GET, and headersMap stays null when no
            // non-null headers were given.
            response = HttpUtils.request(url, headersMap, body, type, ConfUtil.isReturnNewHttpStructure(content), null);
        }

        if (StringUtil.isBlank(response)) {
            // A blank response is turned into an error instead of being stored.
            throw new BizException(ResultCode.RESULT_IS_NULL, "http_result_is_null");
        }

        // 兼容老版本http返回格式
        if (ConfUtil.isReturnNewHttpStructure(content)) {
            // In the newer format the reply must be JSON object text, stored with outputData as
            // the default return key.
            JSONObject result = JSONObject.parseObject(response);
            outputUtil.setDefaultReturnKey(content, "outputData");
            outputUtil.putData(content, result);

        } else {// 旧版本返回格式，按原样处理返回数据
            try {
                // Stores whatever JSON value the text holds; text that is not JSON raises
                // JSONException and is stored as the raw string.
                Object data = JSON.parse(response);

                outputUtil.handleAndPutData(content, data);
            } catch (JSONException e) {
                outputUtil.handleAndPutData(content, response);
            }
        }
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

            if (index == 0) {
                sb.append(firstStr);
            } else {
                sb.append("&");
            }

            try {
                sb.append(aMap.getKey()).append("=")
                        .append(URLEncoder.encode(aMap.getValue().toString(), "UTF-8"));
                index++;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new BizException(ResultCode.PARAM_IS_ERROR, "http url encodde 异常");
            }
        }

        return sb.toString();
    }

    @Override
    public String getName() {
        return "httpProcess";
    }

    /**
     * Sends a fixed POST to a fixed address and prints the reply; process never calls it.
     */
    public static void main(String[] args) throws BizException, IOException {
        String url = "http://api.example/productCircle/getDetailOut";

        Map<String, Object> headers = new HashMap<>();

        JSONObject body = new JSONObject();
        body.put("id", "101508");
        body.put("circleId", "10");

        String s = HttpRequestUtils.httpPost(url, headers, body, null);
        System.out.println(s);

    }

}
