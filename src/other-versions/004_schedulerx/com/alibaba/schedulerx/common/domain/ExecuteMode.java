/*
 * Enumerates task execution modes, each pairing a lowercase key with a Chinese label, and resolves
 * a key string to its constant case-insensitively, memoising successful lookups in a concurrent
 * map.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.util.StringUtils;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 执行模式.
 *
 */
public enum ExecuteMode {
    STANDALONE("standalone", "单机运行"),
    BROADCAST("broadcast", "广播运行"),
    PARALLEL("parallel", "并行计算"),
    GRID("grid", "内存网格"),
    BATCH("batch", "网格计算"),
    SHARDING("sharding", "分片运行");

    private String key;
    private String desc;
    /**
     * Keyed by the caller's exact string, so "Standalone" and "standalone" become separate entries
     * pointing at the same constant.
     */
    static Map<String, ExecuteMode> CACHE = Maps.newConcurrentMap();

    ExecuteMode(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static ExecuteMode getByKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        ExecuteMode mode = CACHE.get(key);
        // Misses are never cached, so an unknown key rescans all six constants on every call and
        // returns null.
        if (mode == null) {
            for (ExecuteMode value : ExecuteMode.values()) {
                if (StringUtils.equalsIgnoreCase(key, value.getKey())) {
                    mode = value;
                    CACHE.put(key, mode);
                    break;
                }
            }
        }
        return mode;
    }

    public String getKey() {
        return key;
    }

    /**
     * Changing a key does not clear CACHE, so strings already cached keep resolving to this
     * constant.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
