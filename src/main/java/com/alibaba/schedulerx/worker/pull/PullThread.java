/*
 * Pulls pages of container start requests for one job instance from a task master actor and feeds
 * them into a BlockingContainerQueue. Each round sends the job instance id, the current serialNum,
 * pageSize and this worker's address, then waits for the reply. On an empty page it sleeps 3
 * seconds; otherwise it keeps retrying queue.put for each request until it is accepted or the
 * thread is told to stop. A failed reply calls PullManager.stop, a timeout calls
 * PullManager.crash, and other errors are only logged. The loop ends only when stopRunning clears
 * the running flag.
 */
package com.alibaba.schedulerx.worker.pull;

import akka.actor.ActorSelection;
import akka.actor.Address;

import com.alibaba.schedulerx.protocol.Worker.MasterStartContainerRequest;
import com.alibaba.schedulerx.protocol.Worker.PullTaskFromMasterRequest;
import com.alibaba.schedulerx.protocol.Worker.PullTaskFromMasterResponse;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.List;
import java.util.concurrent.TimeoutException;

public class PullThread extends Thread {

    private final long jobInstanceId;
    private final int pageSize;
    private final BlockingContainerQueue queue;
    private final ActorSelection masterActorSelection;
    /**
     * Volatile so that a stopRunning call from another thread is seen by both the outer pull loop
     * and the inner put loop.
     */
    private volatile boolean running = true;
    private final String workerIdAddr;
    private static final Logger LOGGER = LogFactory.getLogger(
            PullThread.class);

    /**
     * Read fresh each time a request is built, so a setSerialNum call from another thread takes
     * effect on the next pull.
     */
    private volatile long serialNum;

    public PullThread(long jobInstanceId, long serialNum, int pageSize, String taskMasterAkkaPath,
            BlockingContainerQueue queue) {
        super("Schedulerx-PullThread-" + jobInstanceId);
        this.serialNum = serialNum;
        this.jobInstanceId = jobInstanceId;
        this.pageSize = pageSize;
        this.queue = queue;
        this.masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(taskMasterAkkaPath);
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        // Builds "system@host:port", for example system s, host h and port 7 give "s@h:7". The
        // Option get calls throw if the default address has no host or port.
        this.workerIdAddr = address.system() + "@" + address.host().get() + ":" + address.port().get();
    }

    @Override
    public void run() {
        while (running) {
            PullTaskFromMasterRequest request = PullTaskFromMasterRequest.newBuilder()
                    .setJobInstanceId(jobInstanceId)
                    .setSerialNum(serialNum)
                    .setPageSize(pageSize)
                    .setWorkerIdAddr(workerIdAddr)
                    .build();
            try {
                // Blocks for the reply with a timeout argument of 30; running out of time raises
                // TimeoutException, which is handled below.
                PullTaskFromMasterResponse response = (PullTaskFromMasterResponse) FutureUtils.awaitResult(masterActorSelection,
                        request, 30);

                if (response.getSuccess()) {
                    List<MasterStartContainerRequest> containerRequests = response.getRequestList();
                    if (containerRequests == null || containerRequests.isEmpty()) {
                        // Waits 3000 ms before the next pull so an idle master is not polled in a
                        // tight loop.
                        Thread.sleep(3000);
                        continue;
                    } else {
                        for (MasterStartContainerRequest containerRequest : containerRequests) {
                            boolean insertSuccess = false;
                            // Spins until put accepts the request. If running is cleared
                            // meanwhile, the rest of this page is not inserted.
                            while (running && !insertSuccess) {
                                insertSuccess = queue.put(containerRequest);
                            }
                        }
                    }
                } else {
                    LOGGER.error("pull container error, " + response.getMessage());
                    // This thread keeps looping after the stop call as long as running is still
                    // true.
                    PullManager.INSTANCE.stop(jobInstanceId);
                }
            } catch (TimeoutException e) {
                LOGGER.error("pull task timeout, stop PullManager");
                PullManager.INSTANCE.crash(jobInstanceId);
            } catch (Throwable e) {
                // Any other error is logged, and the loop immediately sends the next request.
                LOGGER.error("", e);
            }
        }
    }

    public void setSerialNum(long serialNum) {
        this.serialNum = serialNum;
    }

    public long getSerialNum() {
        return this.serialNum;
    }

    public void stopRunning() {
        this.running = false;
    }

}
