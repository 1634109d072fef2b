/*
 * Pages through workflows at "/openapi/v1/workflow/list" and returns a GetWorkflowListResponse,
 * with optional page number, page size, status and keyword filters. None of the fields has a
 * default, so a field stays null here until its setter runs. Each setter writes its value into the
 * parameter map under the field name.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetWorkflowListResponse;

public class GetWorkflowListRequest extends BaseRequest<GetWorkflowListResponse> {

	/**
	 * 分页查询的页数，无默认。
	 */
	private Integer pageNum;

	/**
	 * 每页展示数，无默认。
	 */
	private Integer pageSize;

	/**
	 * 状态
	 */
	private Integer status;

	/**
	 * 搜索关键字，无默认
	 */
	private String keyword;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		super.getParameterMap().put("keyword", keyword);
	}

	public Integer getPageNum() {
		return pageNum;
	}

	/**
	 * The page number is forwarded as given. This class does not check that it is positive, and
	 * does not fix whether counting starts at 0 or 1.
	 */
	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
		super.getParameterMap().put("pageNum", pageNum);
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
		super.getParameterMap().put("pageSize", pageSize);
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
		super.getParameterMap().put("status", status);
	}

    @Override
    public String getUrlPath() {
        return "/openapi/v1/workflow/list";
    }

    @Override
    public Class<GetWorkflowListResponse> getResponseClass() {
        return GetWorkflowListResponse.class;
    }
}
