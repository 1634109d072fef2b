/*
 * Reply describing how a job is designated: a type code, a transferable flag and the list of
 * DesignateDetail entries. All three are reference types, so each reads as null when never set,
 * and toString prints all three in declaration order.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.DesignateDetail;

import java.util.List;

public class GetJobDesignateInfoResponse extends BaseResponse {

    /**
     * A boxed Integer, so an absent type stays null instead of reading as 0.
     */
    private Integer designateType;

    /**
     * A boxed Boolean, so an absent flag stays null instead of reading as false.
     */
    private Boolean transferable;

    private List<DesignateDetail> designateDetailVoList;

    public Integer getDesignateType() {
        return designateType;
    }

    public void setDesignateType(Integer designateType) {
        this.designateType = designateType;
    }

    public Boolean getTransferable() {
        return transferable;
    }

    public void setTransferable(Boolean transferable) {
        this.transferable = transferable;
    }

    public List<DesignateDetail> getDesignateDetailVoList() {
        return designateDetailVoList;
    }

    public void setDesignateDetailVoList(List<DesignateDetail> designateDetailVoList) {
        this.designateDetailVoList = designateDetailVoList;
    }

    @Override
    public String toString() {
        return "GetJobDesignateInfoResponse{" +
            "designateType=" + designateType +
            ", transferable=" + transferable +
            ", designateDetailVoList=" + designateDetailVoList +
            '}';
    }

}
