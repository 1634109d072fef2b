/*
 * Turns a master's start-container request into the JobContext a container runs with. Core fields
 * are copied directly, while optional ones are copied only when the request reports them present,
 * so absent ones keep the builder's defaults. The task payload is Hessian-deserialized, and a
 * ShardingTask payload also supplies the sharding id and parameter. Upstream job outputs become
 * JobInstanceData entries.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.domain.JobInstanceData;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.protocol.Common;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.domain.ShardingTask;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

public class ContanerUtil {

    public static JobContext convert2JobContext(Worker.MasterStartContainerRequest request) throws IOException {
        JobContext.JobContextBuilder contextBuilder = JobContext.newBuilder();
        contextBuilder.setJobId(request.getJobId());
        contextBuilder.setJobInstanceId(request.getJobInstanceId());
        contextBuilder.setTaskId(request.getTaskId());
        // The schedule time and data time are wrapped as Joda DateTime values.
        contextBuilder.setScheduleTime(new DateTime(request.getScheduleTime()));
        contextBuilder.setDataTime(new DateTime(request.getDataTime()));
        contextBuilder.setExecuteMode(request.getExecuteMode());
        contextBuilder.setJobType(request.getJobType());
        contextBuilder.setContent(request.getContent());
        contextBuilder.setJobParameters(request.getParameters());
        contextBuilder.setInstanceParameters(request.getInstanceParameters());
        contextBuilder.setUser(request.getUser());

        // 保证兼容性，新增的字段必须验证是否存在
        contextBuilder.setTaskMasterActorPath(request.getInstanceMasterAkkaPath());
        contextBuilder.setGroupId(request.getGroupId());
        contextBuilder.setMaxAttempt(request.getMaxAttempt());
        contextBuilder.setAttempt(request.getAttempt());
        if (request.hasTaskName()) {
            contextBuilder.setTaskName(request.getTaskName());
        }

        if (request.hasTask()) {
            // The task bytes are Hessian-decoded into whatever object the master serialized, and
            // that object is stored as the context's task whatever its type.
            Object obj = HessianUtil.toObject(request.getTask().toByteArray());
            contextBuilder.setTask(obj);

            // Only a ShardingTask sets the sharding id and parameter; any other task type leaves
            // both unset.
            if (obj instanceof ShardingTask) {
                ShardingTask shardingTask = (ShardingTask)obj;
                contextBuilder.setShardingId(shardingTask.getId());
                contextBuilder.setShardingParameter(shardingTask.getParameter());
            }
        } else {
            // Without a task payload the task id doubles as the sharding id, e.g. task id 5 gives
            // sharding id 5.
            contextBuilder.setShardingId(request.getTaskId());
        }

        if (request.hasTaskMaxAttempt()) {
            contextBuilder.setTaskMaxAttempt(request.getTaskMaxAttempt());
        }

        if (request.hasTaskAttemptInterval()) {
            contextBuilder.setTaskAttemptInterval(request.getTaskAttemptInterval());
        }

        List<Common.UpstreamData> upstreamProtoDatas = request.getUpstreamDataList();
        // The list is set even when the request carries no upstream data, so the context then gets
        // an empty list.
        List<JobInstanceData> upstreamDatas = Lists.newArrayList();
        // Each upstream entry keeps its job name and data.
        for (Common.UpstreamData upstreamData : upstreamProtoDatas) {
            upstreamDatas.add(new JobInstanceData(upstreamData.getJobName(), upstreamData.getData()));
        }
        contextBuilder.setUpstreamData(upstreamDatas);

        // Each remaining optional field follows the same pattern and is copied only when its has
        // check returns true.
        if (request.hasWfInstanceId()) {
            contextBuilder.setWfInstanceId(request.getWfInstanceId());
        }

        if (request.hasSerialNum()) {
            contextBuilder.setSerialNum(request.getSerialNum());
        }

        if (request.hasJobName()) {
            contextBuilder.setJobName(request.getJobName());
        }

        if (request.hasShardingNum()) {
            contextBuilder.setShardingNum(request.getShardingNum());
        }

        if (request.hasTimeType()) {
            contextBuilder.setTimeType(request.getTimeType());
        }

        if (request.hasTimeExpression()) {
            contextBuilder.setTimeExpression(request.getTimeExpression());
        }

        if (request.hasNamespace()) {
            contextBuilder.setNamespace(request.getNamespace());
        }

        if (request.hasXattrs()) {
            contextBuilder.setXAttrs(request.getXattrs());
        }

        if (request.hasTemplate()) {
            contextBuilder.setTemplate(request.getTemplate());
        }

        return contextBuilder.build();
    }
}
