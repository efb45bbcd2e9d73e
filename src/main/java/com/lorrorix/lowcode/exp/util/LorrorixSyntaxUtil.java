package com.lorrorix.lowcode.exp.util;

import com.lorrorix.lowcode.exp.syntax.LorrorixSyntax;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LorrorixSyntaxUtil {
    /**
     * Filled by LorrorixSyntaxUtilInit, keyed by getName; getSyntax returns null for unknown names.
     */
    static Map<String,LorrorixSyntax> splitMap = new HashMap<>();

    private String[] splitOrder = {"if","map","ter","cal","obj"};

    public LorrorixSyntax getSyntax(String name){
        return splitMap.get(name);
    }

    public String[] getSyntaxOrder() {
        return splitOrder;
    }
}
