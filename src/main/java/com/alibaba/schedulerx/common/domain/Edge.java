package com.alibaba.schedulerx.common.domain;

/**
 * A dependency between two jobs of a workflow instance, as held by WfInstanceDetail.
 */
public class Edge {
}
