/*
 * Periodically asks each task master that still has container status handlers on this worker which
 * of its job instances are zombies, and cleans those up locally. Handlers in the pool are grouped
 * by the akka path of their task master. Each path is redirected from the task routing actor to
 * the heartbeat routing actor, and one ContainerCheckZombieRequest per master lists its job
 * instance ids. For each zombie id returned, the status handler is stopped and the containers of
 * that instance are destroyed.
 */
package com.alibaba.schedulerx.worker.timer;

import akka.actor.ActorSelection;

import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandler;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.container.ContainerFactory;
import com.alibaba.schedulerx.worker.container.ContainerPool;

import java.util.List;
import java.util.Map;

public class ZombieContainerCheckTimer extends AbstractTimerTask {
    private ContainerStatusReqHandlerPool statusReqBatchHandlerPool = ContainerStatusReqHandlerPool.INSTANCE;
    private ContainerPool containerPool = ContainerFactory.getContainerPool();

    @Override
    public String getName() {
        return "ZombieContainerCheckTimer";
    }

    @Override
    public long getInitialDelay() {
        return 300;
    }

    @Override
    public long getPeriod() {
        return 600;
    }

    @Override
    public void run() {

        Map<String,List<Long>> masterPath2JobInstanceIds = Maps.newHashMap();
        // Builds a map from master path to job instance ids, e.g. handlers 11 and 12 under path A
        // and 13 under B give {A:[11,12], B:[13]}.
        for(Map.Entry<Long, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>> entry :statusReqBatchHandlerPool.getHandlers().entrySet()){
            Long jobInstanceId = entry.getKey();
            String masterPath = entry.getValue().getTaskMasterAkkaPath();
            if(!masterPath2JobInstanceIds.containsKey(masterPath)) {
                masterPath2JobInstanceIds.put(masterPath, Lists.newArrayList(jobInstanceId));
            }else {
                masterPath2JobInstanceIds.get(masterPath).add(jobInstanceId);
            }
        }

        for(Map.Entry<String,List<Long>> entry: masterPath2JobInstanceIds.entrySet()){
            // Only the actor name in the path changes and the rest of the address is kept, so the
            // request goes to the same master's heartbeat routing actor.
            String masterCheckPath = entry.getKey().replace("/user/task_routing", "/user/heartbeat_routing");
            List<Long> jobInstanceIds = entry.getValue();

            Worker.ContainerCheckZombieRequest request = Worker.ContainerCheckZombieRequest.newBuilder()
                    .addAllJobInstanceId(jobInstanceIds)
                    .build();
            ActorSelection selection = SchedulerxWorker.actorSystem.actorSelection(masterCheckPath);
            try {
                // Blocks with a limit of 10 while waiting for each master's response, so masters
                // are checked one after another.
                Worker.ContainerCheckZombieResponse response = (Worker.ContainerCheckZombieResponse)FutureUtils
                        .awaitResult(selection, request, 10);

                List<Long> zombieJobInstanceIds = response.getZombieJobInstanceIdList();
                if(!CollectionUtils.isEmpty(zombieJobInstanceIds)) {
                    LOGGER.warn("detect zombieJobInstanceIds:{}, clean...", StringUtils.join(zombieJobInstanceIds, ","));
                    for (Long zombieJobInstanceId : zombieJobInstanceIds) {
                        // Zero entries are skipped and never passed to stop or destroyByInstance.
                        if(zombieJobInstanceId!=0L) {
                            // The status handler is stopped first, and then the containers of that
                            // instance are destroyed.
                            statusReqBatchHandlerPool.stop(zombieJobInstanceId);
                            containerPool.destroyByInstance(zombieJobInstanceId);
                        }
                    }
                }
            }catch (Throwable e){
                LOGGER.warn("ZombieContainerCheckTimer check error " +e.getMessage());
            }
        }
    }

}
