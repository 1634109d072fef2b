package com.alibaba.schedulerx.worker.service;

import com.alibaba.schedulerx.protocol.Server;

/**
 * Answers the server's requests to export the Kubernetes Jobs and CronJobs of the worker's
 * namespace, so that they can be taken over as scheduled jobs.
 */
public abstract class SyncK8sTaskService {

    /**
     * Lists the Jobs of the worker's namespace as YAML documents.
     */
    public abstract Server.ServerSyncK8sJobResponse syncK8sJob(Server.ServerSyncK8sJobRequest request);

    /**
     * Lists the CronJobs of the worker's namespace as YAML documents.
     */
    public abstract Server.ServerSyncK8sCronJobResponse syncK8sCronJob(Server.ServerSyncK8sCronJobRequest request);
}
