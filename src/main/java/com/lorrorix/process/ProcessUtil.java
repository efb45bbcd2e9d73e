package com.lorrorix.process;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 流程处理工具类
 */
@Service
public class ProcessUtil {
    /**
     * 流程实现集合
     */
    public static Map<String, IProcess> processMap = new HashMap<>();

    /**
     * 由名字获取对应的实现
     *
     * @param name
     * @return
     */
    public IProcess getProcess(String name) {
        // Returns null for an unregistered name; executeAStep reports that as step_is_null.
        return processMap.get(name);
    }

}
