/*
 * Keeps a concurrent map from worker address to WorkerLoad, created on demand by the setters and
 * by route. route scans the worker list round-robin from a shared index while holding this
 * instance's lock. A worker with no load entry yet is returned at once; otherwise the available
 * workers are collected. If none are available, it waits up to 15 seconds on this monitor and
 * scans again. From the collected workers it picks two distinct ones at random and returns the
 * better one.
 */
package com.alibaba.schedulerx.worker.route;

import com.alibaba.schedulerx.common.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.collections.CollectionUtils;
import com.alibaba.schedulerx.worker.metrics.WorkerLoad;
import com.alibaba.schedulerx.worker.metrics.WorkerLoadRegister;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks the one of greater weight (WorkerLoad.getWeight) of two random available workers,
 * avoiding the master's own address. Load reports come in through the WorkerLoadRegister setters.
 */
public class WorkerLoadRouter extends Router  implements WorkerLoadRegister {

    /**
     * Persists across route calls, so each scan starts where the previous one ended; it is read
     * and written only under synchronized(this).
     */
    private int index = 0;
    private final static Random r = new Random();
    protected Map<String, WorkerLoad> workerLoadMap = Maps.newConcurrentMap();

    @Override
    public void init(String strategyContent) {
    }

    @Override
    public String route(long appGroupId, long jobId, List<String> workerList, Map<String, List<String>> targetWorkerAddrsMap, long loopCount, String masterWorkerIdAddr) {
        int size = workerList.size();
        if (size == 0) {
            return null;
        }

        List<String> availableWorkers = Lists.newArrayList();
        synchronized (this) {
            // Repeats until at least one worker is available, so a call can block for several
            // 15-second waits.
            while (CollectionUtils.isEmpty(availableWorkers)) {
                // The list size is read again on each pass rather than reusing the earlier value.
                size = workerList.size();
                for (int i = 0; i < size; i++) {
                    // Repeated index++ can overflow past Integer.MAX_VALUE into a negative value,
                    // which would make index % size negative; resetting to 0 avoids that.
                    if (index < 0) {
                        index = 0;
                    }

                    // The index wraps by modulo, so index 7 with 3 workers gives position 1.
                    WorkerLoad workerLoad = workerLoadMap.get(workerList.get(index % size));
                    if (workerLoad == null) {
                        // Creates a default WorkerLoad so the worker is known next time. The
                        // worker is returned without an availability check, and index is not
                        // advanced.
                        getWorkLoad(workerList.get(index % size));
                        return workerList.get(index % size);
                    }

                    if (workerLoad.isAvailable()) {
                        availableWorkers.add(workerList.get(index % size));
                    }

                    index++;
                }
                try {
                    if (CollectionUtils.isEmpty(availableWorkers)) {
                        LOGGER.info("wait available worker. worker size:{}", workerList.size());
                        // wait must run inside the synchronized block; it releases the monitor for
                        // up to 15000 ms before the scan repeats.
                        wait(15 * 1000);
                    }
                } catch (InterruptedException e) {
                    // Interruption is rethrown as an unchecked exception, so the caller gets no
                    // route.
                    throw new RuntimeException(e);
                }
            }
        }

        String selected = null;
        if(availableWorkers.size() > 1) {
            int a = r.nextInt(availableWorkers.size());
            // b is drawn from one fewer slot and bumped past a when equal, so the two picks always
            // differ; for example, size 3 with a=1 and b=1 gives b=2.
            int b = r.nextInt(availableWorkers.size() - 1);
            if (b == a) {
                b = b + 1;
            }
            String workerA = availableWorkers.get(a);
            String workerB = availableWorkers.get(b);


            // If either pick is the master's own address, the other pick wins regardless of
            // weight.
            if (StringUtils.equals(workerA, masterWorkerIdAddr)) {
                selected = workerB;
            } else if (StringUtils.equals(workerB, masterWorkerIdAddr)) {
                selected = workerA;
            } else if (getWorkLoad(workerA).getWeight() > getWorkLoad(workerB).getWeight()) {
                selected = workerA;
            } else {
                selected = workerB;
            }
        }else{
            // With a single available worker it is returned, even if it is the master itself.
            selected = availableWorkers.get(0);
        }

        return selected;
    }

    @Override
    public void set(String workerAddr, WorkerLoad workerLoad) {
        // Replaces the whole entry, unlike the setters below, which change one field of an
        // existing or newly created entry.
        workerLoadMap.put(workerAddr, workerLoad);
    }

    @Override
    public void setAvailableSize(String workerAddr, Integer availableSize) {
        // Reports for a worker not seen before still create an entry, so they are kept.
        WorkerLoad workerLoad = getWorkLoad(workerAddr);
        workerLoad.setAvailableSize(availableSize);
    }

    @Override
    public void setRemainCpu(String workerAddr, Integer remainCpu) {
        WorkerLoad workerLoad = getWorkLoad(workerAddr);
        workerLoad.setRemainCpu(remainCpu);
    }

    @Override
    public void setRemainMemory(String workerAddr, Long remainMemory) {

        WorkerLoad workerLoad = getWorkLoad(workerAddr);
        workerLoad.setRemainMemory(remainMemory);
    }

    @Override
    public void setCost(String workerAddr, Long cost) {
        WorkerLoad workerLoad = getWorkLoad(workerAddr);
        workerLoad.setCost(cost);
    }

    /**
     * Double-checked creation under the map's lock, so concurrent callers for one address get the
     * same instance.
     */
    private WorkerLoad getWorkLoad(String workerAddr) {
        WorkerLoad workerLoad = workerLoadMap.get(workerAddr);
        if (workerLoad == null) {
            synchronized (workerLoadMap) {
                workerLoad = workerLoadMap.get(workerAddr);
                if (workerLoad == null) {
                    workerLoad = new WorkerLoad(workerAddr);
                    workerLoadMap.put(workerAddr, workerLoad);
                }
            }
        }
        return workerLoad;
    }

    @Override
    public void clear() {
        // Afterwards every worker is unknown, so the next route returns the first worker at the
        // current index.
        workerLoadMap.clear();
    }

    public static void main(String[] args) {
        Integer a = 10;
        Integer integer = a;
        // Unboxes, subtracts and reboxes, so this prints 9 while integer still refers to 10.
        a = a - 1;
        System.out.println(a);
    }
}
