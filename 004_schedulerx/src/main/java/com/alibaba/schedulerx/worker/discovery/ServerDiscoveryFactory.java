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
        ServerDiscovery discovery = DISCOVERIES.get(groupId);
        if (discovery == null) {
            DISCOVERIES.putIfAbsent(groupId, new DefaultServerDiscovery());
            discovery = DISCOVERIES.get(groupId);
        }
        return discovery;
    }
}
