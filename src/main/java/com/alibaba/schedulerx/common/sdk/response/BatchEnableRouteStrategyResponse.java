/*
 * Empty BaseResponse subclass serving as the reply type for batch route strategy enables.
 */
package com.alibaba.schedulerx.common.sdk.response;

public class BatchEnableRouteStrategyResponse extends BaseResponse {
}
