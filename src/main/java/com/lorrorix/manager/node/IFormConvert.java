package com.lorrorix.manager.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.manager.node.domain.FormConvertContent;

import com.lorrorix.manager.node.domain.FormConvertContent;

public interface IFormConvert {
    String getName();

    void doConvert(FormConvertContent p0);
}
