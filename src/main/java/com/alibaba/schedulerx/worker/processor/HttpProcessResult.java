package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;

/**
 * The outcome of an HTTP job: the status judged from the response and, as result, the response
 * body or the reason of the failure.
 */
public class HttpProcessResult extends ProcessResult {

    public HttpProcessResult(InstanceStatus status, String result) {
        super(status, result);
    }
}
