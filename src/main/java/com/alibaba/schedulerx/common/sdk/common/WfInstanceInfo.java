package com.alibaba.schedulerx.common.sdk.common;

/**
 * A workflow instance, as held by WfInstanceDetail.
 */
public class WfInstanceInfo {
}
