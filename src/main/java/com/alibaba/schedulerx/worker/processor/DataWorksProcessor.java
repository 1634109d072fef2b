/*
 * Runs a DataWorks workflow for a worker job and blocks until it ends. process either restarts the
 * node instance named in the instance parameters or starts a new manual DAG run. It then reports
 * RUNNING with the DAG and node ids and polls the DAG every 30 seconds until its status is FAILURE
 * or SUCCESS, passing the node log to the log collector. kill stops the node instance and prefers
 * the ids that process stored in runParamsJson, so for a new run it needs process to have reached
 * that point first. Every result message is the JSON form of DataWorksResultInfo.
 */
package com.alibaba.schedulerx.worker.processor;

import akka.actor.ActorSelection;
import akka.actor.Address;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.domain.DataworksProcessorProfile;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;
import com.aliyun.dataworks_public20200518.Client;
import com.aliyun.dataworks_public20200518.models.GetDagRequest;
import com.aliyun.dataworks_public20200518.models.GetDagResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceResponse;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesRequest;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesResponse;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesResponseBody;
import com.aliyun.dataworks_public20200518.models.RestartInstanceRequest;
import com.aliyun.dataworks_public20200518.models.RestartInstanceResponse;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesRequest;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesResponse;
import com.aliyun.dataworks_public20200518.models.StopInstanceRequest;
import com.aliyun.teaopenapi.models.Config;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataWorksProcessor extends JavaProcessor {

    /**
     * Only these two names count as finished; any other DataWorks status string keeps the poll
     * loop running.
     */
    enum DataWorksStatus {
        FAILURE, SUCCESS
    }

    /**
     * Regions in this list use the shared endpoint with no region in the host; every other region
     * is put into the host name.
     */
    private static final List<String> COMMON_REGIONS = Lists.newArrayList("cn-qingdao", "cn-huhehaote");

    /**
     * Seconds slept before each DAG status check.
     */
    private static final Long CHECK_TIME = 30L;
    protected static final Logger logger = LogFactory.getLogger(DataWorksProcessor.class);
    /**
     * Receives the node's full log text when the run ends, keyed by the job's unique id.
     */
    private LogCollector logCollector = LogCollectorFactory.get();
    /**
     * The ids of the new DAG run that process started, in the form of a rerun's instance
     * parameters, so that kill can stop its node instance.
     */
    private volatile JSONObject runParamsJson;
    /**
     * Each call builds a fresh client. The access key and secret key come from worker config and
     * are checked before the job content is parsed, so either one being empty throws a
     * RuntimeException. For example, region "cn-hangzhou" gives endpoint
     * "dataworks.cn-hangzhou.aliyuncs.com", and "cn-qingdao" gives "dataworks.aliyuncs.com".
     */
    private Client createClient(JobContext context) throws Exception {
        Configuration conf = ConfigUtil.getWorkerConfig();
        String accessKey = conf.getString("aliyun.accessKey");
        if (StringUtils.isEmpty(accessKey)){
            throw new RuntimeException("execute dataworks task ak can't be null.");
        }
        String secretKey = conf.getString("aliyun.secretKey");
        if (StringUtils.isEmpty(secretKey)){
            throw new RuntimeException("execute dataworks task sk can't be null.");
        }
        DataworksProcessorProfile profile = JsonUtil.fromJson(context.getContent(), DataworksProcessorProfile.class);
        Config config = new Config()
                .setAccessKeyId(accessKey)
                .setAccessKeySecret(secretKey);
        if (COMMON_REGIONS.contains(profile.getRegion())) {
            config.endpoint = "dataworks.aliyuncs.com";
        }else{
            config.endpoint = "dataworks." +  profile.getRegion() + ".aliyuncs.com";
        }
        return new Client(config);
    }

    /**
     * Chooses the rerun or new-run path, sets dagId and nodeInstanceId, then polls getDag by
     * dagId. The node log is fetched by nodeInstanceId, so both ids must be known before the loop.
     */
    @Override
    public ProcessResult process(JobContext context) throws Exception {
        Client client = createClient(context);
        DataworksProcessorProfile profile = JsonUtil.fromJson(context.getContent(), DataworksProcessorProfile.class);
        Long dagId = null;
        Long nodeInstanceId = null;

        // 如果传了参数过来，表示要重跑
        JSONObject paramsJson =null;
        try {
            // A parse failure is only logged and leaves paramsJson null, so the job falls through
            // to the new-run branch.
            String jobInstanceParameters = context.getInstanceParameters();
            paramsJson = JSON.parseObject(jobInstanceParameters);
        } catch (Exception e) {
            logger.warn("dataworks job instance parameters parse warning.");
        }
        // The rerun path needs nodeInstanceId. dagId is read from the same JSON and is what the
        // poll loop later queries.
        if (paramsJson != null && paramsJson.getLong("nodeInstanceId") != null){
            dagId = paramsJson.getLong("dataWorksDagId");
            nodeInstanceId = paramsJson.getLong("nodeInstanceId");
            // 先查询实例状态，如果是失败或成功，调用rerun
            GetInstanceRequest getInstanceRequest = new GetInstanceRequest().setInstanceId(nodeInstanceId).setProjectEnv(profile.getProjectEnv());
            GetInstanceResponse getInstanceResponse = client.getInstance(getInstanceRequest);
            if (!getInstanceResponse.getBody().getSuccess()){
                DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task restart failed. " + getInstanceResponse.getBody().getErrorMessage());
                return new ProcessResult(false, resultInfo.toString());
            }
            String status = getInstanceResponse.getBody().getData().getStatus();
            // A restart is issued only from a finished state. A node in any other state is not
            // restarted and is simply polled.
            if (DataWorksStatus.FAILURE.name().equals(status) || DataWorksStatus.SUCCESS.name().equals(status)){
                RestartInstanceRequest restartInstanceRequest = new RestartInstanceRequest().setInstanceId(nodeInstanceId)
                        .setProjectEnv(profile.getProjectEnv());
                RestartInstanceResponse restartInstanceResponse = client.restartInstance(restartInstanceRequest);
                // The restart response data is a Boolean flag, and false ends the job as failed
                // with the known ids.
                if (!restartInstanceResponse.getBody().getData()){
                    DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task failed, instance id return null.");
                    return new ProcessResult(false, resultInfo.toString());
                }
            }
        } else{
            // The business date is the schedule's data time moved back one day, at the same time
            // of day. The job parameters go to the nodes as node parameters.
            RunManualDagNodesRequest runManualDagNodesRequest = new RunManualDagNodesRequest().setProjectEnv(profile.getProjectEnv())
                    .setProjectName(profile.getProjectName())
                    .setBizDate(context.getDataTime().minusDays(1).toString("yyyy-MM-dd HH:mm:ss"))
                    .setIncludeNodeIds(profile.getTaskIds())
                    .setNodeParameters(context.getJobParameters())
                    .setFlowName(profile.getFlowName());
            RunManualDagNodesResponse response = client.runManualDagNodes(runManualDagNodesRequest);
            if (response.getBody() != null){
                dagId = response.getBody().getDagId();
                if (dagId == null || dagId <= 0){
                    DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task failed, instance id return null.");
                    return new ProcessResult(false, resultInfo.toString());
                }
                // Uses the same keys the rerun branch reads, so kill can take nodeInstanceId from
                // either this object or the instance parameters.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dataWorksDagId", dagId);
                ListManualDagInstancesRequest listManualDagInstancesRequest = new ListManualDagInstancesRequest().setProjectEnv(profile.getProjectEnv())
                        .setProjectName(profile.getProjectName())
                        .setDagId(dagId.toString());
                ListManualDagInstancesResponse dagInstancesResponse = client.listManualDagInstances(listManualDagInstancesRequest);
                List<ListManualDagInstancesResponseBody.ListManualDagInstancesResponseBodyInstances> list = dagInstancesResponse.getBody().getInstances();
                if (CollectionUtils.isNotEmpty(list)){
                    // The first listed instance of the DAG is taken as the node whose log is
                    // fetched and which kill stops.
                    nodeInstanceId = list.get(0).getInstanceId();
                    jsonObject.put("nodeInstanceId", nodeInstanceId);
                    // Set only once both ids are known, so a kill before this point uses the
                    // instance parameters instead.
                    runParamsJson = jsonObject;
                } else {
                    DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task failed, node instance not exists.");
                    return new ProcessResult(false, resultInfo.toString());
                }
                DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, null);
                // Reports RUNNING before the long poll so the ids are visible while the DAG runs.
                // The same JSON is sent as both result and progress.
                reportTaskStatus(context, new ProcessResult(InstanceStatus.RUNNING, resultInfo.toString()), resultInfo.toString());
            }
        }
        // There is no timeout. The loop exits only on a finished status or an exception, and an
        // interrupt during the sleep escapes as InterruptedException.
        while (true) {
            TimeUnit.SECONDS.sleep(CHECK_TIME);
            GetDagRequest getDagRequest = new GetDagRequest().setDagId(dagId)
                    .setProjectEnv(profile.getProjectEnv());
            GetDagResponse res = client.getDag(getDagRequest);
            String status = res.getBody().getData().getStatus();
            if (DataWorksStatus.FAILURE.name().equals(status)) {
                // 查询日志
                GetInstanceLogRequest getInstanceLogRequest = new GetInstanceLogRequest().setInstanceId(nodeInstanceId)
                        .setProjectEnv(profile.getProjectEnv());
                GetInstanceLogResponse logResponse = client.getInstanceLog(getInstanceLogRequest);
                String message = null;
                if (logResponse != null && logResponse.getBody().success
                        && StringUtils.isNotEmpty(logResponse.getBody().getData())){
                    String[] array = logResponse.getBody().getData().split("\n");
                    // The failure message is a single log line, the eighth from the end. With 20
                    // lines start is 12. With fewer than 8 lines it falls back to the first line.
                    int start = Math.max(0, array.length - 8);
                    message = array[start];
                }
                // The whole log text is collected, not just the line used in the message.
                logCollector.collect(context.getUniqueId(), logResponse.getBody().getData());
                DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task failed. case by:" + message);
                return new ProcessResult(false, resultInfo.toString());
            }
            // On success the log is still collected before returning, so the job's log view holds
            // the node's output.
            if (DataWorksStatus.SUCCESS.name().equals(status)) {
                GetInstanceLogRequest getInstanceLogRequest = new GetInstanceLogRequest().setInstanceId(nodeInstanceId)
                        .setProjectEnv(profile.getProjectEnv());
                GetInstanceLogResponse logResponse = client.getInstanceLog(getInstanceLogRequest);
                logCollector.collect(context.getUniqueId(), logResponse.getBody().getData());
                DataWorksResultInfo resultInfo = new DataWorksResultInfo(dagId, nodeInstanceId, "Execute dataworks task success.");
                return new ProcessResult(true, resultInfo.toString());
            }
        }
    }

    /**
     * Stops the DataWorks node instance of the new DAG run that process started, else the one named
     * by "nodeInstanceId" in the instance parameters. Any failure, including absent parameters, is
     * logged and swallowed.
     */
    @Override
    public void kill(JobContext context) {
        try {
            // 实例被中止后，调用接口中止调度任务
            DataworksProcessorProfile profile = JsonUtil.fromJson(context.getContent(), DataworksProcessorProfile.class);
            String jobInstanceParameters = context.getInstanceParameters();
            // The ids from this worker's own run take priority. Otherwise the instance parameters
            // must carry nodeInstanceId, or the lookup throws into the catch below.
            JSONObject paramsJson = runParamsJson != null ? runParamsJson : JSON.parseObject(jobInstanceParameters);
            Long nodeInstanceId = paramsJson.getLong("nodeInstanceId");
            StopInstanceRequest stopInstanceRequest = new StopInstanceRequest().setInstanceId(nodeInstanceId)
                    .setProjectEnv(profile.getProjectEnv());

            // Config or credential errors thrown here are also caught, so kill never propagates a
            // failure to its caller.
            Client client = createClient(context);
            client.stopInstance(stopInstanceRequest);

        } catch (Exception e) {
            logger.error("dataworks job instance stop failed.");
        }
    }

    /**
     * Sends one status report for this task, built from the context plus the result's status,
     * result text and progress. The report goes through the shared request pool, and only if the
     * pool rejects it is it sent straight to the instance master actor.
     */
    private void reportTaskStatus(JobContext context, ProcessResult result, String progress) {
        Worker.ContainerReportTaskStatusRequest.Builder resultBuilder = Worker.ContainerReportTaskStatusRequest.newBuilder();
        resultBuilder.setJobId(context.getJobId());
        resultBuilder.setJobInstanceId(context.getJobInstanceId());
        resultBuilder.setTaskId(context.getTaskId());
        resultBuilder.setStatus(result.getStatus().getValue());
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        // The worker address is host:port from the actor system's default address. host() and
        // port() are Scala Options, so get() throws if either is absent.
        String workerAddr = address.host().get() + ":" + address.port().get();
        resultBuilder.setWorkerAddr(workerAddr);
        resultBuilder.setWorkerId(WorkerIdGenerator.get());
        resultBuilder.setSerialNum(context.getSerialNum());
        resultBuilder.setInstanceMasterActorPath(context.getInstanceMasterActorPath());
        if (context.getTaskName() != null) {
            resultBuilder.setTaskName(context.getTaskName());
        }
        if (result.getResult() != null) {
            resultBuilder.setResult(result.getResult());
        }
        resultBuilder.setProgress(progress);

        // When share.container.pool is true, every report is submitted under key 0 and not under
        // the job instance id.
        boolean enableShareContainerPool = ConfigUtil.getWorkerConfig().getBoolean("share.container.pool", false);

        boolean submitResult = false;
        if (enableShareContainerPool) {
            submitResult = ContainerStatusReqHandlerPool.INSTANCE.submitReq(0L, resultBuilder.build());
        } else {
            submitResult = ContainerStatusReqHandlerPool.INSTANCE.submitReq(context.getJobInstanceId(), resultBuilder.build());
        }

        logger.info("reportTaskStatus instanceId={} submitResult={}, processResult={}", context.getUniqueId(), submitResult, result);
        // This fallback sends the report to the master actor path from the context, with no
        // sender.
        if (!submitResult) {
            ActorSelection masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
            masterActorSelection.tell(resultBuilder.build(), null);
        }
    }

    /**
     * Holds the ids and message returned as a process result and as RUNNING progress. The Lombok
     * getters expose the fields to fastjson serialization.
     */
    @Setter
    @Getter
    class DataWorksResultInfo {
        private Long dataWorksDagId;
        private Long nodeInstanceId;
        private String url;
        private String message;

        public DataWorksResultInfo(Long dataWorksDagId, Long nodeInstanceId, String message) {
            this.dataWorksDagId = dataWorksDagId;
            this.nodeInstanceId = nodeInstanceId;
            this.message = message;
        }

        @Override
        public String toString() {
            // Serializes through the getters, e.g.
            // {"dataWorksDagId":5,"nodeInstanceId":9,"message":"..."}. Under fastjson's default
            // settings null fields are left out, so the RUNNING report has no message key.
            return JSON.toJSONString(this);
        }
    }
}
