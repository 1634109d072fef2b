/*
 * Gives one bean method, hello, registered by @SchedulerX under the name helloJob; it prints the
 * instance id and the parameters, then returns a successful ProcessResult of hello followed by the
 * job parameters.
 */
package com.alibaba.schedulerx.plugin.elasticjob.example;

import com.alibaba.schedulerx.scheduling.annotation.SchedulerX;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.springframework.stereotype.Component;

/**
 * A method that runs as the xxljob job handler "helloJob".
 */
@Component
public class DemoSchedulerxJobs {

    @SchedulerX(name = "helloJob")
    public ProcessResult hello(JobContext context) {
        System.out.println("DemoSchedulerxJobs.hello: instance " + context.getJobInstanceId() + ", parameters "
                + context.getJobParameters());
        // With params=world the result is hello world, as ElasticJobExampleTest expects; null
        // parameters would give hello null.
        return new ProcessResult(true, "hello " + context.getJobParameters());
    }
}
