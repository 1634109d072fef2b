/*
 * Stand-in for the DataWorks OpenAPI client (com.aliyun.dataworks_public20200518.Client), with
 * only the members that the program calls. Behind it is a plain in-process stand-in of the
 * DataWorks service (DataWorksService); no network call is made.
 *
 * Endpoint: every endpoint named in Config.endpoint is a service of its own, with its own DAGs
 * and node instances, kept in memory for the life of the JVM. An empty endpoint is refused.
 *
 * Credentials: the service knows one access key, given by the system properties
 * "dataworks.accessKeyId" and "dataworks.accessKeySecret". A call with another key id (or made
 * while these settings are absent) is refused with
 * "InvalidAccessKeyId.NotFound: Specified access key is not found."; the right key id with
 * another secret is refused with
 * "SignatureDoesNotMatch: Specified signature is not matched with our calculation.".
 * A refused call throws an exception carrying that message, like an error answer of the service.
 *
 * Runs: RunManualDagNodes creates a DAG with one node instance per id in includeNodeIds
 * (comma-separated). An instance is NOT_RUN when created, RUNNING one second later, and reaches
 * its end state when it has run for "duration" seconds (default 3). The node parameters are
 * whitespace-separated "key=value" pairs (the job's parameters):
 *   result=FAILURE   the node ends FAILURE; without it, it ends SUCCESS;
 *   duration=N       the node runs N seconds.
 * Example: nodeParameters "result=FAILURE duration=5" gives a node that fails after 5 seconds.
 * A DAG is CREATED while all its instances are NOT_RUN, RUNNING until all have ended, then
 * FAILURE if one of them failed, else SUCCESS. StopInstance ends a NOT_RUN or RUNNING instance
 * as FAILURE; RestartInstance runs an ended instance again from NOT_RUN (its data is false if
 * the instance has not ended). Each instance keeps a log of what happened to it, read by
 * GetInstanceLog. An unknown instance gives success false in GetInstance and GetInstanceLog; an
 * unknown DAG, or missing includeNodeIds, is refused.
 */
package com.aliyun.dataworks_public20200518;

import com.aliyun.dataworks_public20200518.models.GetDagRequest;
import com.aliyun.dataworks_public20200518.models.GetDagResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceLogResponse;
import com.aliyun.dataworks_public20200518.models.GetInstanceRequest;
import com.aliyun.dataworks_public20200518.models.GetInstanceResponse;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesRequest;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesResponse;
import com.aliyun.dataworks_public20200518.models.RestartInstanceRequest;
import com.aliyun.dataworks_public20200518.models.RestartInstanceResponse;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesRequest;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesResponse;
import com.aliyun.dataworks_public20200518.models.StopInstanceRequest;
import com.aliyun.dataworks_public20200518.models.StopInstanceResponse;
import com.aliyun.teaopenapi.models.Config;

public class Client {

    private final String accessKeyId;
    private final String accessKeySecret;
    private final DataWorksService service;

    public Client(Config config) throws Exception {
        if (config.endpoint == null || config.endpoint.isEmpty()) {
            throw new Exception("ParameterMissing: endpoint can not be empty.");
        }
        this.accessKeyId = config.accessKeyId;
        this.accessKeySecret = config.accessKeySecret;
        this.service = DataWorksService.of(config.endpoint);
    }

    public RunManualDagNodesResponse runManualDagNodes(RunManualDagNodesRequest request) throws Exception {
        authenticate();
        return service.runManualDagNodes(request);
    }

    public ListManualDagInstancesResponse listManualDagInstances(ListManualDagInstancesRequest request) throws Exception {
        authenticate();
        return service.listManualDagInstances(request);
    }

    public GetDagResponse getDag(GetDagRequest request) throws Exception {
        authenticate();
        return service.getDag(request);
    }

    public GetInstanceResponse getInstance(GetInstanceRequest request) throws Exception {
        authenticate();
        return service.getInstance(request);
    }

    public GetInstanceLogResponse getInstanceLog(GetInstanceLogRequest request) throws Exception {
        authenticate();
        return service.getInstanceLog(request);
    }

    public RestartInstanceResponse restartInstance(RestartInstanceRequest request) throws Exception {
        authenticate();
        return service.restartInstance(request);
    }

    public StopInstanceResponse stopInstance(StopInstanceRequest request) throws Exception {
        authenticate();
        return service.stopInstance(request);
    }

    /**
     * Checks the client's key against the one access key that the service knows.
     */
    private void authenticate() throws Exception {
        String knownKeyId = System.getProperty("dataworks.accessKeyId");
        String knownKeySecret = System.getProperty("dataworks.accessKeySecret");
        if (knownKeyId == null || !knownKeyId.equals(accessKeyId)) {
            throw new Exception("InvalidAccessKeyId.NotFound: Specified access key is not found.");
        }
        if (knownKeySecret == null || !knownKeySecret.equals(accessKeySecret)) {
            throw new Exception("SignatureDoesNotMatch: Specified signature is not matched with our calculation.");
        }
    }
}
