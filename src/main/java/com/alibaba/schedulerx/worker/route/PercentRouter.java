/*
 * Routes a job to a worker by splitting jobs across target groups by percentage. init parses a
 * JSON list of PercentStrategy entries and appends one remainder entry holding whatever share of
 * 100 the list leaves uncovered. On each route, RouteUtil.selectTarget picks a target name from
 * the strategies using per-job RouteTargetNode state kept in a static map. A random address from
 * that target's list in targetWorkerAddrsMap is then returned.
 */
package com.alibaba.schedulerx.worker.route;

import com.alibaba.schedulerx.common.domain.RouteTargetNode;
import com.alibaba.schedulerx.common.domain.strategy.PercentStrategy;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.RouteUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class PercentRouter extends Router {

    /**
     * Keyed by the route strategy id of appGroupId and jobId. Being static, this state is shared
     * by every PercentRouter instance and survives re-init.
     */
    private static final Map<String, Map<String, RouteTargetNode>> WORKER_ROUTE_TARGET_CAL_MAP = Maps.newConcurrentMap();
    private List<PercentStrategy> strategyList = Lists.newArrayList();

    @Override
    public void init(String strategyContent) {
        // Parsed with a Gson TypeToken for the generic list type; a null result keeps the current
        // strategyList.
        List<PercentStrategy> strategyList = JsonUtil.fromJson(strategyContent,
                new TypeToken<List<PercentStrategy>>() {}.getType());
        if (strategyList != null) {
            this.strategyList = strategyList;
        }
        initStrategyList();
    }

    @Override
    public String route(long appGroupId, long jobId, List<String> allWorkerList,
            Map<String, List<String>> targetWorkerAddrsMap, long loopCount, String masterWorkerIdAddr) {
        //配置默认策略,剩余百分比的任务将发送到默认标签的worker
        return getWorkerAddr(appGroupId, jobId, targetWorkerAddrsMap);
    }

    /**
     * 根据策略获取路由目标worker地址
     *
     * @param appGroupId
     * @param jobId
     * @param targetWorkerAddrsMap k:tagName,v:workerAddr
     * @return
     */
    public String getWorkerAddr(long appGroupId, long jobId, Map<String, List<String>> targetWorkerAddrsMap) {
        // With no target groups there is nothing to choose from, so the result is null.
        if (targetWorkerAddrsMap.isEmpty()) {
            return null;
        }
        LOGGER.info("targetWorkerAddrsMap={}", targetWorkerAddrsMap);

        //选择目标标签
        String key = IdUtil.getRouteStrategyUniqueId(appGroupId, jobId);
        Map<String, RouteTargetNode> map = WORKER_ROUTE_TARGET_CAL_MAP.get(key);
        // putIfAbsent followed by get makes concurrent callers for the same key end up sharing one
        // inner map.
        if (map == null) {
            WORKER_ROUTE_TARGET_CAL_MAP.putIfAbsent(key, Maps.<String, RouteTargetNode>newConcurrentMap());
            map = WORKER_ROUTE_TARGET_CAL_MAP.get(key);
        }
        String target = RouteUtil.selectTarget(strategyList, map);
        LOGGER.info("target={}", target);
        List<String> workerAddrList = targetWorkerAddrsMap.get(target);
        // A chosen target with no known addresses yields null rather than falling back to another
        // target.
        if (workerAddrList == null || workerAddrList.isEmpty()) {
            return null;
        }

        //随机选择最终的 worker 地址
        int randomIndex = (int)(Math.random() * workerAddrList.size());
        return workerAddrList.get(randomIndex);
    }

    private void initStrategyList() {
        PercentStrategy leftPart = new PercentStrategy();
        // An empty strategy list gets no remainder entry.
        if (strategyList.size() > 0) {
            // The remainder entry reuses the target type of the first strategy.
            leftPart.setTargetType(strategyList.get(0).getTargetType());
            leftPart.setTarget("[]");
            int leftPercentage = 100;
            for (PercentStrategy strategy : strategyList) {
                // For example, shares of 30 and 50 leave 20, which is appended. Shares summing to
                // 100 append a 0% entry, and a sum over 100 appends nothing.
                leftPercentage -= strategy.getPercentage();
            }
            if (leftPercentage >= 0) {
                leftPart.setPercentage(leftPercentage);
                strategyList.add(leftPart);
            }
        }

    }
}
