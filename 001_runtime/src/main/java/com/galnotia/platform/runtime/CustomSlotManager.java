/*
 * Extends Flink's slot manager so that jobs with a TaskManagerSelectionStrategy choose their own
 * slots. It reads the base class's slot, free-slot and pending-request maps through reflection and
 * shares them live with it. Slots and requests are matched through the job's strategy. Every
 * strategy hears when task managers join or leave, and the owning job's strategy hears when one of
 * its slots is freed or lost. Jobs without a strategy keep the base matching.
 */
package com.galnotia.platform.runtime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.runtime.clusterframework.types.AllocationID;
import org.apache.flink.runtime.clusterframework.types.ResourceProfile;
import org.apache.flink.runtime.clusterframework.types.SlotID;
import org.apache.flink.runtime.clusterframework.types.TaskManagerSlot;
import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.instance.InstanceID;
import org.apache.flink.runtime.resourcemanager.SlotRequest;
import org.apache.flink.runtime.resourcemanager.registration.TaskExecutorConnection;
import org.apache.flink.runtime.resourcemanager.slotmanager.PendingSlotRequest;
import org.apache.flink.runtime.resourcemanager.slotmanager.SlotManager;
import org.apache.flink.runtime.resourcemanager.slotmanager.SlotManagerException;
import org.apache.flink.runtime.taskexecutor.SlotReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slot manager that joins the TaskManagerSelectionStrategy of each job into slot matching.
 * A job with a strategy gets the slots its strategy picks or accepts, other jobs get Flink's default matching.
 */
public class CustomSlotManager extends SlotManager {
    private static Logger logger = LoggerFactory.getLogger(CustomSlotManager.class);

    /**
     * These are the same map objects the base class mutates, so they always show its current
     * state.
     */
    private final Map<SlotID, TaskManagerSlot> slots;
    private final Map<SlotID, TaskManagerSlot> freeSlots;
    private final Map<AllocationID, PendingSlotRequest> pendingSlotRequests;

    // job of the slot request being registered, read by findMatchingSlot
    private JobID requestingJob;

    public CustomSlotManager(ScheduledExecutor scheduledExecutor, Time taskManagerRequestTimeout, Time slotRequestTimeout, Time taskManagerTimeout) {
        super(scheduledExecutor, taskManagerRequestTimeout, slotRequestTimeout, taskManagerTimeout);
        this.slots = field("slots");
        this.freeSlots = field("freeSlots");
        this.pendingSlotRequests = field("pendingSlotRequests");
    }

    /**
     * Reads a private field of SlotManager by name. It must run after the super constructor has
     * created the maps, and a renamed field throws IllegalStateException at construction.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field field = SlotManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SlotManager has no field " + name, e);
        }
    }

    /**
     * A null job id means no strategy.
     */
    private static TaskManagerSelectionStrategy getStrategy(JobID jobId) {
        return jobId == null ? null : JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId);
    }

    private static Collection<TaskManagerSelectionStrategy> strategies() {
        return JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.strategies.values();
    }

    /**
     * findMatchingSlot receives only a resource profile, so the requesting job is kept in a field
     * for the length of the base call. It is cleared in finally, even on a throw, so matching
     * outside a request uses no strategy.
     */
    @Override
    public boolean registerSlotRequest(SlotRequest slotRequest) throws SlotManagerException {
        requestingJob = slotRequest.getJobId();
        try {
            return super.registerSlotRequest(slotRequest);
        } finally {
            requestingJob = null;
        }
    }

    @Override
    protected TaskManagerSlot findMatchingSlot(ResourceProfile requestResourceProfile) {
        TaskManagerSelectionStrategy strategy = getStrategy(requestingJob);
        if (strategy == null) {
            return super.findMatchingSlot(requestResourceProfile);
        }
        // The strategy picks from the free slots and all slots without checking the request's
        // resource profile; null means no slot is given.
        TaskManagerSlot slot = strategy.findTaskSlot(freeSlots, slots);
        logger.info("Job " + strategy.getJobName() + " gets slot " + (slot == null ? null : slot.getSlotId()));
        return slot;
    }

    @Override
    protected PendingSlotRequest findMatchingRequest(ResourceProfile slotResourceProfile) {
        // the slot being handed out is the free one that is not in freeSlots yet
        TaskManagerSlot candidate = null;
        for (TaskManagerSlot slot : slots.values()) {
            if (slot.getState() == TaskManagerSlot.State.FREE && !freeSlots.containsKey(slot.getSlotId())) {
                candidate = slot;
                break;
            }
        }
        // Requests are tried in map order. A job without a strategy takes the first
        // profile-matching request. A strategy job wins only if a candidate was found and its
        // strategy accepts that candidate; otherwise the next request is tried.
        for (PendingSlotRequest request : pendingSlotRequests.values()) {
            if (request.isAssigned() || !slotResourceProfile.isMatching(request.getResourceProfile())) {
                continue;
            }
            TaskManagerSelectionStrategy strategy = getStrategy(request.getJobId());
            if (strategy == null || (candidate != null && strategy.accept(candidate, slots))) {
                return request;
            }
        }
        // No pending request takes this slot.
        return null;
    }

    @Override
    public void registerTaskManager(TaskExecutorConnection taskExecutorConnection, SlotReport initialSlotReport) {
        // Strategies are told only after the base class has registered the new task manager's
        // slots.
        super.registerTaskManager(taskExecutorConnection, initialSlotReport);
        for (TaskManagerSelectionStrategy strategy : strategies()) {
            strategy.taskManagerAdded(taskExecutorConnection, initialSlotReport);
        }
    }

    @Override
    public boolean unregisterTaskManager(InstanceID instanceId) {
        // strategies see the leaving task manager with the slots it still holds
        for (TaskManagerSelectionStrategy strategy : strategies()) {
            strategy.taskManagerRemoved(instanceId);
        }
        // The slots are collected first, then reported one by one to their jobs' strategies before
        // the base unregister runs.
        List<TaskManagerSlot> removed = new ArrayList<>();
        for (TaskManagerSlot slot : slots.values()) {
            if (instanceId.equals(slot.getInstanceId())) {
                removed.add(slot);
            }
        }
        for (TaskManagerSlot slot : removed) {
            slotRemoved(slot);
        }
        return super.unregisterTaskManager(instanceId);
    }

    @Override
    public void freeSlot(SlotID slotId, AllocationID allocationId) {
        // The strategy is looked up from the slot's job before the base class frees the slot.
        TaskManagerSlot slot = slots.get(slotId);
        if (slot != null) {
            slotRemoved(slot);
        }
        super.freeSlot(slotId, allocationId);
    }

    private void slotRemoved(TaskManagerSlot slot) {
        TaskManagerSelectionStrategy strategy = getStrategy(slot.getJobId());
        if (strategy != null) {
            strategy.taskSlotRemoved(slot);
        }
    }
}
