/*
 * Ordered string-keyed map: iteration follows insertion order, as LinkedHashMap keeps it.
 */
package com.lorrorix.lowcode.process.js;

import java.util.LinkedHashMap;

/**
 * js字典
 * 脚本中可创建的字典对象，键值有序；jsAutoCreatProcess把空字典当作null写入流程数据
 */
public class ManteeJsDict extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
