/*
 * Lifecycle a task runner implements: start to run it, kill to stop it.
 */
package com.alibaba.schedulerx.worker.container;

public interface Container {
    void start();

    void kill();
}
