package com.alibaba.schedulerx.worker.container;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.util.WorkerConfigUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 一个jobInstance一个线程池
 */
public class ThreadContainerPool extends ContainerPool {

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static ThreadContainerPool instance = new ThreadContainerPool();

    private ThreadContainerPool() {
    }

    public static ThreadContainerPool getInstance() {
        return instance;
    }

    private Map<Long, ExecutorService> threadPoolMap = Maps.newConcurrentMap();

    private ThreadLocal<JobContext> contextThreadLocal = new ThreadLocal<JobContext>();

    // 全局线程池
    private static boolean enableShareContainerPool = WorkerConfigUtil.isEnableShareContainerPool();
    /**
     * Built only when the shared container pool is on (thread.pool.mode "all", or without that
     * key share.container.pool true) and stays null otherwise; submit reads it only in that mode.
     * The queue holds at most 10 * 1024 = 10240 tasks, and beyond that execute throws
     * RejectedExecutionException.
     */
    private static ThreadPoolExecutor SHARED_THREAD_POOL;
    static {
        if (enableShareContainerPool) {
            int SHARED_THREAD_POOL_COUNT = ConfigUtil.getWorkerConfig().getInt("share.pool.size", 64);
            SHARED_THREAD_POOL = new ThreadPoolExecutor(SHARED_THREAD_POOL_COUNT, SHARED_THREAD_POOL_COUNT, 30L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(10 * 1024), new ThreadFactory() {
                        int index = 0;

                        @Override
                        public Thread newThread(Runnable runnable) {
                            return new Thread(runnable, "Schedulerx-Shared-Container-Thread-" + index++);
                        }
                    });
        }
    }

    @Override
    public void submit(long jobId, final long jobInstanceId, long taskId, final Container container,
            final int consumerSize) {
        if (!enableShareContainerPool) {
            // The lock of destroyByInstance covers the lookup, the creation and the execute, so
            // only one pool is made per jobInstanceId and a pool torn down meanwhile is neither
            // missed nor used. consumerSize is both core and max, and the queue is unbounded, so
            // at most consumerSize containers run at once.
            synchronized (this) {
                if (!threadPoolMap.containsKey(jobInstanceId)) {
                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(consumerSize, consumerSize, 30L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                                int index = 0;

                                @Override
                                public Thread newThread(Runnable runnable) {
                                    return new Thread(runnable,
                                            "Schedulerx-Container-Thread-" + jobInstanceId + "-" + index++);
                                }
                            });
                    threadPoolMap.put(jobInstanceId, threadPool);
                    // Lets even core threads exit after 30 s idle, so a finished instance's
                    // pool holds no threads.
                    threadPool.allowCoreThreadTimeOut(true);
                }
                // Every container must implement Runnable, or this cast throws ClassCastException.
                threadPoolMap.get(jobInstanceId).execute((Runnable) container);
            }
        } else {
            SHARED_THREAD_POOL.execute((Runnable) container);
        }
    }

    /**
     * Uses the same lock as pool creation, so creation and teardown never interleave. shutdownNow
     * interrupts running containers and drops queued ones. Returns true even when no pool existed;
     * the shared pool is never shut down here.
     */
    @Override
    public synchronized boolean destroyByInstance(long jobInstanceId) {
        if (threadPoolMap.containsKey(jobInstanceId)) {
            threadPoolMap.get(jobInstanceId).shutdownNow();
            threadPoolMap.remove(jobInstanceId);
        }
        return true;

    }

    /**
     * The shared pool, or null when the shared container pool is off.
     */
    public ThreadPoolExecutor getSharedThreadPool() {
        return SHARED_THREAD_POOL;
    }

    @Override
    public void setContext(JobContext jobContext) {
        // Context is per thread; pool threads are reused, so callers pair this with removeContext.
        this.contextThreadLocal.set(jobContext);
    }

    @Override
    public JobContext getContext() {
        return contextThreadLocal.get();
    }

    @Override
    public void removeContext() {
        this.contextThreadLocal.remove();
    }
}
