/*
 * Queries route strategies at "/openapi/v1/strategy/listRouteStrategy", filtered by strategy name,
 * type and status, with the reply typed as GetRouteStrategyListResponse. Each setter mirrors its
 * value into the inherited parameter map under the same key. getServerUrlPath and getHttpMethod
 * are not overridden here, so both come from BaseRequest.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetRouteStrategyListResponse;

public class GetRouteStrategyListRequest extends BaseRequest<GetRouteStrategyListResponse> {

    private String strategyName;

    private Integer type;

    /**
     * 状态
     */
    private Integer status;

	public String getStrategyName() {
		return strategyName;
	}


	public void setStrategyName(String strategyName) {
		this.strategyName = strategyName;
		super.getParameterMap().put("strategyName", strategyName);
	}


	public Integer getType() {
		return type;
	}


	/**
	 * The type code is passed through untouched; this class gives its numbers no meaning or range.
	 */
	public void setType(Integer type) {
		this.type = type;
		super.getParameterMap().put("type", type);
	}


	public Integer getStatus() {
		return status;
	}


	public void setStatus(Integer status) {
		this.status = status;
		super.getParameterMap().put("status", status);
	}


	@Override
    public Class<GetRouteStrategyListResponse> getResponseClass() {
        return GetRouteStrategyListResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/strategy/listRouteStrategy";
    }
}
