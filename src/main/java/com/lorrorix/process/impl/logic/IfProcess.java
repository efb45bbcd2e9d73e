/*
 * Runs conditional branches: each entry of the step's "config" array holds an expression, a
 * condition array, or a role, plus either nested steps or a result. Entries are tested in array
 * order. When the loop reaches an "else" entry that is not last, the entry is moved to the end; at
 * its turn it always matches. A matching entry runs its steps through ProcessChain or sets a
 * result through ProcessCommonUtil. Unless isElseLogic is "false", the first match ends the loop,
 * like if/else-if; with "false" every matching entry runs, the else entry included.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.check.CheckConditionUtil;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.ProcessCommonUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.execute.DebugUtil;
import com.lorrorix.process.util.LorrorixConditionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class IfProcess implements IProcess {

    @Resource
    private ProcessChain processChain;
    @Resource
    private ProcessCommonUtil processCommonUtil;
    @Resource
    private LorrorixConditionUtil lorrorixConditionUtil;
    @Resource
    private ProcessConfUtil processConfUtil;
    @Resource
    private InputUtil inputUtil;


    //0.0  if
    //0.1 {
    //0.1.1 config(list) :[
    //0.1.1 {expression:"",steps:[]},{}
    //0.1.1 ]
    //0.1.2 }
    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, "config");
        JSONObject conf = content.getStepConf();
        JSONArray logicArray = conf.getJSONArray("config");
        String isElseLogic = conf.getString("isElseLogic");
        //判断结构，若else在非最后一个，把该段else至数组最后一位
        for (int i = 0; i < logicArray.size(); i++) {
            JSONObject aLogic = logicArray.getJSONObject(i);
            String expression = aLogic.getString("expression");

            // An expression written as a JSON array, such as "[...]", is treated as a condition
            // array and packaged into one expression string before it is evaluated.
            if(StringUtil.isNotEmpty(expression)&&expression.startsWith("[")&&expression.endsWith("]")){
                JSONArray checkConditionArray =JSONArray.parseArray(expression);
                if(checkConditionArray!=null&&checkConditionArray.size()>0){
                    JSONObject checkConditionJson = CheckConditionUtil.checkConditionPackage(checkConditionArray);
                    expression = checkConditionJson.getString("checkCondition");
                }
            }
            // Only an else that is not yet last is moved. A second else is detected only when the
            // last entry's raw expression is also "else".
            if (isElse(expression) && i < logicArray.size() - 1) {
                JSONObject last = logicArray.getJSONObject(logicArray.size() - 1);
                String lastExpression = last.getString("expression");
                if (isElse(lastExpression)) {
                    throw new BizException(ResultCode.PARAM_IS_ERROR, "if 组件不能包含多个条件为else的分支");
                } else {
                    // The else entry is added after the last element and removed from index i.
                    // Then i-- makes the next pass read index i again, which now holds the
                    // following entry.
                    logicArray.set(logicArray.size(), aLogic);
                    logicArray.remove(i);
                    i--;
                }
            }else{
                //若无表达式，但是有role,则角色认证
                if(StringUtil.isBlank(expression)){
                    String role=aLogic.getString("role");
                    if(StringUtil.isNotBlank(role)){
                        // Builds a role check from the branch's role, so role admin becomes the
                        // expression role=='admin'.
                        StringBuilder roleSb=new StringBuilder("role==");
                        roleSb.append("'").append(role).append("'");
                        expression=roleSb.toString();
                    }
                }

                //执行指定逻辑
                String id = aLogic.getString("id");
                // An entry with neither an expression nor a role fails at once, and the error
                // carries that branch's id and the step name ifCondition.
                if(StringUtil.isBlank(expression)){
                    BizException e = new BizException(ResultCode.PARAM_IS_ERROR, "expression_is_null");
                    e.setId(id);
                    e.setStepName("ifCondition");
                    throw e;
                }
                try {
                    //判断执行
                    if (isHappened(expression, content)) {
                        //记录debug执行节点
                        if (DebugUtil.isDebug(content)) {
                            // Debug mode records the id of each matched branch, so the nodes that
                            // actually ran can be shown.
                            content.getDebug().putExecuteNodeIds(id);
                        }
                        //构建step列表
                        Object stepConf=aLogic.get("steps");
                        // The presence of the "steps" key decides the branch type. With it, nested
                        // steps run; without it, the entry itself is handed to setResult.
                        if(stepConf!=null){
                            doSteps(content, aLogic);
                        }else{
                            processCommonUtil.setResult(content, aLogic);
                        }
                        //是否是if else，若是，则跳出循环
                        if (isElseLogic(isElseLogic)) {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    BizException bizException=null;
                    // A BizException, such as one from nested steps, is rethrown unchanged and
                    // keeps its own id. Any other error is wrapped as cal_expression_error and
                    // tagged with this branch's id.
                    if(e instanceof BizException){
                        bizException=(BizException)e;
                        throw bizException;
                    }else{
                        bizException = new BizException(ResultCode.BIZ_ERROR, "cal_expression_error", e);
                    }
                    bizException.setId(id);
                    bizException.setStepName("ifCondition");
                    throw bizException;
                }
            }
        }
    }

    /**
     * formatSteps turns the entry's steps into Step objects, which run against the same content
     * object, so nested steps read and write this flow's data.
     */
    private void doSteps(ProcessContent content, JSONObject aLogic) throws BizException {
        List<Step> steps = ProcessDataSource.formatSteps(aLogic);
        processChain.executeSteps(content, steps);
    }

    /**
     * "else" matches without evaluation; every other expression is decided by
     * LorrorixConditionUtil.
     */
    public  boolean isHappened(String expression, ProcessContent content) {
        if ("else".equals(expression)) {
            return true;
        }
        return  lorrorixConditionUtil.isHappened(expression, content);
    }
    public boolean isElse(String expression) {
        if ("else".equals(expression)) {
            return true;
        }
      return false;
    }

    /**
     * Only the exact text "false" returns false. A missing value (null), "true" or any other text
     * returns true, so stopping at the first match is the default.
     */
    private boolean isElseLogic( String isElse) {
        if ("false".equals(isElse)) {
            return false;
        } else {
            return true;
        }
    }

    private Pattern compileListSize = Pattern.compile("size\\((.*?)\\)");
    private static final String CONDITION_VARIABLES_PREFIX = "TEMP_VARIABLES_%s";

    //获取集合大小,返回替换的表达式
    private String getListSize(ProcessContent content, String maxStr) {
        List<String> values = ReUtil.findAll(compileListSize, maxStr, 1);
        List<String> allGroups = ReUtil.findAll(compileListSize, maxStr, 0);
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        String result = maxStr;
        int size = 0;
        for (int i = 0; i < values.size(); i++) {
            String variable = values.get(i).trim();
            String expression = allGroups.get(i);
            Object arrayObj = inputUtil.getData(content, variable);
            String valName = String.format(CONDITION_VARIABLES_PREFIX, variable);
            if (arrayObj instanceof List) {
                List arrayList = (List) arrayObj;
                size = arrayList.size();
            } else if (arrayObj instanceof String) {
                String str = (String) arrayObj;
                size = str.length();
            }
            Map<String, Object> tempData = content.getTempData();
            if (tempData == null) {
                tempData = new HashMap<>();
                content.setTempData(tempData);
            }
            tempData.put(valName, size);
            result = StrUtil.replace(result, expression, valName);
        }
        return result;
    }
    @Override
    public String getName() {
        return  "ifProcess";
    }
}
