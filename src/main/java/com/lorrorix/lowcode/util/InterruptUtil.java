package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.process.domain.ModuleBO;
import com.lorrorix.process.domain.ProcessContent;

public class InterruptUtil {
    public int getInterruptLevelAndRecord(ProcessContent p0, Throwable p1) {
        throw new UnsupportedOperationException();
    }

    public void initInterruptConf(ProcessContent p0, ModuleBO p1) {
        throw new UnsupportedOperationException();
    }

    public boolean interruptDependOn(ProcessContent p0) {
        throw new UnsupportedOperationException();
    }
}
