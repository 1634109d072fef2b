/*
 * Turns a job instance's stored execute-mode key into one of seven concrete TaskMaster types and
 * builds it with the instance and the actor context. The new master must pass checkProcessor
 * before it is returned. An unknown key and a mode with no case both end in an IOException, so
 * create never returns null.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;

import java.io.IOException;

/**
 * Makes the task master of a job instance from its execute mode. A second-level job gets the
 * master of its mode, which then runs in cycles.
 */
public class TaskMasterFactory {

    public static TaskMaster create(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        ExecuteMode executeMode = ExecuteMode.getByKey(jobInstanceInfo.getExecuteMode());
        // A null lookup result means the key matched no mode; the message carries the raw key.
        if (executeMode == null) {
            throw new IOException("unknown executeMode=" + jobInstanceInfo.getExecuteMode());
        }
        TaskMaster taskMaster;
        switch (executeMode) {
            case STANDALONE:
                taskMaster = new StandaloneTaskMaster(jobInstanceInfo, actorContext);
                break;
            case BROADCAST:
                taskMaster = new BroadcastTaskMaster(jobInstanceInfo, actorContext);
                break;
            case PARALLEL:
                taskMaster = new ParallelTaskMaster(jobInstanceInfo, actorContext);
                break;
            case GRID:
                taskMaster = new GridTaskMaster(jobInstanceInfo, actorContext);
                break;
            case BATCH:
                taskMaster = new BatchTaskMaster(jobInstanceInfo, actorContext);
                break;
            case SHARDING:
                taskMaster = new ShardingTaskMaster(jobInstanceInfo, actorContext);
                break;
            case STREAM:
                taskMaster = new StreamTaskMaster(jobInstanceInfo, actorContext);
                break;
            default:
                // Reached only by a mode without a case above; the error names that mode by its
                // key.
                throw new IOException("executeMode=" + executeMode.getKey() + " has no task master");
        }
        // Any exception from checkProcessor propagates out of create, so in that case the caller
        // gets no master.
        taskMaster.checkProcessor();
        return taskMaster;
    }
}
