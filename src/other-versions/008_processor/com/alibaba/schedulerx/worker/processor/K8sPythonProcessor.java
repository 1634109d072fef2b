/*
 * Runs jobs from the Python pod template, with python as the fallback image.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

public class K8sPythonProcessor extends K8sProcessor {

    protected String getPodName(JobContext context){
        // Same name for each run of a job, so process deletes any earlier pod of this job first.
        return "schedulerx-python-"+context.getJobId();
    }

    // get pod template resource path
    protected String getTemplete(){
        return "k8s-templete/python-templete.yml";
    }

    // get default image
    protected String getDefaultImage(){
        return "python";
    }
}
