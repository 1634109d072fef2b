/*
 * Stand-in for the scheduling server and its console: the actors of the Akka system "server" that
 * the worker talks to (/user/heartbeat, instance_status_router, task_status_router,
 * map_master_router, log). Each prints what it gets and answers it.
 */
package com.alibaba.schedulerx.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Address;

/**
 * The server's actors. Replies go to the sender; a message sent without sender gets none.
 */
public class ServerActors {

    static String workerIdAddr(ActorRef sender) {
        Address address = sender.path().address();
        if (address.host().isEmpty()) {
            return "(no sender)";
        }
        return address.system() + "@" + address.host().get() + ":" + address.port().get();
    }

    static String statusName(int value) {
        try {
            return InstanceStatus.parseValue(value).name();
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    static void reply(AbstractActor actor, Object message) {
        if (!actor.getSender().equals(actor.getContext().getSystem().deadLetters())) {
            actor.getSender().tell(message, actor.getSelf());
        }
    }

    /**
     * /user/heartbeat: remembers the worker, prints one line and answers with the String "ok"
     * (the worker only waits for an answer; a String crosses remoting by Akka's String serializer).
     */
    public static class Heartbeat extends AbstractActor {
        private final ServerStandIn server;

        public Heartbeat(ServerStandIn server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder().match(Worker.WorkerHeartBeatRequest.class, request -> {
                String workerIdAddr = workerIdAddr(getSender());
                String key = request.getGroupId() + "|" + workerIdAddr;
                ServerStandIn.WorkerEntry worker = server.workers.get(key);
                boolean joined = worker == null;
                if (joined) {
                    worker = new ServerStandIn.WorkerEntry();
                }
                worker.workerId = request.getWorkerId();
                worker.workerIdAddr = workerIdAddr;
                worker.group = request.getGroupId();
                if (joined) {
                    server.workers.put(key, worker);
                    server.out.println("worker joined: " + workerIdAddr + " group=" + request.getGroupId());
                }
                worker.appGroupId = request.getAppGroupId();
                worker.version = request.getVersion();
                worker.starter = request.getStarter();
                worker.label = request.getLabel();
                worker.metricsJson = request.getMetricsJson();
                worker.instanceIds = new ArrayList<Long>(request.getJobInstanceIdList());
                worker.lastSeen = System.currentTimeMillis();
                server.out.println("heartbeat worker=" + request.getWorkerId() + " addr="
                    + workerIdAddr.substring(workerIdAddr.indexOf('@') + 1) + " group=" + request.getGroupId()
                    + " instances=" + worker.instanceIds
                    + (request.getMetricsJson().isEmpty() ? "" : " metrics=" + request.getMetricsJson()));
                reply(this, "ok");
            }).build();
        }
    }

    /**
     * /user/instance_status_router: instance status reports (through the worker's at-least-once
     * delivery, so the answer carries the delivery id).
     */
    public static class InstanceStatusRouter extends AbstractActor {
        private final ServerStandIn server;

        public InstanceStatusRouter(ServerStandIn server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder().match(Worker.WorkerReportJobInstanceStatusRequest.class, request -> {
                ServerStandIn.InstanceEntry instance = server.instances.get(request.getJobInstanceId());
                String progress = "";
                if (instance != null) {
                    instance.status = statusName(request.getStatus());
                    instance.result = request.getResult();
                    progress = instance.progress;
                }
                server.out.println("instance " + request.getJobInstanceId() + " status=" + statusName(request.getStatus())
                    + " result=" + request.getResult() + " progress=" + progress + " from " + workerIdAddr(getSender()));
                reply(this, Worker.WorkerReportJobInstanceStatusResponse.newBuilder().setSuccess(true)
                    .setDeliveryId(request.getDeliveryId()).build());
            }).build();
        }
    }

    /**
     * /user/task_status_router: batched task status reports, kept in the task store.
     */
    public static class TaskStatusRouter extends AbstractActor {
        private final ServerStandIn server;

        public TaskStatusRouter(ServerStandIn server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder().match(Worker.WorkerBatchReportTaskStatuesRequest.class, request -> {
                int affected = 0;
                for (Worker.BatchTaskStatues batch : request.getTaskStatuesList()) {
                    Map<Long, Worker.TaskStatusInfo> infos = new HashMap<Long, Worker.TaskStatusInfo>();
                    for (Worker.TaskStatusInfo info : batch.getTaskStatuesList()) {
                        infos.put(info.getTaskId(), info);
                    }
                    int count = server.taskStore.update(request.getJobInstanceId(), batch.getTaskIdsList(),
                        batch.getStatus(), batch.getWorkerId(), batch.getWorkerAddr(), infos);
                    affected += count;
                    server.out.println("tasks of instance " + request.getJobInstanceId() + ": "
                        + batch.getTaskIdsCount() + " " + TaskStatus.parseValue(batch.getStatus()) + " on "
                        + batch.getWorkerId() + "@" + batch.getWorkerAddr() + " ids=" + first(batch.getTaskIdsList())
                        + " (" + count + " stored)");
                }
                reply(this, Worker.WorkerBatchReportTaskStatuesResponse.newBuilder().setSuccess(true)
                    .setAffectCnt(affected).setDeliveryId(request.getDeliveryId()).build());
            }).build();
        }

        private static String first(List<Long> ids) {
            return ids.size() <= 10 ? ids.toString() : ids.subList(0, 10) + "...";
        }
    }

    /**
     * /user/map_master_router: progress reports, and the task store of parallel mode (create, pull,
     * update status, clear, query instance status).
     */
    public static class MapMasterRouter extends AbstractActor {
        private final ServerStandIn server;

        public MapMasterRouter(ServerStandIn server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            final TaskStore store = server.taskStore;
            return receiveBuilder().match(Worker.WorkerReportJobInstanceProgressRequest.class, request -> {
                ServerStandIn.InstanceEntry instance = server.instances.get(request.getJobInstanceId());
                if (instance != null) {
                    instance.progress = request.getProgress();
                }
                server.out.println("instance " + request.getJobInstanceId() + " progress=" + request.getProgress());
            }).match(Worker.WorkerBatchCreateTasksRequest.class, request -> {
                int count = store.create(request);
                server.out.println("instance " + request.getJobInstanceId() + ": " + count + " tasks created"
                    + (request.getWorkerId().isEmpty() ? "" : " on " + request.getWorkerId() + "@" + request.getWorkerAddr()));
                reply(this, Worker.WorkerBatchCreateTasksResponse.newBuilder().setSuccess(true).build());
            }).match(Worker.WorkerPullTasksRequest.class, request -> {
                Worker.WorkerPullTasksResponse.Builder response = Worker.WorkerPullTasksResponse.newBuilder().setSuccess(true);
                for (TaskStore.Task task : store.pull(request.getJobInstanceId(), request.getPageSize())) {
                    response.addTaskMessage(Worker.TaskMessage.newBuilder().setTaskId(task.taskId)
                        .setTaskName(task.name).setTaskBody(task.body));
                }
                if (response.getTaskMessageCount() > 0) {
                    server.out.println("instance " + request.getJobInstanceId() + ": " + response.getTaskMessageCount()
                        + " tasks pulled");
                }
                reply(this, response.build());
            }).match(Worker.WorkerBatchUpdateTaskStatusRequest.class, request -> {
                int count = store.updateAll(request.getJobInstanceId(), request.getStatus(),
                    request.hasWorkerId() ? request.getWorkerId() : null, request.getWorkerAddr());
                server.out.println("instance " + request.getJobInstanceId() + ": tasks"
                    + (request.hasWorkerId() ? " of " + request.getWorkerId() + "@" + request.getWorkerAddr() : "")
                    + " set " + TaskStatus.parseValue(request.getStatus()) + " (" + count + ")");
                reply(this, Worker.WorkerBatchUpdateTaskStatusResponse.newBuilder().setSuccess(true)
                    .setAffectCnt(count).build());
            }).match(Worker.WorkerClearTasksRequest.class, request -> {
                int count = store.clear(request.getJobInstanceId());
                server.out.println("instance " + request.getJobInstanceId() + ": " + count + " tasks cleared");
                reply(this, Worker.WorkerClearTasksResponse.newBuilder().setSuccess(true).build());
            }).match(Worker.WorkerQueryJobInstanceStatusRequest.class, request -> {
                reply(this, Worker.WorkerQueryJobInstanceStatusResponse.newBuilder().setSuccess(true)
                    .setStatus(store.instanceStatus(request.getJobInstanceId()).getValue()).build());
            }).build();
        }
    }

    /**
     * /user/log: nothing in the worker sends here yet; prints whatever comes.
     */
    public static class Log extends AbstractActor {
        private final ServerStandIn server;

        public Log(ServerStandIn server) {
            this.server = server;
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder().matchAny(message -> server.out.println("log from " + workerIdAddr(getSender())
                + ": " + (message instanceof Message ? message.getClass().getSimpleName() + " "
                + TextFormat.shortDebugString((Message) message) : message))).build();
        }
    }
}
