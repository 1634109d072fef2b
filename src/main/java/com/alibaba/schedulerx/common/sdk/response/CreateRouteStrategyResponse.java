/*
 * Reply carrying one appGroupId, with accessors generated by Lombok and a toString that prints
 * only that field.
 */
package com.alibaba.schedulerx.common.sdk.response;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateRouteStrategyResponse extends BaseResponse {

    private long appGroupId;

    @Override
    public String toString() {
        return "CreateRouteStrategyResponse{" +
            "appGroupId=" + appGroupId +
            "}";
    }
}
