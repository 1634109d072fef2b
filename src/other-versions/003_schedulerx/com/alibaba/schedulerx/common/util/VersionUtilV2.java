/*
 * Decides whether one version string is at least another by parsing both into integer components
 * and comparing them left to right. Either string being empty yields false.
 */
package com.alibaba.schedulerx.common.util;

/**
 * 该类主要用于版本比较
 */
public class VersionUtilV2 {

    /**
     * 比较src版本是否大于等于target版本
     * @param src
     * @param target
     * @return 如果大于等于返回true，若小于或者版本号不存在返回false
     */
    public static boolean isBiggerOrEqual(String src, String target) {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(target)) {
            return false;
        }
        int[] srcVersions = parse(src);
        int[] targetVersions = parse(target);
        int maxLength = Math.max(srcVersions.length, targetVersions.length);

        // Missing trailing parts count as 0, so "1.2" equals "1.2.0". For example, "1.3.3" against
        // "1.2.10" is decided at index 1, where 3 > 2, so the result is true.
        for (int i = 0; i < maxLength; i++) {
            int srcValue = i < srcVersions.length ? srcVersions[i] : 0;
            int targetValue = i < targetVersions.length ? targetVersions[i] : 0;
            if (srcValue > targetValue) {
                return true;
            } else if (srcValue < targetValue) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "v1.2.10-SNAPSHOT" is cut at '-' to give "v1.2.10", leading non-digits are stripped
     * to give "1.2.10", and the result is [1, 2, 10]. A '-' at position 0 is not cut, and any
     * non-numeric part makes parseInt throw NumberFormatException.
     */
    private static int[] parse(String version) {
        int index = version.indexOf('-');
        String versionTmp = version;
        if (index > 0) {
            versionTmp = version.substring(0, index);
        }
        versionTmp = versionTmp.replaceAll("^[^0-9]+", "");

        String[] v  = versionTmp.split("\\.");
        int[] values = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            values[i] = Integer.parseInt(v[i]);
        }
        return values;
    }
}
