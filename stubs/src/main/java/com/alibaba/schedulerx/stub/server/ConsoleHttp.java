/*
 * Stand-in for the scheduling server and its console: the console's HTTP calls that the worker
 * makes (meta, authentication, server address, app group, machine info, worker lists), answered
 * from the groups of the settings and the workers known from their heartbeats; and the console's
 * OpenAPI calls CreateJob, GetJobInfo and UpdateJob (sent by the com.aliyuncs stand-in), whose jobs
 * it keeps in memory.
 */
package com.alibaba.schedulerx.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Console HTTP: every answer is JSON {code, success, data[, message]}.
 */
public class ConsoleHttp {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final ServerStandIn server;
    private final HttpServer httpServer;
    /** job id → the parameters of the job as the OpenAPI sent them (Namespace, GroupId, Name, ...) */
    private final Map<Long, Map<String, String>> jobs = new ConcurrentHashMap<Long, Map<String, String>>();
    private final AtomicLong nextJobId = new AtomicLong(1);

    public ConsoleHttp(ServerStandIn server, String host, int port) throws IOException {
        this.server = server;
        this.httpServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.httpServer.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "console-http");
            thread.setDaemon(true);
            return thread;
        }));
        this.httpServer.createContext("/", this::handle);
    }

    public void start() {
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    public String address() {
        return httpServer.getAddress().getHostString() + ":" + httpServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            answer = answer(exchange.getRequestURI().getPath(), params);
        } catch (RuntimeException e) {
            answer = refuse(500, "error: " + e);
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Map<String, Object> answer(String path, Map<String, String> params) {
        if ("/worker/v1/meta/get".equals(path)) {
            return ok(new HashMap<String, Object>());
        } else if ("/worker/v1/appgroup/authenticate".equals(path)) {
            return authenticate(params);
        } else if ("/worker/v1/appgroup/getLeaderAddr".equals(path)) {
            String refusal = check(params.get("groupId"), params.containsKey("appKey") ? params.get("appKey") : "");
            return refusal == null ? ok(server.akkaHost + ":" + server.akkaPort) : refuse(403, refusal);
        } else if ("/worker/v1/appgroup/getId".equals(path)) {
            String refusal = check(params.get("groupId"), params.get("appKey"));
            Map<String, Object> answer = refusal == null ? ok(null) : refuse(403, refusal);
            answer.put("data", refusal == null ? String.valueOf(server.groups.get(params.get("groupId")).appGroupId) : "0");
            return answer;
        } else if ("/worker/v1/appgroup/get".equals(path)) {
            String refusal = check(params.get("groupId"), params.get("appKey"));
            if (refusal != null) {
                return refuse(403, refusal);
            }
            ServerStandIn.Group group = server.groups.get(params.get("groupId"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("id", group.appGroupId);
            info.put("groupId", group.groupId);
            info.put("appName", group.appName);
            info.put("appKey", group.appKey);
            info.put("version", group.version);
            info.put("enableLog", false);
            return ok(info);
        } else if ("/query".equals(path)) {
            String ip = String.valueOf(params.get("ip"));
            Map<String, Object> machine = new LinkedHashMap<String, Object>();
            machine.put("unit", server.settings.getProperty("machine." + ip + ".unit", server.settings.getProperty("machine.unit", "")));
            machine.put("site", server.settings.getProperty("machine." + ip + ".site", server.settings.getProperty("machine.site", "")));
            return ok(machine);
        } else if ("/app/grepHasDesignateJobIds.json".equals(path)) {
            List<Long> designated = new ArrayList<Long>();
            for (String jobId : String.valueOf(params.get("jobIds")).split(",")) {
                Set<String> workers = jobId.trim().matches("-?\\d+") ? server.designatedWorkers.get(Long.valueOf(jobId.trim())) : null;
                if (workers != null && !workers.isEmpty()) {
                    designated.add(Long.valueOf(jobId.trim()));
                }
            }
            return ok(designated);
        } else if ("/app/getAllUsefulWorkerList.json".equals(path)) {
            long appGroupId = Long.parseLong(params.get("appGroupId"));
            String jobId = params.get("jobId");
            Set<String> designated = jobId == null ? null : server.designatedWorkers.get(Long.valueOf(jobId));
            List<String> workers = new ArrayList<String>();
            for (ServerStandIn.WorkerEntry worker : server.liveWorkers(null, appGroupId)) {
                if (designated == null || Commands.matches(worker, designated)) {
                    workers.add(worker.workerIdAddr);
                }
            }
            return ok(workers);
        } else if (path.startsWith("/openapi/")) {
            return openApi(path.substring("/openapi/".length()), params);
        }
        return refuse(404, "no such path: " + path);
    }

    /**
     * A job of the group is created under a name not yet taken there, found by its id (when above
     * 0) or its name, and updated with the parameters sent.
     */
    private Map<String, Object> openApi(String action, Map<String, String> params) {
        String refusal = check(params.get("GroupId"), null);
        if (refusal != null) {
            return refuse(403, refusal);
        }
        synchronized (jobs) {
            if ("CreateJob".equals(action)) {
                String name = params.get("Name");
                if (name == null || name.trim().isEmpty()) {
                    return refuse(400, "Name is required");
                }
                if (findJob(params.get("Namespace"), params.get("GroupId"), 0, name) != null) {
                    return refuse(409, "job " + name + " already exists in group " + params.get("GroupId"));
                }
                long jobId = nextJobId.getAndIncrement();
                Map<String, String> job = new LinkedHashMap<String, String>();
                job.put("JobId", String.valueOf(jobId));
                job.putAll(params);
                jobs.put(jobId, job);
                server.out.println("console: OpenAPI job " + jobId + " created: " + job);
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("jobId", jobId);
                return ok(data);
            }
            String jobId = params.get("JobId");
            Map<String, String> job = findJob(params.get("Namespace"), params.get("GroupId"),
                jobId == null ? 0 : Long.parseLong(jobId), params.get("JobName"));
            if ("GetJobInfo".equals(action)) {
                if (job == null) {
                    return refuse(404, "job " + (params.get("JobName") != null ? params.get("JobName") : jobId) + " not found");
                }
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, String> field : job.entrySet()) {
                    info.put(Character.toLowerCase(field.getKey().charAt(0)) + field.getKey().substring(1), field.getValue());
                }
                info.put("jobId", Long.valueOf(job.get("JobId")));
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("jobConfigInfo", info);
                return ok(data);
            } else if ("UpdateJob".equals(action)) {
                if (job == null) {
                    return refuse(404, "job " + jobId + " not found");
                }
                job.putAll(params);
                server.out.println("console: OpenAPI job " + jobId + " updated: " + job);
                return ok(null);
            }
        }
        return refuse(404, "no such OpenAPI action: " + action);
    }

    /**
     * The jobs created through the OpenAPI, by job id.
     */
    Map<Long, Map<String, String>> getJobs() {
        return jobs;
    }

    private Map<String, String> findJob(String namespace, String groupId, long jobId, String name) {
        for (Map.Entry<Long, Map<String, String>> entry : jobs.entrySet()) {
            Map<String, String> job = entry.getValue();
            if (String.valueOf(namespace).equals(String.valueOf(job.get("Namespace"))) && groupId.equals(job.get("GroupId"))
                && (jobId > 0 ? entry.getKey() == jobId : name != null && name.equals(job.get("Name")))) {
                return job;
            }
        }
        return null;
    }

    private Map<String, Object> authenticate(Map<String, String> params) {
        String[] groupIds = String.valueOf(params.get("groups")).split(",", -1);
        String[] appKeys = params.containsKey("appKeys") ? params.get("appKeys").split(",", -1) : new String[0];
        for (int i = 0; i < groupIds.length; i++) {
            String refusal = check(groupIds[i].trim(), i < appKeys.length ? appKeys[i].trim() : "");
            if (refusal != null) {
                server.out.println("console: authentication of " + params.get("groups") + " refused: " + refusal);
                return refuse(403, refusal);
            }
        }
        server.out.println("console: groups " + params.get("groups") + " authenticated");
        return ok(null);
    }

    /**
     * Null when the group is known and appKey (when not null) is its app key; else the refusal.
     */
    private String check(String groupId, String appKey) {
        ServerStandIn.Group group = groupId == null ? null : server.groups.get(groupId);
        if (group == null) {
            return "group " + groupId + " is not known";
        }
        if (appKey != null && !appKey.equals(group.appKey)) {
            return "wrong appKey for group " + groupId;
        }
        return null;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 200);
        answer.put("success", true);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> refuse(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", code);
        answer.put("success", false);
        answer.put("message", message);
        answer.put("data", null);
        return answer;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
