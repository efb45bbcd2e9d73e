package com.lorrorix.lowcode.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 内存缓存
 * <p>
 * Each entry keeps its own lifetime, given in seconds when it is stored. An expired entry reads as
 * null and is dropped on that read. Values are kept by reference, and null values may be stored.
 */
@Component
public class CacheRamUtil {

    /**
     * 缓存内容
     */
    private final Map<String, CacheEntry> cacheMap = new ConcurrentHashMap<>();

    /**
     * 获取缓存，不存在或已过期时返回null
     *
     * @param key 缓存key
     * @return 缓存值
     */
    public Object getCache(String key) {
        CacheEntry entry = cacheMap.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireTime < System.currentTimeMillis()) {
            cacheMap.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * 设置缓存
     *
     * @param key      缓存key
     * @param value    缓存值
     * @param lifetime 有效时间（秒）
     */
    public void setCache(String key, Object value, long lifetime) {
        cacheMap.put(key, new CacheEntry(value, System.currentTimeMillis() + lifetime * 1000));
    }

    /**
     * 缓存值与过期时间
     */
    private static class CacheEntry {
        private final Object value;
        private final long expireTime;

        private CacheEntry(Object value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
    }
}
