/*
 * Runs a job as a Kubernetes pod and reports how it ended. preProcess parses the job content into
 * a pod manifest and fixes the namespace and pod name. process then deletes any pod with that
 * name, recreates it with SchedulerX environment variables, and waits on watchPodAction's latch.
 * If logWatch is null, it reads the container log itself, then polls the pod phase and turns a
 * failure into an error message. kill deletes the same pod, so preProcess must run before process
 * or kill, since both rely on the podName and namespace it sets.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class K8sPodProcessor extends K8sProcessor {
    /**
     * Sends each line to the job's log stream, keyed by app group id, uniqueId and group id.
     */
    private LogCollector logCollector = LogCollectorFactory.get();

    /**
     * Static, so one client is shared by every processor instance; autoConfigure with a null
     * context takes the default kubeconfig or in-cluster settings.
     */
    private static KubernetesClient client = new DefaultKubernetesClient(
            Config.autoConfigure(null));

    /**
     * pod name
     */
    private String podName = null;

    private static final Logger LOGGER = LogFactory.getLogger(K8sPodProcessor.class);

    @Override
    public void preProcess(JobContext context) throws Exception {
        // The job content is the pod manifest; fabric8 Serialization accepts it as YAML or JSON.
        String podResource = context.getContent();
        uniqueId = context.getUniqueId();
        appGroupId = context.getAppGroupId();

        // 启动之前，先反序列化pod对象
        try {
            Pod podTemplete = Serialization.unmarshal(podResource, Pod.class);
            // Namespace priority is the manifest's own namespace, then the worker's
            // "k8s.namespace" setting; if both are empty, namespace keeps its previous value.
            if (StringUtils.isNotEmpty(podTemplete.getMetadata().getNamespace())) {
                // 优先使用podTemplete中的namespace
                namespace = podTemplete.getMetadata().getNamespace();
            } else if (StringUtils.isNotEmpty(ConfigUtil.getWorkerConfig().getString("k8s.namespace"))) {
                // namespace为空时，再使用worker里的自定义配置项“k8s.namespace”
                namespace = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
            }

            // In sharding mode each shard gets its own pod, so a manifest named "etl" on shard 3
            // becomes "etl-3" and shards do not replace each other's pods.
            if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
                this.podName = podTemplete.getMetadata().getName() + "-" + context.getShardingId(); // 多实例时，给pod name加上后缀
                podTemplete.getMetadata().setName(this.podName);
            } else {
                this.podName = podTemplete.getMetadata().getName();
            }
        } catch (Exception e) {
            // Any parse failure, including a manifest without metadata, is logged to both logs and
            // rethrown so the job fails before process runs.
            LOGGER.error("deserialize pod resource failed, podResource={}", podResource);
            logCollector.collect(context.getAppGroupId(), uniqueId, "deserialize pod resource failed, podResource=" + podResource, context.getGroupId());
            throw e;
        }
    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        // 1. 查看是否存在同名 Pod，若有则先删除
        Pod pod = client.pods().inNamespace(this.namespace).withName(this.podName).get();
        // A leftover pod from an earlier run is removed so that its old phase and logs are not
        // read as this run's result.
        if (pod != null) {
            client.resource(pod).delete();
        }

        // 2. 创建新 Pod，并添加部分环境变量参数
        Pod podTemplete = Serialization.unmarshal(context.getContent(), Pod.class);
        // The content is parsed again here, so env injection starts from the plain manifest; the
        // name is overwritten with the possibly suffixed podName.
        podTemplete.getMetadata().setName(this.podName);
        List<Container> containers = podTemplete.getSpec().getContainers(); // 只取第一个container
        if (containers != null && !containers.isEmpty()) {
            // Remembered so that log reading targets the first container in multi-container pods.
            this.containerName = containers.get(0).getName();

            for (Container container : containers) {
                // Each container gets the same variables, with data and schedule time sent as
                // epoch milliseconds; the workflow id, job, instance and sharding parameters are
                // added only when present or non-empty.
                EnvVar envVar = new EnvVar("SCHEDULERX_DATA_TIMESTAMP", String.valueOf(context.getDataTime().getMillis()), null);
                container.getEnv().add(envVar);
                envVar = new EnvVar("SCHEDULERX_SCHEDULE_TIMESTAMP", String.valueOf(context.getScheduleTime().getMillis()), null);
                container.getEnv().add(envVar);
                envVar = new EnvVar("SCHEDULERX_JOB_NAME", context.getJobName(), null);
                container.getEnv().add(envVar);
                if (context.getWfInstanceId() != null) {
                    envVar = new EnvVar("SCHEDULERX_WORKFLOW_INSTANCE_ID", String.valueOf(context.getWfInstanceId()), null);
                    container.getEnv().add(envVar);
                }
                if (StringUtils.isNotEmpty(context.getJobParameters())) {
                    envVar = new EnvVar("SCHEDULERX_JOB_PARAMETERS", context.getJobParameters(), null);
                    container.getEnv().add(envVar);
                }
                if (StringUtils.isNotEmpty(context.getInstanceParameters())) {
                    envVar = new EnvVar("SCHEDULERX_INSTANCE_PARAMETERS", context.getInstanceParameters(), null);
                    container.getEnv().add(envVar);
                }
                if (StringUtils.isNotEmpty(context.getShardingParameter())) {
                    envVar = new EnvVar("SCHEDULERX_JOB_SHARDING_PARAMETER", context.getShardingParameter(), null);
                    container.getEnv().add(envVar);
                }
            }
        }

        try {
            // A failed create is retried once after two seconds; a second failure propagates and
            // fails the job.
            pod = client.pods().inNamespace(this.namespace).createOrReplace(podTemplete);
        } catch (Exception e) {
            Thread.sleep(2000);
            pod = client.pods().inNamespace(this.namespace).createOrReplace(podTemplete);
        }

        // 3. watch pod action
        CountDownLatch podActionLatch = new CountDownLatch(1);
        // process blocks here until the latch handed to watchPodAction is counted down.
        watchPodAction(this.podName, podActionLatch, context.getGroupId());
        podActionLatch.await();

        // 4. 如果watch执行失败，则启用collect log + 轮询pod results结果
        if (logWatch == null) {
            // This fallback reads the whole log stream until it ends, forwarding each line and
            // keeping the last one for a failure message.
            Reader reader = null;
            if (this.containerName != null) {
                reader = client.pods().inNamespace(this.namespace).withName(this.podName).inContainer(this.containerName).getLogReader();
            } else {
                reader = client.pods().inNamespace(this.namespace).withName(this.podName).getLogReader();
            }
            try (BufferedReader br = new BufferedReader(reader)) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    logCollector.collect(context.getAppGroupId(), uniqueId, line, context.getGroupId());
                    lastLog = line;
                }
            }
        }

        // Polls every 3 seconds until the phase is Succeeded or Failed, logging each non-terminal
        // phase. The loop is skipped if finalResult is already set; a deleted pod ends it failed.
        while (finalResult == null) {
            pod = client.pods().inNamespace(this.namespace).withName(this.podName).get();
            if (pod == null) {
                finalResult = false;
                break;
            }
            String podStatus = pod.getStatus().getPhase(); // 状态机：Pending Running Succeeded Failed Unknown
            if ("Succeeded".equals(podStatus) || "Failed".equals(podStatus)) {
                // Only "Succeeded" yields true; "Failed" ends the loop with false.
                finalResult = "Succeeded".equals(podStatus);
            } else {
                logCollector.collect(context.getAppGroupId(), uniqueId, "podName=" + this.podName + ", status=" + podStatus, context.getGroupId());
                // Pending, Running and Unknown phases are logged on every three-second poll.
                Thread.sleep(3000);
            }
        }

        // The pod is fetched again to read its final status; it may already be gone, hence the
        // null checks below.
        if (!finalResult) {
            // 5. 如果pod失败，则去拉取原因（successfully got exitCode 非0），作为失败信息上报
            String errMsg = "";
            pod = client.pods().inNamespace(this.namespace).withName(this.podName).get();

            // Example: reason R and message M give "Reason: R\nMessage: M"; with only a message,
            // errMsg starts with a newline.
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                errMsg += "Reason: " + pod.getStatus().getReason();
                logCollector.collect(context.getAppGroupId(), uniqueId, errMsg, context.getGroupId());
            }
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                errMsg += "\nMessage: " + pod.getStatus().getMessage();
                logCollector.collect(context.getAppGroupId(), uniqueId, "Message: " + pod.getStatus().getMessage(), context.getGroupId());
            }

            // 只看第一个container的终止状态
            if (pod != null && pod.getStatus().getContainerStatuses().size() > 0) {
                ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
                // Only positive exit codes are reported; a newline separates them from any earlier
                // text, so exit code 1 alone gives "ExitCode: 1".
                if (containerState != null && containerState.getExitCode() > 0) {
                    errMsg += (StringUtils.isNotEmpty(errMsg) ? "\n" : "") + "ExitCode: " + containerState.getExitCode();
                    if (StringUtils.isNotEmpty(containerState.getReason())) {
                        errMsg += "\nReason: " + containerState.getReason();
                    }
                    if (StringUtils.isNotEmpty(containerState.getMessage())) {
                        errMsg += "\nMessage: " + containerState.getMessage();
                    }
                    // The whole accumulated errMsg is logged, so pod reason and message lines
                    // collected above appear again here.
                    logCollector.collect(context.getAppGroupId(), uniqueId, errMsg, context.getGroupId());
                }
            }

            // The last log line is appended so that the failure message shows the container's
            // final output.
            if (StringUtils.isNotEmpty(lastLog)) {
                errMsg += "\nLastLog: " + lastLog;
            }
            // A failure with nothing to report falls through to a result without a message.
            if (StringUtils.isNotEmpty(errMsg)) {
                return new ProcessResult(finalResult, errMsg);
            }
        }

        return new ProcessResult(finalResult);
    }

    @Override
    public void kill(JobContext context) {
        try {
            // Namespace and name are the ones preProcess resolved, as process uses them (with the
            // sharding suffix and the "k8s.namespace" fallback). Any exception is only logged, so
            // kill never throws.
            Pod pod = client.pods().inNamespace(this.namespace).withName(this.podName).get();
            if (pod != null) {
                client.resource(pod).delete();
            }
        } catch (Exception e) {
            LOGGER.error("kill pod failed, podName={}", this.podName, e);
            // 失败不抛异常
        }
    }
}
