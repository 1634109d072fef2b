/*
 * Stand-in for a Kubernetes cluster (its API server and one node), for this machine only. The API
 * server is the served fabric8 kubernetes-server-mock in CRUD mode; this class plays the node and
 * the Job controller plainly: a created pod is Pending, about a second later it is Running and its
 * containers' commands run here (files of configMap volumes written under a temp dir at
 * <mountPath>/<item path>), and about a second after they end it is Succeeded or Failed, with the
 * exit codes in its container statuses and the output served as the pod log. A batch Job gets one
 * pod labelled job-name=<job> from its template, deleted with it. Images are not pulled: a
 * container runs only if its command is present on this machine. As a slow API server would, it
 * answers a watch of a pod named slow-watch* 3 s late, after a short pod has ended.
 */
package com.alibaba.schedulerx.stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.schedulerx.worker.util.ShellUtil;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.ContainerStatusBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.KeyToPath;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodStatus;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The cluster: start, its master URL (for the kubernetes.master setting of a client), stop.
 */
public class K8sCluster {
    private static final long PHASE_DELAY_MILLIS = 1000;
    private static final long SLOW_WATCH_MILLIS = 3000;
    private static final Pattern PODS = Pattern.compile("/api/v1/namespaces/([^/?]+)/pods(?:/([^/?]+))?(?:\\?.*)?");
    private static final Pattern LOG = Pattern.compile("/api/v1/namespaces/([^/?]+)/pods/([^/?]+)/log(?:\\?.*)?");
    private static final Pattern JOBS =
        Pattern.compile("/apis/batch/v1/namespaces/([^/?]+)/jobs(?:/([^/?]+))?(?:\\?.*)?");

    /** the request log of the mock server (java.util.logging), kept to warnings */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final String host;
    private final int port;
    private final Node node = new Node();
    /** namespace/name of a pod → its run on this node */
    private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(K8sCluster::daemon);
    private final ExecutorService processes = Executors.newCachedThreadPool(K8sCluster::daemon);
    private KubernetesMockServer server;

    public K8sCluster(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void start() throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        server = new KubernetesMockServer(new Context(Serialization.jsonMapper()), new MockWebServer(),
            new HashMap<>(), node, false);
        server.init(InetAddress.getByName(host), port);
    }

    public String getMasterUrl() {
        return "http://" + host + ":" + server.getPort();
    }

