/*
 * Cgroup v2 counterpart: cumulative CPU time comes from the usage_usec line of cpu.stat, and the
 * core limit from the two fields of cpu.max, both under a configurable prefix that defaults to the
 * unified hierarchy root. Construction throws when cpu.stat is absent. Otherwise it records a
 * baseline and schedules getCpuUsagePercent every 5 seconds on one thread, so every usage value
 * spans the time since the previous call from the timer or any other caller.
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
 * Cgroup V2 指标实现
 */
public class CgroupV2Metrics implements CpuMetrics {

    private volatile long lastCpuTime = -1;
    private volatile long lastTotalTime = -1;
    private String cgroupPath;
    /**
     * DiscardPolicy silently drops the sampling task if the executor rejects it.
     */
    private ScheduledExecutorService ses = new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryBuilder().setNameFormat("Schedulerx-CgroupV2Metrics-thread").build(),
            new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Created during class initialization before LOGGER is assigned, so the getCpuTime call in the
     * constructor sees a null LOGGER, which is why that method checks it. If the constructor
     * throws, the failure reaches getInstance callers as an initialization error.
     */
    private static CgroupV2Metrics instance = new CgroupV2Metrics();

    private CgroupV2Metrics(){
        // The existence check below appends the file name by plain concatenation, so a configured
        // prefix needs a trailing separator.
        cgroupPath = ConfigUtil.getWorkerConfig().getString("cgroup.path.prefix","/sys/fs/cgroup/");


        File cpuStatFile = new File(cgroupPath + "cpu.stat");
        if (!cpuStatFile.exists()) {
            throw new RuntimeException("Cgroup V2 cpu.stat file not found: " + cpuStatFile.getAbsolutePath());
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

    public static CgroupV2Metrics getInstance() {
        return instance;
    }

    private static final Logger LOGGER = LogFactory.getLogger(CgroupV2Metrics.class);

    /**
     * 获取CPU指标，单位纳秒
     */
    @Override
    public long getCpuTime() {
        FileReader fr = null;
        BufferedReader br = null;
        long cpuTime = -1L;

        try {
            fr = new FileReader(Paths.get(cgroupPath, "cpu.stat").toFile());
            br = new BufferedReader(fr);
            String line;
            // Scans line by line for the usage_usec key; the trailing space keeps longer keys that
            // share the same start from matching. Example: usage_usec 1234 gives 1234
            // microseconds, stored as 1234000 ns. If no such line exists, or the number is bad,
            // the result stays -1.
            while ((line = br.readLine()) != null) {
                if (line.startsWith("usage_usec ")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        long usageUsec = Long.parseLong(parts[1]);
                        // 微秒转换为纳秒
                        cpuTime = usageUsec * 1000L;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            if (LOGGER != null) {
                LOGGER.warn("file not found: " + cgroupPath + "cpu.stat");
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
            // This is a ratio, not a percent: 1e9 ns of CPU over 5e9 ns of wall time gives 0.2. A
            // reading of 0 or -1 returns -1 without moving the baseline, so the next good sample
            // spans the longer interval.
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
        FileReader fr = null;
        BufferedReader br = null;
        int cores = -1;
        try {
            fr = new FileReader(Paths.get(cgroupPath, "cpu.max").toFile());
            br = new BufferedReader(fr);
            String line = br.readLine();

            // cpu.max 文件的内容格式为 "quota period"
            if (line != null && !line.trim().isEmpty()) {
                String[] parts = line.split("\\s+");
                if (parts.length >= 2) {
                    String quotaStr = parts[0];
                    // 如果是"max"，表示无限制
                    if ("max".equals(quotaStr)) {
                        cores = Runtime.getRuntime().availableProcessors();
                    } else {
                        float quota = Float.parseFloat(quotaStr);
                        float period = Float.parseFloat(parts[1]);
                        // 计算有效 CPU 核数
                        cores = (int) Math.ceil(quota / period);
                    }
                } else {
                    // 格式不符时使用物理核数
                    cores = Runtime.getRuntime().availableProcessors();
                }
            } else {
                // 内容为空时使用物理核数
                cores = Runtime.getRuntime().availableProcessors();
            }
        } catch (Exception e) {
            // 发生异常时使用物理核数
            cores = Runtime.getRuntime().availableProcessors();

            // 发生异常时 打印异常信息
            LOGGER.error("", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return cores;
    }
}
