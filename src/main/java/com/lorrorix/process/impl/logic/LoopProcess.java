/*
 * Runs a step's nested "steps" body repeatedly, either once per element of an input list or as a
 * counted loop parsed from a "for" expression. In list mode each element is published into the
 * content's temp area, the body runs through ProcessChain, and a break flag checked after each
 * pass can end the loop early. The element goes under the input key or "loop", or under the object
 * name for newer process versions. In for mode each pass gets a fresh map holding only the loop
 * variable, stored under "loop". Local variables are cleared from the request before each list
 * pass, and the object name, index entries and the global variable's root key are removed once the
 * list loop ends.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import com.lorrorix.lowcode.util.DataUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessCommonUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * @describe: 循环块，直接循环步骤
 */
@Service
public class LoopProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private ProcessChain processChain;

    @Resource
    private InputUtil inputUtil;

    @Resource
    private VariableUtil variableUtil;

    @Resource
    private OutputUtil outputUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        // checkConf is given "steps", the key that formatSteps later reads as the loop body.
        processConfUtil.checkConf(content, "steps");
        JSONObject conf = content.getStepConf();
        String forConf = conf.getString("for");
        // A non-blank "for" expression switches to the counted loop, and that path returns here,
        // so the cleanup at the end of this method is not reached for it.
        if(StringUtil.isNotBlank(forConf)) {
            doFor(content, conf);
            return;
        }
        String inputKey = null;

        //启用对象名称需要做重复性校验
        String objName = conf.getString("objName");
        // A custom object name that already exists as a request key is rejected before any element
        // runs, with interrupt set to 3.
        if(StringUtil.isNotBlank(objName) && content.getRequest() != null && content.getRequest().get(objName) != null) {
            BizException bizException = new BizException(ResultCode.PARAM_IS_ERROR, String.format("对象名称重复，%s", objName));
            bizException.setInterrupt(3);
            throw bizException;
        }

        // Without a configured name, the element is exposed as "_this".
        objName = StringUtil.isNotBlank(objName) ? objName : "_this";
        if(conf.containsKey("inputKey")) {
            inputKey = conf.getString("inputKey");
        }
        // A null list is an error, while an empty list skips the loop and goes straight to the
        // cleanup below.
        List list = inputUtil.getList(content);
        if (list == null) {
            BizException bizException = new BizException(ResultCode.PARAM_IS_ERROR, "input_list_is_null");
            bizException.setInterrupt(3);
            throw bizException;
        }
        
        // The version is compared with 402010100: absent or lower selects the legacy placement
        // through the request and input key, otherwise the element goes into temp under objName.
        Long lorrorixProcessVersion = content.getStepConf().getLong("lorrorixProcessVersion");
        // Computed once before the loop, since it scans the whole configuration as text.
        boolean hasThis = hasThis(conf);
        int index = 0;
        for (Object request : list) {
            // 每次循环初始化本地变量
            initLocalVariable(content, conf);

            // 初始化输入
            ProcessCommonUtil.initRequest(content, conf);
            ProcessCommonUtil.initResponse(content, conf);
            
            // 判断是否在表达式中用到，用到了就用_this
            if (request instanceof Map) {
                // 处理逻辑
                Map<String, Object> requestMap = (Map<String, Object>) request;
                // The index keys are only added to temp when the element map has no such key of
                // its own; index counts elements from 0 in list order.
                if(requestMap.get("index") == null) {
                    content.addTemp("index", index);
                }
                if(requestMap.get("_index") == null) {
                    content.addTemp("_index", index);
                }

                // Only legacy versions actually write the element into the request here; see
                // putThisData.
                if(hasThis) {
                    putThisData(content, objName, request, lorrorixProcessVersion);
                }

                executeMapStepsV2(content, conf, inputKey, requestMap, objName, lorrorixProcessVersion);
            } else {
                // Non-map elements such as numbers, strings or nested lists take the same path but
                // get no index entries.
                if(hasThis) {
                    putThisData(content, objName, request, lorrorixProcessVersion);
                }

                //处理逻辑
                executeListStepsV2(content, conf, inputKey, request, objName, lorrorixProcessVersion);
            }
            // Incremented after the body, so the first element sees 0 and the second sees 1.
            index++;

            // Checked after each element, so a break set by the body stops the remaining elements
            // once the current one has finished.
            boolean breakFlag = processChain.breakOrContinue(content, "lorrorix_break_flag");
            if(breakFlag) {
                break;
            }
        }
        // Cleanup runs once after the loop, removing the element under objName from temp, request
        // and response, plus the index entries and the debugInterrupt marker, so later steps do
        // not see the last element.
        initGlobalVariable(content, conf);
        content.removeTemp(objName);
        content.removeTemp("index");
        content.removeTemp("_index");
        content.getRequest().remove(objName);

        content.getResponse().remove(objName);
        content.removeTempContent("debugInterrupt");
    }


    /**
     * 旧版本流程把当前循环对象以对象名写入request，写入后恢复步骤的valueTo和returnKey配置
     */
    private void putThisData(ProcessContent content, String objName, Object request, Long lorrorixProcessVersion) {
        // The original valueTo and returnKey are saved because the step configuration is
        // temporarily rewritten to target the request under objName before outputUtil.putData is
        // called.
        Object valueTo = content.getStepConf().get("valueTo");
        Object returnKey = content.getStepConf().get("returnKey");

        // For newer versions nothing is written and the saved values are simply put back.
        if(lorrorixProcessVersion ==null ||lorrorixProcessVersion < 402010100) {
            content.getStepConf().put("valueTo", "request");
            content.getStepConf().put("returnKey", objName);
            outputUtil.putData(content, request);
        }
        // A key that was absent before is removed rather than set to null, leaving the step
        // configuration as it was.
        if(valueTo == null) {
            content.getStepConf().remove("valueTo");
        } else {
            content.getStepConf().put("valueTo", valueTo);
        }
        if(returnKey == null) {
            content.getStepConf().remove("returnKey");
        } else {
            content.getStepConf().put("returnKey", returnKey);
        }
    }

    /**
     * 是否有_this，有就取_this
     * @param conf
     * @return
     */
    private boolean hasThis(JSONObject conf) {
        // True when objName is set or when the text "_this" appears anywhere in the serialized
        // configuration, including nested step bodies; for example a body step whose expression
        // reads _this.name turns it on even without objName.
        boolean hasThis = false;
        String confStr = conf.toString();
        String objName = conf.getString("objName");

        if (confStr.indexOf("_this") != -1 || StringUtil.isNotBlank(objName)) {
            hasThis = true;
        }
        return hasThis;
    }

    private void executeListSteps(ProcessContent content, JSONObject conf, Object request) throws BizException {
        String putKey = DataUtil.getInputKey(content);
        //循环改变为上下文
        content.addTemp(putKey, request);

        //循环体
        List<Step> steps = ProcessDataSource.formatSteps(conf);
        processChain.executeSteps(content, steps);
    }

    /**
     * putKey defaults to "loop". For newer versions the element is also stored under objName,
     * which stays in temp until process removes it; only putKey is removed here.
     */
    private void executeListStepsV2(ProcessContent content, JSONObject conf, String putKey, Object request, String objName, Long lorrorixProcessVersion) throws BizException {
        if (StringUtil.isBlank(putKey)) {
            putKey = "loop";
        }
        //循环改变为上下文
        content.addTemp(putKey, request);
        if(lorrorixProcessVersion != null && lorrorixProcessVersion >= 402010100) {
            content.addTemp(objName, request);
        }
        //循环体
        List<Step> steps = ProcessDataSource.formatSteps(conf);
        processChain.executeSteps(content, steps);

        //执行完循环后移除
        content.removeTemp(putKey);
    }

    /**
     * Used by the for loop with a null putKey, so each pass's variable map sits in temp under
     * "loop" and is removed after the body; checkParam inspects that entry to detect nested loops.
     */
    private void executeMapSteps(ProcessContent content, JSONObject conf, String putKey, Map<String, Object> requestMap) throws BizException {
        if (StringUtil.isBlank(putKey)) {
            putKey = "loop";
        }
        //循环改变为上下文
        content.addTemp(putKey, requestMap);

        //循环体
        List<Step> steps = ProcessDataSource.formatSteps(conf);
        processChain.executeSteps(content, steps);

        //执行完循环后移除
        content.removeTemp(putKey);
    }

    /**
     * Unlike the list variant, the element goes under exactly one temp key: objName for newer
     * versions, putKey (default "loop") for older ones.
     */
    private void executeMapStepsV2(ProcessContent content, JSONObject conf, String putKey, Map<String, Object> requestMap, String objName, Long lorrorixProcessVersion) throws BizException {
        if (StringUtil.isBlank(putKey)) {
            putKey = "loop";
        }
        //循环改变为上下文
        if(lorrorixProcessVersion != null && lorrorixProcessVersion >= 402010100) {
            content.addTemp(objName, requestMap);
        } else {
            content.addTemp(putKey, requestMap);
        }

        //循环体
        List<Step> steps = ProcessDataSource.formatSteps(conf);
        processChain.executeSteps(content, steps);

        //执行完循环后移除
        // A versioned loop put the element under objName only, which is removed after the loop.
        if(lorrorixProcessVersion == null || lorrorixProcessVersion < 402010100) {
            content.removeTemp(putKey);
        }
    }


    /**
     * 按for表达式循环执行步骤
     */
    private void doFor(ProcessContent content, JSONObject conf) throws BizException{
        // Spaces are stripped and built-in functions resolved before parsing, so "i = 0; i <
        // size(list); i++" becomes "i=0;i<size(list);i++".
        String forConf = conf.getString("for");
        if(StringUtil.isBlank(forConf)) {
            return;
        }

        // 去空格
        forConf = forConf.replaceAll(" ", "");

        // 内置函数解析
        forConf = variableUtil.calVar(content, forConf);

        // ++
        if(forConf.indexOf("++") != -1) {
            // "<=" is tested before "<" because a "<=" expression also contains "<". For example
            // "i=0;i<5;i++" goes to the "<" branch, and analysis returns ["0", "i", "5"], giving
            // passes with i = 0 to 4.
            if(forConf.indexOf("<=") != -1) {
                List<String> list = analysis(forConf, "<=");
                // When the pattern does not match, the list is empty and get(0) throws; a start
                // that is not an integer makes Integer.valueOf throw NumberFormatException.
                int start = Integer.valueOf(list.get(0));
                String param = list.get(1);
                checkParam(content, param);

                String maxStr = list.get(2);
                int max;
                // The bound is an integer literal, or size(key) for the length of a list input, or
                // otherwise an input key whose value is parsed as an integer.
                if(NumberUtil.isNumber(maxStr)) {
                    max = Integer.valueOf(maxStr);
                } else if (maxStr.indexOf("size(") != -1) {
                    max = getListSize(content, maxStr);
                } else {
                    // input[key]
                    Object maxNum = inputUtil.getData(content, maxStr);
                    max = Integer.valueOf(maxNum.toString());
                }

                // Inclusive bound: "i=1;i<=3;i++" runs with i = 1, 2, 3.
                for (int i = start; i <= max; i++) {
                    Map<String,Object> requestMap = new HashMap<>();
                    requestMap.put(param, i);

                    // When breakOrContinue reports the continue flag, this pass skips the body
                    // entirely.
                    if(processChain.breakOrContinue(content, "continue")) {
                        continue;
                    }

                    executeMapSteps(content, conf, null, requestMap);
                    // A break ends doFor at once, skipping the remaining passes.
                    boolean breakFlag = processChain.breakOrContinue(content, "lorrorix_break_flag");
                    if(breakFlag) {
                        return;
                    }
                }

            } else {
                List<String> list = analysis(forConf, "<");
                int start = Integer.valueOf(list.get(0));
                String param = list.get(1);
                checkParam(content, param);
                String maxStr = list.get(2);
                int max;
                if(NumberUtil.isNumber(maxStr)) {
                    max = Integer.valueOf(maxStr);
                } else if (maxStr.indexOf("size(") != -1) {
                    max = getListSize(content, maxStr);
                } else {
                    // input[key]
                    Object maxNum = inputUtil.getData(content, maxStr);
                    max = Integer.valueOf(maxNum.toString());
                }

                // Exclusive bound: with start 0 and max from size(list) of a three-element list, i
                // runs 0, 1, 2; a missing or non-list input gives size 0 and no passes.
                for (int i = start; i < max; i++) {
                    Map<String,Object> requestMap = new HashMap<>();
                    requestMap.put(param, i);

                    if(processChain.breakOrContinue(content, "continue")) {
                        continue;
                    }
                    executeMapSteps(content, conf, null, requestMap);
                    boolean breakFlag = processChain.breakOrContinue(content, "lorrorix_break_flag");
                    if(breakFlag) {
                        return;
                    }
                }
            }
        } else {
            // -- for (int i=5; i>0; i--)
            if(forConf.indexOf(">=") != -1) {
                // Any expression without "++" lands in this branch and counts down by one; the
                // third clause is not read otherwise.
                List<String> list = analysis(forConf, ">=");
                int start = Integer.valueOf(list.get(0));
                String param = list.get(1);
                checkParam(content, param);
                // Descending loops accept only an integer literal as the lower bound, not
                // size(...) or an input key.
                int max = Integer.valueOf(list.get(2));

                // Example: "i=5;i>=3;i--" runs with i = 5, 4, 3.
                for (int i = start; i >= max; i--) {
                    Map<String,Object> requestMap = new HashMap<>();
                    requestMap.put(param, i);

                    if(processChain.breakOrContinue(content, "continue")) {
                        continue;
                    }
                    executeMapSteps(content, conf, null, requestMap);
                    boolean breakFlag = processChain.breakOrContinue(content, "lorrorix_break_flag");
                    if(breakFlag) {
                        return;
                    }
                }
            } else {
                List<String> list = analysis(forConf, ">");
                int start = Integer.valueOf(list.get(0));
                String param = list.get(1);
                checkParam(content, param);
                int max = Integer.valueOf(list.get(2));

                // Example: "i=5;i>0;i--" runs with i = 5 down to 1.
                for (int i = start; i > max; i--) {
                    Map<String,Object> requestMap = new HashMap<>();
                    requestMap.put(param, i);

                    if(processChain.breakOrContinue(content, "continue")) {
                        continue;
                    }

                    executeMapSteps(content, conf, null, requestMap);
                    boolean breakFlag = processChain.breakOrContinue(content, "lorrorix_break_flag");
                    if(breakFlag) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * Rejects a loop variable that already exists in the enclosing for loop's "loop" map, such as
     * an inner "i=0;i<2;i++" nested in an outer loop that also uses i.
     */
    private void checkParam(ProcessContent content, String param) throws BizException {
        Map<String,Object> temp = content.getTemp();
        if(temp != null) {
            if(temp.get("loop") != null) {
                if (((Map) temp.get("loop")).get(param) != null) {
                    throw new BizException(ResultCode.CONF_ERROR, "interrupt_all", String.format("对象名称重复，%s", param));
                }
            }
        }
    }

    private int getListSize(ProcessContent content, String maxStr) {
        int max = 0;
        // Captures the text between "size(" and the first ")", so "size(list)" yields the input
        // key "list"; no match, or a value that is not a List, leaves the size at 0.
        String arrayStr = ReUtil.get("size\\((.*?)\\)", maxStr, 1);
        if(arrayStr != null) {
            Object arrayObj = inputUtil.getData(content, arrayStr);
            if(arrayObj instanceof List) {
                List arrayList = (List) arrayObj;
                max = arrayList.size();
            }
        }

        return max;
    }

    /**
     * Builds the pattern \=(.*)\;(.*)OP(.*)\; and returns start, variable name and bound from
     * groups 1 to 3. For "i=0;i<5;i++" with "<", backtracking settles on "0", "i" and "5". The
     * operator is inserted unescaped, and none of the characters <, > or = is special in a regex.
     */
    private static List<String> analysis(String exp, String operator) {
        List<String> keys = new ArrayList<>();
        StringBuilder sb = new StringBuilder("\\=(.*)\\;(.*)");
        sb.append(operator).append("(.*)")
                .append("\\;");
        String regex = sb.toString();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(exp);
        while (matcher.find()) {
            keys.add(matcher.group(1));
            keys.add(matcher.group(2));
            keys.add(matcher.group(3));
        }
        return keys;
    }

    /**
     * 循环结束后从request中移除全局变量的根键
     * @param content
     */
    private void initGlobalVariable(ProcessContent content, JSONObject conf){
        // Only the part before the first dot is removed, so "total.sum" clears the whole "total"
        // entry from the request.
        if(conf.containsKey("globalVariable")) {
            String globalVariable = conf.getString("globalVariable");
            if(globalVariable != null && globalVariable.contains(".")) {
                globalVariable = globalVariable.substring(0, globalVariable.indexOf("."));
            }
            content.getRequest().remove(globalVariable);
        }
    }


    /**
     * 每次循环初始化本地变量
     * @param content
     * @param conf
     */
    private void initLocalVariable(ProcessContent content, JSONObject conf){
        // Names are comma-separated: for "a.b,,c" the blank entry is skipped and the root keys "a"
        // and "c" are removed from the request, so each element starts without values left by the
        // previous one.
        if(! conf.containsKey("localVariable")) {
            return;
        }

        String localVariable = conf.getString("localVariable");
        String[] lovals = localVariable.split(",");
        for(int i=0; i<lovals.length; i++){

            String loval = lovals[i];
            if(StringUtil.isBlank(loval)) {
                continue;
            }

            String key = loval;
            if(loval.contains(".")){
                key = loval.substring(0, loval.indexOf("."));
            }
            content.getRequest().remove(key);
        }
    }

    @Override
    public String getName() {
        return "loopProcess";
    }

    /**
     * Prints 3 for the sample expression, and prints null for the second call because its text has
     * no "size(" to match.
     */
    public static void main(String[] args) {
        String exp = "i=0; i<5;   i++";
        List<String> list = analysis(exp, "<");
        System.out.println(list.size());


        String arrayStr = ReUtil.get("size\\((.*?)\\)", " size li st ) ", 1);
        System.out.println(arrayStr);
    }


}
