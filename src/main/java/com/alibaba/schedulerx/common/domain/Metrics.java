/*
 * Holds one snapshot of machine load numbers as plain fields with getters and setters: CPU load
 * averages and processor count, heap and disk usage and limits, two share pool sizes and an
 * execution count. It implements Serializable. equals, hashCode and toString each cover all
 * thirteen fields in the same order, so two snapshots are equal only when every value matches. No
 * field is validated; ranges and units are whatever the caller sets.
 */
package com.alibaba.schedulerx.common.domain;

import java.io.Serializable;

/**
 * Describe: 指标
 */
public class Metrics implements Serializable {

    /**
     * Pinned stream version id that Java serialization checks on read, so bytes written by one
     * build are accepted by another as long as this value matches and the fields stay compatible.
     */
    private static final long serialVersionUID = -924061505368377575L;

    /**
     * cpu 最近1分钟
     */
    private double cpuLoad1;

    /**
     * cpu 最近5分钟
     */
    private double cpuLoad5;

    /**
     * cpu 处理器
     */
    private int cpuProcessors;

    /**
     * 堆内存 最近1分钟使用率
     */
    private double heap1Usage;

    /**
     * 堆内存 最近5分钟使用率
     */
    private double heap5Usage;

    /**
     * 使用的堆内存
     */
    private int heap1Used;

    /**
     * 堆内存
     */
    private int heapMax;

    /**
     * 本地磁盘使用率
     */
    private double diskUsage;

    /**
     * 使用的磁盘空间
     */
    private int diskUsed;

    /**
     * 本地最大的磁盘空间
     */
    private int diskMax;

    private int sharePoolQueueSize;
    private int sharePoolAvailableSize;

    /**
     * The only long field; hashCode folds it to an int by XOR of its high and low 32 bits, the
     * same way it folds the double bit patterns.
     */
    private long execCount;

    /**
     * Every numeric field starts at zero until a setter runs.
     */
    public Metrics() {
    }

    public double getCpuLoad1() {
        return this.cpuLoad1;
    }

    public double getCpuLoad5() {
        return this.cpuLoad5;
    }

    public int getCpuProcessors() {
        return this.cpuProcessors;
    }

    public double getHeap1Usage() {
        return this.heap1Usage;
    }

    public double getHeap5Usage() {
        return this.heap5Usage;
    }

    public int getHeap1Used() {
        return this.heap1Used;
    }

    public int getHeapMax() {
        return this.heapMax;
    }

    public double getDiskUsage() {
        return this.diskUsage;
    }

    public int getDiskUsed() {
        return this.diskUsed;
    }

    public int getDiskMax() {
        return this.diskMax;
    }

    public int getSharePoolQueueSize() {
        return this.sharePoolQueueSize;
    }

    public int getSharePoolAvailableSize() {
        return this.sharePoolAvailableSize;
    }

    public long getExecCount() {
        return this.execCount;
    }

    public void setCpuLoad1(double cpuLoad1) {
        this.cpuLoad1 = cpuLoad1;
    }

    public void setCpuLoad5(double cpuLoad5) {
        this.cpuLoad5 = cpuLoad5;
    }

    public void setCpuProcessors(int cpuProcessors) {
        this.cpuProcessors = cpuProcessors;
    }

    public void setHeap1Usage(double heap1Usage) {
        this.heap1Usage = heap1Usage;
    }

    public void setHeap5Usage(double heap5Usage) {
        this.heap5Usage = heap5Usage;
    }

    public void setHeap1Used(int heap1Used) {
        this.heap1Used = heap1Used;
    }

    public void setHeapMax(int heapMax) {
        this.heapMax = heapMax;
    }

    public void setDiskUsage(double diskUsage) {
        this.diskUsage = diskUsage;
    }

    public void setDiskUsed(int diskUsed) {
        this.diskUsed = diskUsed;
    }

    public void setDiskMax(int diskMax) {
        this.diskMax = diskMax;
    }

    public void setSharePoolQueueSize(int sharePoolQueueSize) {
        this.sharePoolQueueSize = sharePoolQueueSize;
    }

    public void setSharePoolAvailableSize(int sharePoolAvailableSize) {
        this.sharePoolAvailableSize = sharePoolAvailableSize;
    }

    public void setExecCount(long execCount) {
        this.execCount = execCount;
    }

