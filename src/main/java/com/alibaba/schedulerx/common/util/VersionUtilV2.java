/*
 * Compares dotted version strings numerically, one component at a time, after parse drops any
 * suffix from the first '-' and any leading non-digits. The shorter version is padded with zeros,
 * so equivalent versions count as bigger-or-equal.
 */
package com.alibaba.schedulerx.common.util;

public class VersionUtilV2 {

    public static boolean isBiggerOrEqual(String first, String second) {
        // An empty side gives false, even when both sides are empty.
        if (StringUtils.isEmpty(first) || StringUtils.isEmpty(second)) {
            return false;
        }

        int[] ver1 = parse(first);
        int[] ver2 = parse(second);

        // For example, 1.2 vs 1.2.0 pads to 1.2.0 and returns true, and 1.10 vs 1.9 returns true
        // at the second component because 10 > 9.
        int len = Math.max(ver1.length, ver2.length);
        for (int i = 0; i < len; i ++) {
            int n1 = i < ver1.length ? ver1[i] : 0;
            int n2 = i < ver2.length ? ver2[i] : 0;
            if (n1 > n2) {
                return true;
            }
            if (n1 < n2) {
                return false;
            }
        }
        return true;
    }

    // Numeric components before any '-' suffix, up to the first non-numeric one
    private static int[] parse(String version) {
        int index = version.indexOf('-');
        String versionTmp = version;
        if (index > 0) {
            versionTmp = version.substring(0, index);
        }
        versionTmp = versionTmp.replaceAll("^[^0-9]+", "");

        String[] v = versionTmp.split("\\.");

        int validLength = 0;
        int[] tmp = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            try {
                tmp[i] = Integer.parseInt(v[i]);
                validLength++;
            } catch (NumberFormatException e) {
                // Parsing stops at the first non-numeric part, so 1.2.x.4 parses as [1, 2] and any
                // later numbers are dropped.
                break;
            }
        }

        int[] values = new int[validLength];
        System.arraycopy(tmp, 0, values, 0, validLength);
        return values;
    }
}
