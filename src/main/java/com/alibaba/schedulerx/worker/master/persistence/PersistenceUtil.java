/*
 * Regroups container task-status reports into a two-level map, first by status and then by worker
 * key, turning each report into a TaskStatusInfo. Inside each list, reports keep their input
 * order. An empty input gives an empty map.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the task persistences.
 */
public class PersistenceUtil {

    /**
     * Groups task status reports by status, then by the reporting worker as "workerId@workerAddr".
     */
    public static Map<Integer, Map<String, List<Worker.TaskStatusInfo>>> getTaskStatusMap(
        List<Worker.ContainerReportTaskStatusRequest> reports) {
        Map<Integer, Map<String, List<Worker.TaskStatusInfo>>> statusMap = Maps.newHashMap();
        for (Worker.ContainerReportTaskStatusRequest report : reports) {
            // The inner map and the list are created the first time a status or worker appears, so
            // only combinations that actually occur become keys.
            Map<String, List<Worker.TaskStatusInfo>> workerMap = statusMap.get(report.getStatus());
            if (workerMap == null) {
                workerMap = Maps.newHashMap();
                statusMap.put(report.getStatus(), workerMap);
            }
            // For example, worker id w1 at address a1 gives the key w1@a1. Two reports from it
            // with status 4 land in the same list under statusMap.get(4).
            String workerIdAddr = report.getWorkerId() + "@" + report.getWorkerAddr();
            List<Worker.TaskStatusInfo> infos = workerMap.get(workerIdAddr);
            if (infos == null) {
                infos = Lists.newArrayList();
                workerMap.put(workerIdAddr, infos);
            }
            // Task id and status are always copied. The optional fields below are set only when
            // the report carries them, so fields absent from the report stay unset on the built
            // info.
            Worker.TaskStatusInfo.Builder builder = Worker.TaskStatusInfo.newBuilder()
                .setTaskId(report.getTaskId())
                .setStatus(report.getStatus());
            if (report.hasTaskName()) {
                builder.setTaskName(report.getTaskName());
            }
            if (report.hasResult()) {
                builder.setResult(report.getResult());
            }
            if (report.hasProgress()) {
                builder.setProgress(report.getProgress());
            }
            if (report.hasTraceId()) {
                builder.setTraceId(report.getTraceId());
            }
            infos.add(builder.build());
        }
        return statusMap;
    }
}
