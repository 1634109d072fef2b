/*
 * Carries one task's ids, name, status, progress, timestamps and body bytes as a plain mutable
 * bean, filled through setters with no validation, so each field keeps its Java default (0 or
 * null) until it is set.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import java.util.Date;

/**
 * One row of the local task table, named after its columns.
 */
public class TaskSnapshot {

    private long job_id;
    private long job_instance_id;
    private long task_id;
    private long batch_no;
    private String task_name;
    private int status;
    private float progress;
    /**
     * The Date is kept as given, not copied, so a later change to the caller's Date also changes
     * this row.
     */
    private Date gmt_create;
    private Date gmt_modified;
    private byte[] task_body;

    public long getJob_id() {
        return job_id;
    }

    public void setJob_id(long job_id) {
        this.job_id = job_id;
    }

    public long getJob_instance_id() {
        return job_instance_id;
    }

    public void setJob_instance_id(long job_instance_id) {
        this.job_instance_id = job_instance_id;
    }

    public long getTask_id() {
        return task_id;
    }

    public void setTask_id(long task_id) {
        this.task_id = task_id;
    }

    public void setBatch_no(long batch_no) {
        this.batch_no = batch_no;
    }

    public String getTask_name() {
        return task_name;
    }

    public void setTask_name(String task_name) {
        this.task_name = task_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setGmt_create(Date gmt_create) {
        this.gmt_create = gmt_create;
    }

    public void setGmt_modified(Date gmt_modified) {
        this.gmt_modified = gmt_modified;
    }

    public byte[] getTask_body() {
        return task_body;
    }

    /**
     * The array reference is stored as is, and getTask_body returns that same array, so a caller's
     * changes to it show through this object.
     */
    public void setTask_body(byte[] task_body) {
        this.task_body = task_body;
    }
}
