/*
 * Answers two health probes. A worker liveness check is always answered with success, without
 * reading the request. A zombie check returns every requested job instance id that has no
 * TaskMaster in the shared pool. For example, if the request holds [1, 2, 3] and the pool holds
 * only 2, the response lists [1, 3] in request order, and an id repeated in the request is
 * repeated in the response.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;

import com.alibaba.schedulerx.protocol.Worker.ContainerCheckZombieRequest;
import com.alibaba.schedulerx.protocol.Worker.ContainerCheckZombieResponse;
import com.alibaba.schedulerx.protocol.Worker.MasterCheckWorkerAliveRequest;
import com.alibaba.schedulerx.protocol.Worker.MasterCheckWorkerAliveResponse;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;
import com.google.common.collect.Lists;

import java.util.List;

public class WorkerHeartbeatActor extends UntypedActor {

    private TaskMasterPool taskMasterPool = TaskMasterPool.INSTANCE;

    @Override
    public void onReceive(Object obj) throws Throwable {
        if (obj instanceof MasterCheckWorkerAliveRequest) {
            handleCheckWorkerAlive((MasterCheckWorkerAliveRequest) obj);
        } else if (obj instanceof ContainerCheckZombieRequest) {
            handleCheckZombie((ContainerCheckZombieRequest) obj);
        }
    }

    private void handleCheckWorkerAlive(MasterCheckWorkerAliveRequest request) {
        MasterCheckWorkerAliveResponse response = MasterCheckWorkerAliveResponse.newBuilder().setSuccess(true).build();
        getSender().tell(response, getSelf());
    }

    private void handleCheckZombie(ContainerCheckZombieRequest request) {
        List<Long> zombieJobInstanceIds = Lists.newArrayList();
        for (Long jobInstanceId : request.getJobInstanceIdList()) {
            if (!taskMasterPool.contains(jobInstanceId)) {
                zombieJobInstanceIds.add(jobInstanceId);
            }
        }
        ContainerCheckZombieResponse response = ContainerCheckZombieResponse.newBuilder()
                .addAllZombieJobInstanceId(zombieJobInstanceIds)
                .build();
        getSender().tell(response, getSelf());
    }
}
