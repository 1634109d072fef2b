package com.alibaba.schedulerx.worker.metrics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.alibaba.schedulerx.common.domain.Metrics;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.worker.container.ThreadContainerPool;

/**
 * Samples the figures of this worker into a {@link Metrics}: the cpu (with cgroup.metrics.enable,
 * the usage and cores of the cgroup from {@link CgroupMetrics}; else, or when no cgroup is found,
 * the system load average and the processors of the JVM), the heap of the JVM, the disk of the
 * user's home (sizes in MB, usages as fractions from 0 to 1) and the queue of the shared container
 * pool. The 1 and 5 minute figures are the means of the samples taken in that time. The heartbeat
 * takes a sample on each beat and hands it to MetricsCollector.
 */
public class WorkerMetrics {

    private static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
    private static final long MB = 1024 * 1024;

    /**
     * Samples of the last five minutes, oldest first: time, cpu load, heap usage.
     */
    private static final LinkedList<double[]> SAMPLES = new LinkedList<double[]>();

    private static boolean cgroupFound = true;

    public static synchronized Metrics sample() {
        long now = System.currentTimeMillis();
        double cpuLoad = -1;
        int cpuProcessors = -1;
        if (cgroupFound && ConfigUtil.getWorkerConfig().getBoolean("cgroup.metrics.enable", false)) {
            cpuProcessors = CgroupMetrics.getInstance().getCpuCores();
            // -1: no cgroup was found, so it is asked no more
            cgroupFound = cpuProcessors > 0;
            if (cgroupFound) {
                cpuLoad = CgroupMetrics.getInstance().getCpuUsagePercent();
            }
        }
        if (cpuLoad < 0) {
            cpuLoad = Math.max(0, ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        }
        if (cpuProcessors <= 0) {
            cpuProcessors = Runtime.getRuntime().availableProcessors();
        }
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long heapMax = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();

        SAMPLES.add(new double[] {now, cpuLoad, (double) heap.getUsed() / heapMax});
        while (SAMPLES.getFirst()[0] < now - FIVE_MINUTES) {
            SAMPLES.removeFirst();
        }

        Metrics metrics = new Metrics();
        metrics.setCpuProcessors(cpuProcessors);
        metrics.setCpuLoad1(mean(1, now - ONE_MINUTE));
        metrics.setCpuLoad5(mean(1, now - FIVE_MINUTES));
        metrics.setHeap1Usage(mean(2, now - ONE_MINUTE));
        metrics.setHeap5Usage(mean(2, now - FIVE_MINUTES));
        metrics.setHeap1Used((int) (heap.getUsed() / MB));
        metrics.setHeapMax((int) (heapMax / MB));

        File home = new File(System.getProperty("user.home"));
        long diskMax = home.getTotalSpace();
        long diskUsed = diskMax - home.getUsableSpace();
        if (diskMax > 0) {
            metrics.setDiskUsage((double) diskUsed / diskMax);
        }
        metrics.setDiskUsed((int) (diskUsed / MB));
        metrics.setDiskMax((int) (diskMax / MB));

        ThreadPoolExecutor sharedThreadPool = ThreadContainerPool.getInstance().getSharedThreadPool();
        if (sharedThreadPool != null) {
            metrics.setSharePoolQueueSize(sharedThreadPool.getQueue().size());
        }
        return metrics;
    }

    /**
     * Mean of one figure over the samples taken since the given time.
     */
    private static double mean(int figure, long since) {
        double sum = 0;
        int count = 0;
        for (double[] sample : SAMPLES) {
            if (sample[0] >= since) {
                sum += sample[figure];
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }
}
