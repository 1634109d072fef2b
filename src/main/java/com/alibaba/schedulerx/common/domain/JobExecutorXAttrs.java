package com.alibaba.schedulerx.common.domain;

/**
 * Base of the extended attributes that a job of an executor type carries.
 */
public class JobExecutorXAttrs {
}
