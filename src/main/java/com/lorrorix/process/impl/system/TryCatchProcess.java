/*
 * Runs the step's nested steps and handles errors they record by matching them against a
 * configured catch list. The error trace's exception list is copied before the run. Afterwards,
 * only exceptions appended past that copy are matched by code and sub code. A Throwable from the
 * steps is caught here, optionally written out under exceptionKey, and its node is cleared from
 * the debug error list. A matched entry may write data through its dataHandle and may rethrow a
 * new exception built by ThrowsExceptionProcess.getException. The trace list is then reset to the
 * earlier exceptions plus any unmatched ones, unless a "throwable" entry matched.
 */
package com.lorrorix.process.impl.system;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.Debug;
import com.lorrorix.process.domain.ErrorTrace;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;
import com.lorrorix.process.util.ErrorTraceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TryCatchProcess implements IProcess {
    @Resource
    private ProcessConfUtil processConfUtil;
    @Resource
    private ProcessChain processChain;
    @Resource
    private OutputUtil outputUtil;
    @Resource
    private VariableUtil variableUtil;
    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content,"catch");
        JSONObject conf = content.getStepConf();
        JSONArray catchConf = conf.getJSONArray("catch");

        Object exceptionShow = conf.get("exceptionShow");
        String exceptionKey = "exception";
        // A custom exceptionKey is honoured only when exceptionShow is true, and otherwise the key
        // stays "exception".
        if(exceptionShow!= null && Boolean.valueOf(exceptionShow.toString())){
            if(StringUtils.isNotBlank(conf.getString("exceptionKey"))) {
                exceptionKey = conf.getString("exceptionKey");
            }
        }

        // A copy is needed because nested steps append to the trace's own list, and getDiffError
        // relies on the size this copy had before the run.
        List<BizException> before = new ArrayList<>();
        ErrorTrace beforeErrorTrace = content.getErrorTrace();
        before.addAll(beforeErrorTrace.getExceptions());

        List<BizException> newExceptions = new ArrayList<>();
        try{
            String id = conf.getString("endId");
            if(DebugUtil.isDebug(content)){
                // In a debug run the configured endId is recorded as an executed node.
                content.getDebug().putExecuteNodeIds(id);
            }
            List<Step> steps = ProcessDataSource.formatSteps(conf);
            processChain.executeSteps(content,steps);
        }catch(Throwable e) {
            //进行正常输出，包含异常数据。
            // In a debug run the debug step has already rendered and cleared the trace's current
            // exception, so it is set again from the content's last one.
            content.getErrorTrace().setThisException(content.getException());
            JSONObject exception = ErrorTraceUtil.getErrorTrace(content);

            // The stack and the context are stripped before the error is written out under
            // exceptionKey.
            if (exceptionShow != null && Boolean.valueOf(exceptionShow.toString())) {
                JSONObject error = exception.getJSONObject("error");
                error.remove("exceptionStack");
                exception.remove("context");
                outputUtil.putData(content,exceptionKey, exception);
            }

            Debug debug = content.getDebug();
            if (debug != null) {
                JSONArray errorNodeIds = debug.getResult().getJSONArray("errorNodeIds");
                if(errorNodeIds!=null){
                    boolean isRemoveNodeId = true;
                    // Removal repeats until no entry is left, so every copy of the failing node id
                    // leaves errorNodeIds and the caught failure is not shown as an error node.
                    while (isRemoveNodeId) {
                        if (errorNodeIds.contains(exception.get("id"))) {
                            errorNodeIds.remove(exception.get("id"));
                        } else {
                            isRemoveNodeId = false;
                        }
                    }
                }
            }
        }
        List<BizException> after = content.getErrorTrace().getExceptions();
        List<BizException> listException = getDiffError(before, after);
        Boolean hasThrowable = false;
        // Matching runs in list order, and a rethrow from handleConf leaves the method before the
        // trace list is rewritten below.
        for (BizException exception : listException) {
            JSONObject aconf = getCatchConf(exception, catchConf);
            if(aconf!=null){
                handleConf(content, exception, aconf);
                if (isThrowable(aconf)) {
                    hasThrowable = true;
                }
            }else{
                newExceptions.add(exception);
            }
        }
        ErrorTrace errorTrace = content.getErrorTrace();
        // Once any matched entry has catchCode "throwable", the unmatched new exceptions are
        // dropped from the trace, and otherwise they are kept after the earlier ones.
        if(!hasThrowable&&newExceptions.size()>0){
            before.addAll(newExceptions);
        }
        errorTrace.setExceptions(before);
    }

    private boolean isThrowable(JSONObject aconf) {
        String catchCode = aconf.getString("catchCode");
        if("throwable".equals(catchCode)){
            return true;
        }
        return false;
    }

    /**
     * Assumes the nested run only appended to the list, so the new exceptions are the tail past
     * before's size. For example, a size of 2 before and 5 after gives indexes 2 to 4. The tail is
     * a subList view of the trace's list.
     */
    private List<BizException> getDiffError(List<BizException> before, List<BizException> after) {
        if(before.size()==after.size()){
            return new ArrayList<>();
        }
        return after.subList(before.size(),after.size());
    }

    /**
     * The dataHandle branch installs the catch entry as a temporary config so the output utility
     * reads its data rules with no source map. It is removed afterwards. When throw is true, blank
     * result codes are filled in on the catch entry itself. resultCode takes catchCode, else the
     * caught exception's code. resultSubCode takes the resolved catchSubCode, else the caught sub
     * code.
     */
    private void handleConf(ProcessContent content, BizException e, JSONObject aconf) throws BizException {
        if(aconf==null||aconf.size()==0){
            return;
        }
        Object dataHandle = aconf.get("dataHandle");
        if(dataHandle!=null){
            content.setTempConf(aconf);
            content.addTemp(aconf);
            outputUtil.handleAndPutData(content, null);
            content.removeTempConf();
        }
        Boolean throwConf = aconf.getBoolean("throw");
        if(Boolean.TRUE.equals(throwConf)){
            String resultCode = aconf.getString("resultCode");
            if(StringUtil.isBlank(resultCode)){
                String catchCode = aconf.getString("catchCode");
                if(StringUtil.isNotBlank(catchCode)){
                    aconf.put("resultCode",catchCode);
                }else{
                    aconf.put("resultCode", e.getCode());
                }
            }
            String resultSubCode = aconf.getString("resultSubCode");
            if(StringUtil.isBlank(resultSubCode)){
                String catchSubCode = variableUtil.calVarInConf(content, "catchSubCode");
                if(StringUtil.isNotBlank(catchSubCode)){
                    aconf.put("resultSubCode",catchSubCode);
                }else {
                    aconf.put("resultSubCode",e.getSubCode());
                }
            }
            // A catch entry with catchCode "throwable" and no resultCode therefore rethrows with
            // the code "throwable".
            throw ThrowsExceptionProcess.getException(aconf,content);
        }
    }

    /**
     * Returns the first entry, in list order, whose catchCode equals the exception's code or is
     * "throwable", and whose catchSubCode is blank or equals the sub code. A null sub code counts
     * as "". For example, code E1 with sub code S2 against [{E1,S1},{throwable}] matches the
     * second entry. With no match, the result is null.
     */
    private JSONObject getCatchConf(BizException e, JSONArray catchConf) {
        String code = e.getCode();
        String subCode = e.getSubCode();
        if (subCode==null) {
            subCode = "";
        }
        JSONObject defaultConf = null;
        for(int i=0;i<catchConf.size();i++){
            JSONObject aConf = catchConf.getJSONObject(i);
            String catchSubCode = aConf.getString("catchSubCode");
            String catchCode = aConf.getString("catchCode");
            if(code.equals(catchCode)||"throwable".equals(catchCode)) {
                if (StringUtil.isBlank(catchSubCode)) {
                    return aConf;
                }
                if (catchSubCode.equals(subCode)) {
                    return aConf;
                }
            }
        }

        return defaultConf;
    }

    @Override
    public String getName() {
        return "tryCatchProcess";
    }

}
