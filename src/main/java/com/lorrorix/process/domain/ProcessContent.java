package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.domain.UnBlockError;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.util.MapMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程上下文
 * <p>
 * One per run (and per isolated sub-module): the module code and project, the request and
 * response maps, the current step, temp variables, the module information and path, the debug
 * and warn state, the error trace and the interrupt level.
 * <p>
 * Run switches (debug, debugInterrupt, isSingle, showErrorStack, ...) are the temp content,
 * kept in the request under "tempContext", so an isolated sub-module that is handed the
 * caller's tempContext sees them too.
 */
public class ProcessContent {

    /**
     * 请求中存放临时内容的key
     */
    private static final String TEMP_CONTEXT = "tempContext";

    /**
     * 模块编码
     */
    protected String code;

    protected Long projectId;

    protected String traceId;

    /**
     * 请求方式，为null时不校验
     */
    protected String requestMode;

    protected Map<String, Object> header;

    /**
     * 事务连接
     */
    protected Object transactionCon;

    protected Object file;

    protected Object files;

    protected Map<String, Object> request = new LinkedHashMap<>();

    protected Map<String, Object> response = new LinkedHashMap<>();

    /**
     * 临时变量，如循环的当前对象
     */
    protected Map<String, Object> temp = new HashMap<>();

    /**
     * 临时数据，如映射中的 _thisHandle
     */
    protected Map<String, Object> tempData = new HashMap<>();

    /**
     * 映射时写入的临时变量及其原值，映射结束后恢复
     */
    protected Map<String, Object> recordedTemp = new LinkedHashMap<>();

    /**
     * 临时节点配置，设置时代替当前节点的配置
     */
    protected JSONObject tempConf;

    /**
     * 当前节点
     */
    protected Step step;

    /**
     * 模块信息：systemVersion、name、url、lowcodeModule
     */
    protected JSONObject module;

    protected JSONObject projectConf;

    /**
     * 模块路径，外层在前
     */
    protected List<String> modulePath = new ArrayList<>();

    /**
     * 脚本中共享的类
     */
    protected Map<String, Object> funMap = new HashMap<>();

    protected Debug debug;

    protected Warn warn;

    protected ErrorTrace errorTrace = new ErrorTrace();

    /**
     * 最后添加的异常
     */
    protected BizException exception;

    /**
     * 最近一次失败的中断级别，3为流程中断
     */
    protected int interruptLevel;

    /**
     * 模块的中断配置（节点id到中断级别），未初始化时为null
     */
    protected Map<String, Integer> interruptConf;

    /**
     * 已失败的节点id
     */
    protected Set<String> failedStepIds;

    /**
     * marker of a temp variable that did not exist before a mapping wrote it
     */
    private static final Object ABSENT = new Object();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestMode() {
        return requestMode;
    }

    public void setRequestMode(String requestMode) {
        this.requestMode = requestMode;
    }

    public Map<String, Object> getHeader() {
        return header;
    }

    public void setHeader(Map<String, Object> header) {
        this.header = header;
    }

    public Object getTransactionCon() {
        return transactionCon;
    }

    public void setTransactionCon(Object transactionCon) {
        this.transactionCon = transactionCon;
    }

    public Object getFile() {
        return file;
    }

    public Object getFiles() {
        return files;
    }

    public Map<String, Object> getFunMap() {
        return funMap;
    }

    // ------------------------------------------------------------------ request / response

    /**
     * 请求，不为null；返回的即为上下文中的请求
     */
    public Map<String, Object> getRequest() {
        return request;
    }

    /**
     * 使用给定的请求本身（不复制），之后对它的修改对流程可见；null 时为空请求
     */
    public void setRequest(Map<String, Object> request) {
        this.request = request == null ? new LinkedHashMap<>() : request;
    }

    public Object getRequest(String key) {
        return request.get(key);
    }

    public void putRequest(String key, Object value) {
        request.put(key, value);
    }

    public void removeRequest(String key) {
        request.remove(key);
    }

    /**
     * 按名称或点号路径读取请求中的值，如 user.name
     */
    public Object getRequestSubValue(String path) {
        return getSubValue(request, path);
    }

    /**
     * 按名称或点号路径写入请求，如 user.name
     */
    public void putRequestSubValue(String path, Object value) {
        MapMappingUtil.putSubValue(request, path, value);
    }

    /**
     * 响应，不为null；返回的即为上下文中的响应
     */
    public Map<String, Object> getResponse() {
        return response;
    }

    /**
     * 使用给定的响应本身（不复制）；null 时为空响应
     */
    public void setResponse(Map<String, Object> response) {
        this.response = response == null ? new LinkedHashMap<>() : response;
    }

    public void putResponse(String key, Object value) {
        response.put(key, value);
    }

