package com.alibaba.schedulerx.worker;

import java.net.ServerSocket;
import java.util.Properties;

import com.alibaba.schedulerx.stub.server.ServerStandIn;

/**
 * The server stand-in on free ports of this machine, and workers started against it as a user
 * starts them, through the public setters and init().
 */
public final class StandIn {
    public static final String GROUP = "test-group";
    public static final String APP_KEY = "test-app-key";

    public final ServerStandIn server;
    public final int consolePort;

    public StandIn() throws Exception {
        this(new Properties());
    }

    /**
     * With more settings of the stand-in (e.g. k8s.enable=true).
     */
    public StandIn(Properties more) throws Exception {
        consolePort = freePort();
        Properties settings = new Properties();
        settings.setProperty("console.port", String.valueOf(consolePort));
        settings.setProperty("akka.port", String.valueOf(freePort()));
        settings.setProperty("group." + GROUP + ".appKey", APP_KEY);
        settings.setProperty("group." + GROUP + ".appGroupId", "1001");
        settings.setProperty("group.second-group.appKey", "second-key");
        settings.setProperty("group.second-group.appGroupId", "1002");
        settings.setProperty("group.third-group.appKey", "third-key");
        settings.setProperty("group.third-group.appGroupId", "1003");
        settings.setProperty("machine.unit", "center.unit-a");
        settings.setProperty("machine.site", "site-a");
        settings.putAll(more);
        server = new ServerStandIn(settings);
        server.start();
    }

    public String domain() {
        return "127.0.0.1:" + consolePort;
    }

    /**
     * A worker of GROUP configured for this stand-in, not yet started.
     */
    public SchedulerxWorker newWorker() {
        SchedulerxWorker worker = new SchedulerxWorker();
        worker.setDomainName(domain());
        worker.setGroupId(GROUP);
        worker.setAppKey(APP_KEY);
        worker.setHost("127.0.0.1");
        return worker;
    }

    /**
     * Waits until the stand-in holds a heartbeat of the group from the worker of this JVM.
     */
    public boolean awaitHeartbeat(String groupId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (ServerStandIn.WorkerEntry entry : server.getWorkers()) {
                if (entry.group.equals(groupId) && entry.workerIdAddr.equals(SchedulerxWorker.actorSystem.name()
                    + "@" + SchedulerxWorker.WORKER_ADDR)) {
                    return true;
                }
            }
            Thread.sleep(200);
        }
        return false;
    }

    /**
     * Runs a command of the stand-in and gives the id of the instance it submitted.
     */
    public long submit(String options) {
        long before = lastInstanceId();
        server.execute("submit group=" + GROUP + " " + options);
        long last = lastInstanceId();
        return last > before ? last : -1;
    }

    private long lastInstanceId() {
        return server.getInstances().keySet().stream().mapToLong(Long::longValue).max().orElse(0);
    }

    /**
     * Waits until the instance reports one of the final statuses, and gives it.
     */
    public ServerStandIn.InstanceEntry awaitEnd(long instanceId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        ServerStandIn.InstanceEntry entry = server.getInstances().get(instanceId);
        while (System.currentTimeMillis() < end) {
            if (entry.status.equals("SUCCESS") || entry.status.equals("FAILED")) {
                return entry;
            }
            Thread.sleep(200);
        }
        return entry;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
