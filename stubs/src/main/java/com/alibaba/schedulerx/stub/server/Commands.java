/*
 * Stand-in for the scheduling server and its console: the typed commands (submit a job instance to
 * the workers of a group, kill it, retry or kill its tasks, ask for its master, read a worker's
 * log, list workers, instances and tasks).
 */
package com.alibaba.schedulerx.stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.common.domain.enums.RouteStrategyEnum;
import com.alibaba.schedulerx.common.domain.enums.TargetTypeEnum;
import com.alibaba.schedulerx.common.domain.strategy.PercentStrategy;
import com.alibaba.schedulerx.protocol.Common;
import com.alibaba.schedulerx.protocol.Server;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

/**
 * One command a line; options are key=value, values may be quoted with "..." or '...'.
 */
public class Commands {
    static final String HELP = String.join("\n",
        "workers                               workers known from heartbeats (live or lost)",
        "jobs                                  jobs created through the console OpenAPI",
        "instances                             job instances submitted from here, with their reported status",
        "tasks <instanceId>                    tasks of the instance kept here (parallel mode; once cleared, as last seen)",
        "submit group=<g> [type=java] [mode=standalone|broadcast|parallel|grid|batch|sharding|stream]",
        "       [class=<JobProcessor class or class:bean>] [content=<text>] [params=<text>] [instParams=<text>]",
        "       [timeType=<number or cron|fixed_rate|second_delay|api...>, default api] [timeExpr=<text>] [maxAttempt=<n>]",
        "       [name=<job name, default job-<jobId>>] [instance=<id>: that id again, to its master]",
        "       [attempt=<n>] [job=<jobId>] [concurrency=<n>] [user=<u>] [worker=<workerId, host or addr>]",
        "       [xattrs=<json>] [xattr.<name>=<value> ...  e.g. xattr.taskMaxAttempt=2, into the xattrs json]",
        "       [route=<number or round_robin|load_lowest_first|percent|job_parameters|worker_load>] [routeContent=<text>]",
        "       [template=<pod of a K8s job of custom template type>] [namespace=<K8s namespace of the job>]",
        "                                      standalone goes to one live worker of the group; other modes",
        "                                      list every live worker of the group",
        "kill <instanceId>                     kill the instance on its master worker",
        "retry <instanceId> [taskId ...]       retry the tasks (default: its FAILED tasks kept here)",
        "killtask <instanceId> <taskId or uniqueId> [worker=<workerId@host:port>]",
        "checkmaster <instanceId>              ask the master worker whether it holds the instance",
        "log <instanceId|worker=<w>> [offset=<n>|tail]   read the log of the instance's master worker",
        "designate <jobId> [<worker> ...]      designated workers of a job for the console's worker lists",
        "help, quit");

    private final ServerStandIn server;
    private final AtomicLong nextInstanceId;
    private final AtomicInteger roundRobin = new AtomicInteger();
    private final long askSeconds;

    public Commands(ServerStandIn server) {
        this.server = server;
        this.nextInstanceId = new AtomicLong(Long.parseLong(server.settings.getProperty("instance.firstId", "1")));
        this.askSeconds = Long.parseLong(server.settings.getProperty("ask.timeout.seconds", "10"));
    }

