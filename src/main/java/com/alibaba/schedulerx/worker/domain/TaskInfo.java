/*
 * Holds the ids, name and serialized body of one persisted task; a TaskInfo is made only through
 * newBuilder, whose setters fill a single instance field by field.
 */
package com.alibaba.schedulerx.worker.domain;

/**
 * One stored task of a job instance, as read back from the task persistence.
 */
public class TaskInfo {

    private long jobId;
    private long jobInstanceId;
    private long taskId;
    private String taskName;
    private byte[] taskBody;

    private TaskInfo() {
    }

    public long getJobId() {
        return jobId;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * Returns the stored array itself, so changes made to it change this TaskInfo.
     */
    public byte[] getTaskBody() {
        return taskBody;
    }

    public static TaskInfoBuilder newBuilder() {
        return new TaskInfoBuilder();
    }

    public static final class TaskInfoBuilder {
        /**
         * The one TaskInfo this builder fills; each setter writes into it directly and returns the
         * builder for chaining.
         */
        private TaskInfo taskInfo = new TaskInfo();

        private TaskInfoBuilder() {
        }

        public TaskInfoBuilder setJobId(long jobId) {
            taskInfo.jobId = jobId;
            return this;
        }

        public TaskInfoBuilder setJobInstanceId(long jobInstanceId) {
            taskInfo.jobInstanceId = jobInstanceId;
            return this;
        }

        public TaskInfoBuilder setTaskId(long taskId) {
            taskInfo.taskId = taskId;
            return this;
        }

        public TaskInfoBuilder setTaskName(String taskName) {
            taskInfo.taskName = taskName;
            return this;
        }

        public TaskInfoBuilder setTaskBody(byte[] taskBody) {
            taskInfo.taskBody = taskBody;
            return this;
        }

        /**
         * Returns that same object, not a copy: a setter called after build changes the TaskInfo
         * already handed out, and a second build returns the same instance.
         */
        public TaskInfo build() {
            return taskInfo;
        }
    }
}
