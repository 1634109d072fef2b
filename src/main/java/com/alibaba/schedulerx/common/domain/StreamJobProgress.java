/*
 * Lombok generates accessors for a stream job's status, total task counter, block queue capacity
 * and size, and its map of progress details; the no-argument constructor is private.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamJobProgress {

    private Integer status;

    /** 总记录数 */
    private TaskProgressCounter totalCounter;

    private int blockQueueCapacity;

    private int blockQueueSize;

    private Map<Long, StreamJobProgressDetail> detailMap;
}
