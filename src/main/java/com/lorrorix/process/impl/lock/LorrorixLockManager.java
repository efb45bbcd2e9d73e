package com.lorrorix.process.impl.lock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class LorrorixLockManager {
    public LorrorixLock getLorrorixLock(String p0) {
        throw new UnsupportedOperationException();
    }
}
