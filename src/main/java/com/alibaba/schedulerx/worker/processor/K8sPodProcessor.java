/*
 * Runs a single Kubernetes Pod described by the task content and turns its outcome into a
 * ProcessResult. preProcess parses the Pod, picks the namespace from its metadata or the worker's
 * "k8s.namespace", and fixes podName, adding the sharding id in sharding mode. process deletes any
 * pod with that name, parses the content again, adds SCHEDULERX_* environment variables and
 * creates the pod. It then blocks on a latch handed to watchPodAction. After the latch opens it
 * reads the log when logWatch is null and builds the result from finalResult, with pod status,
 * first-container exit details and last log line on failure. kill deletes the pod by the same
 * name.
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
    private LogCollector               logCollector = LogCollectorFactory.get();
    /**
     * Created once when the class loads, from auto-detected client configuration, and shared by
     * every instance.
     */
    private static KubernetesClient          client = new DefaultKubernetesClient(Config.autoConfigure(null));
    /**
     * Set in preProcess and read by process and kill, so preProcess must run first.
     */
    private String                          podName = null;
    private static final Logger              LOGGER = LogFactory.getLogger(K8sPodProcessor.class);

    @Override
    public void preProcess(JobContext context) throws Exception {
        // deserialize
        String podResource = context.getContent();
        // Set before the try so the catch block can file its error under this task's uniqueId.
        this.uniqueId = context.getUniqueId();
        try {
            Pod podTemplete = Serialization.unmarshal(podResource, Pod.class);
            // The pod's own metadata namespace wins, then the worker setting; with neither,
            // namespace keeps the value it already had.
            if (StringUtils.isNotEmpty(podTemplete.getMetadata().getNamespace())) {
                this.namespace                      = podTemplete.getMetadata().getNamespace();
            } else if (StringUtils.isNotEmpty(ConfigUtil.getWorkerConfig().getString("k8s.namespace"))) {
                this.namespace                      = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
            }

            if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
                // Shards get distinct pod names, e.g. template name "job" with sharding id 2 gives
                // "job-2".
                this.podName                        = podTemplete.getMetadata().getName() + "-" + context.getShardingId();
                podTemplete.getMetadata().setName(this.podName);
            } else {
                this.podName                        = podTemplete.getMetadata().getName();
            }
        } catch (Exception e) {
            // The failure is logged locally and sent to the collector, then rethrown so the caller
            // sees the failure.
            LOGGER.error("deserialize pod resource failed, podResource={}", podResource);
            logCollector.collect(uniqueId, "deserialize pod resource failed, podResource=" + podResource);
            throw e;
        }

    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        //  delete old pod
        Pod pod             =  client.pods().inNamespace(namespace).withName(this.podName).get();
        if (pod != null) {
            client.resource(pod).delete();
        }

        //  create new pod
        Pod podTemplete = Serialization.unmarshal(context.getContent(), Pod.class);
        podTemplete.getMetadata().setName(this.podName);
        // set env
        List<Container> containers = podTemplete.getSpec().getContainers();
        // Every container gets the data timestamp in epoch millis; the workflow id is added only
        // when non-null, and parameters and sharding parameter only when non-empty.
        for (Container container : containers) {
            EnvVar envVar = new EnvVar("SCHEDULERX_DATA_TIMESTAMP", String.valueOf(context.getDataTime().getMillis()), null);
            container.getEnv().add(envVar);
            if (context.getWfInstanceId() != null) {
                envVar = new EnvVar("SCHEDULERX_WORKFLOW_INSTANCE_ID", String.valueOf(context.getWfInstanceId()), null );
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
        pod                 = client.pods().inNamespace(namespace).createOrReplace(podTemplete);

        //  submit pod check
        CountDownLatch podActionLatch = new CountDownLatch(1);
        watchPodAction(this.podName, podActionLatch);

        podActionLatch.await();

        // Without a log watch the whole log is read after completion; each line goes to the
        // collector and the last one is kept for the failure message.
        if (logWatch == null) {
            Reader reader = client.pods().inNamespace(namespace).withName(this.podName).getLogReader();
            try (BufferedReader br = new BufferedReader(reader)) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    logCollector.collect(uniqueId, line);
                    this.lastLog = line;
                }
            }
        }

        // On failure the message is built from pod status, then the first container's termination
        // state, then the last log line. Example: reason "Evicted" gives "Reason: Evicted".
        if (!this.finalResult) {
            String errMsg = "";
            pod = client.pods().inNamespace(namespace).withName(this.podName).get();
            // pod is null when it was deleted; then only the last log line is reported.
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                errMsg = "Reason: " + pod.getStatus().getReason();
                logCollector.collect(uniqueId, errMsg);
            }

            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                errMsg = errMsg + "\nMessage: " + pod.getStatus().getMessage();
                logCollector.collect(uniqueId, "Message: " + pod.getStatus().getMessage());
            }

            if (pod != null && pod.getStatus().getContainerStatuses().size() > 0) {
                ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
                // A positive exit code assigns errMsg afresh, dropping the pod Reason/Message from
                // the returned text (they were collected above). Exit code 0 or a container that
                // has not terminated adds nothing.
                if (containerState != null && containerState.getExitCode().intValue() > 0) {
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

            if (StringUtils.isNotEmpty(this.lastLog)) {
                // When nothing came before, the text starts with a newline, e.g. "\nLastLog:
                // done".
                errMsg = errMsg + "\nLastLog: " + this.lastLog;
            }

            if (StringUtils.isNotEmpty(errMsg)) {
                return new ProcessResult(this.finalResult, errMsg);
            }
        }

        // Success, or a failure with nothing to report, returns the bare result.
        return new ProcessResult(this.finalResult);
    }

    /**
     * Deletes the pod if it still exists. A waiting process call returns only when watchPodAction
     * opens its latch.
     */
    @Override
    public void kill(JobContext context) {
        try {
            // Uses the podName and namespace computed in preProcess, as process does. Errors are
            // only logged.
            Pod pod             = null;
            pod                 = client.pods().inNamespace(namespace).withName(this.podName).get();
            if (pod != null) {
                client.resource(pod).delete();
            }
        } catch (Exception e) {
            LOGGER.error("kill pod failed, podName={}", this.podName, e);
        }
    }
}
