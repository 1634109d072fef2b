package com.alibaba.schedulerx.common.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for every field below.
 */
@Data
public class Metrics implements Serializable {

    /**
     * Keep this value fixed, or instances serialized earlier will no longer deserialize.
     */
    private static final long serialVersionUID = -924061505368377575L;

    /*
     * Cpu 1 Minute Load
     */
    private double cpuLoad1;

    /*
     * Cpu 5 Minute Load
     */
    private double cpuLoad5;

    /*
     * Host Cpu Cores
     */
    private int    cpuProcessors;

    /*
     * HeapMemory Usage percentage
     */
    private double heap1Usage;

    /*
     * 5 minute HeapMemory Usage percentage
     */
    private double heap5Usage;

    /*
     * HeapMemory Used
     */
    private double heap1Used;

    /*
     * HeapMemory Max
     */
    private double heapMax;

    /*
     * Disk Usage percentage
     */
    private double diskUsage;

    /*
     * Disk Used
     */
    private double diskUsed;

    /*
     * Max Disk
     */
    private double diskMax;

    /*
     * Share pool queue size
     */
    private int    sharePoolQueueSize;

    /*
     * Share pool available size
     */
    private int    sharePoolAvailableSize;

    /*
     * Execution task counter
     */
    private long   execCount;

}
