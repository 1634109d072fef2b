package com.alibaba.schedulerx.worker.domain;

import java.io.Serializable;

/**
 * The task body of one shard of a sharding job: its sharding id and the parameter given to that id.
 * It travels Hessian-serialized in the start request of the shard's container.
 */
public class ShardingTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String parameter;

    public ShardingTask() {
    }

    public ShardingTask(long id, String parameter) {
        this.id = id;
        this.parameter = parameter;
    }

    public long getId() {
        return id;
    }

    public String getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return "ShardingTask{id=" + id + ", parameter=" + parameter + "}";
    }
}
