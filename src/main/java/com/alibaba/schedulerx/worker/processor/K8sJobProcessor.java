/*
 * Runs a Kubernetes Job built from the task content and turns its pod's outcome into a
 * ProcessResult. preProcess parses the content as a Job, or as a CronJob converted to a Job when
 * the xAttrs resource is "cronjob". It then picks the namespace and fixes jobName, adding the
 * sharding id in sharding mode. process deletes any Job with that name, parses the content again,
 * adds SCHEDULERX_* environment variables and creates the Job. It then polls up to 10 times for a
 * pod and blocks on a latch handed to both watchPodAction and the podActiveCheck thread. After the
 * latch opens it reads the log when logWatch is null and builds the result from finalResult; kill
 * deletes the Job by the same name.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.common.domain.K8sJobXAttrs;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.worker.convert.K8sJobConvert;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.batch.v1.CronJob;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class K8sJobProcessor extends K8sProcessor {

    private LogCollector                     logCollector = LogCollectorFactory.get();
    /**
     * Created once when the class loads, from auto-detected client configuration. It is shared by
     * every instance and by the threads podActiveCheck starts.
     */
    private static KubernetesClient         client       = new DefaultKubernetesClient(Config.autoConfigure(null));
    /**
     * Set in preProcess and read by process, kill and podActiveCheck, so preProcess must run first.
     */
    private String                          jobName      = null;
    private static final Logger              LOGGER       = LogFactory.getLogger(K8sJobProcessor.class);

    @Override
    public void preProcess(JobContext context) throws Exception {
        // deserialize
        String jobResource = context.getContent();
        // Set before the try so the catch block can file its error under this task's uniqueId.
        this.uniqueId = context.getUniqueId();
        try {
            Job jobTemplete = null;
            K8sJobXAttrs k8sJobXAttrs = JsonUtil.fromJson(context.getXAttrs(), K8sJobXAttrs.class);
            // The match ignores case; any other resource value is parsed as a plain Job.
            if ("cronjob".equalsIgnoreCase(k8sJobXAttrs.getResource())) {
                String cronJobResource = context.getContent();
                CronJob cronJob = Serialization.unmarshal(cronJobResource, CronJob.class);
                jobTemplete = K8sJobConvert.cronJobConvert2Job(cronJob);
            } else {
                jobTemplete = Serialization.unmarshal(jobResource, Job.class);
            }

            // The Job's own metadata namespace wins, then the worker setting "k8s.namespace"; with
            // neither, namespace keeps the value it already had.
            if (StringUtils.isNotEmpty(jobTemplete.getMetadata().getNamespace())) {
                this.namespace                      = jobTemplete.getMetadata().getNamespace();
            } else if (StringUtils.isNotEmpty(ConfigUtil.getWorkerConfig().getString("k8s.namespace"))) {
                this.namespace                      = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
            }

            if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
                // Shards get distinct Job names, e.g. template name "etl" with sharding id 3 gives
                // "etl-3".
                this.jobName                        = jobTemplete.getMetadata().getName() + "-" + context.getShardingId();
                jobTemplete.getMetadata().setName(this.jobName);
            } else {
                this.jobName                        = jobTemplete.getMetadata().getName();
            }
        } catch (Exception e) {
            // The failure is logged locally and sent to the collector for this task, then rethrown
            // so the caller sees the failure.
            LOGGER.error("deserialize job resource failed, jobResource={}", jobResource);
            logCollector.collect(uniqueId, "deserialize job resource failed, jobResource=" + jobResource);
            throw e;
        }

    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {

        //  delete old job
        Job job             = null;
        // A Job left under this name from an earlier run is deleted before the new one is created
        // below.
        job                 = client.batch().v1().jobs().inNamespace(namespace).withName(this.jobName).get();
        if (job != null) {
            client.resource(job).delete();
        }

        //  create new job
        Job jobTemplete = null;
        // The content is parsed again here; the template parsed in preProcess was not kept.
        K8sJobXAttrs k8sJobXAttrs = JsonUtil.fromJson(context.getXAttrs(), K8sJobXAttrs.class);
        if ("cronjob".equalsIgnoreCase(k8sJobXAttrs.getResource())) {
            String cronJobResource = context.getContent();
            CronJob cronJob = Serialization.unmarshal(cronJobResource, CronJob.class);
            jobTemplete = K8sJobConvert.cronJobConvert2Job(cronJob);
        } else {
            jobTemplete = Serialization.unmarshal(context.getContent(), Job.class);
        }
        // Reapplies the name from preProcess, so sharded runs use the suffixed name rather than
        // the template's.
        jobTemplete.getMetadata().setName(this.jobName);
        // set env
        List<Container> containers = jobTemplete.getSpec().getTemplate().getSpec().getContainers();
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
        job                 = client.batch().v1().jobs().inNamespace(namespace).createOrReplace(jobTemplete);

        //  submit pod check
        int times           = 0;
        // Each attempt sleeps 1 s before listing pods, so about 10 s pass before the "not ready"
        // result below. Pods are found through the job-name label that the Job controller puts on
        // them.
        while (times < 10) {
            Thread.sleep(1000);
            PodList podList = client.pods().inNamespace(namespace).withLabel("job-name", job.getMetadata().getName()).list();
            if (podList.getItems().size() >= 1) {
                // Only the first listed pod is followed. If it vanishes between list and get, the
                // attempt counts and the loop retries.
                String podName  = podList.getItems().get(0).getMetadata().getName();
                Pod pod         = client.pods().inNamespace(namespace).withName(podName).get();
                if (pod == null) {
                    times++;
                    continue;
                }
                // Count 1: the first countDown from either watcher opens await. The await has no
                // timeout, so process blocks until one of them releases it.
                CountDownLatch podActionLatch = new CountDownLatch(1);
                watchPodAction(podName, podActionLatch);
                podActiveCheck(job.getMetadata().getName(), podName, podActionLatch);
                podActionLatch.await();
                LOGGER.info("podActionLatch pass");
                // Without a log watch the whole log is read after completion; each line goes to
                // the collector and the last one is kept for the failure message.
                if (logWatch == null) {
                    Reader reader = client.pods().inNamespace(namespace).withName(podName).getLogReader();
                    try (BufferedReader br = new BufferedReader(reader)) {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            logCollector.collect(uniqueId, line);
                            this.lastLog = line;
                        }
                    }
                }

                // On failure the message is built from pod status, then the first container's
                // termination state, then the last log line. Example: reason "Evicted" with
                // message "m" gives "Reason: Evicted\nMessage: m".
                if (!this.finalResult) {
                    String errMsg = "";
                    pod = client.pods().inNamespace(namespace).withName(podName).get();
                    // pod is null when it was removed; then only the last log line is reported.
                    if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                        errMsg = "Reason: " + pod.getStatus().getReason();
                        logCollector.collect(uniqueId, "Reason: " + pod.getStatus().getReason());
                    }

                    if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                        errMsg = errMsg + "\nMessage: " + pod.getStatus().getMessage();
                        logCollector.collect(uniqueId, "Message: " + pod.getStatus().getMessage());
                    }

                    if (pod != null && pod.getStatus().getContainerStatuses().size() > 0) {
                        ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
                        // A positive exit code assigns errMsg afresh, so the pod Reason/Message
                        // (already collected above) drops out of the returned text. E.g. exit 137
                        // with reason OOMKilled gives "ExitCode: 137\nReason: OOMKilled". Exit
                        // code 0 or a container that has not terminated adds nothing.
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
                        // When nothing came before, the text starts with a newline, e.g.
                        // "\nLastLog: done".
                        errMsg = errMsg + "\nLastLog: " + this.lastLog;
                    }

                    if (StringUtils.isNotEmpty(errMsg)) {
                        return new ProcessResult(this.finalResult, errMsg);
                    }
                }
                // Success, or a failure with nothing to report, returns the bare result.
                return new ProcessResult(this.finalResult);
            }
            times++;
        }

        // Reached only when no pod appeared after 10 checks; the created Job is not deleted here.
        return new ProcessResult(false, "job not ready in 10s");
    }

    /**
     * A running process call notices the deletion through podActiveCheck. That check opens the
     * latch once the followed pod, all pods labelled with the job name and the Job itself are
     * gone.
     */
    @Override
    public void kill(JobContext context) {
        try {
            // Uses the jobName and namespace computed in preProcess, as process does. Errors are
            // only logged.
            Job job             = null;
            job                 = client.batch().v1().jobs().inNamespace(namespace).withName(this.jobName).get();
            if (job != null) {
                client.resource(job).delete();
            }
        } catch (Exception e) {
            LOGGER.error("kill job failed, jobName={}", this.jobName, e);
        }
    }

    /**
     * Background check every 5 s until the latch is released. The Succeeded and Failed phases end
     * it, and so does the Job being gone with its pods (killed); other phases keep it polling.
     */
    protected void podActiveCheck(String jobName, String podName, CountDownLatch latch) {
        // A new thread is started for each process call that found a pod, named after the pod it
        // follows.
        Thread thread = new Thread("Schedulerx-PodActiveCheck-" + podName) {
            @Override
            public void run() {
                String newPodName = podName;
                // The loop condition also stops this thread after its current sleep when
                // watchPodAction releases the latch first.
                while (latch.getCount() > 0) {
                    try {
                        // The first check comes 5 s after start. An interrupt is printed and
                        // ignored, and the check still runs.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Pod pod = client.pods().inNamespace(namespace).withName(newPodName).get();
                    // If the pod is gone, it switches to any pod still labelled with the job name,
                    // and the thread name follows it. With no such pod and no Job left, it ends.
                    if (pod == null) {
                        PodList podList = client.pods().inNamespace(namespace).withLabel("job-name", jobName).list();
                        if (podList.getItems().size() > 0) {
                            newPodName = podList.getItems().get(0).getMetadata().getName();
                            this.currentThread().setName("Schedulerx-PodActiveCheck-" + newPodName);
                        } else if (client.batch().v1().jobs().inNamespace(namespace).withName(jobName).get() == null) {
                            // This path opens the latch without calling setResult, so process
                            // returns whatever finalResult already held.
                            latch.countDown();
                        }
                        // If pods are gone but the Job still exists, it keeps polling. Other
                        // phases such as Pending, Running or Unknown also fall through to another
                        // round.
                        continue;
                    }
                    
                    if (pod.getStatus().getPhase().equals("Succeeded")) {
                        LOGGER.info("podActiveCheck: pod=" + newPodName + "completed, status=" + pod.getStatus().getPhase());
                        // The result is set before countDown; the latch makes this write visible
                        // to process once await returns.
                        K8sJobProcessor.this.setResult(true);
                        latch.countDown();
                        break;
                    } else if (pod.getStatus().getPhase().equals("Failed")) {
                        LOGGER.info("podActiveCheck: pod=" + newPodName + "completed, status=" + pod.getStatus().getPhase());
                        K8sJobProcessor.this.setResult(false);
                        latch.countDown();
                        break;
                    }
                }
            }
        };
        thread.start();
    }

}
