/*
 * Holds two collections of progress counters, one keyed by task and one by worker, as a plain bean
 * for JSON output. The setters store whatever collection they are given, and the getters return it
 * unchanged. The main method builds sample counters in concurrent maps, passes each map's values
 * view in through the setters, and prints the JSON form through JsonUtil.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class MapTaskProgress {

    /**
     * Starts as an empty list rather than null, so a new object that is never given counters still
     * has a collection to read and serialize.
     */
    private Collection<TaskProgressCounter> taskProgress = Lists.newArrayList();

    private Collection<WorkerProgressCounter> workerProgress = Lists.newArrayList();

    public Collection<TaskProgressCounter> getTaskProgress() {
        return taskProgress;
    }

    public void setTaskProgress(
        Collection<TaskProgressCounter> taskProgress) {
        // Keeps the reference it is given without copying, so later changes to that collection
        // show through getTaskProgress.
        this.taskProgress = taskProgress;
    }

    public Collection<WorkerProgressCounter> getWorkerProgress() {
        return workerProgress;
    }

    public void setWorkerProgress(
        Collection<WorkerProgressCounter> workerProgress) {
        this.workerProgress = workerProgress;
    }

    public static void main(String[] args) {
        MapTaskProgress mapTaskProgress = new MapTaskProgress();
        // Concurrent maps keyed by name, so putting the same name twice keeps only the later
        // counter.
        Map<String, TaskProgressCounter> taskCounterMap = Maps.newConcurrentMap();
        Map<String, WorkerProgressCounter> workerCounterMap = Maps.newConcurrentMap();

        TaskProgressCounter taskCounter1 = new TaskProgressCounter("task1");
        taskCounter1.incrementTotal();
        taskCounter1.incrementSuccess();
        TaskProgressCounter taskCounter2 = new TaskProgressCounter("task2");
        taskCounter2.incrementTotal();
        taskCounter2.incrementFailed();

        taskCounterMap.put("task1", taskCounter1);
        taskCounterMap.put("task2", taskCounter2);


        WorkerProgressCounter workerCounter1 = new WorkerProgressCounter("worker1");
        workerCounter1.incrementSuccess();
        WorkerProgressCounter workerCounter2 = new WorkerProgressCounter("worker2");
        workerCounter2.incrementFailed();
        workerCounterMap.put("worker1", workerCounter1);
        workerCounterMap.put("worker2", workerCounter2);

        // values() is a live view of the map, so a counter put into the map after this call would
        // still appear in the printed JSON.
        mapTaskProgress.setTaskProgress(taskCounterMap.values());
        mapTaskProgress.setWorkerProgress(workerCounterMap.values());
        System.out.println(JsonUtil.toJson(mapTaskProgress));
    }
}