    /**
     * Runs one command line; false after quit.
     */
    public boolean execute(String line) {
        List<String> words = new ArrayList<String>();
        Map<String, String> options = new LinkedHashMap<String, String>();
        split(line, words, options);
        if (words.isEmpty()) {
            return true;
        }
        String command = words.get(0);
        try {
            if ("quit".equals(command) || "exit".equals(command)) {
                return false;
            } else if ("help".equals(command)) {
                server.out.println(HELP);
            } else if ("workers".equals(command)) {
                for (ServerStandIn.WorkerEntry w : server.getWorkers()) {
                    server.out.println(w.workerIdAddr + " group=" + w.group + " appGroupId=" + w.appGroupId + " version="
                        + w.version + " starter=" + w.starter + " label=" + w.label + " instances=" + w.instanceIds
                        + (server.isLive(w) ? " live" : " lost") + ", last heartbeat "
                        + (System.currentTimeMillis() - w.lastSeen) / 1000 + "s ago, metrics=" + w.metricsJson);
                }
            } else if ("jobs".equals(command)) {
                for (Map<String, String> job : server.getConsole().getJobs().values()) {
                    server.out.println(job);
                }
            } else if ("instances".equals(command)) {
                for (ServerStandIn.InstanceEntry i : server.instances.values()) {
                    server.out.println(i.instanceId + " job=" + i.jobId + " group=" + i.group + " " + i.jobType + "/"
                        + i.executeMode + " status=" + i.status + " result=" + i.result + " progress=" + i.progress
                        + " master=" + i.masterWorker + " tasks=" + server.taskStore.counts(i.instanceId));
                }
            } else if ("tasks".equals(command)) {
                for (TaskStore.Task t : server.taskStore.listOrCleared(Long.parseLong(words.get(1)))) {
                    server.out.println("task " + t.taskId + " name=" + t.name + " status="
                        + TaskStatus.parseValue(t.status) + " worker=" + t.workerId + "@" + t.workerAddr
                        + " result=" + t.result + " progress=" + t.progress);
                }
            } else if ("submit".equals(command)) {
                submit(options);
            } else if ("designate".equals(command)) {
                Set<String> designated = new LinkedHashSet<String>(words.subList(2, words.size()));
                server.designatedWorkers.put(Long.parseLong(words.get(1)), designated);
                server.out.println("job " + words.get(1) + " designated workers: " + designated);
            } else if ("log".equals(command)) {
                String worker = options.containsKey("worker") ? pick(null, 0, options.get("worker")).workerIdAddr
                    : instance(words.get(1)).masterWorker;
                Message request = words.contains("tail") ? Server.ServerTailLogRequest.getDefaultInstance()
                    : Server.ServerReadLogRequest.newBuilder().setOffset(Long.parseLong(options.getOrDefault("offset", "0"))).build();
                ask(worker, "/user/log_routing", request);
            } else {
                ServerStandIn.InstanceEntry instance = instance(words.get(1));
                if ("kill".equals(command)) {
                    ask(instance.masterWorker, "/user/job_instance_routing", Server.ServerKillJobInstanceRequest.newBuilder()
                        .setJobId(instance.jobId).setJobInstanceId(instance.instanceId).build());
                } else if ("checkmaster".equals(command)) {
                    ask(instance.masterWorker, "/user/job_instance_routing", Server.ServerCheckTaskMasterRequest.newBuilder()
                        .setJobInstanceId(instance.instanceId).build());
                } else if ("killtask".equals(command)) {
                    killTask(instance, words.get(2), options.get("worker"));
                } else if ("retry".equals(command)) {
                    retry(instance, words.subList(2, words.size()));
                } else {
                    server.out.println("unknown command " + command + "; type help");
                }
            }
        } catch (Exception e) {
            server.out.println(command + " failed: " + e);
        }
        return true;
    }

