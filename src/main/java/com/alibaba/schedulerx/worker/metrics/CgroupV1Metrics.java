/*
 * Reads CPU figures for a cgroup v1 container from files under a configurable prefix: cumulative
 * CPU time from cpuacct.usage, and the core limit from cpu.cfs_quota_us and cpu.cfs_period_us.
 * Construction fails when cpuacct.usage is absent, which lets a caller fall back to another
 * source. After a baseline reading, a timer calls getCpuUsagePercent every 5 seconds, so each
 * usage value covers the time since the previous call by either the timer or any other caller.
 */
package com.alibaba.schedulerx.worker.metrics;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cgroup V1 指标实现
 */
public class CgroupV1Metrics implements CpuMetrics {

    /**
     * Baseline for the next usage ratio: cumulative cgroup CPU nanoseconds and the System.nanoTime
     * taken with it, both replaced together under the getCpuUsagePercent lock.
     */
    private volatile long lastCpuTime = -1;
    private volatile long lastTotalTime = -1;
    private String cgroupPath;
    private ScheduledExecutorService ses = new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryBuilder().setNameFormat("Schedulerx-CgroupV1Metrics-thread").build(),
            new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Built during class initialization, before LOGGER below is assigned, so getCpuTime runs from
     * this constructor while LOGGER is still null; hence its null checks. A constructor exception
     * reaches callers of getInstance as an initialization error.
     */
    private static CgroupV1Metrics instance = new CgroupV1Metrics();

    private CgroupV1Metrics(){
        // The prefix must end with a separator because the existence check joins it to the file
        // name by plain concatenation.
        cgroupPath = ConfigUtil.getWorkerConfig().getString("cgroup.path.prefix","/sys/fs/cgroup/cpu/");

        File cpuUsageFile = new File(cgroupPath + "cpuacct.usage");
        if (!cpuUsageFile.exists()) {
            throw new RuntimeException("Cgroup V1 cpuacct.usage file not found: " + cpuUsageFile.getAbsolutePath());
        }
        // 初始化指标
        lastCpuTime = getCpuTime();
        lastTotalTime = System.nanoTime();

        // 定时任务 每5秒计算一次cpu使用率
        ses.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getCpuUsagePercent();
            }
        }, 5L, 5L, TimeUnit.SECONDS);
    }

    public static CgroupV1Metrics getInstance() {
        return instance;
    }

    private static final Logger LOGGER = LogFactory.getLogger(CgroupV1Metrics.class);

    /**
     * 获取CPU指标，单位纳秒
     */
    @Override
    public long getCpuTime() {
        FileReader fr = null;
        BufferedReader br = null;
        long cpuTime = -1L;

        try {
            // The file holds one integer of nanoseconds; a missing, empty or non-numeric file
            // leaves the result at -1.
            fr = new FileReader(Paths.get(cgroupPath, "cpuacct.usage").toFile());
            br = new BufferedReader(fr);
            String line = br.readLine();
            cpuTime = Long.parseLong(line);
            // 返回原始值，单位为纳秒
        } catch (FileNotFoundException e) {
            if (LOGGER != null) {
                LOGGER.warn("file not found: " + cgroupPath + "cpuacct.usage");
            }
        } catch (Exception e) {
            if (LOGGER != null) {
                LOGGER.error("", e);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    if (LOGGER != null) {
                        LOGGER.error("", e);
                    }
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    if (LOGGER != null) {
                        LOGGER.error("", e);
                    }
                }
            }
        }
        return cpuTime;
    }

    /**
     * 计算CPU使用率
     */
    @Override
    public synchronized double getCpuUsagePercent() {
        double usage = -1.0d;
        long currentCpuTime = getCpuTime();
        if (currentCpuTime > 0) {
            long currentTotalTime = System.nanoTime();
            usage = (double) (currentCpuTime - lastCpuTime) / (currentTotalTime - lastTotalTime);
            lastCpuTime = currentCpuTime;
            lastTotalTime = currentTotalTime;
        }
        return usage;
    }

    /**
     * 获取CPU核数，小数向上取整
     */
    @Override
    public int getCpuCores() {
        // Every path assigns cores, so the result is never -1; any read or parse failure yields
        // the JVM's processor count.
        FileReader fr1 = null;
        BufferedReader br1 = null;
        FileReader fr2 = null;
        BufferedReader br2 = null;
        int cores = -1;
        try {
            // 尝试读取 cpu.cfs_quota_us
            fr1 = new FileReader(Paths.get(cgroupPath, "cpu.cfs_quota_us").toFile());
            br1 = new BufferedReader(fr1);
            float quota = Float.parseFloat(br1.readLine());

            // A quota of -1 means no limit and uses the JVM's processor count. Example: a quota of
            // 150000 and a period of 100000 give 1.5, which rounds up to 2 cores.
            if (quota > 0) {
                // 读取 cpu.cfs_period_us 不为-1才需要计算
                fr2 = new FileReader(Paths.get(cgroupPath, "cpu.cfs_period_us").toFile());
                br2 = new BufferedReader(fr2);
                float period = Float.parseFloat(br2.readLine());

                // 计算有效 CPU 核数,向上取整
                cores = (int) Math.ceil(quota / period);

            } else {
                // Cgroup 未限制 CPU，使用物理核数
                cores = Runtime.getRuntime().availableProcessors();
            }
        } catch (Exception e) {
            // 发生异常时使用物理核数
            cores = Runtime.getRuntime().availableProcessors();

            // 发生异常时 打印异常信息
            LOGGER.error("", e);
        } finally {
            if (br1 != null) {
                try {
                    br1.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            if (fr1 != null) {
                try {
                    fr1.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            if (br2 != null) {
                try {
                    br2.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            if (fr2 != null) {
                try {
                    fr2.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return cores;
    }
}
