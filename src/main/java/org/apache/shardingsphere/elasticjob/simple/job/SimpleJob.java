/*
 * Lets a simple ElasticJob run as a SchedulerX job processor: implementers write only execute, and
 * the default process adapts the worker context and delegates to it.
 */
package org.apache.shardingsphere.elasticjob.simple.job;

import com.alibaba.schedulerx.plugin.elasticjob.util.ElasticjobUtil;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import org.apache.shardingsphere.elasticjob.api.ElasticJob;
import org.apache.shardingsphere.elasticjob.api.ShardingContext;

public interface SimpleJob extends ElasticJob, JobProcessor {

    void execute(ShardingContext shardingContext);

    @Override
    default ProcessResult process(JobContext context) throws Exception {
        ShardingContext shardingContext = ElasticjobUtil.convert2ElasticjobContext(context);
        execute(shardingContext);
        // Success is reported whenever execute returns; exceptions from conversion or execute
        // propagate instead.
        return new ProcessResult(true);
    }
}
