/*
 * Stand-in for the DataWorks OpenAPI model ListManualDagInstancesResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

import java.util.List;

public class ListManualDagInstancesResponseBody {

    public List<ListManualDagInstancesResponseBodyInstances> instances;

    public ListManualDagInstancesResponseBody(List<ListManualDagInstancesResponseBodyInstances> instances) {
        this.instances = instances;
    }

    public List<ListManualDagInstancesResponseBodyInstances> getInstances() {
        return instances;
    }

    public static class ListManualDagInstancesResponseBodyInstances {

        public Long instanceId;

        public ListManualDagInstancesResponseBodyInstances(Long instanceId) {
            this.instanceId = instanceId;
        }

        public Long getInstanceId() {
            return instanceId;
        }
    }
}
