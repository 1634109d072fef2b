package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.StreamType;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Drains one output stream of a shell job's process on its own thread, handing the lines to the
 * processor, and counts down the latch when the stream ends.
 */
public class ShellStreamProcessor extends Thread {

    private final ShellProcessor shellProcessor;
    private final InputStream inputStream;
    private final StreamType streamType;
    private final CountDownLatch countDownLatch;

    public ShellStreamProcessor(ShellProcessor shellProcessor, InputStream inputStream, StreamType streamType,
                                CountDownLatch countDownLatch) {
        this.shellProcessor = shellProcessor;
        this.inputStream = inputStream;
        this.streamType = streamType;
        this.countDownLatch = countDownLatch;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            if (streamType == StreamType.STD_OUT) {
                shellProcessor.processStdOutputStream(inputStream);
            } else {
                shellProcessor.processStdErrorStream(inputStream);
            }
        } finally {
            countDownLatch.countDown();
        }
    }
}
