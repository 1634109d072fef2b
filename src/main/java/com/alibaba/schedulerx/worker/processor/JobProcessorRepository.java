package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The job handlers of this worker by name, as xxljob jobs name them in their content. Spring
 * methods annotated with @SchedulerX are registered here.
 */
public class JobProcessorRepository {

    private static final Logger LOGGER = LogFactory.getLogger(JobProcessorRepository.class);

    private static final ConcurrentMap<String, JobProcessor> JOB_PROCESSORS =
            new ConcurrentHashMap<String, JobProcessor>();

    /**
     * Registers a handler under the name. An existing handler of that name is replaced when
     * overwrite is true, else the call fails.
     */
    public static void registerJobProcessor(String jobHandler, JobProcessor jobProcessor, boolean overwrite) {
        if (overwrite) {
            JobProcessor old = JOB_PROCESSORS.put(jobHandler, jobProcessor);
            if (old != null) {
                LOGGER.warn("job handler={} is registered again, {} replaces {}", jobHandler, jobProcessor, old);
            }
        } else if (JOB_PROCESSORS.putIfAbsent(jobHandler, jobProcessor) != null) {
            throw new IllegalStateException("job handler=" + jobHandler + " is already registered");
        }
        LOGGER.info("job handler={} registered: {}", jobHandler, jobProcessor);
    }

    /**
     * The handler registered under the name; fails when there is none.
     */
    public static JobProcessor loadJobProcessor(String jobHandler) throws Exception {
        JobProcessor jobProcessor = jobHandler == null ? null : JOB_PROCESSORS.get(jobHandler);
        if (jobProcessor == null) {
            throw new ClassNotFoundException("no job handler registered by name=" + jobHandler
                    + ", registered: " + JOB_PROCESSORS.keySet());
        }
        return jobProcessor;
    }
}
