/*
 * Holds client version lifecycle settings (baseline, expiry line and blacklisted versions), each
 * stored as a map keyed by client language. The getJava* accessors read only the "java" entry of
 * their map and return null when the map itself is unset, so callers must check for null before
 * comparing versions.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.List;
import java.util.Map;

/**
 * 该类封装了客户端版本生命周期相关配置，包括基线、过期线、黑名单版本等
 * 示例：
 * {
 *     "baseLine": {
 *         "java": "1.2.10"
 *     },
 *     "expireLine": {
 *         "java": "1.3.3"
 *     },
 *     "blackVersion": {
 *         "java": [
 *             "1.1.11"
 *         ]
 *     }
 * }
 */
public class WorkerLifecycleConfig {
    private Map<String, String> baseLine;
    private Map<String, String> expireLine;
    private Map<String, List<String>> blackVersion;

    public Map<String, String> getBaseLine() {
        return baseLine;
    }

    /**
     * Returns null both when no baseLine map is set and when the map lacks a "java" key, so a
     * caller cannot tell the two cases apart.
     */
    public String getJavaBaseLine() {
        return baseLine == null ? null : baseLine.get("java");
    }

    public void setBaseLine(Map<String, String> baseLine) {
        this.baseLine = baseLine;
    }

    public Map<String, List<String>> getBlackVersion() {
        return blackVersion;
    }

    /**
     * Yields the blacklisted java versions as a list, or null if either the map or its "java"
     * entry is missing.
     */
    public List<String> getJavaBlackVersion() {
        return blackVersion == null ? null : blackVersion.get("java");
    }

    public void setBlackVersion(Map<String, List<String>> blackVersion) {
        this.blackVersion = blackVersion;
    }

    public Map<String, String> getExpireLine() {
        return expireLine;
    }

    public String getJavaExpireLine() {
        return expireLine == null ? null : expireLine.get("java");
    }

    public void setExpireLine(Map<String, String> expireLine) {
        this.expireLine = expireLine;
    }
}
