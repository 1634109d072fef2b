package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of CreateNamespaceRequest.
 */
public class CreateNamespaceResponse extends BaseResponse {
}
