/*
 * Holds the results of a batch over many jobs: total, success and not-supported counts, plus id
 * lists for failed, one-trigger, machine, success and second jobs. Each list starts empty and
 * mutable, so callers can append to it through its getter.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.ArrayList;
import java.util.List;

public class TransferResponse {

    /**
     * The counts are set independently of the lists; nothing here keeps successJobCount equal to
     * successJobIds.size().
     */
    private int totalJobCount;
    private int successJobCount;
    private int notSupportJobCount;
    private List<Long> failJobIds = new ArrayList<>();

    private List<Long> oneTriggerJobIds = new ArrayList<>();
    private List<Long> machineJobIds = new ArrayList<>();
    private List<Long> successJobIds = new ArrayList<>();
    private List<Long> secondJobIds = new ArrayList<>();


    public int getTotalJobCount() {
        return totalJobCount;
    }

    public void setTotalJobCount(int totalJobCount) {
        this.totalJobCount = totalJobCount;
    }

    public int getSuccessJobCount() {
        return successJobCount;
    }

    public void setSuccessJobCount(int successJobCount) {
        this.successJobCount = successJobCount;
    }

    public int getNotSupportJobCount() {
        return notSupportJobCount;
    }

    public void setNotSupportJobCount(int notSupportJobCount) {
        this.notSupportJobCount = notSupportJobCount;
    }

    /**
     * Returns the live list, not a copy, so appending to the result changes this response.
     */
    public List<Long> getFailJobIds() {
        return failJobIds;
    }

    /**
     * Replaces the list reference; after passing null, appending through the getter throws
     * NullPointerException.
     */
    public void setFailJobIds(List<Long> failJobIds) {
        this.failJobIds = failJobIds;
    }

    public List<Long> getOneTriggerJobIds() {
        return oneTriggerJobIds;
    }

    public void setOneTriggerJobIds(List<Long> oneTriggerJobIds) {
        this.oneTriggerJobIds = oneTriggerJobIds;
    }

    public List<Long> getMachineJobIds() {
        return machineJobIds;
    }

    public void setMachineJobIds(List<Long> machineJobIds) {
        this.machineJobIds = machineJobIds;
    }

    public List<Long> getSuccessJobIds() {
        return successJobIds;
    }

    public void setSuccessJobIds(List<Long> successJobIds) {
        this.successJobIds = successJobIds;
    }

    public List<Long> getSecondJobIds() {
        return secondJobIds;
    }

    public void setSecondJobIds(List<Long> secondJobIds) {
        this.secondJobIds = secondJobIds;
    }
}
