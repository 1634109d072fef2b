/*
 * Lets an ElasticJob dataflow job run as a SchedulerX job processor. SchedulerX calls process,
 * which converts the context, looks up the job's configured properties by job name, and picks
 * streaming or one-off execution. Both paths call the implementer's fetchData and processData with
 * the same sharding context.
 */
package org.apache.shardingsphere.elasticjob.dataflow.job;

import com.alibaba.schedulerx.plugin.elasticjob.job.ElasticJobConfigurationProperties;
import com.alibaba.schedulerx.plugin.elasticjob.job.SchedulerxJobProperties;
import com.alibaba.schedulerx.plugin.elasticjob.util.ElasticjobUtil;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import java.util.List;
import java.util.Properties;

import org.apache.shardingsphere.elasticjob.api.ElasticJob;
import org.apache.shardingsphere.elasticjob.api.ShardingContext;

public interface DataflowJob<T> extends ElasticJob, JobProcessor {

    String STREAM_PROCESS_KEY = "streaming.process";

    List<T> fetchData(ShardingContext shardingContext);

    void processData(ShardingContext shardingContext, List<T> data);

    @Override
    default ProcessResult process(JobContext context) throws Exception {
        ShardingContext shardingContext = ElasticjobUtil.convert2ElasticjobContext(context);
        // If there is no configuration entry under this job name, a failure result is returned
        // without fetching anything.
        ElasticJobConfigurationProperties jobConfig = SchedulerxJobProperties.getJobs().get(context.getJobName());
        if (jobConfig != null) {
            Properties props = jobConfig.getProps();
            if (props != null) {
                // streaming.process may be a string or a boolean value. Anything other than true,
                // ignoring case, or an absent key means one-off.
                boolean isStreaming = Boolean.parseBoolean(props.getOrDefault(STREAM_PROCESS_KEY, false).toString());
                if (isStreaming) {
                    streamingExecute(shardingContext);
                } else {
                    oneOffExecute(shardingContext);
                }
            } else {
                oneOffExecute(shardingContext);
            }
        } else {
            return new ProcessResult(false, "jobConfig is null of jobName=" + context.getJobName());
        }
        return new ProcessResult(true);
    }

    default void streamingExecute(ShardingContext shardingContext) {
        List<T> data = fetchData(shardingContext);
        // Keeps fetching and processing until fetchData returns null or an empty list, so an
        // implementer that never does so keeps this loop running.
        while (null != data && !data.isEmpty()) {
            processData(shardingContext, data);
            data = fetchData(shardingContext);
        }
    }

    default void oneOffExecute(ShardingContext shardingContext) {
        List<T> data = fetchData(shardingContext);
        if (null != data && !data.isEmpty()) {
            processData(shardingContext, data);
        }
    }
}
