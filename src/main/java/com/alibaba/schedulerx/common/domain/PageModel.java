package com.alibaba.schedulerx.common.domain;

/**
 * One page of a listing whose items are of type T.
 */
public class PageModel<T> {
}
