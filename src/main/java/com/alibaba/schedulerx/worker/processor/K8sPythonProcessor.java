/*
 * Runs Python script jobs through the pod flow of K8sProcessor, changing only the template, the
 * defaults and the names. In sharding mode each shard gets its own pod, while the ConfigMap key
 * stays per job, so every shard reads the same script.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sPythonProcessor extends K8sProcessor {

    @Override
    protected String getPodName(JobContext context) {
        // For example, job 7 shard 3 gets the pod name "schedulerx-python-7-3".
        if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
            return "schedulerx-python-" + context.getJobId() + "-" + context.getShardingId();
        } else {
            return "schedulerx-python-" + context.getJobId();
        }
    }

    @Override
    protected String getTemplete() {
        return "k8s-templete/python-templete.yml";
    }
    @Override
    protected String getDefaultImage() {
        return "python";
    }
    @Override
    protected String getDefaultMountPath() {
        return "script/python";
    }

    @Override
    protected String getConfigmapName(JobContext context) {
        return "schedulerx-python-" + context.getJobId();
    }
}
