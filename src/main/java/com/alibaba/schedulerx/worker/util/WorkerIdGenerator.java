package com.alibaba.schedulerx.worker.util;

import java.util.UUID;

/**
 * The id of this worker, the same for the life of the JVM. It names the worker's actor system,
 * so it holds only letters and digits, and it fits the 30 characters of worker_id in the task
 * tables.
 */
public class WorkerIdGenerator {

    private static final String WORKER_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 24);

    public static String get() {
        return WORKER_ID;
    }
}
