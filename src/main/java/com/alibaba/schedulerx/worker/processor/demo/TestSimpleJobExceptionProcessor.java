/*
 * Logs a greeting, then throws a NullPointerException whenever it is given a non-null context. The
 * success result at the end is reached only when the context is null.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.springframework.stereotype.Component;

@Component
public class TestSimpleJobExceptionProcessor extends JavaProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(TestSimpleJobExceptionProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        LOGGER.info("Hello SchedulerX2.0! This is [TestSimpleJobExceptionProcessor].");
        // The test is for non-null, so any call with a real context throws instead of returning a
        // result.
        if (context != null) {
            throw new NullPointerException("TestSimpleJobExceptionProcessor");
        }
        return new ProcessResult(true);
    }
}
