/*
 * Tracks one batch's progress: number, start and end times, a forward-only status, a task counter,
 * and per-worker counters held in a concurrent map.
 */
package com.alibaba.schedulerx.common.domain;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamJobProgressDetail {

    private long batchNum;

    private long startTime;

    private long endTime;

    private Integer status = TaskStatus.INIT.getValue();

    private TaskProgressCounter taskProgressCounter;

    private Map<String, WorkerProgressCounter> workerProgressMap = Maps.newConcurrentMap();

    /**
     * End time stays 0 and status keeps INIT's value here.
     */
    public StreamJobProgressDetail(long batchNum, long startTime,
        TaskProgressCounter taskProgressCounter) {
        this.batchNum = batchNum;
        this.startTime = startTime;
        this.taskProgressCounter = taskProgressCounter;
    }

    /**
     * 只有新状态大于当前状态时才更新，状态不会回退
     */
    public void setStatus(Integer status){
        // Null or lower values are ignored, e.g. current 2 with new 1 keeps 2.
        if(status!=null && status.compareTo(this.status) > 0){
            this.status = status;
        }
    }
}
