/*
 * Runs shell script jobs through the pod flow of K8sProcessor, keeping the base image default and
 * changing the template, mount path and names. In sharding mode each shard gets its own pod, while
 * every shard shares one ConfigMap key.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sShellProcessor extends K8sProcessor {

    @Override
    protected String getPodName(JobContext context) {
        if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
            return "schedulerx-shell-" + context.getJobId() + "-" + context.getShardingId();
        } else {
            return "schedulerx-shell-" + context.getJobId();
        }
    }

    @Override
    protected String getTemplete() {
        return "k8s-templete/shell-templete.yml";
    }

    @Override
    protected String getDefaultMountPath() {
        return "script/shell";
    }

    @Override
    protected String getConfigmapName(JobContext context) {
        return "schedulerx-shell-" + context.getJobId();
    }
}