    private void submit(Map<String, String> options) throws Exception {
        String groupId = options.containsKey("group") ? options.get("group")
            : server.groups.size() == 1 ? server.groups.keySet().iterator().next() : null;
        ServerStandIn.Group group = groupId == null ? null : server.groups.get(groupId);
        if (group == null) {
            throw new IllegalArgumentException("group=" + groupId + " is not in the settings");
        }
        String mode = options.getOrDefault("mode", "standalone");
        // an instance submitted again goes to its master worker, unless worker= says otherwise
        ServerStandIn.InstanceEntry known = options.containsKey("instance")
            ? server.instances.get(Long.parseLong(options.get("instance"))) : null;
        ServerStandIn.WorkerEntry master = pick(groupId, group.appGroupId,
            known != null && !options.containsKey("worker") ? known.masterWorker : options.get("worker"));
        List<String> workers = new ArrayList<String>();
        if ("standalone".equals(mode)) {
            workers.add(master.workerIdAddr);
        } else {
            for (ServerStandIn.WorkerEntry worker : server.liveWorkers(groupId, group.appGroupId)) {
                workers.add(worker.workerIdAddr);
            }
        }
        ServerStandIn.InstanceEntry instance = new ServerStandIn.InstanceEntry();
        instance.instanceId = options.containsKey("instance") ? Long.parseLong(options.get("instance"))
            : nextInstanceId.getAndIncrement();
        instance.jobId = Long.parseLong(options.getOrDefault("job", String.valueOf(instance.instanceId)));
        instance.group = groupId;
        instance.appGroupId = group.appGroupId;
        instance.jobType = options.getOrDefault("type", "java");
        instance.executeMode = mode;
        JsonObject profile = new JsonObject();
        profile.addProperty("className", options.get("class"));
        instance.content = options.containsKey("class") ? profile.toString() : options.getOrDefault("content", "");
        instance.user = options.getOrDefault("user", "standin");
        instance.timeType = timeType(options.getOrDefault("timeType", "api"));
        instance.timeExpression = options.get("timeExpr");
        instance.scheduleTime = System.currentTimeMillis();
        instance.masterWorker = master.workerIdAddr;
        instance.workers = workers;
        Server.ServerSubmitJobInstanceRequest.Builder request = Server.ServerSubmitJobInstanceRequest.newBuilder()
            .addAllWorkers(workers).setJobId(instance.jobId).setJobInstanceId(instance.instanceId)
            .setExecuteMode(mode).setJobType(instance.jobType).setContent(instance.content).setUser(instance.user)
            .setScheduleTime(instance.scheduleTime).setDataTime(instance.scheduleTime)
            .setJobConcurrency(Integer.parseInt(options.getOrDefault("concurrency", "1")))
            .setAppGroupId(group.appGroupId).setGroupId(groupId)
            .setJobName(options.getOrDefault("name", "job-" + instance.jobId));
        if (instance.timeType != null) {
            request.setTimeType(instance.timeType);
        }
        if (instance.timeExpression != null) {
            request.setTimeExpression(instance.timeExpression);
        }
        if (options.containsKey("params")) {
            request.setParameters(options.get("params"));
        }
        if (options.containsKey("instParams")) {
            request.setInstanceParameters(options.get("instParams"));
        }
        String xattrs = xattrs(options);
        if (xattrs != null) {
            request.setXattrs(xattrs);
        }
        if (options.containsKey("maxAttempt")) {
            request.setMaxAttempt(Integer.parseInt(options.get("maxAttempt")));
        }
        if (options.containsKey("attempt")) {
            request.setAttempt(Integer.parseInt(options.get("attempt")));
        }
        if (options.containsKey("route")) {
            String route = options.get("route");
            request.setRouteType(route.matches("-?\\d+") ? Integer.parseInt(route)
                : RouteStrategyEnum.valueOf(route.toUpperCase()).getValue());
        }
        if (options.containsKey("template")) {
            request.setTemplate(options.get("template"));
        }
        if (options.containsKey("namespace")) {
            request.setNamespace(options.get("namespace"));
        }
        if (options.containsKey("routeContent")) {
            request.setRouteStrategyContent(options.get("routeContent"));
        }
        if (RouteStrategyEnum.PERCENT.getValue().equals(request.getRouteType()) && request.hasRouteStrategyContent()) {
            request.addAllLabelWorkerAddrs(labelWorkerAddrs(request.getRouteStrategyContent(),
                server.liveWorkers(groupId, group.appGroupId)));
        }
        server.instances.putIfAbsent(instance.instanceId, instance);
        server.out.println("submit instance " + instance.instanceId + " (job " + instance.jobId + ", " + mode + ") to "
            + master.workerIdAddr + ", workers " + workers);
        ask(master.workerIdAddr, "/user/job_instance_routing", request.build());
    }

