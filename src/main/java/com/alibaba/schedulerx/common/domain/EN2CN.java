/*
 * Static lookup from English keys (execution modes, enable flags, environments and region ids) to
 * Chinese display labels, filled once in a static initializer and afterwards only read through
 * contains and get.
 */
package com.alibaba.schedulerx.common.domain;

import com.google.common.collect.Maps;

import java.util.Map;

public class EN2CN {
    /**
     * No method of this class writes to it after class initialization.
     */
    private static Map<String, String> map = Maps.newHashMap();
    static {
        map.put("standalone", "单机运行");
        map.put("broadcast", "广播运行");
        map.put("parallel", "并行计算");
        map.put("grid", "内存网格");
        map.put("batch", "网格计算");
        map.put("sharding", "分片运行");
        map.put("paging", "分页运行");
        map.put("enable", "启用");
        map.put("disable", "禁用");
        // env
        map.put("daily", "日常");
        map.put("daily-test", "日常高可用");
        map.put("pre", "中心预发");
        map.put("center", "中心线上");

        // region
        map.put("cn-shanghai", "华东2(上海)");
        map.put("cn-hangzhou", "华东1(杭州)");
        map.put("cn-beijing", "华北2(北京)");
        map.put("cn-shenzhen", "华南1(深圳)");
        map.put("us-east-1", "美国(弗吉尼亚)");
        map.put("daily-local", "本地开发");
    }

    public static boolean contains(String key) {
        return map.containsKey(key);
    }

    /**
     * No null value is ever stored, so a null result means the key is unmapped, the same answer
     * contains gives.
     */
    public static String get(String key) {
        return map.get(key);
    }

}
