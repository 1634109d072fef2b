/*
 * Holds a leader address string, a count, a deprecated list of group ids and a map of group ids,
 * with plain accessors. Its main method is a self-contained round trip: it builds a sample, wraps
 * the sample's JSON text as the data of a JSONResult, serialises that, parses it back and reads
 * the nested object.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class ScaleGroupResult {

    private String currentLeaderAddr;
    private int count;

    @Deprecated
    private List<String> groupIds;

    private Map<String, String> groupIdMap;

    public String getCurrentLeaderAddr() {
        return currentLeaderAddr;
    }

    public void setCurrentLeaderAddr(String currentLeaderAddr) {
        this.currentLeaderAddr = currentLeaderAddr;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public Map<String, String> getGroupIdMap() {
        return groupIdMap;
    }

    public void setGroupIdMap(Map<String, String> groupIdMap) {
        this.groupIdMap = groupIdMap;
    }

    /**
     * GROUP_HAS_CHILD (300) is set after geneSuccessResult, so the wrapper carries 300. The data
     * holds JSON text, so it must be parsed a second time; groupIdMap is never set here.
     */
    public static void main(String[] args) {
        ScaleGroupResult scalegroupresult = new ScaleGroupResult();

        scalegroupresult.setCount(10);
        scalegroupresult.setCurrentLeaderAddr("127.0.0.1");
        scalegroupresult.setGroupIds(Lists.newArrayList("teset1", "test2", "teset3"));

        JSONResult jsonResult = JSONResult.geneSuccessResult();
        jsonResult.setCode(ResponseCode.GROUP_HAS_CHILD);
        jsonResult.setData(JsonUtil.toJson(scalegroupresult));

        String json = JsonUtil.toJson(jsonResult);

        JSONResult jsonResult1 = JsonUtil.fromJson(json, JSONResult.class);
        String data = jsonResult1.getData().toString();
        ScaleGroupResult scalegroupresult1 = JsonUtil.fromJson(data, ScaleGroupResult.class);
        System.out.println(data);
        System.out.println(scalegroupresult1.getGroupIds());
    }
}
