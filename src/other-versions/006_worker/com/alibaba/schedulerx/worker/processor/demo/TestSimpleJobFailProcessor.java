/*
 * Standalone job that logs a greeting and fails through its returned result, with no exception
 * thrown.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Simple Job (单机模式)
 * 非异常导致的任务失败
 */
@Component
public class TestSimpleJobFailProcessor extends JavaProcessor {
    private static final Logger LOGGER = LogFactory.getLogger(TestSimpleJobFailProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        LOGGER.info("Hello SchedulerX2.0! This is [TestSimpleJobFailProcessor].");
        // The failed status is returned without a message.
        return new ProcessResult(false);
    }
}
