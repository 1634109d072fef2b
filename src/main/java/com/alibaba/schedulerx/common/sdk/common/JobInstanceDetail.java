package com.alibaba.schedulerx.common.sdk.common;

/**
 * One job instance of a workflow instance, as held by WfInstanceDetail.
 */
public class JobInstanceDetail {
}
