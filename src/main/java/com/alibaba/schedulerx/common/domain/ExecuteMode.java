/*
 * Enumerates the execution modes, each pairing a lookup key with a display description, and
 * resolves a key string to its mode through a concurrent cache that fills on the first successful
 * lookup.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.util.StringUtils;
import com.google.common.collect.Maps;

import java.util.Map;

public enum ExecuteMode {
    /**
     * 单机运行
     */
    STANDALONE("standalone", "单机运行"),
    /**
     * 广播运行
     */
    BROADCAST("broadcast", "广播运行"),
    /**
     * 并行计算
     */
    PARALLEL("parallel", "并行计算"),
    /**
     * Grid计算模型，内存网格
     */
    GRID("grid", "内存网格"),

    /**
     * 网格计算
     */
    BATCH("batch", "网格计算"),

    /**
     * 流式计算
     */
    STREAM("stream", "Stream"),

    /**
     * 分片运行
     */
    SHARDING("sharding","分片运行");

    private String key;
    private String desc;

    /**
     * Keyed by the caller's string exactly as passed, so "BATCH" and "batch" become two entries
     * pointing at the same mode; keys that match no mode are never stored.
     */
    static Map<String, ExecuteMode> CACHE = Maps.newConcurrentMap();

    ExecuteMode(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static ExecuteMode getByKey(String key) {
        // Null and empty keys return null here, before any cache lookup.
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        ExecuteMode mode = CACHE.get(key);
        if (mode == null) {
            // On a miss, scans every mode comparing keys case-insensitively; an unknown key falls
            // through the loop and returns null.
            for (ExecuteMode value : ExecuteMode.values()) {
                if (StringUtils.equalsIgnoreCase(key, value.getKey())) {
                    mode = value;
                    CACHE.put(key, mode);
                    return mode;
                }
            }
            return mode;
        }

        return mode;
    }

    public String getKey() {
        return key;
    }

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
