/*
 * Persistent Akka actor that forwards four kinds of worker requests with at-least-once delivery.
 * Instance status reports and batch task status reports go to server routers found for the
 * request's group. Container batch reports go to the task master path carried in the request, and
 * destroy-container-pool requests go to the container router for the worker address. Each outgoing
 * copy carries the delivery id Akka assigns, and a successful response confirms that id. On an
 * unconfirmed warning, each pending message is confirmed and then resent once through this actor,
 * flagged so that a later warning drops it instead.
 */
package com.alibaba.schedulerx.worker.ha;

import akka.actor.ActorSelection;
import akka.japi.Function;
import akka.persistence.AtLeastOnceDelivery;
import akka.persistence.SnapshotOffer;
import akka.persistence.UntypedPersistentActorWithAtLeastOnceDelivery;

import com.alibaba.schedulerx.common.util.ReflectionUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.util.ActorPathUtil;

import java.util.List;

import com.alibaba.schedulerx.worker.log.Logger;

public class AtLeastOnceDeliveryActor extends UntypedPersistentActorWithAtLeastOnceDelivery {
    private int id = 0;

    private static final Logger LOGGER = LogFactory.getLogger(AtLeastOnceDeliveryActor.class);

    public AtLeastOnceDeliveryActor(int id) {
        this.id = id;
    }

    /**
     * The id given to the constructor keeps separate journals apart; two actors built with the
     * same id share one persistence id.
     */
    @Override public String persistenceId() {
        return "persistence-id-" + id;
    }

    @Override public void onReceiveRecover(Object obj) throws Throwable {
    }

