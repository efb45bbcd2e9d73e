package com.lorrorix.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

public interface IProcess {
    String getName();

    void process(ProcessContent p0) throws BizException;
}
