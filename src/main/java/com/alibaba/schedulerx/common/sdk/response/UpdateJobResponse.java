package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of UpdateJobRequest and UpdateJobParameterRequest.
 */
public class UpdateJobResponse extends BaseResponse {
}
