/*
 * Runs jobs from the shell pod template, keeping the inherited busybox default image.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sShellProcessor extends K8sProcessor{

    protected String getPodName(JobContext context){
        // Also the ConfigMap key that holds the job content.
        return "schedulerx-shell-"+context.getJobId();
    }

    // get pod template resource path
    protected String getTemplete(){
        return "k8s-templete/shell-templete.yml";
    }

}
