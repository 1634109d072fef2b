package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.K8sJobXAttrs;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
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
import java.util.concurrent.CountDownLatch;

/**
 * Runs a job as a Kubernetes pod built from a YAML template. The job content goes into a shared
 * ConfigMap keyed by pod name, and each run blocks until the pod reaches Succeeded or Failed, is
 * deleted, or the watch closes. Subclasses supply the template path, the pod name and the default
 * image.
 */
public class K8sProcessor implements JobProcessorEx {

    private LogCollector         logCollector = LogCollectorFactory.get();

    /**
     * One client is shared by all instances, set up from the worker's environment by fabric8's
     * Config.autoConfigure.
     */
    private static KubernetesClient client       = new DefaultKubernetesClient(Config.autoConfigure(null));
    protected String namespace                   = "default";
    private String image;

    private String uniqueId;

    protected LogWatch                   logWatch;
    protected Watch                      actionWatch;
    /**
     * Set by the pod watch callback and read by process after the latch is released.
     */
    protected boolean                    finalResult;

    private static final Logger          LOGGER                       = LogFactory.getLogger(K8sProcessor.class);

    /**
     * Resolves namespace, image and uniqueId, which process and kill rely on later.
     */
    @Override
    public void preProcess(JobContext context) throws Exception {

        // the worker's configured namespace takes precedence over the job's namespace
        if (StringUtils.isNotEmpty(ConfigUtil.getWorkerConfig().getString("k8s.namespace"))) {
            namespace = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
        } else {
            // If neither the worker config nor the job gives a namespace, the field keeps
            // "default".
            if (StringUtils.isNotEmpty(context.getNamespace())) {
                namespace = context.getNamespace();
            }
        }

        // image from the job's xAttrs, otherwise the default image
        if (StringUtils.isNotEmpty(context.getXAttrs())) {
            // xAttrs without an image fall back to getDefaultImage, as an empty xAttrs does.
            K8sJobXAttrs xAttrs = JsonUtil.fromJson(context.getXAttrs(), K8sJobXAttrs.class);
            image = StringUtils.isNotEmpty(xAttrs.getImage()) ? xAttrs.getImage() : getDefaultImage();
        } else {
            image = getDefaultImage();
        }
        uniqueId = context.getUniqueId();

    }

    /**
     * The order matters. The pod name is both the ConfigMap key and the pod's name, so the content
     * is stored and any old pod is deleted before the new pod is created.
     */
    @Override
    public ProcessResult process(JobContext context) throws Exception {
        // if ssx configmap is null, then create a empty configmap
        ConfigMap configMap = client.configMaps().inNamespace(namespace).withName("schedulerx-configmap").get();
        // Creates the shared ConfigMap on first use so that the edit below has an object to
        // update.
        if (configMap == null) {
            configMap = new ConfigMapBuilder().withNewMetadata().withName("schedulerx-configmap").endMetadata().build();
            client.configMaps().inNamespace(namespace).create(configMap);
        }

        // get podName
        String podName = getPodName(context);

        // combine content to configmap
        client.configMaps().inNamespace(namespace).withName("schedulerx-configmap").edit((c)    -> new ConfigMapBuilder(c)
                .addToData(podName, context.getContent())
                .build());

        //if podname is duplicated, then delete it.
        Pod pod = client.pods().inNamespace(namespace).withName(podName).get();
        // A pod name is fixed per job, so a pod left by an earlier run would clash with the new
        // one.
        if (pod != null) {
            client.resource(pod).delete();
        }


        // The template path comes from getTemplete in the subclass.
        String podResource;
        try (InputStream is = K8sShellProcessor.class.getClassLoader().getResourceAsStream(getTemplete())) {
            // Placeholders are filled in before parsing, so the YAML only has to be valid after
            // substitution.
            podResource = replacePodResource(inputStreamToString(is), context);
        }
        try {
            // If the rendered template does not parse as a Pod, the run ends as a failure and the
            // rendered YAML is logged.
            pod = Serialization.unmarshal(podResource, Pod.class);
        }catch (Exception e) {
            LOGGER.error("deserialize pod resource failed, podResource={}", podResource, e);
            logCollector.collect(uniqueId, "deserialize pod resource failed, podResource="+podResource);
            return new ProcessResult(false, ExceptionUtil.getMessage(e));
        }

        // add envs to pod for data_timestamp, wf_instance_id and job parameters
        List<Container> containers = pod.getSpec().getContainers();
        // Every container gets SCHEDULERX_DATA_TIMESTAMP in epoch milliseconds. The workflow
        // instance id and job parameters are added only when present.
        for (Container container : containers) {
            EnvVar envVar = new EnvVar("SCHEDULERX_DATA_TIMESTAMP", String.valueOf(context.getDataTime().getMillis()), null);
            container.getEnv().add(envVar);
            if (context.getWfInstanceId() != null) {
                envVar = new EnvVar("SCHEDULERX_WORKFLOW_INSTANCE_ID", String.valueOf(context.getWfInstanceId()), null);
                container.getEnv().add(envVar);
            }
            if (StringUtils.isNotEmpty(context.getJobParameters())) {
                envVar = new EnvVar("SCHEDULERX_JOB_PARAMETERS",context.getJobParameters(), null);
                container.getEnv().add(envVar);
            }
        }

        // create the pod
        pod = client.pods().inNamespace(namespace).createOrReplace(pod);
        // The watcher releases this once, on Succeeded, Failed, the deletion of the pod or watch
        // close. process waits here with no timeout.
        CountDownLatch latch = new CountDownLatch(1);
        watchPodAction(podName, latch);
        latch.await();

        // no log watch was started, so read the pod log once it has finished
        if (null == logWatch){
            // Reached when no Running event started a log tail, so the whole log is read after the
            // pod has finished.
            Reader reader = client.pods().inNamespace(namespace).withName(podName).getLogReader();
            try (BufferedReader br = new BufferedReader(reader)) {
                String line = null;
                while((line=br.readLine())!=null) {
                    logCollector.collect(uniqueId, line);
                }
            }
        }


        // not success, get the failure reason
        if (!finalResult) {
            // Re-reads the pod so that its final status reason and message can go to the job log.
            // It is null when the pod was deleted.
            pod = client.pods().inNamespace(namespace).withName(podName).get();
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                logCollector.collect(uniqueId, "reason: " + pod.getStatus().getReason());
            }
            if (pod != null && StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                logCollector.collect(uniqueId, "message: " + pod.getStatus().getMessage());
            }
            // Only the first container's terminated state is checked, and only a positive exit
            // code is reported.
            if (pod != null && pod.getStatus().getContainerStatuses().size() > 0) {
                ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
                if (containerState != null && containerState.getExitCode() > 0) {
                    String errMsg = "ExitCode: " + containerState.getExitCode();
                    if (StringUtils.isNotEmpty(containerState.getReason())) {
                        errMsg += "\nReason: " + containerState.getReason();
                    }
                    if (StringUtils.isNotEmpty(containerState.getMessage())) {
                        errMsg += "\nMessage: " + containerState.getMessage();
                    }
                    logCollector.collect(uniqueId, errMsg);
                }
            }
        }