    /**
     * 按名称或点号路径写入响应
     */
    public void putResponseSubValue(String path, Object value) {
        MapMappingUtil.putSubValue(response, path, value);
    }

    // ------------------------------------------------------------------ values

    /**
     * 按名称或点号路径取值：先临时变量、再临时数据、最后请求，都没有时为null
     * <p>
     * A path segment reads a map entry, or a list element when it is a number: with temp
     * _this={"n":2} and request items=[{"n":1}], "_this.n" gives 2 and "items.0.n" gives 1.
     */
    public Object getValue(String path) {
        if (path == null) {
            return null;
        }
        Object value = getSubValue(temp, path);
        if (value == null) {
            value = getSubValue(tempData, path);
        }
        if (value == null) {
            value = getSubValue(request, path);
        }
        return value;
    }

    /**
     * 按名称或点号路径读取上下文中已有的值，同 getValue
     */
    public Object getValueInside(String path) {
        return getValue(path);
    }

    // ------------------------------------------------------------------ temp

    /**
     * 临时变量，不为null
     */
    public Map<String, Object> getTemp() {
        return temp;
    }

    public void addTemp(String key, Object value) {
        temp.put(key, value);
    }

    public void addTemp(Map<String, Object> values) {
        temp.putAll(values);
    }

    /**
     * 清空临时变量
     */
    public void removeTemp() {
        temp.clear();
    }

    public void removeTemp(String key) {
        temp.remove(key);
    }

    public Map<String, Object> getTempData() {
        return tempData;
    }

    public void setTempData(Map<String, Object> tempData) {
        this.tempData = tempData == null ? new HashMap<>() : tempData;
    }

    public void addTempData(String key, Object value) {
        tempData.put(key, value);
    }

    /**
     * 写入映射中计算出的临时变量，供后面的映射项引用；removeTempKeyList 时恢复原值
     * <p>
     * The variable is named by the mapping key alone, whatever the depth in the mapping.
     */
    public void addTempAndRecordKey(MappingContent mappingContent, String key, Object value) {
        if (!recordedTemp.containsKey(key)) {
            recordedTemp.put(key, temp.containsKey(key) ? temp.get(key) : ABSENT);
        }
        temp.put(key, value);
    }

    /**
     * 移除映射写入的临时变量，恢复其原值
     */
    public void removeTempKeyList() {
        for (Map.Entry<String, Object> entry : recordedTemp.entrySet()) {
            if (entry.getValue() == ABSENT) {
                temp.remove(entry.getKey());
            } else {
                temp.put(entry.getKey(), entry.getValue());
            }
        }
        recordedTemp.clear();
    }

    /**
     * 设置临时节点配置，设置期间 getStepConf 返回它
     */
    public void setTempConf(JSONObject tempConf) {
        this.tempConf = tempConf;
    }

    public void removeTempConf() {
        this.tempConf = null;
    }

    // ------------------------------------------------------------------ temp content

    /**
     * 读取请求 tempContext 中的运行开关，如 debug
     */
    public Object getTempContent(String key) {
        Map<String, Object> tempContext = getTempContext(false);
        return tempContext == null ? null : tempContext.get(key);
    }

    /**
     * 写入请求 tempContext，没有时创建
     */
    public void putTempContent(String key, Object value) {
        getTempContext(true).put(key, value);
    }

