/*
 * Converts the BizExceptions recorded on a ProcessContent's error trace into JSON objects that
 * describe the failing step and its result codes. getErrorTrace handles the single recorded
 * exception and getErrorTraces handles each exception in the list. Both go through
 * exception2ErrorTrace, which takes the step fields from the exception and falls back to the
 * current step for id and title. The request/response context and, for system errors, the cause's
 * stack frames are added only when isShowErrorStack allows it. For module-process steps a module
 * editor link is derived and written back onto the exception.
 */
package com.lorrorix.process.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.ResultTrace;
import com.lorrorix.common.exception.BizException;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorTraceUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorTraceUtil.class);

    /**
     * Yields null when no single exception is recorded, because exception2ErrorTrace returns null
     * for a null exception.
     */
    public static JSONObject getErrorTrace(ProcessContent content){
        BizException bizException = content.getErrorTrace().getException();
        return exception2ErrorTrace(content, bizException);
    }

    /**
     * A missing list gives an empty array rather than null.
     */
    public static JSONArray getErrorTraces(ProcessContent content){
        JSONArray trace = new JSONArray();

        List<BizException> bizExceptions = content.getErrorTrace().getExceptions();
        if(bizExceptions == null){
            return trace;
        }

        for(BizException exception : bizExceptions){
            trace.add(exception2ErrorTrace(content, exception));
        }

        return trace;
    }

    /**
     * Returns null for a null exception. Otherwise it first clears the error trace's current
     * exception via setThisException(null), so each call also changes the content.
     */
    private static JSONObject exception2ErrorTrace(ProcessContent content, BizException bizException) {
        if(bizException != null){
            content.getErrorTrace().setThisException(null);

            Map response = content.getResponse();
            JSONObject result = new JSONObject();
            JSONObject context;
            JSONObject error;
            String stepName;
            String id;
            String title;
            Step step =content.getStep();

            stepName = getStepName(bizException);
            if(stepName!=null){
                result.put("name", stepName);
            }
            id = getId(bizException,step);
            if(id!=null){
                result.put("id", id);
            }
            title = getStepTitle(bizException,step);
            if(title !=null){
                result.put("title", title);
            }
            if (StrUtil.isNotBlank(bizException.getExecutePath())) {
                result.put("executePath", bizException.getExecutePath());
            }


            // A link already stored on the exception is reused; a newly derived link is stored
            // back, so converting the same exception again skips the bean lookup.
            if (StrUtil.isBlank(bizException.getErrorModuleUrl())) {
                String errorModuleUrl = getErrorModuleUrl(content, step);
                if (StrUtil.isNotBlank(errorModuleUrl)) {
                    bizException.setErrorModuleUrl(errorModuleUrl);
                    result.put("errorModuleUrl", errorModuleUrl);
                }
            } else {
                result.put("errorModuleUrl", bizException.getErrorModuleUrl());
            }

            context = new JSONObject();
            error = new JSONObject();
            if(stepName!=null){
                error.put("step", stepName);
            }
            error.put("resultCode",bizException.getCode());
            // A blank or null sub-code falls back to the exception message.
            error.put("resultSubCode", StringUtils.isNotBlank(bizException.getSubCode()) ? bizException.getSubCode() : bizException.getMessage());


            ResultTrace resultTrace =  bizException.getResultTrace();
            if(resultTrace!=null){
                error.put("resultMsg", resultTrace.getMsg());
                // A status stored on the trace wins; otherwise it is derived from the trace's code
                // and sub-code.
                error.put("resultStatus", resultTrace.getResultStatus() != null ? resultTrace.getResultStatus():ResultCode.getStatus(resultTrace.getCode(),resultTrace.getSubCode()));
            }

            error.put("resultExpression", bizException.getContent("expression"));

            // When the stack may not be shown, only the step fields and the error block are
            // returned, without request, response or stack.
            if(!isShowErrorStack(content)){
                result.put("error",error);
                return result;
            }

            //添加上下文
            context.put("request", content.getRequest());
            // The request is put unconditionally, while a missing or empty response is left out.
            if(response!=null&&response.size()!=0){
                context.put("response", response);
            }
            result.put("context",context);

            result.put("error",error);

            // error is already inside result, so the stack fields added here still appear in the
            // returned object.
            exceptionStack(bizException, error);
            return result;
        }
        return null;
    }

    /**
     * Only steps named moduleProcess or moduleProcess_v2 get a link, looked up by the step's
     * lowcodeModule setting and the project id. A BizException from the lookup is logged and, like
     * a missing module, gives null. With origin header O, module 7 and project 3, the link is
     * O/#/server-chart-editor?mode=edit&moduleId=7&projectId=3.
     */
    private static String getErrorModuleUrl(ProcessContent content, Step step) {
        Object origin = null;
        if (content.getHeader() != null) {
            origin = content.getHeader().get("origin");
        }
        ModuleBO moduleBO = null;
        if (step != null && ("moduleProcess".equals(step.getName()) || "moduleProcess_v2".equals(step.getName()))) {
            try {
                ProcessDataSource processDataSource = LorrorixSpringBeanUtil.getBeanStatic(ProcessDataSource.class);
                moduleBO = processDataSource.getData((String) step.getConf("lowcodeModule"), content.getProjectId());
            } catch (BizException e) {
                LOGGER.error("getErrorModuleUrl error code:{}, projectId:{}", step.getName(), content.getProjectId());
            }
            if (moduleBO == null) {
                return null;
            }
            StringBuilder errorUrl = null;
            if (origin != null) {
                errorUrl = new StringBuilder(origin.toString());
                errorUrl.append("/#/server-chart-editor?mode=edit&moduleId=");
            } else {
                errorUrl = new StringBuilder("/#/server-chart-editor?mode=edit&moduleId=");
            }

            errorUrl.append(moduleBO.getId()).append("&projectId=").append(moduleBO.getProjectId());
            return errorUrl.toString();
        }
        return null;
    }

    /**
     * Returns the exception's step name as a string, or null when it has none.
     */
    private static String getStepName(BizException bizException) {
        Object name = bizException.getStepName();
        if (name != null) {
            return name + "";
        } else {
            return bizException.getStepName();
        }
    }

    /**
     * Prefers the exception's title, then the current step's title, and is null when neither
     * exists; getId below follows the same order.
     */
    private static String getStepTitle(BizException bizException,Step step) {
        Object title = bizException.getStepTitle();
        if(title !=null){
            return title+"";
        } else if(step!=null&&step.getTitle()!=null){
            return step.getTitle();
        }
        return null;
    }

    private static String getId(BizException bizException,Step step) {
        Object id = bizException.getId();
        if(id !=null){
            return id+"";
        } else if(step!=null&&step.getId()!=null){
            return step.getId();
        }
        return null;
    }

    private static void exceptionStack(BizException exception, JSONObject error) {
        if (ResultCode.SYSTEM_ERROR.getCode().equals(exception.getCode())) {
            Throwable throwable = exception.getCause();
            if(throwable==null){
                return;
            }
            String name = throwable.getClass().getName();
            error.put("exceptionName", name);
            StackTraceElement[] stack = throwable.getStackTrace();
            if(stack==null||stack.length==0){
                return ;
            }
            List<String> stackList = new ArrayList<>();
            for (int i = 0; i < stack.length && i <= 18; i++) {
                StackTraceElement element = stack[i];
                StringBuilder sb = new StringBuilder(element.getClassName());
                sb.append("(").append(element.getFileName()).append(":").
                        append(element.getLineNumber()).append(")");
                stackList.add(sb.toString());
            }
            error.put("exceptionStack", stackList);
        }
    }

    /**
     * Debug mode always shows the stack. Otherwise any debugInterrupt value hides it, and the mere
     * presence of showErrorStack shows it.
     */
    public static boolean isShowErrorStack(ProcessContent content) {
        //开发者才能看见stack
        if (DebugUtil.isDebug(content)) {
            return true;
        }

        //调试模式 off
        Object debugInterrupt = content.getTempContent("debugInterrupt");
        if (debugInterrupt != null) {
            return false;
        }

        Object errorStack = content.getTempContent("showErrorStack");
        if (errorStack == null) {
            return false;
        }
        return true;
    }
}
