package com.alibaba.schedulerx.worker.ha;

/**
 * When the server last answered a heartbeat.
 */
public enum HealthTimeHolder {
    INSTANCE;

    private volatile long serverHeartbeatTime = System.currentTimeMillis();

    public void resetServerHeartbeatTime() {
        serverHeartbeatTime = System.currentTimeMillis();
    }
}
