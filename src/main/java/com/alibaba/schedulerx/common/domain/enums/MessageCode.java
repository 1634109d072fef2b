/*
 * Lets a type supply a string message key, as MetricName does with "MetricName." plus the constant
 * name.
 */
package com.alibaba.schedulerx.common.domain.enums;

public interface MessageCode {
    String getMessageCode();
}
