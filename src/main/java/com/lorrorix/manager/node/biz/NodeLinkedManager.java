package com.lorrorix.manager.node.biz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import javax.script.*;
import java.math.BigDecimal;
import com.lorrorix.manager.node.domain.NodeLinked;

public class NodeLinkedManager {
    public static NodeLinked node2Linked(JSONArray p0) {
        throw new UnsupportedOperationException();
    }
}
