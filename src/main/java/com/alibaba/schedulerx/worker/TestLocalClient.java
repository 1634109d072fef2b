/*
 * Configures one worker with a server address, group, app key and batch work turned off, then
 * initializes it.
 */
package com.alibaba.schedulerx.worker;

public class TestLocalClient {
    public static void main(String[] args) throws Exception {
        SchedulerxWorker schedulerxWorker = new SchedulerxWorker();
        // A loopback host and port, so the server must run on this same machine.
        schedulerxWorker.setDomainName("127.0.0.1:8080");
        schedulerxWorker.setGroupId("dts-all-ddd");
        schedulerxWorker.setAppKey("YOUR_APP_KEY");
        schedulerxWorker.setEnableBatchWork(false);
        schedulerxWorker.init();
    }
}
