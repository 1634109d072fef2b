package com.alibaba.schedulerx.common.domain;

/**
 * The type of a job, by the key that the server sends as the job type.
 */
public enum JobType {
    JAVA("java"),
    HTTP("http"),
    K8S("k8s"),
    XXLJOB("xxljob");

    private final String key;

    JobType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
