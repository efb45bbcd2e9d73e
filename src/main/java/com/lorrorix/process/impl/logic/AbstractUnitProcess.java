/*
 * Pass-through step that does no business work: it reads the step's input data through InputUtil
 * and hands it unchanged to OutputUtil for handling and storing.
 */
package com.lorrorix.process.impl.logic;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.InputUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 流程步骤抽象组件，不执行任何业务操作，获取入参并输出
 */
@Service
public class AbstractUnitProcess implements IProcess {

    @Resource
    private InputUtil inputUtil;
    @Resource
    private OutputUtil outputUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf =content.getStepConf();
        // A step without configuration fails with CONF_ERROR instead of a null pointer error
        // further down.
        if(conf==null){
           throw new BizException(ResultCode.CONF_ERROR,"step_conf_is_null");
        }

        // Either key is enough, and only its presence is checked. With neither key the step does
        // nothing, so no input is read and no output is written.
        if(!conf.containsKey("dataHandle")&&!conf.containsKey("dataHandleBatch")) {
            return;
        }
        Object paramResult = inputUtil.getData(content);
        outputUtil.handleAndPutData(content, paramResult);
    }

    @Override
    public String getName() {
        return   "abstractUnit";
    }
}
