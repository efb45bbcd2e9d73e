package com.lorrorix.process.impl.lock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public interface LorrorixLock {
    Boolean lock(Object p0, String p1, String p2, String p3) throws InterruptedException;

    Boolean unLock(Object p0);
}