        return new ProcessResult(finalResult);
    }

    /**
     * Closes the watches opened during process, when there are any.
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
     * Deletes the pod by its name in the namespace resolved in preProcess. Does nothing if the pod
     * is already gone.
     */
    @Override
    public void kill(JobContext context) {
        // kill the Pod
        Pod pod = client.pods().inNamespace(namespace).withName(getPodName(context)).get();
        if (pod != null) {
            client.resource(pod).delete();
        }

    }

    /**
     * For example, job id 42 turns {JOB_ID} into "42". {IMAGE} and {NAMESPACE} come from
     * preProcess.
     */
    protected String replacePodResource(String podResource, JobContext jobContext) {
        return podResource
                .replace("{JOB_ID}",            String.valueOf(jobContext.getJobId()))
                .replace("{IMAGE}",             image)
                .replace("{NAMESPACE}",         namespace);
    }

    /**
     * For example, job type "k8s" and job id 42 give "schedulerx-k8s-42". The same name is used as
     * the ConfigMap key, for the pod and in kill.
     */
    protected String getPodName(JobContext context){
        return "schedulerx-"+context.getJobType()+"-"+context.getJobId();
    }

    // get pod template resource path
    protected String getTemplete(){
        return null;
    }

    // get default image
    protected String getDefaultImage(){
        return "busybox";
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    private String inputStreamToString(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while((count = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray());
    }

    /**
     * Tails the pod log, starting from the last 10 lines, and copies each line to the job log on
     * its own thread until the stream ends.
     */
    protected void watchLog(String podName){
        logWatch = client.pods().inNamespace(namespace).withName(podName).tailingLines(10).watchLog();
        Thread thread = new Thread("Schedulerx-watchlog-"+podName) {
            @Override
            public void run() {
                BufferedReader br = null;
                InputStream in = logWatch.getOutput();
                try {
                    br=new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    while((line = br.readLine())!=null){
                        logCollector.collect(uniqueId, line);
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                    logCollector.collect(uniqueId, ExceptionUtil.getMessage(e));
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                }

            }
        };
        thread.start();

    }

    /**
     * ADDED (the pod as it is when the watch starts) and MODIFIED events count. Succeeded or Failed
     * sets the result and releases the latch, and the first MODIFIED Running starts the log tail.
     * DELETED of a pod that no controller owns and a closed watch also release the latch without
     * changing finalResult.
     */
    protected void watchPodAction(String podName, CountDownLatch latch) {
        actionWatch = client.pods().inNamespace(namespace).withName(podName).watch(new Watcher<Pod>() {

            @Override
            public void eventReceived(Action action, Pod resource) {
                LOGGER.info("podName="+podName+", action="+action+", status="+resource.getStatus().getPhase());
                switch (action) {
                    case ADDED:
                    case MODIFIED:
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

    protected void setResult(boolean success){
        this.finalResult = success;
    }

}
