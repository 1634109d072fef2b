package com.alibaba.schedulerx.worker.route;

import java.util.List;
import java.util.Map;

/**
 * Ignores the strategy content, and route returns an empty string for any input.
 */
public class LoadLowestRouter extends Router {
    @Override
    public void init(String strategyContent) {

    }

    @Override
    public String route(long appGroupId, long jobId, List<String> workerList, Map<String,
            List<String>> targetWorkerAddsMap, long loopCount, String masterWorkerIdAddr) {
        return "";
    }
}
