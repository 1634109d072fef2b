package com.alibaba.schedulerx.worker.route;

import java.util.List;
import java.util.Map;

public class RoundRobinRouter extends Router {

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

        // loopCount mod size is used, so 7 with 3 workers gives index 1; a negative loopCount uses
        // the first worker.
        int index = 0;
        if (loopCount > 0) {
            index = (int) (loopCount % size);
        }
        return workerList.get(index);
    }
}
