package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of CreateJavaJobRequest, CreateHttpJobRequest and CreateScriptJobRequest.
 */
public class CreateJobResponse extends BaseResponse {
}
