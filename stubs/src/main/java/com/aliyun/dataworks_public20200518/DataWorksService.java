/*
 * Part of the stand-in for the DataWorks OpenAPI client: the in-process DataWorks service of one
 * endpoint, holding its DAGs and node instances. How a run goes is described at the top of
 * Client.
 */
package com.aliyun.dataworks_public20200518;

import com.aliyun.dataworks_public20200518.models.GetDagRequest;
import com.aliyun.dataworks_public20200518.models.GetDagResponse;
import com.aliyun.dataworks_public20200518.models.GetDagResponseBody;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogResponseBody;
import com.aliyun.dataworks_public20200518.models.GetInstanceRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceResponseBody;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesRequest;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesResponse;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesResponseBody;
import com.aliyun.dataworks_public20200518.models.RestartInstanceRequest;
import com.aliyun.dataworks_public20200518.models.RestartInstanceResponse;
import com.aliyun.dataworks_public20200518.models.RestartInstanceResponseBody;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesRequest;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesResponse;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesResponseBody;
import com.aliyun.dataworks_public20200518.models.StopInstanceRequest;
import com.aliyun.dataworks_public20200518.models.StopInstanceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the real DataWorks service, which runs nodes remotely, this stub keeps every DAG and node
 * instance in the memory of this process and only plays a run out from the clock: each instance
 * waits WAIT_MILLIS, stays RUNNING for its duration, then ends.
 */
class DataWorksService {

    static final String NOT_RUN = "NOT_RUN";
    static final String RUNNING = "RUNNING";
    static final String SUCCESS = "SUCCESS";
    static final String FAILURE = "FAILURE";
    static final String CREATED = "CREATED";

    /**
     * Time from creation to RUNNING, in milliseconds.
     */
    private static final long WAIT_MILLIS = 1000L;
    private static final long DEFAULT_DURATION_SECONDS = 3L;

    /**
     * One service per endpoint string, shared by all callers in this JVM and never cleared, so the
     * DAGs and instances exist only while the process lives.
     */
    private static final Map<String, DataWorksService> SERVICES = new ConcurrentHashMap<>();

    private long nextId = 1;
    /**
     * DAG id to the ids of its node instances.
     */
    private final Map<Long, List<Long>> dags = new HashMap<>();
    private final Map<Long, NodeInstance> instances = new HashMap<>();

    static DataWorksService of(String endpoint) {
        return SERVICES.computeIfAbsent(endpoint, e -> new DataWorksService());
    }

