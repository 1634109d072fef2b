/*
 * Keeps one DefaultServerDiscovery per group id in a static map, made the first time a group asks
 * and returned again afterwards.
 */
package com.alibaba.schedulerx.worker.discovery;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One server discovery per group, made on first use.
 */
public class ServerDiscoveryFactory {

    private static final ConcurrentMap<String, ServerDiscovery> DISCOVERIES =
        new ConcurrentHashMap<String, ServerDiscovery>();

    public static ServerDiscovery getDiscovery(String groupId) {
        // computeIfAbsent makes racing callers share one instance.
        return DISCOVERIES.computeIfAbsent(groupId, id -> new DefaultServerDiscovery());
    }
}
