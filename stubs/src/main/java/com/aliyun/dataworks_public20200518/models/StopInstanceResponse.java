/*
 * Stand-in for the DataWorks OpenAPI model StopInstanceResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

/**
 * Answer to a stop; the program reads nothing from it.
 */
public class StopInstanceResponse {
}
