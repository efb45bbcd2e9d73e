package com.lorrorix.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public interface ICheck {
    String getName();
}
