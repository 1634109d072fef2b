/*
 * Supplies the Node.js settings for K8sProcessor's hooks: pod and configmap names built from the
 * job id, template path, default image and mount path.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sNodejsProcessor extends K8sProcessor {

    @Override
    protected String getPodName(JobContext context) {
        // In sharding mode the shard id is added, e.g. job 42 shard 1 gives
        // "schedulerx-node-42-1". The configmap name stays per job.
        if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
            return "schedulerx-node-" + context.getJobId() + "-" + context.getShardingId();
        } else {
            return "schedulerx-node-" + context.getJobId();
        }
    }

    @Override
    protected String getTemplete() {
        return "k8s-templete/nodejs-templete.yml";
    }

    @Override
    protected String getDefaultImage() {
        return "node:16";
    }

    @Override
    protected String getDefaultMountPath() {
        return "script/node";
    }

    @Override
    protected String getConfigmapName(JobContext context) {
        return "schedulerx-node-" + context.getJobId();
    }
}
