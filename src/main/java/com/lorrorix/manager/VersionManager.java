package com.lorrorix.manager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 版本号比较
 */
public class VersionManager {

    /**
     * 版本号是否低于比较的版本
     * <p>
     * Versions are dotted numbers compared part by part, a missing part counting as 0, so "4.9.4"
     * is lower than "4.9.4.1" and "4.10" is higher than "4.9.4.1". A blank version cannot be
     * compared and gives false.
     *
     * @param version     被比较的版本，如模块的系统版本
     * @param baseVersion 比较的版本
     * @return version低于baseVersion时为true
     */
    public static boolean comparison(String version, String baseVersion) {
        if (StringUtils.isBlank(version) || StringUtils.isBlank(baseVersion)) {
            return false;
        }
        String[] parts = version.trim().split("\\.");
        String[] baseParts = baseVersion.trim().split("\\.");
        int length = Math.max(parts.length, baseParts.length);
        for (int i = 0; i < length; i++) {
            long part = i < parts.length ? NumberUtils.toLong(parts[i]) : 0;
            long basePart = i < baseParts.length ? NumberUtils.toLong(baseParts[i]) : 0;
            if (part != basePart) {
                return part < basePart;
            }
        }
        return false;
    }
}
