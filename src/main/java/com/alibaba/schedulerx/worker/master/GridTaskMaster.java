package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.worker.master.persistence.H2MemoryPersistence;

/**
 * Master of grid jobs: a map job whose tasks are kept on this worker, in an in-memory H2 table.
 */
public class GridTaskMaster extends MapTaskMaster {

    public GridTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
        this.taskPersistence = H2MemoryPersistence.getInstance();
        this.taskPersistence.initTable();
    }
}
