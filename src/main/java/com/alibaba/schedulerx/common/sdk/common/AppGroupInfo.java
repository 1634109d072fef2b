package com.alibaba.schedulerx.common.sdk.common;

/**
 * An app group as listed by GetAppGroupListResponse.
 */
public class AppGroupInfo {
}