    public void removeTempContent(String key) {
        Map<String, Object> tempContext = getTempContext(false);
        if (tempContext != null) {
            tempContext.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getTempContext(boolean create) {
        Object tempContext = request.get(TEMP_CONTEXT);
        if (tempContext instanceof Map) {
            return (Map<String, Object>) tempContext;
        }
        if (!create) {
            return null;
        }
        JSONObject newTempContext = new JSONObject();
        request.put(TEMP_CONTEXT, newTempContext);
        return newTempContext;
    }

    // ------------------------------------------------------------------ step

    public Step getStep() {
        return step;
    }

    public void setStep(Step step) {
        this.step = step;
    }

    /**
     * 当前节点的配置；设置了临时配置时为临时配置，没有节点时为null
     * <p>
     * The step's own JSONObject is returned, so what a processor writes into it stays with the
     * step.
     */
    public JSONObject getStepConf() {
        if (tempConf != null) {
            return tempConf;
        }
        return step == null ? null : step.getConf();
    }

    public Object getStepConf(String key) {
        JSONObject conf = getStepConf();
        return conf == null ? null : conf.get(key);
    }

    public String getStepConfString(String key) {
        JSONObject conf = getStepConf();
        return conf == null ? null : conf.getString(key);
    }

    // ------------------------------------------------------------------ module

    /**
     * 模块信息，未设置时为null
     */
    public JSONObject getModule() {
        return module;
    }

    public void setModule(JSONObject module) {
        this.module = module;
    }

    public Object getModule(String key) {
        return module == null ? null : module.get(key);
    }

    public void putModule(String key, Object value) {
        if (module == null) {
            module = new JSONObject();
        }
        module.put(key, value);
    }

    public JSONObject getProjectConf() {
        return projectConf;
    }

    public void setProjectConf(JSONObject projectConf) {
        this.projectConf = projectConf;
    }

    /**
     * 模块路径，不为null，同 getModulePathList
     */
    public List<String> getModulePath() {
        return modulePath;
    }

    public List<String> getModulePathList() {
        return modulePath;
    }

    public void addModulePath(String path) {
        modulePath.add(path);
    }

    public void addAllModulePath(List<String> paths) {
        if (paths != null) {
            modulePath.addAll(paths);
        }
    }

    public void removeLastModulePath() {
        if (!modulePath.isEmpty()) {
            modulePath.remove(modulePath.size() - 1);
        }
    }

    // ------------------------------------------------------------------ errors

    /**
     * 记录异常
     * <p>
     * A Throwable that is not a BizException is wrapped as SYSTEM_ERROR with it as the cause.
     * The current step's name, id and title fill those the exception lacks. The exception is
     * appended to the error trace (once: a failure rethrown through enclosing step lists is the
     * same instance) and becomes the trace's current exception and this content's last one.
     */
    public void addException(Throwable e) {
        BizException bizException = e instanceof BizException ? (BizException) e : new BizException(e);
        if (step != null) {
            if (bizException.getStepName() == null) {
                bizException.setStepName(step.getName());
            }
            if (bizException.getId() == null) {
                bizException.setId(step.getId());
            }
            if (bizException.getStepTitle() == null) {
                bizException.setStepTitle(step.getTitle());
            }
        }
        List<BizException> exceptions = errorTrace.getExceptions();
        if (!exceptions.contains(bizException)) {
            exceptions.add(bizException);
        }
        errorTrace.setThisException(bizException);
        this.exception = bizException;
    }

    /**
     * 最后添加的异常；渲染错误跟踪后仍保留
     */
    public BizException getException() {
        return exception;
    }

    /**
     * 异常跟踪，不为null
     */
    public ErrorTrace getErrorTrace() {
        return errorTrace;
    }

    public void addUnBlockErrorList(List<UnBlockError> unBlockErrors) {
        if (unBlockErrors != null) {
            for (UnBlockError unBlockError : unBlockErrors) {
                errorTrace.addUnBlockError(unBlockError);
            }
        }
    }

    public int getInterruptLevel() {
        return interruptLevel;
    }

    public void setInterruptLevel(int interruptLevel) {
        this.interruptLevel = interruptLevel;
    }

    public Map<String, Integer> getInterruptConf() {
        return interruptConf;
    }

    public void setInterruptConf(Map<String, Integer> interruptConf) {
        this.interruptConf = interruptConf;
    }

    public Set<String> getFailedStepIds() {
        return failedStepIds;
    }

    public void setFailedStepIds(Set<String> failedStepIds) {
        this.failedStepIds = failedStepIds;
    }

    // ------------------------------------------------------------------ debug / warn

    /**
     * 调试信息，调试模式下由 DebugUtil 创建
     */
    public Debug getDebug() {
        return debug;
    }

    public void setDebug(Debug debug) {
        this.debug = debug;
    }

    /**
     * 警告信息，调试模式下由 WarnUtil 创建
     */
    public Warn getWarn() {
        return warn;
    }

    public void setWarn(Warn warn) {
        this.warn = warn;
    }

    /**
     * 简短描述，用于日志
     */
    @Override
    public String toString() {
        return "ProcessContent{code=" + code + ", projectId=" + projectId
                + ", step=" + (step == null ? null : step.getName() + "/" + step.getId())
                + ", interruptLevel=" + interruptLevel + "}";
    }

    // ------------------------------------------------------------------ paths

    /**
     * A key present as a whole (dots included) wins; otherwise the path is walked segment by
     * segment through maps and, by numeric index, lists.
     */
    @SuppressWarnings("unchecked")
    protected static Object getSubValue(Map<String, Object> source, String path) {
        if (source == null || path == null) {
            return null;
        }
        if (source.containsKey(path) || path.indexOf(StrSplit.P) == -1) {
            return source.get(path);
        }
        Object current = source;
        for (String key : path.split(StrSplit.PA)) {
            if (current instanceof Map) {
                current = ((Map<String, Object>) current).get(key);
            } else if (current instanceof List && key.matches("\\d+")) {
                List<Object> list = (List<Object>) current;
                int index = Integer.parseInt(key);
                current = index < list.size() ? list.get(index) : null;
            } else {
                return null;
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }
}
