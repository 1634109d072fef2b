/*
 * Holds the actor system names, actor names and actor paths that server, worker and console use to
 * build Akka remote addresses. Fields in an interface are implicitly public, static and final, so
 * the modifiers written here change nothing. Each *_PATH value equals "/user/" plus its matching
 * name, so renaming an actor means changing both strings together.
 */
package com.alibaba.schedulerx.common.domain;

public interface Constants {

    // server path
    public static final String SERVER_AKKA_PATH_PREFIX = "akka.tcp://server@";
    public static final String SERVER_AKKA_SYSTEM_NAME = "server";

    public static final String SERVER_AKKA_SERVER_ACTOR_NAME = "server";
    /**
     * "/user/" is the Akka guardian under which top-level actors created by an actor system live.
     */
    public static final String SERVER_AKKA_SERVER_ACTOR_PATH = "/user/server";

    public static final String SERVER_AKKA_INSTANCE_STATUS_ROUTER_NAME = "instance_status_router";
    public static final String SERVER_AKKA_INSTANCE_STATUS_ROUTER_PATH = "/user/instance_status_router";

    public static final String SERVER_AKKA_TASK_STATUS_ROUTER_NAME = "task_status_router";
    public static final String SERVER_AKKA_TASK_STATUS_ROUTER_PATH = "/user/task_status_router";

    public static final String SERVER_AKKA_MAP_MASTER_ROUTER_NAME = "map_master_router";
    public static final String SERVER_AKKA_MAP_MASTER_ROUTER_PATH = "/user/map_master_router";

    public static final String SERVER_AKKA_HEARTBEAT_NAME = "heartbeat";
    public static final String SERVER_AKKA_HEARTBEAT_PATH = "/user/heartbeat";

    public static final String SERVER_AKKA_LOG_NAME = "log";
    public static final String SERVER_AKKA_LOG_PATH = "/user/log";

    // worker path
    public static final String WORKER_AKKA_PATH_PREFIX = "akka.tcp://";
    public static final String WORKER_AKKA_SYSTEM_NAME = "worker";
    public static final String WORKER_AKKA_USER_NAME = "worker";
    public static final String WORKER_AKKA_USER_PATH = "/user/worker";

    /**
     * These routing names follow the same rule: each name has a path of "/user/" plus that name.
     */
    public static final String WORKER_AKKA_JOB_INSTANCE_ROUTING = "job_instance_routing";
    public static final String WORKER_AKKA_JOB_INSTANCE_ROUTING_PATH = "/user/job_instance_routing";

    public static final String WORKER_AKKA_LOG_ROUTING = "log_routing";
    public static final String WORKER_AKKA_LOG_ROUTING_PATH = "/user/log_routing";

    public static final String WORKER_AKKA_CONTAINER_ROUTING = "container_routing";
    public static final String WORKER_AKKA_CONTAINER_ROUTING_PATH = "/user/container_routing";

    // console path
    public static final String CONSOLE_AKKA_PATH_PREFIX = "akka.tcp://console@";
    public static final String CONSOLE_AKKA_SYSTEM_NAME = "console";
    public static final String CONSOLE_AKKA_USER_NAME = "console";
    public static final String CONSOLE_AKKA_USER_PATH = "/user/console";

}
