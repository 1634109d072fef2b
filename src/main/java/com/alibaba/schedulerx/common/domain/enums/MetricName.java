/*
 * Names scheduler metrics. Each metric is tagged with a type group (0, 1, 2 or 3) and a
 * description, and each renders as a lowercase key prefixed "schedulerx_".
 */
package com.alibaba.schedulerx.common.domain.enums;

import java.util.ArrayList;
import java.util.List;

public enum MetricName implements MessageCode{
    JOB_COUNTER_ALL(0, "总任务数"),
    JOB_COUNTER_ENABLE(0, "启用任务数"),
    JOB_COUNTER_DISABLE(0, "禁用任务数"),
    JOB_TRIGGER_COUNTER_RUNNING(0, "总任务数"),
    WORKER_COUNTER(0, "总Worker数"),
    JOB_TRIGGER_COUNTER_ALL(1, "触发次数"),
    JOB_TRIGGER_COUNTER_FAILED(1, "执行失败"),
    JOB_TRIGGER_COUNTER_SUCCESS(1, "执行成功"),
    JOB_TRIGGER_CU_COUNTER(3, "任务调度CU"),
    WORKER_VERSION_COUNTER(2, "Worker版本数"),
    OPEN_API_COUNTER(2, "API调用量"),
    ALARM_COUNTER(2, "告警量"),
    SERVER_JOB_COUNTER(2, "Server绑定任务数"),
    SERVER_JOB_ENABLE_COUNTER(2, "Server绑定启用任务数"),
    SERVER_APP_COUNTER(2, "Server绑定应用分组数"),

    ;

    private Integer metricType;
    private String desc;

    MetricName(Integer metricType, String desc) {
        this.metricType = metricType;
        this.desc = desc;
    }

    public Integer getMetricType() {
        return metricType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Filters the constants by calling equals on each constant's type. A null type therefore
     * yields an empty list, and type 3 yields only JOB_TRIGGER_CU_COUNTER.
     */
    public static List<MetricName> values(Integer type) {

        List<MetricName> list = new ArrayList<>();
        for (MetricName item : MetricName.values()) {
            if (item.getMetricType().equals(type)) {
                list.add(item);
            }
        }
        return list;

    }

    /**
     * Produces keys such as "schedulerx_worker_counter", so this text cannot be fed back to
     * valueOf to get the constant.
     */
    @Override
    public String toString() {
        return "schedulerx_" + this.name().toLowerCase();
    }

    /**
     * 用来跳过 schedulerx_总数 与 schedulerx_namespace_groupId 具备相同key的问题
     */
    public String nameForWhole() {
        // ALARM_COUNTER gives "schedulerx_whole_alarm_counter", which never collides with its
        // toString key.
        return "schedulerx_whole_" + this.name().toLowerCase();
    }

    @Override
    public String getMessageCode() {
        // ALARM_COUNTER yields "MetricName.ALARM_COUNTER", which uses the upper-case constant
        // name, not the metric key.
        return MetricName.class.getSimpleName() + "." + this.name();
    }
}
