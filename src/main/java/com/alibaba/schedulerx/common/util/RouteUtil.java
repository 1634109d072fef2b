package com.alibaba.schedulerx.common.util;

import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.common.domain.RouteTargetNode;
import com.alibaba.schedulerx.common.domain.strategy.PercentStrategy;

/**
 * Picks targets by percentage with a smooth weighted round robin.
 */
public class RouteUtil {

    /**
     * Each call adds every target's percentage to its current value, picks the target with the
     * highest value and takes the sum of all percentages from it. Over 100 calls a target of 30
     * percent is picked 30 times, spread out. nodes keeps the state of one job between calls.
     */
    public static String selectTarget(List<PercentStrategy> strategies, Map<String, RouteTargetNode> nodes) {
        if (strategies == null || strategies.isEmpty()) {
            return null;
        }
        int total = 0;
        String selected = null;
        RouteTargetNode selectedNode = null;
        long max = Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        synchronized (nodes) {
            for (PercentStrategy strategy : strategies) {
                RouteTargetNode node = nodes.get(strategy.getTarget());
                if (node == null) {
                    node = new RouteTargetNode();
                    node.setWeight(strategy.getPercentage());
                    nodes.put(strategy.getTarget(), node);
                } else if (node.getWeight() != strategy.getPercentage()) {
                    node.setWeight(strategy.getPercentage());
                }
                node.setLastUpdateTime(now);
                total += strategy.getPercentage();
                long current = node.increaseCurrentVal();
                if (current > max) {
                    max = current;
                    selected = strategy.getTarget();
                    selectedNode = node;
                }
            }
            selectedNode.decreaseCurrentVal(total);
        }
        return selected;
    }
}
