package com.alibaba.schedulerx.common.sdk.common;

/**
 * One designated target of a job, as listed by the job designate responses.
 */
public class DesignateDetail {
}
