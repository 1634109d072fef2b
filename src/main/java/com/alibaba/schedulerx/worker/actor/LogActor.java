/*
 * Handles three kinds of server log request: tail, read by line offset and read by character
 * offset. Each handler builds its response inside try. If that throws, it swaps in a failure
 * response carrying the exception message. It then sends exactly one reply to the sender from
 * finally. The actor keeps no state between messages and reads no log file.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;

import com.alibaba.schedulerx.common.domain.LogReadResult;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.protocol.Server.ServerReadLogCharsRequest;
import com.alibaba.schedulerx.protocol.Server.ServerReadLogCharsResponse;
import com.alibaba.schedulerx.protocol.Server.ServerReadLogRequest;
import com.alibaba.schedulerx.protocol.Server.ServerReadLogResponse;
import com.alibaba.schedulerx.protocol.Server.ServerTailLogRequest;
import com.alibaba.schedulerx.protocol.Server.ServerTailLogResponse;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.google.common.collect.Lists;

import java.util.List;

import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Every log read is answered with a fixed placeholder instead of real log content.
 */
@Deprecated
public class LogActor extends UntypedActor {

    private static final Logger LOGGER = LogFactory.getLogger(LogActor.class);

    @Override
    public void onReceive(Object obj) throws Throwable {
        // Other message types are dropped without a reply, so a sender that asked with one gets no
        // answer.
        if (obj instanceof ServerTailLogRequest) {
            handleTailLog((ServerTailLogRequest) obj);
        } else if (obj instanceof ServerReadLogRequest) {
            handleReadLog((ServerReadLogRequest) obj);
        } else if (obj instanceof ServerReadLogCharsRequest) {
            handleReadLogChars((ServerReadLogCharsRequest) obj);
        }
    }

    /**
     * Always succeeds and returns the single line "not support".
     */
    private void handleTailLog(ServerTailLogRequest request) {
        // Starts as null and is assigned in either try or catch before finally sends it.
        ServerTailLogResponse response = null;
        try {
            List<String> lines = Lists.newArrayList("not support");
            response = ServerTailLogResponse.newBuilder()
                    .setSuccess(true)
                    .addAllLine(lines)
                    .build();
        } catch (Throwable e) {
            // Logged with an empty message, so only the stack trace identifies the failure.
            LOGGER.error("", e);
            response = ServerTailLogResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            // Runs on both the success and the failure path, so each tail request gets one reply.
            getSender().tell(response, getSelf());
        }
    }

    /**
     * Unlike tail, the reply carries an offset and an end flag that a caller would use to page
     * through lines.
     */
    private void handleReadLog(ServerReadLogRequest request) {
        ServerReadLogResponse response = null;
        try {
            // The offset moves forward by the one placeholder line, so a request offset of 10
            // gives 11. isEnd is false because the list is never empty.
            List<String> lines = Lists.newArrayList("not support");
            response = ServerReadLogResponse.newBuilder()
                    .setSuccess(true)
                    .addAllLine(lines)
                    .setOffset(request.getOffset() + lines.size())
                    .setIsEnd(lines.isEmpty())
                    .build();
        } catch (Throwable e) {
            LOGGER.error("", e);
            // A failure reply leaves offset and isEnd unset, so they keep the builder's defaults.
            response = ServerReadLogResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            getSender().tell(response, getSelf());
        }

    }

    /**
     * Addresses the log by character position rather than by line.
     */
    private void handleReadLogChars(ServerReadLogCharsRequest request) {
        ServerReadLogCharsResponse response = null;
        try {
            // Returns the placeholder text with offset 0 and isEnd true, whatever position was
            // requested.
            LogReadResult logResult = new LogReadResult(true, "not support", 0L);
            // Every field is copied from the LogReadResult, so the reply mirrors its text, offset
            // and end flag.
            response = ServerReadLogCharsResponse.newBuilder()
                    .setSuccess(true)
                    .setLog(logResult.getLog())
                    .setOffset(logResult.getOffset())
                    .setIsEnd(logResult.isEnd())
                    .build();
        } catch (Throwable e) {
            LOGGER.error("", e);
            response = ServerReadLogCharsResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            // As in the other handlers, finally ensures one reply whether or not building the
            // response threw.
            getSender().tell(response, getSelf());
        }

    }
}
