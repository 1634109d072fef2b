package com.alibaba.schedulerx.common.domain;

/**
 * Held by the console's domain objects; the worker reads none of its fields.
 */
public class TimeRange {
}
