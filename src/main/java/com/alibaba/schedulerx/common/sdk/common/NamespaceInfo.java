package com.alibaba.schedulerx.common.sdk.common;

/**
 * A namespace as listed by GetNamespaceListResponse.
 */
public class NamespaceInfo {
}