    public void stop() {
        for (Run run : runs.values()) {
            run.stop();
        }
        timer.shutdownNow();
        processes.shutdownNow();
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Creates the pod default/hello that TestK8sPod watches: container hello1 writes a line a
     * second for 30 s, hello2 writes one line.
     */
    public void createHelloPod() {
        Pod pod = new PodBuilder().withNewMetadata().withName("hello").withNamespace("default").endMetadata()
            .withNewSpec().withRestartPolicy("Never")
            .addNewContainer().withName("hello1").withImage("busybox")
            .withCommand("sh", "-c", "for i in $(seq 1 30); do echo \"hello1 line $i\"; sleep 1; done").endContainer()
            .addNewContainer().withName("hello2").withImage("busybox")
            .withCommand("sh", "-c", "echo hello2 done").endContainer()
            .endSpec().build();
        node.handleCreate("/api/v1/namespaces/default/pods", Serialization.asJson(pod));
    }

    /**
     * The API server with the node's and the Job controller's part.
     */
    private class Node extends KubernetesCrudDispatcher {
        Node() {
            super(Collections.emptyList());
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            Matcher log = LOG.matcher(request.getPath());
            HttpUrl url = HttpUrl.parse("http://" + host + request.getPath());
            if ("GET".equals(request.getMethod()) && log.matches()) {
                return log(log.group(1), log.group(2), url);
            }
            if ("true".equals(url.queryParameter("watch"))
                && String.valueOf(url.queryParameter("fieldSelector")).startsWith("metadata.name=slow-watch")) {
                try {
                    Thread.sleep(SLOW_WATCH_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                return super.dispatch(request);
            }
        }

        @Override
        public synchronized MockResponse handleCreate(String path, String body) {
            Matcher pods = PODS.matcher(path);
            Matcher jobs = JOBS.matcher(path);
            if (pods.matches() && pods.group(2) == null) {
                Pod pod = Serialization.unmarshal(body, Pod.class);
                pod.setStatus(status("Pending", pod, null));
                MockResponse response = super.handleCreate(path, Serialization.asJson(pod));
                if (ok(response)) {
                    pod = Serialization.unmarshal(body(response), Pod.class);
                    Run run = new Run(pods.group(1), pod);
                    runs.put(run.key, run);
                    timer.schedule(run::start, PHASE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                }
                return response;
            }
            MockResponse response = super.handleCreate(path, body);
            if (jobs.matches() && jobs.group(2) == null && ok(response)) {
                // The Job's status is never written here, so its succeeded and failed counts and
                // conditions stay unset, and a failed pod is not replaced; the Kubernetes Job
                // controller records pod outcomes in the Job status and creates new pods up to
                // backoffLimit.
                createJobPod(jobs.group(1), Serialization.unmarshal(body(response), Job.class));
            }
            return response;
        }

        @Override
        public synchronized MockResponse handleDelete(String path) {
            MockResponse response = super.handleDelete(path);
            Matcher pods = PODS.matcher(path);
            Matcher jobs = JOBS.matcher(path);
            // The pod is removed and its processes killed at once, with no grace period;
            // Kubernetes first marks the pod as terminating, sends SIGTERM and waits
            // terminationGracePeriodSeconds (30 s by default) before killing.
            if (pods.matches() && pods.group(2) != null) {
                Run run = runs.remove(pods.group(1) + "/" + pods.group(2));
                if (run != null) {
                    run.stop();
                }
            } else if (jobs.matches() && jobs.group(2) != null) {
                // The Job's pods are deleted whatever propagationPolicy the request names; in
                // Kubernetes a batch/v1 Job deleted through the API without a policy leaves its
                // pods in place (orphan).
                for (String pod : podsOfJob(jobs.group(1), jobs.group(2))) {
                    handleDelete("/api/v1/namespaces/" + jobs.group(1) + "/pods/" + pod);
                }
            }
            return response;
        }

        /**
         * The Job controller: one pod from the template, named &lt;job&gt;-&lt;5 characters&gt;.
         */
        private void createJobPod(String namespace, Job job) {
            ObjectMeta meta = job.getSpec().getTemplate().getMetadata() == null ? new ObjectMeta()
                : job.getSpec().getTemplate().getMetadata();
            // The suffix is the first five hex characters of a random UUID; Kubernetes names Job
            // pods through generateName, with five random lowercase alphanumerics.
            meta.setName(job.getMetadata().getName() + "-" + UUID.randomUUID().toString().substring(0, 5));
            meta.setNamespace(namespace);
            Map<String, String> labels = meta.getLabels() == null ? new HashMap<String, String>() : meta.getLabels();
            labels.put("job-name", job.getMetadata().getName());
            labels.put("controller-uid", job.getMetadata().getUid());
            meta.setLabels(labels);
            meta.setOwnerReferences(Collections.singletonList(new OwnerReference("batch/v1", true, true, "Job",
                job.getMetadata().getName(), job.getMetadata().getUid())));
            Pod pod = new Pod("v1", "Pod", meta, job.getSpec().getTemplate().getSpec(), null);
            handleCreate("/api/v1/namespaces/" + namespace + "/pods", Serialization.asJson(pod));
        }

        private List<String> podsOfJob(String namespace, String job) {
            List<String> names = new ArrayList<String>();
            try {
                MockResponse list = handleGet("/api/v1/namespaces/" + namespace + "/pods?labelSelector="
                    + URLEncoder.encode("job-name=" + job, "UTF-8"));
                if (ok(list)) {
                    for (JsonNode item : Serialization.jsonMapper().readTree(body(list)).path("items")) {
                        names.add(item.path("metadata").path("name").asText());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return names;
        }

        /**
         * Puts the status on the stored pod as the node does (a MODIFIED event), unless the pod is
         * gone or is another pod of the same name.
         */
        synchronized void updateStatus(Run run, PodStatus status) {
            MockResponse current = handleGet(run.path);
            if (!ok(current)) {
                return;
            }
            Pod pod = Serialization.unmarshal(body(current), Pod.class);
            if (!run.uid.equals(pod.getMetadata().getUid())) {
                return;
            }
            pod.setStatus(status);
            handleUpdate(run.path, Serialization.asJson(pod));
        }

        /**
         * The pod log of a container (default the first): the output so far, the last tailLines
         * lines of it with tailLines, and with follow=true everything until the container ends.
         */
        private MockResponse log(String namespace, String name, HttpUrl url) {
            Run run = runs.get(namespace + "/" + name);
            if (run == null) {
                return failure(404, "pods \"" + name + "\" not found");
            }
            // Without a container parameter the first container is taken even when the pod has
            // several; the Kubernetes API server answers such a request with 400 and asks for a
            // container name.
            String container = url.queryParameter("container") == null
                ? run.pod.getSpec().getContainers().get(0).getName() : url.queryParameter("container");
            StringBuffer output = run.output.get(container);
            if (output == null) {
                return failure(400, "container " + container + " is not valid for pod " + name);
            }
            if (run.started.getCount() > 0) {
                return failure(400, "container \"" + container + "\" in pod \"" + name
                    + "\" is waiting to start: ContainerCreating");
            }
            String tail = url.queryParameter("tailLines");
            int from = tail == null ? 0 : tailStart(output.toString(), Integer.parseInt(tail));
            if ("true".equals(url.queryParameter("follow"))) {
                try {
                    // With follow=true the whole output is sent once, after every container has
                    // ended, not streamed as it is written as Kubernetes does; the tail start is
                    // fixed before the wait, so every line written meanwhile is included.
                    run.ended.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain")
                .setBody(output.substring(from));
        }
    }

    /**
     * A pod on this node: its containers' processes and output.
     */
    private class Run {
        final String key;
        final String path;
        final String uid;
        final Pod pod;
        /** container name → output (stdout and stderr) */
        final Map<String, StringBuffer> output = new LinkedHashMap<String, StringBuffer>();
        final Map<String, ContainerStateTerminated> ends = new ConcurrentHashMap<String, ContainerStateTerminated>();
        final List<Process> running = Collections.synchronizedList(new ArrayList<Process>());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        volatile boolean stopped;
        volatile String startedAt;
        File root;

        Run(String namespace, Pod pod) {
            this.pod = pod;
            this.key = namespace + "/" + pod.getMetadata().getName();
            this.path = "/api/v1/namespaces/" + namespace + "/pods/" + pod.getMetadata().getName();
            this.uid = pod.getMetadata().getUid();
            for (Container container : pod.getSpec().getContainers()) {
                output.put(container.getName(), new StringBuffer());
            }
        }

        /**
         * Running: writes the volumes, runs every container, and when all have ended sets the
         * final phase a little later.
         */
        void start() {
            if (stopped) {
                return;
            }
            String mountError = null;
            try {
                root = Files.createTempDirectory("k8s-" + pod.getMetadata().getName()).toFile();
                writeVolumes();
            } catch (IOException e) {
                mountError = "volumes not written: " + e;
            }
            startedAt = now();
            node.updateStatus(this, status("Running", pod, this));
            started.countDown();
            final CountDownLatch containers = new CountDownLatch(pod.getSpec().getContainers().size());
            // Only spec.containers run, all at once, each a single time; initContainers are
            // ignored and nothing is restarted whatever the restartPolicy, whereas Kubernetes runs
            // init containers first and restarts containers under OnFailure or Always.
            for (final Container container : pod.getSpec().getContainers()) {
                final String error = mountError;
                processes.execute(() -> {
                    run(container, error);
                    containers.countDown();
                });
            }
            processes.execute(() -> {
                try {
                    containers.await();
                } catch (InterruptedException e) {
                    return;
                }
                ended.countDown();
                delete(root);
                boolean failed = false;
                for (ContainerStateTerminated end : ends.values()) {
                    failed |= end.getExitCode() != 0;
                }
                final String phase = failed ? "Failed" : "Succeeded";
                timer.schedule(() -> {
                    if (!stopped) {
                        node.updateStatus(this, status(phase, pod, this));
                    }
                }, PHASE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
            });
        }

        /**
         * Runs the command and args of the container in &lt;root&gt;/&lt;workingDir&gt;, with its
         * env values; a path under an absolute mount path is taken under the root.
         */
        private void run(Container container, String error) {
            StringBuffer out = output.get(container.getName());
            List<String> command = new ArrayList<String>();
            if (container.getCommand() != null) {
                command.addAll(container.getCommand());
            }
            if (error != null || command.isEmpty()) {
                end(container, 128, "ContainerCannotRun", error != null ? error
                    : "the stand-in cluster runs only containers with a command (images are not pulled)");
                return;
            }
            if (container.getArgs() != null) {
                command.addAll(container.getArgs());
            }
            for (int i = 0; i < command.size(); i++) {
                for (VolumeMount mount : container.getVolumeMounts()) {
                    String arg = command.get(i);
                    if (mount.getMountPath().startsWith("/") && (arg.equals(mount.getMountPath())
                        || arg.startsWith(mount.getMountPath() + "/"))) {
                        command.set(i, new File(root, arg).getPath());
                    }
                }
            }
            File workingDir = new File(root, container.getWorkingDir() == null ? "" : container.getWorkingDir());
            workingDir.mkdirs();
            ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true);
            for (EnvVar env : container.getEnv()) {
                // Variables given through valueFrom (configMap, secret or field references) are
                // dropped here, while Kubernetes resolves them; the process also inherits this
                // JVM's environment, not the image's.
                if (env.getValue() != null) {
                    builder.environment().put(env.getName(), env.getValue());
                }
            }
            try {
                Process process = builder.start();
                running.add(process);
                if (stopped) {
                    stop();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
                int exitCode = process.waitFor();
                end(container, exitCode, exitCode == 0 ? "Completed" : "Error", null);
            } catch (IOException e) {
                String message = command.get(0) + " is not installed on this machine (images are not pulled)";
                out.append(message).append('\n');
                end(container, 127, "ContainerCannotRun", message);
            } catch (InterruptedException e) {
                end(container, 137, "Error", "stopped");
            }
        }

        private void end(Container container, int exitCode, String reason, String message) {
            ContainerStateTerminated end = new ContainerStateTerminated();
            end.setExitCode(exitCode);
            end.setReason(reason);
            end.setMessage(message);
            end.setStartedAt(startedAt);
            end.setFinishedAt(now());
            ends.put(container.getName(), end);
        }

        /**
         * The files of the configMap volumes at &lt;root&gt;/&lt;mountPath&gt;/&lt;item path&gt;
         * (every key when the volume names no items); other volumes are empty folders.
         */
        private void writeVolumes() throws IOException {
            for (Container container : pod.getSpec().getContainers()) {
                for (VolumeMount mount : container.getVolumeMounts()) {
                    File dir = new File(root, mount.getMountPath());
                    dir.mkdirs();
                    for (Volume volume : pod.getSpec().getVolumes()) {
                        if (!volume.getName().equals(mount.getName()) || volume.getConfigMap() == null) {
                            continue;
                        }
                        MockResponse stored = node.handleGet(path.substring(0, path.indexOf("/pods/"))
                            + "/configmaps/" + volume.getConfigMap().getName());
                        Map<String, String> data = ok(stored)
                            ? Serialization.unmarshal(body(stored), ConfigMap.class).getData() : null;
                        // A missing configMap, or an item key it lacks, leaves the mount folder
                        // without that file and the container still runs; Kubernetes keeps such a
                        // pod in ContainerCreating with a mount failure unless the volume is
                        // marked optional.
                        if (data == null) {
                            continue;
                        }
                        List<KeyToPath> items = volume.getConfigMap().getItems();
                        if (items == null || items.isEmpty()) {
                            items = new ArrayList<KeyToPath>();
                            for (String key : data.keySet()) {
                                items.add(new KeyToPath(key, null, key));
                            }
                        }
                        for (KeyToPath item : items) {
                            if (data.containsKey(item.getKey())) {
                                File file = new File(dir, item.getPath());
                                file.getParentFile().mkdirs();
                                Files.write(file.toPath(), data.get(item.getKey()).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        }

        /**
         * The pod is gone: its containers' processes and their children are killed.
         */
        void stop() {
            stopped = true;
            synchronized (running) {
                for (Process process : running) {
                    long pid = ShellUtil.getPidOfProcess(process);
                    try {
                        if (pid > 0) {
                            ShellUtil.killProcess(pid);
                        }
                    } catch (IOException e) {
                        // destroyed below
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    process.destroy();
                }
            }
        }
    }

    /**
     * The status a node gives the pod in the phase: containers waiting while Pending, running,
     * then terminated with what their runs gave.
     */
    private static PodStatus status(String phase, Pod pod, Run run) {
        // The status holds only phase, start time and container statuses; Kubernetes also fills in
        // conditions, pod and host IPs and the QoS class.
        PodStatus status = new PodStatus();
        status.setPhase(phase);
        status.setStartTime(run == null ? null : run.startedAt);
        List<ContainerStatus> containers = new ArrayList<ContainerStatus>();
        for (Container container : pod.getSpec().getContainers()) {
            ContainerStatusBuilder builder = new ContainerStatusBuilder().withName(container.getName())
                .withImage(container.getImage()).withRestartCount(0).withReady("Running".equals(phase));
            if ("Pending".equals(phase)) {
                builder.withNewState().withNewWaiting().withReason("ContainerCreating").endWaiting().endState();
            } else if ("Running".equals(phase)) {
                builder.withNewState().withNewRunning().withStartedAt(run.startedAt).endRunning().endState();
            } else {
                builder.withNewState().withTerminated(run.ends.get(container.getName())).endState();
            }
            containers.add(builder.build());
        }
        status.setContainerStatuses(containers);
        return status;
    }

    /**
     * Where the last lines of the text start.
     */
    private static int tailStart(String text, int lines) {
        if (lines < 0) {
            return 0;
        }
        int from = text.endsWith("\n") ? text.length() - 1 : text.length();
        for (int i = 0; i < lines; i++) {
            int newline = text.lastIndexOf('\n', from - 1);
            if (newline < 0) {
                return 0;
            }
            from = newline;
        }
        return Math.min(from + 1, text.length());
    }

    private static MockResponse failure(int code, String message) {
        String reason = code == 404 ? "NotFound" : "BadRequest";
        return new MockResponse().setResponseCode(code).setBody("{\"kind\":\"Status\",\"apiVersion\":\"v1\","
            + "\"status\":\"Failure\",\"message\":" + Serialization.asJson(message) + ",\"reason\":\"" + reason
            + "\",\"code\":" + code + "}");
    }

    private static boolean ok(MockResponse response) {
        return response.getStatus().contains(" 200") || response.getStatus().contains(" 201");
    }

    private static String body(MockResponse response) {
        return response.getBody().readUtf8();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "k8s-stand-in");
        thread.setDaemon(true);
        return thread;
    }
}
