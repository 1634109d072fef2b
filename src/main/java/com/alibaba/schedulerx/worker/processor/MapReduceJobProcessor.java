package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * 分布式MapReduceJob，用户可以继承该类，在process方法中调用map方法分发子任务，并实现reduce方法。
 */
public abstract class MapReduceJobProcessor extends MapJobProcessor {
    private static final Logger LOGGER = LogFactory.getLogger(MapReduceJobProcessor.class);

    /**
     * Called in place of postProcess for map-reduce jobs; subclasses put their final aggregation
     * here.
     */
    public abstract ProcessResult reduce(JobContext context) throws Exception;

    /**
     * Overridden to only log a warning and return null, so subclass code that calls
     * super.postProcess gets no post-processing.
     */
    @Override
    @Deprecated
    public ProcessResult postProcess(JobContext context) {
        LOGGER.warn("MapReduceJobProcessor not support postProcess, please use reduce to instead of");
        return null;
    }
}
