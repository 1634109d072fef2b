package com.alibaba.schedulerx.worker.convert;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.batch.v1.CronJob;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobTemplateSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns Kubernetes resources into the Job that a K8s job run creates.
 */
public class K8sJobConvert {

    /**
     * Builds the Job that one run of the CronJob would create: the name and namespace of the
     * CronJob, the labels and annotations of its job template over those of the CronJob, and the
     * job template's spec. The schedule is left out; the scheduler decides when the Job runs.
     */
    public static Job cronJobConvert2Job(CronJob cronJob) {
        ObjectMeta cronJobMeta = cronJob.getMetadata();
        JobTemplateSpec jobTemplate = cronJob.getSpec().getJobTemplate();

        Map<String, String> labels = new HashMap<>();
        Map<String, String> annotations = new HashMap<>();
        if (cronJobMeta.getLabels() != null) {
            labels.putAll(cronJobMeta.getLabels());
        }
        if (cronJobMeta.getAnnotations() != null) {
            annotations.putAll(cronJobMeta.getAnnotations());
        }
        if (jobTemplate.getMetadata() != null) {
            if (jobTemplate.getMetadata().getLabels() != null) {
                labels.putAll(jobTemplate.getMetadata().getLabels());
            }
            if (jobTemplate.getMetadata().getAnnotations() != null) {
                annotations.putAll(jobTemplate.getMetadata().getAnnotations());
            }
        }

        ObjectMeta jobMeta = new ObjectMeta();
        jobMeta.setName(cronJobMeta.getName());
        jobMeta.setNamespace(cronJobMeta.getNamespace());
        jobMeta.setLabels(labels);
        jobMeta.setAnnotations(annotations);

        Job job = new Job();
        job.setApiVersion("batch/v1");
        job.setKind("Job");
        job.setMetadata(jobMeta);
        job.setSpec(jobTemplate.getSpec());
        return job;
    }
}
