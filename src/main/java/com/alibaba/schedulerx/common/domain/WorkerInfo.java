/*
 * Describes one worker endpoint from its ip, port, worker id, version and optional label, and
 * builds its address strings once at construction. Equality and hashing use only ip and port, so
 * two workers with different ids or versions on the same host and port count as one key in sets
 * and maps. Metrics, starter and busy status are the mutable parts, and busy status starts as
 * FREE.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.domain.enums.WorkerBusyStatusEnum;

import java.util.Objects;

public class WorkerInfo {
    private final String     ip;
    private final int        port;
    private final String     workerId;
    private final String     workerAddr;
    private final String  akkaPath;
    private Metrics metrics;
    private final String version;
    private String starter;
    private final String label;
    private WorkerBusyStatusEnum busyStatus = WorkerBusyStatusEnum.FREE;

    public WorkerInfo(String ip, int port, String workerId, String version) {
        // Delegates to the full constructor with a null label.
        this(ip, port, workerId, version, null);
    }

    public WorkerInfo(String ip, int port, String workerId, String version, String label) {
        this.ip = ip;
        this.port = port;
        this.workerId = workerId;
        // Joins id, ip and port: id w, ip h and port 80 give w@h:80.
        this.workerAddr = workerId + "@" + ip + ":" + port;
        // The job routing path is built once here, while getLogAkkaPath rebuilds its log routing
        // path on every call.
        this.akkaPath = "akka.tcp://" + workerId + "@" + ip + ":" + port + "/user/job_instance_routing";
        this.version = version;
        this.label = label;
    }

    public String getIp() {
        return ip;
    }
    public int getPort() {
        return port;
    }
    public String getWorkerId() {
        return workerId;
    }

    public String getWorkerAddr() {
        return workerAddr;
    }

    /**
     * Unlike workerAddr, this leaves out the worker id, matching the fields that equals and
     * hashCode use.
     */
    public String getAddr() {
        return ip + ":" + port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass rejects subclasses, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkerInfo other = (WorkerInfo)obj;
        // Objects.equals on port boxes both ints, giving the same result as comparing them with
        // ==.
        return Objects.equals(ip, other.ip) && Objects.equals(port, other.port);
    }

    public String getAkkaPath() {
        return akkaPath;
    }

    public String getLogAkkaPath() {
        return "akka.tcp://"+workerId+"@" + ip + ":" + port + "/user/log_routing";
    }

    @Override
    public String toString() {
        // Leaves out version, label, starter and busy status.
        return "WorkerInfo [ip=" + ip + ", port=" + port + ", workerId=" + workerId + ", metrics=" + metrics + "]";
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public WorkerBusyStatusEnum getBusyStatus() {
        return busyStatus;
    }

    public void setBusyStatus(WorkerBusyStatusEnum busyStatus) {
        this.busyStatus = busyStatus;
    }

    public String getVersion() {
        return version;
    }

    public String getStarter() {
        return starter;
    }

    public void setStarter(String starter) {
        this.starter = starter;
    }

    public String getLabel() {
        return label;
    }

}
