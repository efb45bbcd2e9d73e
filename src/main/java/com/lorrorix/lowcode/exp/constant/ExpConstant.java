/*
 * String constants for expressions: one-letter keys for type, key, value and condition, status
 * names, and the two states of an if, from unevaluated to happened.
 */
package com.lorrorix.lowcode.exp.constant;

/**
 * exp常量
 *
 */
public class ExpConstant {
    /**
     * key
     */
    public interface Key {
        //类型 key
        String TYPE = "t";
        //key
        String KEY = "k";
        //值
        String VALUE = "v";
        //条件
        String CONDTION = "c";
    }

    public interface Status {
        String IN_IF = "inIf";
        String IN_CAL_APPEND = "inCalAppend";
    }

    public interface If {
        //初始化 条件还没有求值
        String INIT = "if_init";
        // 已经发生了
        String HAPPENED_END = "if_happenedEnd";
    }
}
