/*
 * Supplies the PHP settings for K8sProcessor's hooks: pod and configmap names built from the job
 * id, template path, default image and mount path.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sPhpProcessor extends K8sProcessor {

    @Override
    protected String getPodName(JobContext context) {
        // In sharding mode the shard id is added, e.g. job 42 shard 1 gives "schedulerx-php-42-1".
        // The configmap name stays per job.
        if (context.getExecuteMode().equals(ExecuteMode.SHARDING.getKey())) {
            return "schedulerx-php-" + context.getJobId() + "-" + context.getShardingId();
        } else {
            return "schedulerx-php-" + context.getJobId();
        }
    }

    @Override
    protected String getTemplete() {
        return "k8s-templete/php-templete.yml";
    }

    @Override
    protected String getDefaultImage() {
        return "php:7.4-cli";
    }

    @Override
    protected String getDefaultMountPath() {
        return "script/php";
    }

    @Override
    protected String getConfigmapName(JobContext context) {
        return "schedulerx-php-" + context.getJobId();
    }
}
