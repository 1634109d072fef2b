package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;

/**
 * The outcome of one run of a processor: a status and an optional result text, which the
 * container reports to the task master.
 */
public class ProcessResult {

    private InstanceStatus status;

    private String result;

    /**
     * true gives SUCCESS, false gives FAILED.
     */
    public ProcessResult(boolean status) {
        setStatus(status);
    }

    public ProcessResult(boolean status, String result) {
        setStatus(status);
        this.result = result;
    }

    public ProcessResult(InstanceStatus status) {
        this.status = status;
    }

    public ProcessResult(InstanceStatus status, String result) {
        this.status = status;
        this.result = result;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    /**
     * true sets SUCCESS, false sets FAILED.
     */
    public void setStatus(boolean status) {
        this.status = status ? InstanceStatus.SUCCESS : InstanceStatus.FAILED;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ProcessResult{status=" + status + ", result=" + result + "}";
    }
}