    /**
     * Checks identity, then type, then the canEqual hook, then compares the fields one by one and
     * returns false at the first mismatch. Doubles go through Double.compare rather than ==, so
     * NaN equals NaN while 0.0 and -0.0 differ, which matches the bit patterns hashCode uses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Metrics)) {
            return false;
        }
        final Metrics other = (Metrics) o;
        // Asking the other object whether it accepts this one keeps equals symmetric when a
        // subclass overrides canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        if (Double.compare(this.getCpuLoad1(), other.getCpuLoad1()) != 0) {
            return false;
        }
        if (Double.compare(this.getCpuLoad5(), other.getCpuLoad5()) != 0) {
            return false;
        }
        if (this.getCpuProcessors() != other.getCpuProcessors()) {
            return false;
        }
        if (Double.compare(this.getHeap1Usage(), other.getHeap1Usage()) != 0) {
            return false;
        }
        if (Double.compare(this.getHeap5Usage(), other.getHeap5Usage()) != 0) {
            return false;
        }
        if (this.getHeap1Used() != other.getHeap1Used()) {
            return false;
        }
        if (this.getHeapMax() != other.getHeapMax()) {
            return false;
        }
        if (Double.compare(this.getDiskUsage(), other.getDiskUsage()) != 0) {
            return false;
        }
        if (this.getDiskUsed() != other.getDiskUsed()) {
            return false;
        }
        if (this.getDiskMax() != other.getDiskMax()) {
            return false;
        }
        if (this.getSharePoolQueueSize() != other.getSharePoolQueueSize()) {
            return false;
        }
        if (this.getSharePoolAvailableSize() != other.getSharePoolAvailableSize()) {
            return false;
        }
        if (this.getExecCount() != other.getExecCount()) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state can override this to return false for plain Metrics, so neither
     * side reports equality.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Metrics;
    }

    /**
     * Starts at 1 and, for each field in equals order, multiplies by 59 and adds the field's int
     * form: ints as they are, doubles via doubleToLongBits, and longs folded to 32 bits. Int
     * overflow wraps silently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $cpuLoad1 = Double.doubleToLongBits(getCpuLoad1());
        // Folding keeps both halves: for a long of 2^32 + 5, the shift gives 1, XOR with the whole
        // value gives 2^32 + 4, and the int cast keeps 4.
        result = result * PRIME + (int) ($cpuLoad1 >>> 32 ^ $cpuLoad1);
        final long $cpuLoad5 = Double.doubleToLongBits(getCpuLoad5());
        result = result * PRIME + (int) ($cpuLoad5 >>> 32 ^ $cpuLoad5);
        result = result * PRIME + this.getCpuProcessors();
        final long $heap1Usage = Double.doubleToLongBits(getHeap1Usage());
        result = result * PRIME + (int) ($heap1Usage >>> 32 ^ $heap1Usage);
        final long $heap5Usage = Double.doubleToLongBits(getHeap5Usage());
        result = result * PRIME + (int) ($heap5Usage >>> 32 ^ $heap5Usage);
        result = result * PRIME + this.getHeap1Used();
        result = result * PRIME + this.getHeapMax();
        final long $diskUsage = Double.doubleToLongBits(getDiskUsage());
        result = result * PRIME + (int) ($diskUsage >>> 32 ^ $diskUsage);
        result = result * PRIME + this.getDiskUsed();
        result = result * PRIME + this.getDiskMax();
        result = result * PRIME + this.getSharePoolQueueSize();
        result = result * PRIME + this.getSharePoolAvailableSize();
        final long $execCount = this.getExecCount();
        result = result * PRIME + (int) ($execCount >>> 32 ^ $execCount);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field as name=value in declaration order; doubles use Java's default decimal
        // text.
        return "Metrics(cpuLoad1=" + this.getCpuLoad1() + ", cpuLoad5=" + this.getCpuLoad5() + ", cpuProcessors=" + this.getCpuProcessors() + ", heap1Usage=" + this.getHeap1Usage() + ", heap5Usage=" + this.getHeap5Usage() + ", heap1Used=" + this.getHeap1Used() + ", heapMax=" + this.getHeapMax() + ", diskUsage=" + this.getDiskUsage() + ", diskUsed=" + this.getDiskUsed() + ", diskMax=" + this.getDiskMax() + ", sharePoolQueueSize=" + this.getSharePoolQueueSize() + ", sharePoolAvailableSize=" + this.getSharePoolAvailableSize() + ", execCount=" + this.getExecCount() + ")";
    }
}
