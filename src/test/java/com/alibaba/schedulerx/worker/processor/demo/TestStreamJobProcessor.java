package com.alibaba.schedulerx.worker.processor.demo;

import java.util.List;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.google.common.collect.Lists;
import org.apache.commons.lang.StringUtils;

import org.springframework.stereotype.Component;

/**
 * Stream demo: the root task runs once per batch (its serial number is the batch number) and maps
 * 10 records for each of the first n batches (n from the job parameters, default 3); a root that
 * maps nothing ends the stream.
 */
@Component
public class TestStreamJobProcessor extends MapJobProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(TestStreamJobProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        if (isRootTask(context)) {
            int batches = StringUtils.isBlank(context.getJobParameters()) ? 3
                : Integer.parseInt(context.getJobParameters().trim());
            if (context.getSerialNum() > batches) {
                return new ProcessResult(true, "no more records");
            }
            List<String> records = Lists.newArrayList();
            for (int i = 0; i < 10; i++) {
                records.add("batch" + context.getSerialNum() + "-record" + i);
            }
            return map(records, "RECORD");
        }
        LOGGER.info("jobInstanceId={}, consume {}", context.getJobInstanceId(), context.getTask());
        return new ProcessResult(true);
    }
}