    @Override
    public void onReceiveCommand(Object obj) throws Throwable {
        // Requests start deliveries and the matching responses end them; each branch tests a
        // distinct message type, so their order does not change which branch runs.
        if (obj instanceof Worker.WorkerReportJobInstanceStatusRequest) {
            handleReportInstanceStatusEvent((Worker.WorkerReportJobInstanceStatusRequest)obj);
        } else if (obj instanceof Worker.WorkerBatchReportTaskStatuesRequest) {
            handleBatchReportTaskStatues((Worker.WorkerBatchReportTaskStatuesRequest)obj);
        } else if (obj instanceof Worker.ContainerBatchReportTaskStatuesRequest) {
            handleContainerBatchStatus((Worker.ContainerBatchReportTaskStatuesRequest)obj);
        } else if (obj instanceof Worker.MasterDestroyContainerPoolRequest) {
            handleDestroyContainerPool((Worker.MasterDestroyContainerPoolRequest)obj);
        } else if (obj instanceof Worker.WorkerReportJobInstanceStatusResponse) {
            Worker.WorkerReportJobInstanceStatusResponse response = (Worker.WorkerReportJobInstanceStatusResponse)obj;
            if (response.getSuccess()) {
                // Confirms the id the receiver echoed back; Akka ignores an id that is unknown or
                // already confirmed.
                confirmDelivery(response.getDeliveryId());
            } else {
                // A failed response leaves the delivery unconfirmed, so Akka keeps redelivering it
                // until it is confirmed or an unconfirmed warning is raised.
                LOGGER.error("WorkerReportJobInstanceStatus not success, reason:{}", response.getMessage());
            }
        } else if (obj instanceof Worker.WorkerBatchReportTaskStatuesResponse) {
            Worker.WorkerBatchReportTaskStatuesResponse response = (Worker.WorkerBatchReportTaskStatuesResponse)obj;
            if (response.getSuccess()) {
                confirmDelivery(response.getDeliveryId());
            } else {
                LOGGER.error("WorkerBatchReportTaskStatues not success, reason:{}", response.getMessage());
            }
        } else if (obj instanceof Worker.ContainerBatchReportTaskStatuesResponse) {
            Worker.ContainerBatchReportTaskStatuesResponse response = (Worker.ContainerBatchReportTaskStatuesResponse)obj;
            if (response.getSuccess()) {
                confirmDelivery(response.getDeliveryId());
            } else {
                LOGGER.error("ContainerBatchReportTaskStatues not success, reason:{}", response.getMessage());
            }
        } else if (obj instanceof Worker.MasterDestroyContainerPoolResponse) {
            Worker.MasterDestroyContainerPoolResponse response = (Worker.MasterDestroyContainerPoolResponse)obj;
            if (response.getSuccess()) {
                confirmDelivery(response.getDeliveryId());
            } else {
                LOGGER.error("MasterDestroyContainerPool not success, reason:{}", response.getMessage());
            }
        } else if (obj instanceof AtLeastOnceDelivery.UnconfirmedWarning) {
            try {
                List<AtLeastOnceDelivery.UnconfirmedDelivery> list = ((AtLeastOnceDelivery.UnconfirmedWarning)obj).getUnconfirmedDeliveries();
                for (AtLeastOnceDelivery.UnconfirmedDelivery unconfirmedDelivery : list) {
                    Object unConfirmedMsg = unconfirmedDelivery.getMessage();
                    // Each of the four request types is rebuilt with a delivery id before sending,
                    // so the id is read reflectively rather than through a cast for each type.
                    long deliveryId = (Long) ReflectionUtil.invokeMethod(unConfirmedMsg, "getDeliveryId");
                    // Confirming first stops Akka redelivering this copy; the resend below starts
                    // a new delivery with a fresh id.
                    confirmDelivery(deliveryId);
                    unConfirmRetry(unConfirmedMsg);
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        } else if (obj instanceof SnapshotOffer) {
            AtLeastOnceDelivery.AtLeastOnceDeliverySnapshot snapshot = (AtLeastOnceDelivery.AtLeastOnceDeliverySnapshot)((SnapshotOffer)obj).snapshot();
            // Replaces the actor's unconfirmed delivery state with the one saved in the snapshot.
            setDeliverySnapshot(snapshot);
        }
    }

    private void handleReportInstanceStatusEvent(
        final Worker.WorkerReportJobInstanceStatusRequest request) {
        // The router is looked up by the request's group id, so each group reports to its own
        // servers.
        ActorSelection serverSelection = ServerDiscoveryFactory.getDiscovery(request.getGroupId()).getInstanceStatusRouter();
        // deliver calls apply with the id it allocates; the request is rebuilt with that id so the
        // response can echo it back for confirmation.
        deliver(serverSelection, new Function<Long, Object>() {
            public Object apply(Long deliveryId) {
                return request.toBuilder().setDeliveryId(deliveryId).build();
            }
        });
        LOGGER.info("report jobInstance={}, status={} to server={}", request.getJobInstanceId(), request.getStatus(), serverSelection);
    }

    private void handleBatchReportTaskStatues(final Worker.WorkerBatchReportTaskStatuesRequest request) {
        ActorSelection serverSelection = ServerDiscoveryFactory.getDiscovery(request.getGroupId()).getTaskStatusRouter();
        deliver(serverSelection, new Function<Long, Object>() {
            public Object apply(Long deliveryId) {
                return request.toBuilder().setDeliveryId(deliveryId).build();
            }
        });
        LOGGER.debug("batch report task statues jobInstanceId={} to server={}", request.getJobInstanceId(), serverSelection);
    }

    private void handleContainerBatchStatus(final Worker.ContainerBatchReportTaskStatuesRequest request) {
        // The target path comes from the request itself rather than from server discovery.
        ActorSelection taskMasterSelection = getContext().actorSelection(request.getTaskMasterAkkaPath());
        deliver(taskMasterSelection, new Function<Long, Object>() {
            public Object apply(Long deliveryId) {
                return request.toBuilder().setDeliveryId(deliveryId).build();
            }
        });
    }

    private void handleDestroyContainerPool(final Worker.MasterDestroyContainerPoolRequest request) {
        // The container router path is derived from the worker id and address carried in the
        // request.
        ActorSelection selection = getContext().actorSelection(ActorPathUtil.getContainerRouterPath(request.getWorkerIdAddr()));
        deliver(selection, new Function<Long, Object>() {
            public Object apply(Long deliveryId) {
                return request.toBuilder().setDeliveryId(deliveryId).build();
            }
        });
    }

    /**
     * Re-sends an unconfirmed request once; the resent copy is flagged so it is not retried again.
     */
    private void unConfirmRetry(Object msg) {
        if (msg instanceof Worker.ContainerBatchReportTaskStatuesRequest) {
            Worker.ContainerBatchReportTaskStatuesRequest request = (Worker.ContainerBatchReportTaskStatuesRequest)msg;
            // Resends only when the flag is absent or false. For example, a first warning resends
            // a copy flagged true; if that copy also goes unconfirmed, the next warning confirms
            // it and this check drops it.
            if (!request.hasAlreadyUnConfirmRetry() || !request.getAlreadyUnConfirmRetry()) {
                request = request.toBuilder().setAlreadyUnConfirmRetry(true).build();
                // Sent with no sender; the copy comes back through onReceiveCommand as a new
                // request and is delivered under a new delivery id.
                getSelf().tell(request, null);
                LOGGER.info("jobInstanceId={}, ContainerBatchReportTaskStatuesRequest unconfirm retry", request.getJobInstanceId());
            }
        } else if (msg instanceof Worker.MasterDestroyContainerPoolRequest) {
            Worker.MasterDestroyContainerPoolRequest request = (Worker.MasterDestroyContainerPoolRequest)msg;
            if (!request.hasAlreadyUnConfirmRetry() || !request.getAlreadyUnConfirmRetry()) {
                request = request.toBuilder().setAlreadyUnConfirmRetry(true).build();
                getSelf().tell(request, null);
                LOGGER.info("jobInstanceId={}, MasterDestroyContainerPoolRequest unconfirm retry", request.getJobInstanceId());
            }
        } else if (msg instanceof Worker.WorkerBatchReportTaskStatuesRequest) {
            Worker.WorkerBatchReportTaskStatuesRequest request = (Worker.WorkerBatchReportTaskStatuesRequest)msg;
            if (!request.hasAlreadyUnConfirmRetry() || !request.getAlreadyUnConfirmRetry()) {
                request = request.toBuilder().setAlreadyUnConfirmRetry(true).build();
                getSelf().tell(request, null);
                LOGGER.info("jobInstanceId={}, WorkerBatchReportTaskStatuesRequest unconfirm retry", request.getJobInstanceId());
            }
        } else if (msg instanceof Worker.WorkerReportJobInstanceStatusRequest) {
            Worker.WorkerReportJobInstanceStatusRequest request = (Worker.WorkerReportJobInstanceStatusRequest)msg;
            if (!request.hasAlreadyUnConfirmRetry() || !request.getAlreadyUnConfirmRetry()) {
                request = request.toBuilder().setAlreadyUnConfirmRetry(true).build();
                getSelf().tell(request, null);
                LOGGER.info("jobInstanceId={}, WorkerReportJobInstanceStatusRequest unconfirm retry", request.getJobInstanceId());
            }
        }
    }
}
