package com.alibaba.schedulerx.common.domain;

/**
 * The stream of a process that a log line came from.
 */
public enum StreamType {
    STD_OUT,
    STD_ERR
}
