/*
 * Splits one job into numbered sub-tasks and sums them back. process serves both roles: as the
 * root task it builds the list and hands it to map under the task name NUMBER, and as a sub-task
 * it returns the number joined to the worker address by @. reduce reads all task results and
 * statuses and adds up the numbers of the successful sub-tasks, so for parameter 3 with every task
 * succeeding it returns sum=6 of 3 results.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.MapReduceJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.google.common.collect.Lists;
import org.apache.commons.lang.StringUtils;

import org.springframework.stereotype.Component;

/**
 * Map-reduce demo: the root task maps the numbers 1..n (n from the job parameters, default 100),
 * each sub-task answers its number and the worker that ran it, and reduce sums the numbers.
 */
@Component
public class TestMapReduceJobProcessor extends MapReduceJobProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(TestMapReduceJobProcessor.class);

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        if (isRootTask(context)) {
            // Blank parameters give 100; any other text must parse as an int after trimming, or
            // the root task throws.
            int count = StringUtils.isBlank(context.getJobParameters()) ? 100
                : Integer.parseInt(context.getJobParameters().trim());
            List<Integer> numbers = Lists.newArrayList();
            for (int i = 1; i <= count; i++) {
                numbers.add(i);
            }
            return map(numbers, "NUMBER");
        }
        // A sub-task gets back the Integer that the root mapped.
        Integer number = (Integer) context.getTask();
        return new ProcessResult(true, number + "@" + SchedulerxWorker.WORKER_ADDR);
    }

    @Override
    public ProcessResult reduce(JobContext context) throws Exception {
        long sum = 0;
        int results = 0;
        for (Map.Entry<Long, String> result : context.getTaskResults().entrySet()) {
            // Only SUCCESS tasks whose result contains @ are counted, which skips failed tasks and
            // any result not in number@address form.
            if (TaskStatus.SUCCESS.equals(context.getTaskStatuses().get(result.getKey()))
                && result.getValue().contains("@")) {
                // Takes the text before the first @, so 42@host gives 42.
                sum += Long.parseLong(StringUtils.substringBefore(result.getValue(), "@"));
                results++;
            }
        }
        LOGGER.info("reduce jobInstanceId={}: {} results, sum={}", context.getJobInstanceId(), results, sum);
        // With the default 100 tasks all succeeding, the text reads sum=5050 of 100 results.
        return new ProcessResult(true, "sum=" + sum + " of " + results + " results");
    }
}
