/*
 * Logs a greeting and always returns a failed ProcessResult without throwing, so the job ends in
 * failure through its result rather than through an exception.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.springframework.stereotype.Component;

@Component
public class TestSimpleJobFailProcessor extends JavaProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(TestSimpleJobFailProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        LOGGER.info("Hello SchedulerX2.0! This is [TestSimpleJobFailProcessor].");
        // false marks the run as failed, and no message is attached.
        return new ProcessResult(false);
    }
}
