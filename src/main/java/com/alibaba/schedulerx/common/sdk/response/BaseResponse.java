package com.alibaba.schedulerx.common.sdk.response;

/**
 * Supertype of the OpenAPI responses; each request names its response class through it.
 */
public class BaseResponse {
}
