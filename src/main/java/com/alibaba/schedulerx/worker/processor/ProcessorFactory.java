package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.JobType;
import com.alibaba.schedulerx.worker.domain.JobContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes the processor of a job that is not a java job, from its job type. Kubernetes jobs are
 * asked for as "k8s_" plus the resource of their extended attributes. Every call gives a new
 * instance, since processors keep the state of their run in fields until kill.
 */
public class ProcessorFactory {

    private static final Map<String, Class<? extends JobProcessor>> PROCESSORS =
            new HashMap<String, Class<? extends JobProcessor>>();

    static {
        PROCESSORS.put("shell", ShellProcessor.class);
        PROCESSORS.put(JobType.HTTP.getKey(), HttpProcessor.class);
        PROCESSORS.put("dataworks", DataWorksProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_job", K8sJobProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_cronjob", K8sJobProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_pod", K8sPodProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_shell", K8sShellProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_python", K8sPythonProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_php", K8sPhpProcessor.class);
        PROCESSORS.put(JobType.K8S.getKey() + "_nodejs", K8sNodejsProcessor.class);
    }

    /**
     * A new processor for the job type, matched without regard to case; null for a type that has
     * no processor here.
     */
    public static JobProcessor create(String jobType) throws Exception {
        if (jobType == null) {
            return null;
        }
        Class<? extends JobProcessor> processorClass = PROCESSORS.get(jobType.toLowerCase(Locale.ROOT));
        if (processorClass == null) {
            return null;
        }
        return processorClass.newInstance();
    }

    public static JobProcessor create(JobContext context) throws Exception {
        return create(context.getJobType());
    }
}
