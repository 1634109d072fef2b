/*
 * Builds Akka remote paths of another worker's router actors from its workerId@host:port.
 */
package com.alibaba.schedulerx.worker.util;

/**
 * Paths of the actors of another worker, from its "workerId@host:port".
 */
public class ActorPathUtil {

    public static String getContainerRouterPath(String workerIdAddr) {
        return getWorkerPath(workerIdAddr) + "/user/container_routing";
    }

    public static String getWorkerHeartbeatRouterPath(String workerIdAddr) {
        return getWorkerPath(workerIdAddr) + "/user/heartbeat_routing";
    }

    public static String getTaskRouterPath(String workerIdAddr) {
        return getWorkerPath(workerIdAddr) + "/user/task_routing";
    }

    private static String getWorkerPath(String workerIdAddr) {
        return "akka.tcp://" + workerIdAddr;
    }
}
