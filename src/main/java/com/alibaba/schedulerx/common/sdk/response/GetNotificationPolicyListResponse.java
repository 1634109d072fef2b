/*
 * Empty BaseResponse subclass serving as the reply type for notification policy list queries.
 */
package com.alibaba.schedulerx.common.sdk.response;

public class GetNotificationPolicyListResponse extends BaseResponse{

}
