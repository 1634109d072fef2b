/*
 * Extends the Java processor profile with a project name, task ids, flow name and type, region and
 * project environment. It consists only of plain getters and setters with no validation, and the
 * only field with a default value is projectEnv.
 */
package com.alibaba.schedulerx.worker.domain;

public class DataworksProcessorProfile extends JavaProcessorProfile {

    private String projectName;

    private String taskIds;

    private String flowName;

    private String flowType;

    private String region;

    /**
     * Stays PROD unless setProjectEnv is called, and that setter also accepts null.
     */
    private String projectEnv = "PROD";

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(String taskIds) {
        this.taskIds = taskIds;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getProjectEnv() {
        return projectEnv;
    }

    public void setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
