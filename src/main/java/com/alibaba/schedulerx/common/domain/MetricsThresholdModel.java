package com.alibaba.schedulerx.common.domain;

/**
 * The metrics thresholds of an app group; DEFAULT is what a new group gets when none is given.
 */
public class MetricsThresholdModel {

    public static final MetricsThresholdModel DEFAULT = new MetricsThresholdModel();
}
