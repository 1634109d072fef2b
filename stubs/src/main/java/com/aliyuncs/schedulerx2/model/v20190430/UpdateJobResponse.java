/*
 * Stand-in for the maker's OpenAPI model UpdateJobResponse (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient reads it from the console stand-in's answer.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

import com.aliyuncs.AcsResponse;

public class UpdateJobResponse extends AcsResponse {
}