    /**
     * The workers of each target of a percent strategy: for a label target (a JSON list of labels)
     * those whose heartbeat label is listed, for a worker target those that matches finds in the
     * list (by id, ip or ip:port), and for "[]", the rest that PercentRouter adds, those no other
     * target takes.
     */
    private static List<Common.LabelWorkerAddrsEntry> labelWorkerAddrs(String content,
            List<ServerStandIn.WorkerEntry> live) {
        List<Common.LabelWorkerAddrsEntry> entries = new ArrayList<Common.LabelWorkerAddrsEntry>();
        Set<String> taken = new HashSet<String>();
        List<PercentStrategy> strategies = new Gson().fromJson(content, new TypeToken<List<PercentStrategy>>() {}.getType());
        for (PercentStrategy strategy : strategies) {
            if ("[]".equals(strategy.getTarget())) {
                continue;
            }
            Set<String> listed = new HashSet<String>(Arrays.asList(new Gson().fromJson(strategy.getTarget(), String[].class)));
            Common.LabelWorkerAddrsEntry.Builder entry = Common.LabelWorkerAddrsEntry.newBuilder()
                .setLabel(strategy.getTarget());
            for (ServerStandIn.WorkerEntry worker : live) {
                if (TargetTypeEnum.WORKER.getValue().equals(strategy.getTargetType())
                    ? matches(worker, listed) : listed.contains(worker.label)) {
                    entry.addWorkerAddrs(worker.workerIdAddr);
                    taken.add(worker.workerIdAddr);
                }
            }
            entries.add(entry.build());
        }
        Common.LabelWorkerAddrsEntry.Builder rest = Common.LabelWorkerAddrsEntry.newBuilder().setLabel("[]");
        for (ServerStandIn.WorkerEntry worker : live) {
            if (!taken.contains(worker.workerIdAddr)) {
                rest.addWorkerAddrs(worker.workerIdAddr);
            }
        }
        entries.add(rest.build());
        return entries;
    }

    private void retry(ServerStandIn.InstanceEntry instance, List<String> taskIds) throws Exception {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (String taskId : taskIds) {
            ids.add(Long.parseLong(taskId));
        }
        List<String> workers = new ArrayList<String>();
        for (ServerStandIn.WorkerEntry worker : server.liveWorkers(instance.group, instance.appGroupId)) {
            workers.add(worker.workerIdAddr);
        }
        Server.ServerRetryTasksRequest.Builder request = Server.ServerRetryTasksRequest.newBuilder()
            .setJobId(instance.jobId).setJobInstanceId(instance.instanceId).setExecuteMode(instance.executeMode)
            .setJobType(instance.jobType).setUser(instance.user).setContent(instance.content)
            .setScheduleTime(instance.scheduleTime).setDataTime(instance.scheduleTime)
            .addAllWorkers("standalone".equals(instance.executeMode) ? instance.workers : workers)
            .setGroupId(instance.group);
        if (instance.timeType != null) {
            request.setTimeType(instance.timeType);
        }
        if (instance.timeExpression != null) {
            request.setTimeExpression(instance.timeExpression);
        }
        // the given tasks, or the FAILED ones; of the instance's tasks kept here, or cleared at its end
        List<Long> retried = new ArrayList<Long>();
        for (TaskStore.Task task : server.taskStore.listOrCleared(instance.instanceId)) {
            if (ids.isEmpty() ? task.status == TaskStatus.FAILED.getValue() : ids.contains(task.taskId)) {
                request.addRetryTaskEntity(Server.RetryTaskEntity.newBuilder().setTaskId(task.taskId)
                    .setTaskName(task.name).setTaskBody(task.body));
                retried.add(task.taskId);
            }
        }
        if (!retried.isEmpty()) {
            instance.status = "RUNNING";
        }
        server.out.println("retry tasks " + retried + " of instance " + instance.instanceId);
        ask(instance.masterWorker, "/user/job_instance_routing", request.build());
    }

    private void killTask(ServerStandIn.InstanceEntry instance, String task, String worker) throws Exception {
        long taskId = Long.parseLong(task.substring(task.lastIndexOf('_') + 1));
        String workerIdAddr = worker;
        for (TaskStore.Task stored : server.taskStore.list(instance.instanceId)) {
            if (workerIdAddr == null && stored.taskId == taskId && !stored.workerId.isEmpty()) {
                workerIdAddr = stored.workerId + "@" + stored.workerAddr;
            }
        }
        if (workerIdAddr == null) {
            workerIdAddr = instance.masterWorker;
        }
        int at = workerIdAddr.indexOf('@');
        ask(instance.masterWorker, "/user/job_instance_routing", Server.ServerKillTaskRequest.newBuilder()
            .setJobInstanceId(instance.instanceId).setJobId(instance.jobId).setTaskId(taskId)
            .setWorkerId(workerIdAddr.substring(0, at)).setWorkerAddr(workerIdAddr.substring(at + 1)).build());
    }

