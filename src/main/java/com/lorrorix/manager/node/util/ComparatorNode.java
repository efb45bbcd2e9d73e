package com.lorrorix.manager.node.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

/**
 * 按坐标排序分支
 * Orders the branch objects {id, num} ascending by "num", the x or y of the branch target.
 */
public class ComparatorNode implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject first, JSONObject second) {
        return Integer.compare(first.getIntValue("num"), second.getIntValue("num"));
    }
}
