/*
 * Maps integer route strategy codes to router class name templates and descriptions. Each
 * template's %s placeholder leaves one package segment for the caller to fill in, and
 * routerClassName performs the lookup by code.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum RouteStrategyEnum {
    ROUND_ROBIN(1, "com.alibaba.schedulerx.%s.route.RoundRobinRouter", "轮询策略"),
    LOAD_LOWEST_FIRST(2, "com.alibaba.schedulerx.%s.route.LoadLowestRouter", "负载最低优先策略"),
    PERCENT(3, "com.alibaba.schedulerx.%s.route.PercentRouter", "按比例分配策略"),
    JOB_PARAMETERS(4, "com.alibaba.schedulerx.%s.route.JobParametersRouter", "按任务参数分配策略"),
    WORKER_LOAD(5, "com.alibaba.schedulerx.%s.route.WorkerLoadRouter", "基于Worker load路由")

    ;

    private Integer value;
    private String routerClassName;
    private String desc;

    RouteStrategyEnum(int value, String routerClassName, String desc) {
        this.value = value;
        this.routerClassName = routerClassName;
        this.desc = desc;
    }

    /**
     * Matches with equals on the boxed code. A null or unknown code such as 6 yields an empty
     * string, not null. Code 1 yields "com.alibaba.schedulerx.%s.route.RoundRobinRouter", still
     * holding %s.
     */
    public static String routerClassName(Integer type) {
        for (RouteStrategyEnum item : values()) {
            if (item.getValue().equals(type)) {
                return item.getRouterClassName();
            }
        }
        return "";
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Setters mutate the shared constant, which changes what routerClassName returns to every
     * caller.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getRouterClassName() {
        return routerClassName;
    }

    public void setRouterClassName(String routerClassName) {
        this.routerClassName = routerClassName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
