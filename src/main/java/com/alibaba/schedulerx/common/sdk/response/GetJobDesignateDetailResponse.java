/*
 * Reply holding the list of DesignateDetail entries for a job. It is null until set and is
 * returned without copying.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.DesignateDetail;

import java.util.List;

public class GetJobDesignateDetailResponse extends BaseResponse {

    private List<DesignateDetail> designateDetailVoList;

    public List<DesignateDetail> getDesignateDetailVoList() {
        return designateDetailVoList;
    }

    public void setDesignateDetailVoList(List<DesignateDetail> designateDetailVoList) {
        this.designateDetailVoList = designateDetailVoList;
    }

    @Override
    public String toString() {
        // The output starts with a comma after the brace, for example
        // GetJobDesignateDetailResponse{, designateDetailVoList=[...]}.
        return "GetJobDesignateDetailResponse{" +
            ", designateDetailVoList=" + designateDetailVoList +
            '}';
    }

}
