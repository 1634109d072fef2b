package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of UpdateRouteStrategyRequest.
 */
public class UpdateRouteStrategyResponse extends BaseResponse {
}
