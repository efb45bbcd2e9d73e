/*
 * Builds a debug-only report of step timings, database access counts and advice, collected in the
 * context's Warn object. pre starts the timer and pushes a new array onto Warn's stack. execute
 * adds one entry per finished step to the array on top. after marks a steps list as finished, so
 * the next execute pops that array and nests it under the enclosing step's entry. When after sees
 * one array left, or interrupt level 3, it stops the timer and turns the popped array into the
 * final result. Each method returns at once unless DebugUtil reports debugging.
 */
package com.lorrorix.process.execute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.WarnConstant;
import com.lorrorix.process.IProcessExecute;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;
import com.lorrorix.process.domain.Warn;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 警告 处理类
 *
 */
@Component
public class WarnUtil implements IProcessExecute {

    @Override
    public String getName() {
        return "warn";
    }

    @Override
    public void pre(ProcessContent content) {
        //需要调试时才执行
        if (!DebugUtil.isDebug(content)) {
            return;
        }

        // Created on the first debug pre and reused by nested pre calls, so every level shares one
        // stack and one set of counters.
        Warn warn = content.getWarn();
        if (warn == null) {
            warn = new Warn();
            content.setWarn(warn);
        }

        //执行开始时间
        warn.executeTimeBegin();
        //放入数组，为之后嵌套步骤预留
        JSONArray aStepsWarn = new JSONArray();
        // Each pre opens one level; the matching pop happens either in execute, when the level's
        // steps are finished, or in after for the outermost level.
        warn.push(aStepsWarn);

        //节点数量
        if (warn.getCellsCount() < 1 && content.getRequest("cells") != null) {
            Object cellObj = content.getRequest("cells");
            JSONArray cells;
            if (cellObj instanceof ArrayList) {
                cells = new JSONArray((ArrayList<Object>)cellObj);
            } else {
                cells = (JSONArray)cellObj;
            }
            warn.setCellsCount(cells.size());
        }
    }

    @Override
    public void after(ProcessContent content) {
        //需要调试时才执行
        if (!DebugUtil.isDebug(content)) {
            return;
        }

        Warn warn = content.getWarn();
        // Signals the next execute that the array on top holds a completed steps list, to be
        // popped and attached as that step's children.
        warn.setExecuteStepsFinish(true);

        //执行结束时间
        if (warn.size() == 1 || content.getInterruptLevel() == 3) {
            warn.executeTimeEnd();
            JSONArray aProcessStack = warn.pop();
            JSONObject result = assembleResult(aProcessStack, warn);
            warn.setResult(result);
        }
    }

    @Override
    public void execute(ProcessContent content) {
        //需要调试时才执行
        if (!DebugUtil.isDebug(content)) {
            return;
        }

        //步骤
        Step step = content.getStep();
        Warn warn = content.getWarn();
        //是否在事务里
        boolean isTran = content.getTransactionCon() != null;

        //统计步骤种类的数量
        countAccessDb(step.getName(), warn, isTran);

        /**
         * 初始化步骤警告
         */
        JSONObject stepWarn = initStepWarn(step, warn, isTran);

        //判断是否是执行完 steps 的步骤
        //是 为 stepWarn 添加 steps 字段
        if (warn.isExecuteStepsFinish()) {
            List<Object> array = warn.pop();
            if (array != null && array.size() > 0) {
                //要更新前一步的时长
                long arrayTimes = stepWarn.getLong("executeTime");
                //添加执行的子步骤，并计算子步骤的时长
                for (Object object : array) {
                    JSONObject warnObj = (JSONObject)object;
                    Long oneTime = warnObj.getLong("executeTime");
                    arrayTimes += oneTime;
                }

            	//loopProcess 只保留最后 steps 数量的子步骤
            	if (step.getName().equals("loopProcess") && array != null && array.size() > 0 && array.size() >= step.getConf().getJSONArray("steps").size()){
            		array = array.subList(array.size() - step.getConf().getJSONArray("steps").size(), array.size());
            	}
                
                stepWarn.put("steps", array);
                stepWarn.put("executeTime", arrayTimes);
            }
            // Cleared so that the following step does not pop another level.
            warn.setExecuteStepsFinish(false);
        }
        JSONArray steps = warn.peek();
        if (steps == null) {
            steps = new JSONArray();
        }

        steps.add(stepWarn);
    }

