package com.alibaba.schedulerx.worker.processor.demo;

import java.io.Serializable;

/**
 * Task body of TestGridJobProcessor: an id and a message. It travels Hessian-serialized to the
 * worker that runs the task.
 */
public class TestTaskObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private String msg;

    public TestTaskObject(int id, String msg) {
        this.id = id;
        this.msg = msg;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TestTaskObject{id=" + id + ", msg=" + msg + "}";
    }
}
