/*
 * Runs score-band logic: a numeric input value is compared with every interval in the "config"
 * array. Each matching entry either executes its own nested steps through ProcessChain or has its
 * result set by ProcessCommonUtil. Entries are checked in order, and all matches run, not only the
 * first.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.NumberUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.ProcessCommonUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.ProcessChain;
import com.lorrorix.process.ProcessDataSource;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @describe: 评分模型
 */
@Service
public class ScoreMatchProcess implements IProcess {
    protected Logger log = LoggerFactory.getLogger(ScoreMatchProcess.class);

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private ProcessCommonUtil processCommonUtil;

    @Resource
    private ProcessChain processChain;

    @Resource
    private InputUtil inputUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content, "config");

        Object scoreValue = inputUtil.getData(content);
        // The value is checked as text, so a numeric string passes as well as a number; anything
        // else stops the step before any entry is checked.
        if(!NumberUtils.isNumeric(scoreValue + "")) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "score_format_is_error");
        }

        Double score = Double.valueOf(scoreValue + "");
        JSONObject conf = content.getStepConf();
        JSONArray logicArray = conf.getJSONArray("config");
        // There is no break after a match, so overlapping intervals all fire in config order.
        for(int i=0; i< logicArray.size(); i++){
            JSONObject aLogic = logicArray.getJSONObject(i);
            String expression = aLogic.getString("expression");
            if(isInRange(expression, score)) {
                Object stepConf = aLogic.get("steps");
                if(stepConf != null) {
                    doSteps(content, aLogic);
                } else {
                    processCommonUtil.setResult(content, aLogic);
                }
            }
        }
    }


    private void doSteps(ProcessContent content, JSONObject aLogic) throws BizException {
        List<Step> steps = ProcessDataSource.formatSteps(aLogic);
        processChain.executeSteps(content, steps);
    }


    /**
     * The first and last characters are the bracket markers, and the text between them is split by
     * StrSplit.D into exactly two bounds; a blank expression or any other count matches nothing. A
     * bound that is not a number makes Double.valueOf throw.
     */
    private boolean isInRange(String rangeExp, Double score) {
        if(StringUtil.isBlank(rangeExp)) {
            return false;
        }
        String leftSymbol = rangeExp.substring(0, 1);
        String rightSymbol = rangeExp.substring(rangeExp.length() - 1, rangeExp.length());

        String middleExp = rangeExp.substring(1, rangeExp.length() - 1);
        String[] ranges = middleExp.split(StrSplit.D);
        if(ranges.length != 2) {
            return false;
        }
        Double min = Double.valueOf(ranges[0]);
        Double max = Double.valueOf(ranges[1]);

        // Interior points always match. A bound itself matches only when its side uses a square
        // bracket, so any other character leaves that side open. Example: bounds 60 and 80 with
        // "[" and ")" match 60 and 79.5 but not 80.
        if(min < score && score < max) {
            return true;
        }

        if("[".equals(leftSymbol) && min.equals(score)) {
            return true;
        }

        if("]".equals(rightSymbol) && max.equals(score)) {
            return true;
        }

        return false;
    }

    @Override
    public String getName() {
        return "scoreMatch";
    }

}
