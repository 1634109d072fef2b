package com.alibaba.schedulerx.worker.route;

import java.util.List;
import java.util.Map;

/**
 * Router of the job-parameters strategy. The route call carries no job parameters, so the tasks go
 * round the given workers in turn, as with RoundRobinRouter; the strategy content is not read.
 */
public class JobParametersRouter extends Router {

    @Override
    public void init(String strategyContent) {

    }

    @Override
    public String route(long appGroupId, long jobId, List<String> workerList, Map<String,
            List<String>> targetWorkerAddrsMap, long loopCount, String masterWorkerIdAddr) {
        int size = workerList.size();
        if (size == 0) {
            return null;
        }
        return workerList.get((int) (loopCount % size));
    }
}
