/*
 * Thin wrappers over Apache Commons Collections, where a null collection counts as empty and is
 * never non-empty.
 */
package com.lorrorix.common.util;

import java.util.Collection;

/**
 * 集合工具类
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return org.apache.commons.collections.CollectionUtils.isEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return org.apache.commons.collections.CollectionUtils.isNotEmpty(collection);
    }
}
