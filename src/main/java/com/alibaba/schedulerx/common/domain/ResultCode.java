/*
 * Contract for result codes: each supplies a code string plus two separate description strings.
 */
package com.alibaba.schedulerx.common.domain;

public interface ResultCode {
    String getCode();
    String getDesc();
     String getCnDesc();
}
