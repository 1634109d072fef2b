/*
 * Stand-in for the DataWorks OpenAPI model RunManualDagNodesRequest (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RunManualDagNodesRequest {

    public String projectEnv;

    public String projectName;

    /**
     * Business date, "yyyy-MM-dd HH:mm:ss".
     */
    public String bizDate;

    /**
     * Comma-separated ids of the nodes to run.
     */
    public String includeNodeIds;

    /**
     * Parameters handed to the nodes, whitespace-separated "key=value" pairs.
     */
    public String nodeParameters;

    public String flowName;

    public RunManualDagNodesRequest setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
        return this;
    }

    public RunManualDagNodesRequest setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public RunManualDagNodesRequest setBizDate(String bizDate) {
        this.bizDate = bizDate;
        return this;
    }

    public RunManualDagNodesRequest setIncludeNodeIds(String includeNodeIds) {
        this.includeNodeIds = includeNodeIds;
        return this;
    }

    public RunManualDagNodesRequest setNodeParameters(String nodeParameters) {
        this.nodeParameters = nodeParameters;
        return this;
    }

    public RunManualDagNodesRequest setFlowName(String flowName) {
        this.flowName = flowName;
        return this;
    }
}