    synchronized RunManualDagNodesResponse runManualDagNodes(RunManualDagNodesRequest request) throws Exception {
        if (request.includeNodeIds == null || request.includeNodeIds.trim().isEmpty()) {
            throw new Exception("InvalidParameter: IncludeNodeIds is mandatory for this action.");
        }
        Map<String, String> parameters = parseParameters(request.nodeParameters);
        // The outcome is chosen by the node parameter result=FAILURE instead of by running node
        // code as the real service does; any other value, or none, ends in SUCCESS.
        boolean fails = FAILURE.equals(parameters.get("result"));
        long durationSeconds = DEFAULT_DURATION_SECONDS;
        // The duration parameter, in whole seconds and 3 when absent, sets how long each node
        // stays RUNNING; the real service takes the time the node actually needs.
        if (parameters.containsKey("duration")) {
            try {
                durationSeconds = Long.parseLong(parameters.get("duration"));
            } catch (NumberFormatException e) {
                throw new Exception("InvalidParameter: duration in NodeParameters must be a number of seconds.");
            }
        }

        long dagId = nextId++;
        List<Long> instanceIds = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String nodeId : request.includeNodeIds.split(",")) {
            if (nodeId.trim().isEmpty()) {
                continue;
            }
            NodeInstance instance = new NodeInstance(nextId++, dagId, nodeId.trim(), request,
                    durationSeconds * 1000L, fails ? FAILURE : SUCCESS, now);
            instances.put(instance.id, instance);
            instanceIds.add(instance.id);
        }
        dags.put(dagId, instanceIds);
        return new RunManualDagNodesResponse(new RunManualDagNodesResponseBody(dagId));
    }

    synchronized ListManualDagInstancesResponse listManualDagInstances(ListManualDagInstancesRequest request) throws Exception {
        List<Long> instanceIds = dagInstances(parseDagId(request.dagId));
        List<ListManualDagInstancesResponseBody.ListManualDagInstancesResponseBodyInstances> list = new ArrayList<>();
        for (Long instanceId : instanceIds) {
            list.add(new ListManualDagInstancesResponseBody.ListManualDagInstancesResponseBodyInstances(instanceId));
        }
        return new ListManualDagInstancesResponse(new ListManualDagInstancesResponseBody(list));
    }

    /**
     * The projectEnv of this and the other requests is ignored here; the stub keeps one set of
     * DAGs per endpoint whatever the environment, while the real service looks the DAG up in the
     * given environment.
     */
    synchronized GetDagResponse getDag(GetDagRequest request) throws Exception {
        List<Long> instanceIds = dagInstances(request.dagId);
        long now = System.currentTimeMillis();
        boolean allNotRun = true;
        boolean allEnded = true;
        boolean failed = false;
        for (Long instanceId : instanceIds) {
            NodeInstance instance = instances.get(instanceId);
            instance.advance(now);
            allNotRun &= NOT_RUN.equals(instance.status);
            allEnded &= instance.ended();
            failed |= FAILURE.equals(instance.status);
        }
        String status;
        if (allEnded) {
            status = failed ? FAILURE : SUCCESS;
        } else if (allNotRun) {
            status = CREATED;
        } else {
            status = RUNNING;
        }
        return new GetDagResponse(new GetDagResponseBody(new GetDagResponseBody.GetDagResponseBodyData(status)));
    }

    synchronized GetInstanceResponse getInstance(GetInstanceRequest request) {
        NodeInstance instance = instances.get(request.instanceId);
        if (instance == null) {
            return new GetInstanceResponse(new GetInstanceResponseBody(false,
                    "Instance " + request.instanceId + " does not exist.", null));
        }
        instance.advance(System.currentTimeMillis());
        return new GetInstanceResponse(new GetInstanceResponseBody(true, null,
                new GetInstanceResponseBody.GetInstanceResponseBodyData(instance.status)));
    }

    synchronized GetInstanceLogResponse getInstanceLog(GetInstanceLogRequest request) {
        NodeInstance instance = instances.get(request.instanceId);
        if (instance == null) {
            return new GetInstanceLogResponse(new GetInstanceLogResponseBody(false, null));
        }
        instance.advance(System.currentTimeMillis());
        return new GetInstanceLogResponse(new GetInstanceLogResponseBody(true, String.join("\n", instance.log)));
    }

    synchronized RestartInstanceResponse restartInstance(RestartInstanceRequest request) throws Exception {
        NodeInstance instance = knownInstance(request.instanceId);
        long now = System.currentTimeMillis();
        instance.advance(now);
        if (!instance.ended()) {
            return new RestartInstanceResponse(new RestartInstanceResponseBody(false));
        }
        instance.start(now, "instance restarted");
        return new RestartInstanceResponse(new RestartInstanceResponseBody(true));
    }

    synchronized StopInstanceResponse stopInstance(StopInstanceRequest request) throws Exception {
        NodeInstance instance = knownInstance(request.instanceId);
        long now = System.currentTimeMillis();
        instance.advance(now);
        if (!instance.ended()) {
            instance.log(now, "ERROR instance stopped by user");
            instance.moveTo(now, FAILURE);
        }
        return new StopInstanceResponse();
    }

    private List<Long> dagInstances(Long dagId) throws Exception {
        List<Long> instanceIds = dags.get(dagId);
        if (instanceIds == null) {
            throw new Exception("Invalid.Dag.NotFound: Dag " + dagId + " does not exist.");
        }
        return instanceIds;
    }

    private NodeInstance knownInstance(Long instanceId) throws Exception {
        NodeInstance instance = instances.get(instanceId);
        if (instance == null) {
            throw new Exception("Invalid.Instance.NotFound: Instance " + instanceId + " does not exist.");
        }
        return instance;
    }

    private static Long parseDagId(String dagId) throws Exception {
        try {
            return Long.valueOf(dagId);
        } catch (NumberFormatException e) {
            throw new Exception("InvalidParameter: DagId " + dagId + " is not a number.");
        }
    }

    /**
     * Reads whitespace-separated "key=value" pairs; a word without "=" is kept with an empty value.
     */
    private static Map<String, String> parseParameters(String nodeParameters) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (nodeParameters == null) {
            return parameters;
        }
        for (String pair : nodeParameters.trim().split("\\s+")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                parameters.put(pair, "");
            } else {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return parameters;
    }

    /**
     * One run of one node. Its status is brought up to date from the clock whenever it is read.
     */
    private static class NodeInstance {
        final long id;
        final String nodeId;
        final String nodeParameters;
        final long durationMillis;
        final String endStatus;
        final List<String> log = new ArrayList<>();
        String status;
        long runAt;
        long endAt;

        NodeInstance(long id, long dagId, String nodeId, RunManualDagNodesRequest request,
                     long durationMillis, String endStatus, long now) {
            this.id = id;
            this.nodeId = nodeId;
            this.nodeParameters = request.nodeParameters == null ? "" : request.nodeParameters;
            this.durationMillis = durationMillis;
            this.endStatus = endStatus;
            log(now, "instance " + id + " of node " + nodeId + " created in project " + request.projectName
                    + " (" + request.projectEnv + "), dag " + dagId + ", flow " + request.flowName
                    + ", bizdate " + request.bizDate);
            start(now, "instance waits to run");
        }

        void start(long now, String message) {
            log(now, message);
            if (status == null) {
                status = NOT_RUN;
            } else {
                moveTo(now, NOT_RUN);
            }
            runAt = now + WAIT_MILLIS;
            endAt = runAt + durationMillis;
        }

        void advance(long now) {
            if (NOT_RUN.equals(status) && now >= runAt) {
                moveTo(runAt, RUNNING);
                log(runAt, "node " + nodeId + " runs with parameters: " + nodeParameters);
            }
            if (RUNNING.equals(status) && now >= endAt) {
                if (FAILURE.equals(endStatus)) {
                    log(endAt, "ERROR node " + nodeId + " failed: its parameters ask for result=FAILURE");
                } else {
                    log(endAt, "node " + nodeId + " finished");
                }
                moveTo(endAt, endStatus);
            }
        }

        boolean ended() {
            return SUCCESS.equals(status) || FAILURE.equals(status);
        }

        void moveTo(long time, String newStatus) {
            log(time, "status " + status + " -> " + newStatus);
            status = newStatus;
        }

        void log(long time, String message) {
            String level = message.startsWith("ERROR ") ? "" : "INFO ";
            log.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + " " + level + message);
        }
    }
}
