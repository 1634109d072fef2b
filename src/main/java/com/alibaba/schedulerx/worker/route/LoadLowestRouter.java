package com.alibaba.schedulerx.worker.route;

import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.worker.metrics.WorkerLoad;

/**
 * Ignores the strategy content. route gives the worker of the lowest load that the master knows
 * (the greatest weight of the loads fed in through the WorkerLoadRegister setters); a worker with
 * no report yet counts as the lowest, and among equals the order of the worker list decides.
 */
public class LoadLowestRouter extends WorkerLoadRouter {
    @Override
    public void init(String strategyContent) {

    }

    @Override
    public String route(long appGroupId, long jobId, List<String> workerList, Map<String,
            List<String>> targetWorkerAddrsMap, long loopCount, String masterWorkerIdAddr) {
        String lowest = null;
        WorkerLoad lowestLoad = null;
        for (String worker : workerList) {
            WorkerLoad workerLoad = workerLoadMap.get(worker);
            if (workerLoad == null) {
                return worker;
            }
            if (lowestLoad == null || workerLoad.getWeight() > lowestLoad.getWeight()) {
                lowest = worker;
                lowestLoad = workerLoad;
            }
        }
        return lowest;
    }
}