    private JSONObject initStepWarn(Step step, Warn warn, boolean isTran) {
        // true makes fastjson keep insertion order, so id, title, executeTime, suggest and steps
        // appear in that order.
        JSONObject stepWarn = new JSONObject(true);
        stepWarn.put("id", step.getId());
        stepWarn.put("title", step.getTitle());

        /**** 以下开始计算警告相关字段 ****/
        //步骤执行时长
        long stepExecuteTime = calculateStepExecuteTime(warn);
        stepWarn.put("executeTime", stepExecuteTime);

        //建议
        StringBuilder suggest = new StringBuilder();
        suggest.append(WarnConstant.getWarnMsgByStepName(step.getName(), stepExecuteTime));

        //统计同一个读，写数据库操作，是否加入事务的建议
        String msg = getWarnDatabaseMsg(warn, step.getName(), isTran);
        if (suggest.length() > 0 && msg.length() > 0) {
            suggest.append(";");
        }
        suggest.append(msg);

        stepWarn.put("suggest", suggest.toString());

        return stepWarn;
    }

    private void countAccessDb(String stepName, Warn warn, boolean isTran) {
        //数据库访问 数量
        String[] dbs = new String[]{"mysql", "mongo", "oracle", "elasticsearch", "Insert", "Update", "Delete", "Query", "Sql"};
        for (String db : dbs) {
            if (stepName.indexOf(db) != -1 && !warn.isExecuteStepsFinish()) {
                warn.addAccessDbCount();
                break;
            }
        }
        String[] updateOperate = new String[]{"Insert", "Update", "Delete"};
        for (String update : updateOperate) {
            if (stepName.indexOf(update) != -1 && !warn.isExecuteStepsFinish()) {
                warn.addUpdateCount();
                break;
            }
        }
        // Stays true once any step runs inside a transaction, which changes the wording of later
        // write advice.
        if (isTran) {
            warn.setIsAddTransaction(true);
        }
    }

    //计算执行时长
    private long calculateStepExecuteTime(Warn warn) {
        //上一个步骤的结束时间
        long priorStepEndTime = warn.getPriorStepEndTime();
        //本步骤结束时间
        long current = System.currentTimeMillis();
        //用于下一个步骤使用
        warn.setPriorStepEndTime(current);
        //步骤执行时长
        long stepExecuteTime = current - priorStepEndTime;
        return stepExecuteTime;
    }

    private JSONObject assembleResult(JSONArray aProcessStack, Warn warn) {
        JSONObject result = new JSONObject();
        result.put("executeTime", warn.getExecuteTime());
        result.put("accessDbCount", warn.getAccessDbCount());
        // The outermost array popped in after, holding the top-level step entries with their
        // nested steps.
        result.put("stepsWarn", aProcessStack);

        result.put("suggest", getWarnMsg(warn));

        return result;
    }

    //获得警告建议
    private String getWarnMsg(Warn warn) {
        StringBuilder warnMsg = new StringBuilder();
        //数据库访问次数多于 10
        if (warn.getAccessDbCount() > 10) {
            warnMsg.append("数据库访问次数过多，建议优化");
        }
        //节点数量多于 20 个
        if (warn.getCellsCount() > 20) {
            warnMsg.append(warnMsg.length() > 0 ? ";" : "");
            warnMsg.append("节点过多，建议抽象");
        }

        return warnMsg.toString();
    }

    private String getWarnDatabaseMsg(Warn warn, String stepName, boolean isTran) {
        String suggest = "";

        if (warn.isExecuteStepsFinish()) {
            return suggest;
        }

        String[] updateOperate = new String[]{"Insert", "Update", "Delete"};

        for (String update : updateOperate) {
            //写入数据库的操作
            //写入数据库的, 超过2次数且未加入事务里
            if (stepName.indexOf(update) != -1 && warn.getUpdateCount() >= 2 && !isTran) {
                if (warn.isAddTransaction()) {
                    suggest = "有操作未加入事务，请检查";
                } else {
                    suggest = "有多个数据库操作未在事务里，请添加事务";
                }

                break;
            }
        }

        return suggest;
    }
}
