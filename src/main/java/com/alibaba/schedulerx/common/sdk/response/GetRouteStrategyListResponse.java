/*
 * Reply holding RouteStrategyDetail entries, with accessors generated by Lombok. Its toString
 * prints the list through each element's own toString.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.RouteStrategyDetail;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetRouteStrategyListResponse extends BaseResponse {

    private List<RouteStrategyDetail> routeStrategyDetails;

    @Override
    public String toString() {
        return "GetRouteStrategyListResponse{" +
            "routeStrategyDetails=" + routeStrategyDetails +
            "}";
    }
}
