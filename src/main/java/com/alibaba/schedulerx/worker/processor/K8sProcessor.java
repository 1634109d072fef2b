/*
 * Runs a job as one Kubernetes pod and turns the pod's end state into a ProcessResult. preProcess
 * must run first, because it resolves the namespace, image, mount path and pull policy that
 * process then puts into a pod template loaded from the classpath. process stores the job content
 * in a shared ConfigMap, creates the pod with job environment variables, and blocks on a latch
 * that the pod watcher releases. The watcher, a log-tail thread and process share finalResult,
 * lastLog and logWatch. postProcess closes both watches, kill deletes the pod, and subclasses
 * supply the template path, names and defaults.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.K8sJobXAttrs;
import com.alibaba.schedulerx.common.domain.enums.TemplateTypeEnum;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.enums.ImagePullPolicyEnum;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.LogWatch;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class K8sProcessor implements JobProcessorEx {

    /**
     * Receives every job log line under uniqueId, whether it comes from the tail thread, from the
     * direct log read or from a failure message.
     */
    private LogCollector logCollector = LogCollectorFactory.get();

    //k8s client
    private static KubernetesClient client = new DefaultKubernetesClient(Config.autoConfigure(null));
    //k8s namespace
    protected String namespace = "default";
    /**
     * image, mountPath and imagePullPolicy are set by preProcess and are substituted only into the
     * standard template.
     */
    private String image;
    private String mountPath;
    private String imagePullPolicy;
    /**
     * Key under which logCollector stores this run's lines; set in preProcess.
     */
    protected String uniqueId;
    //日志
    protected LogWatch logWatch;
    //运行状态
    protected Watch actionWatch;
    //运行结果
    protected boolean finalResult;
    /**
     * Volatile because the tail thread writes it while process reads it; holds the newest log line
     * for the failure message.
     */
    protected volatile String lastLog = "";

    /**
     * Static, so every instance in this JVM serialises its get, create and edit of the one shared
     * ConfigMap.
     */
    protected static Object LOCK = new Object();
    private static final Logger LOGGER = LogFactory.getLogger(K8sProcessor.class);

    /**
     * Fills the fields that template substitution and pod lookups read, so it must precede
     * process. Each of image, mountPath and imagePullPolicy takes the non-empty xAttrs value, or
     * else the subclass default; for example, xAttrs with an empty image gives "busybox" here and
     * "python" in K8sPythonProcessor.
     */
    @Override
    public void preProcess(JobContext context) throws Exception {
        /**
         * namespace优先级：worker配置>job配置>default
         */
        if (StringUtils.isNotEmpty(ConfigUtil.getWorkerConfig().getString("k8s.namespace"))) {
            namespace = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
        } else if(StringUtils.isNotEmpty(context.getNamespace())) {
            namespace = context.getNamespace();
        }
        // A null result makes each of the three checks below fall back to its default.
        K8sJobXAttrs xAttrs = JsonUtil.fromJson(context.getXAttrs(), K8sJobXAttrs.class);

        if (Objects.nonNull(xAttrs) && StringUtils.isNotEmpty(xAttrs.getImage())) {
            image = xAttrs.getImage();
        } else {
            image = getDefaultImage();
        }
        if (Objects.nonNull(xAttrs) && StringUtils.isNotEmpty(xAttrs.getMountPath())) {
            mountPath = xAttrs.getMountPath();
        } else {
            mountPath = getDefaultMountPath();
        }
        if (Objects.nonNull(xAttrs) && StringUtils.isNotEmpty(xAttrs.getImagePullPolicy())) {
            imagePullPolicy = xAttrs.getImagePullPolicy();
        } else {
            imagePullPolicy = getDefaultImagePullPolicy();
        }
        uniqueId = context.getUniqueId();
    }

    /**
     * Assumes preProcess ran. Exceptions from the ConfigMap calls, other than the handled "already
     * exists" case, and from template filling propagate to the caller. A pod YAML that cannot be
     * parsed instead yields a false result with the exception message.
     */
    @Override
    public ProcessResult process(JobContext context) throws Exception {
        // Every job writes into the single ConfigMap "schedulerx-configmap" of its namespace,
        // keyed by getConfigmapName; for example, shell job 42 uses the key "schedulerx-shell-42",
        // and a rerun replaces the earlier value under that key.
        synchronized (LOCK) {
            try {
                //创建configmap
                ConfigMap configMap = client
                        .configMaps()
                        .inNamespace(namespace)
                        .withName("schedulerx-configmap")
                        .get();
                if (configMap == null) {
                    configMap = new ConfigMapBuilder().withNewMetadata()
                            .withName("schedulerx-configmap").endMetadata().build();
                    client.configMaps().inNamespace(namespace).create(configMap);
                }
            } catch (Exception e) {
                // The lock does not cover other workers, which can create the map between the get
                // and the create. That "already exists" error is logged and the edit below
                // proceeds; any other error is rethrown.
                if (!e.getMessage().contains("already exists")) {
                    throw e;
                }
                LOGGER.warn("", e);
            }
            //更新configmap
            client.configMaps().inNamespace(namespace).withName("schedulerx-configmap").edit(c ->
                    new ConfigMapBuilder(c).addToData(getConfigmapName(context),context.getContent()).build());
        }

        // Pod names are fixed per job (and per shard in subclasses), so a rerun reuses the same
        // name.
        String podName = getPodName(context);
        //查询并删除已存在的同名pod
        Pod pod = client.pods().inNamespace(namespace).withName(podName).get();
        // A pod left from an earlier run of the same job is removed before the new one is created
        // under its name.
        if (pod != null) {
            client.resource(pod).delete();
        }
        String podResource;
        // Loads the template at the classpath path returned by getTemplete and closes the stream
        // after reading. For a custom template type, replacePodResource ignores this text.
        try (InputStream is = K8sShellProcessor.class.getClassLoader().getResourceAsStream(getTemplete())) {
            podResource = replacePodResource(inputStreamToString(is),context);
        }
        try {
            // The name from getPodName overrides any name in the template, so the watch and later
            // lookups find this pod.
            pod = Serialization.unmarshal(podResource, Pod.class);
            pod.getMetadata().setName(podName);
        } catch (Exception e) {
            LOGGER.error("deserialize pod resource failed, podResource={}", podResource, e);
            logCollector.collect(uniqueId, "deserialize pod resource failed, podResource=" + podResource);
            return new ProcessResult(false, ExceptionUtil.getMessage(e));
        }
        //pod环境变量注入
        List<Container> containers = pod.getSpec().getContainers();
        // Every container gets SCHEDULERX_DATA_TIMESTAMP as a decimal millisecond count. The
        // workflow id, job parameters and sharding parameter are added only when the context has
        // them.
        for (Container container : containers) {
            EnvVar envVar = new EnvVar("SCHEDULERX_DATA_TIMESTAMP", String.valueOf(context.getDataTime().getMillis()), null);
            container.getEnv().add(envVar);
            if (context.getWfInstanceId() != null) {
                envVar = new EnvVar("SCHEDULERX_WORKFLOW_INSTANCE_ID", String.valueOf(context.getWfInstanceId()), null);
                container.getEnv().add(envVar);
            }
            if (StringUtils.isNotEmpty(context.getJobParameters())) {
                envVar = new EnvVar("SCHEDULERX_JOB_PARAMETERS", context.getJobParameters(), null);
                container.getEnv().add(envVar);
            }
            if (StringUtils.isNotEmpty(context.getShardingParameter())) {
                envVar = new EnvVar("SCHEDULERX_JOB_SHARDING_PARAMETER", context.getShardingParameter(), null);
                container.getEnv().add(envVar);
            }
        }
        pod = client.pods().inNamespace(namespace).createOrReplace(pod);
        // Released once, by Succeeded, Failed, the deletion of the pod, or the watch closing. await
        // has no timeout, so process blocks until one of these happens.
        CountDownLatch latch = new CountDownLatch(1);
        // The watch opens after creation, yet its ADDED event still reports a pod that has already
        // reached Succeeded or Failed, so a fast pod is not missed.
        watchPodAction(podName, latch);
        latch.await();
        // Reads the whole log from the start. This happens when the watcher never saw a MODIFIED
        // Running event, for example when the pod finished before the watch opened.
        if (logWatch == null) {
            Reader reader = client.pods().inNamespace(namespace).withName(podName).getLogReader();
            try (BufferedReader br = new BufferedReader(reader)) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    logCollector.collect(uniqueId, line);
                    lastLog = line;
                }
            }
        }
        // Builds the failure message from the pod status, the first container's termination and
        // the last log line. With only a last line "x", errMsg becomes "\nLastLog: x".
        if (!finalResult) {
            String errMsg = "";
            pod = client.pods().inNamespace(namespace).withName(podName).get();
            // pod is null when it was deleted; then only the last log line is reported.
            //查看原因
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                errMsg = "Reason: " + pod.getStatus().getReason();
                logCollector.collect(uniqueId, errMsg);
            }
            //查看错误信息
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                errMsg = errMsg + "\nMessage: " + pod.getStatus().getMessage();
                logCollector.collect(uniqueId, "Message: " + pod.getStatus().getMessage());
            }
            //如果为容器内异常，则返回该异常信息
            if (pod != null && pod.getStatus().getContainerStatuses().size() > 0) {
                // Only the first container's status is checked. A positive exit code restarts
                // errMsg, so the pod Reason/Message go only to the log collector. Example result:
                // "ExitCode: 1\nReason: Error\nLastLog: ...".
                ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
                if (containerState != null && containerState.getExitCode() > 0) {
                    errMsg = "ExitCode: " + containerState.getExitCode();
                    if (StringUtils.isNotEmpty(containerState.getReason())) {
                        errMsg = errMsg + "\nReason: " + containerState.getReason();
                    }
                    if (StringUtils.isNotEmpty(containerState.getMessage())) {
                        errMsg = errMsg + "\nMessage: " + containerState.getMessage();
                    }
                    logCollector.collect(uniqueId, errMsg);
                }
            }
            if (StringUtils.isNotEmpty(lastLog)) {
                errMsg = errMsg + "\nLastLog: " + lastLog;
            }
            // An empty message falls through to a plain failure result.
            if (StringUtils.isNotEmpty(errMsg)) {
                return new ProcessResult(finalResult, errMsg);
            }
        }
        // Reached on success, or on failure with nothing to report.
        return new ProcessResult(finalResult);
    }

    /**
     * Closes the log tail and the pod watch if they were opened; returns true in every case.
     */
    @Override
    public ProcessResult postProcess(JobContext context) {
        if (logWatch != null) {
            logWatch.close();
        }
        if (actionWatch != null) {
            actionWatch.close();
        }
        return new ProcessResult(true);
    }

    /**
     * Deletes the pod by its current name. A pod without owner references then gives the watcher a
     * DELETED event, which releases process with finalResult unchanged.
     */
    @Override
    public void kill(JobContext context) {
        Pod pod = client.pods().inNamespace(namespace).withName(getPodName(context)).get();
        if (pod!= null) {
            client.resource(pod).delete();
        }
    }

    /**
     * An empty or standard template type fills {JOB_ID}, {IMAGE}, {NAMESPACE}, {MOUNTPATH} and
     * {IMAGEPULLPOLICY} in the classpath text. A custom type discards podResource and fills only
     * {JOB_ID} and {NAMESPACE} in the job's own template. String.replace changes every literal
     * occurrence, so "{JOB_ID}-{JOB_ID}" with job 42 becomes "42-42". Missing attributes, an empty
     * custom template or any other type throw RuntimeException.
     */
    protected String replacePodResource(String podResource,JobContext jobContext) {

        K8sJobXAttrs k8sJobXAttrs = JsonUtil.fromJson(jobContext.getXAttrs(),K8sJobXAttrs.class);
        if(k8sJobXAttrs == null) {
            throw new RuntimeException("k8sJobXAttrs is null");
        }
        String replacedPodResource = null;
        if(StringUtils.isEmpty(k8sJobXAttrs.getTemplateType()) || TemplateTypeEnum.STANDARD_TEMPLATE.getName().equals(k8sJobXAttrs.getTemplateType())) {
            replacedPodResource = podResource.replace("{JOB_ID}", String.valueOf(jobContext.getJobId()))
                    .replace("{IMAGE}", image)
                    .replace("{NAMESPACE}", namespace)
                    .replace("{MOUNTPATH}", mountPath)
                    .replace("{IMAGEPULLPOLICY}", imagePullPolicy);
        } else if(TemplateTypeEnum.CUSTOM_TEMPLATE.getName().equals(k8sJobXAttrs.getTemplateType())) {
            podResource = jobContext.getTemplate();
            if(StringUtils.isEmpty(podResource)) {
                throw new RuntimeException("template is null");
            }
            replacedPodResource = podResource.replace("{JOB_ID}",String.valueOf(jobContext.getJobId()))
                    .replace("{NAMESPACE}", namespace);
        } else {
            throw new RuntimeException("templateType is not support");
        }
        return replacedPodResource;
    }

    /**
     * Used by both process and kill so they address the same pod; in this class it equals the
     * ConfigMap key.
     */
    protected String getPodName(JobContext context) {
        return "schedulerx-" + context.getJobType() + "-" + context.getJobId();
    }

    protected String getConfigmapName(JobContext context) {
        return "schedulerx-" + context.getJobType() + "-" + context.getJobId();
    }

    /**
     * Classpath path of the pod template; null here, and each subclass returns its own.
     */
    protected String getTemplete() {
        return null;
    }
    /**
     * Image used when xAttrs names none.
     */
    protected String getDefaultImage() {
        return "busybox";
    }

    /**
     * Mount path used when xAttrs has none; null in this class.
     */
    protected String getDefaultMountPath() {
        return null;
    }

    /**
     * Pull policy used when xAttrs has none.
     */
    protected String getDefaultImagePullPolicy() {
        return ImagePullPolicyEnum.IfNotPresent.name();
    }

    /**
     * Reads the stream to its end. The bytes are decoded with the platform default charset.
     */
    private String inputStreamToString(InputStream inputStream) throws Exception {
        // Copies in 4096-byte chunks until read returns -1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int i;
        while ((i = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, i);
        }
        return new String(bytes.toByteArray());
    }

    /**
     * Tails the pod log from its last 10 lines on a separate thread. Each line goes to the
     * collector and to lastLog. It is invoked from the watcher on the first Running MODIFIED event.
     */
    protected void watchLog(String podName) {
        // Lines written before the tail opens, beyond the last 10, never reach the collector.
        this.logWatch = client.pods().inNamespace(namespace).withName(podName).tailingLines(10).watchLog();
        Thread thread = new Thread("Schedulerx-watchlog-" + podName) {
            @Override
            public void run() {
                BufferedReader br = null;
                // Reads until the stream ends. Because the loop runs off the caller's thread,
                // errors are logged and collected rather than thrown.
                InputStream in = logWatch.getOutput();
                try {
                    br =  new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        logCollector.collect(uniqueId, line);
                        lastLog = line;
                    }
                }catch (Exception e) {
                    LOGGER.error("", e);
                    logCollector.collect(uniqueId, ExceptionUtil.getMessage(e));
                }finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e1) {
                            LOGGER.error("", e1);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                            LOGGER.error("", e1);
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * ADDED (the pod as it is when the watch starts) and MODIFIED events with Succeeded and Failed
     * set the result and release the latch, while the first MODIFIED Running starts the log tail.
     * DELETED of a pod that no controller owns, and onClose, release the latch without changing
     * the result, which stays false unless already set. A pod of a Job may be replaced by the Job,
     * which podActiveCheck follows.
     */
    protected void watchPodAction(String podName, CountDownLatch latch) {

        // Stored in actionWatch so postProcess can close it.
        this.actionWatch = client.pods().inNamespace(namespace).withName(podName).watch(new Watcher<Pod>() {
            @Override
            public void eventReceived(Action action, Pod resource) {
                LOGGER.info("podName=" + podName + ", action=" + action + ", status=" + resource.getStatus().getPhase());
                switch (action) {
                    case ADDED:
                    case MODIFIED:
                        // Phases are compared as exact strings. A countDown on a latch already at
                        // zero does nothing, so events or an onClose after the first release do
                        // not affect the wait in process.
                        if (resource.getStatus().getPhase().equals("Succeeded")) {
                            setResult(true);
                            logCollector.collect(uniqueId, "pod status change to Succeeded");
                            latch.countDown();
                        } else if (resource.getStatus().getPhase().equals("Failed")) {
                            setResult(false);
                            logCollector.collect(uniqueId, "pod status change to Failed");
                            latch.countDown();
                        } else if (action == Action.MODIFIED && resource.getStatus().getPhase().equals("Running")
                                && logWatch == null) {
                            watchLog(podName);
                        }
                        break;
                    case DELETED:
                        if (resource.getMetadata().getOwnerReferences().isEmpty()) {
                            logCollector.collect(uniqueId, "pod deleted");
                            latch.countDown();
                        }
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onClose(WatcherException e) {
                LOGGER.error("", e);
                logCollector.collect(uniqueId, ExceptionUtil.getMessage(e));
                latch.countDown();
            }
        });
    }

    /**
     * Called on the watcher's thread; the value reaches process through the latch.
     */
    protected void setResult(boolean result) {
        this.finalResult = result;
    }
}
