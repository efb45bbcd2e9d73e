package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;


public class StrSplit {
    public static String D;

    public static String P;

    public static String PA;

    public static String SY;

    public static String Y;
}