    /**
     * Asks the actor at path of the worker and prints the answer.
     */
    private void ask(String workerIdAddr, String path, Message request) throws Exception {
        Object answer = FutureUtils.awaitResult(
            server.actorSystem.actorSelection("akka.tcp://" + workerIdAddr + path), request, askSeconds);
        server.out.println(request.getClass().getSimpleName() + " -> " + workerIdAddr + ": "
            + (answer instanceof Message ? answer.getClass().getSimpleName() + " {"
            + TextFormat.shortDebugString((Message) answer) + "}" : answer));
    }

    private ServerStandIn.InstanceEntry instance(String id) {
        ServerStandIn.InstanceEntry instance = server.instances.get(Long.parseLong(id));
        if (instance == null) {
            throw new IllegalArgumentException("instance " + id + " was not submitted from here");
        }
        return instance;
    }

    /**
     * The live worker that matches (any group when groupId is null), else the next live worker of
     * the group in turn.
     */
    private ServerStandIn.WorkerEntry pick(String groupId, long appGroupId, String match) {
        List<ServerStandIn.WorkerEntry> live = new ArrayList<ServerStandIn.WorkerEntry>();
        for (ServerStandIn.WorkerEntry worker : groupId == null ? server.getWorkers() : server.liveWorkers(groupId, appGroupId)) {
            if (server.isLive(worker) && (match == null || matches(worker, Collections.singleton(match)))) {
                live.add(worker);
            }
        }
        if (live.isEmpty()) {
            throw new IllegalStateException("no live worker" + (groupId == null ? "" : " of group " + groupId)
                + (match == null ? "" : " matching " + match));
        }
        return live.get(Math.abs(roundRobin.getAndIncrement() % live.size()));
    }

    static boolean matches(ServerStandIn.WorkerEntry worker, Set<String> names) {
        String addr = worker.workerIdAddr.substring(worker.workerIdAddr.indexOf('@') + 1);
        return names.contains(worker.workerIdAddr) || names.contains(worker.workerId) || names.contains(addr)
            || names.contains(addr.substring(0, addr.lastIndexOf(':')));
    }

    private static int timeType(String value) {
        if (value.matches("-?\\d+")) {
            return Integer.parseInt(value);
        }
        return TimeType.valueOf(value.toUpperCase()).getValue();
    }

    /**
     * The xattrs option with the xattr.&lt;name&gt; options put into it (numbers and booleans as
     * such); null when there is neither.
     */
    private static String xattrs(Map<String, String> options) {
        JsonObject json = options.containsKey("xattrs") ? JsonParser.parseString(options.get("xattrs")).getAsJsonObject() : null;
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey().startsWith("xattr.")) {
                json = json == null ? new JsonObject() : json;
                json.add(option.getKey().substring("xattr.".length()), JsonParser.parseString(
                    option.getValue().matches("-?\\d+(\\.\\d+)?|true|false") ? option.getValue() : new Gson().toJson(option.getValue())));
            }
        }
        return json == null ? null : json.toString();
    }

    /**
     * Splits a line into words and key=value options; quotes group a value with its spaces.
     */
    static void split(String line, List<String> words, Map<String, String> options) {
        StringBuilder token = new StringBuilder();
        char quote = 0;
        boolean inToken = false;
        int eq = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (quote != 0 && i < line.length()) {
                if (c == quote) {
                    quote = 0;
                } else if (c == '\\' && quote == '"' && i + 1 < line.length()) {
                    token.append(line.charAt(++i));
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (eq > 0) {
                    options.put(token.substring(0, eq), token.substring(eq + 1));
                } else if (inToken) {
                    words.add(token.toString());
                }
                token.setLength(0);
                inToken = false;
                eq = -1;
            } else {
                if (c == '=' && eq < 0) {
                    eq = token.length();
                }
                token.append(c);
                inToken = true;
            }
        }
    }
}
