package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.worker.master.persistence.ServerTaskPersistence;

/**
 * Master of parallel jobs: a map job whose tasks are kept on the server.
 */
public class ParallelTaskMaster extends MapTaskMaster {

    public ParallelTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
        this.taskPersistence = new ServerTaskPersistence(jobInstanceInfo.getGroupId());
    }
}
