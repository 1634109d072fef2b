/*
 * Base for routing strategies: init takes the strategy content string, and route returns one
 * worker address chosen from the given worker list or tagged address map.
 */
package com.alibaba.schedulerx.worker.route;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Router {

    protected static final Logger LOGGER = LogManager.getLogger();

    public abstract void init(String strategyContent);

    public abstract String route(long appGroupId, long jobId, List<String> workerList, Map<String, List<String>> targetWorkerAddrsMap, long loopCount, String masterWorkerIdAddr);

}
