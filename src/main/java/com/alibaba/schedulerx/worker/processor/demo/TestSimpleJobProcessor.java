package com.alibaba.schedulerx.worker.processor.demo;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.springframework.stereotype.Component;

@Component
public class TestSimpleJobProcessor extends JavaProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(TestSimpleJobProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws InterruptedException {
        LOGGER.info("Hello SchedulerX2.0! This is [TestSimpleJobProcessor], jobInstanceId={}_{}_{}.",
                context.getJobId(), context.getJobInstanceId(), context.getTaskId());
        sleep(context);
        return new ProcessResult(true);
    }

    /**
     * The job parameters give a pause in milliseconds; a null or empty parameter skips it. An
     * interrupt of the pause (a kill) is passed on, so the job does not end as a success.
     */
    private void sleep(JobContext context) throws InterruptedException {
        try {
            String parameter = context.getJobParameters();
            if (parameter == null || parameter.isEmpty()) {
                return;
            }
            long sleepMillis = Long.parseLong(parameter);
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.warn("parse sleep parameters failed. jobId={}_{}_{}.", context.getJobId(),
                    context.getJobInstanceId(), context.getTaskId(), ex);
        }
    }

}
