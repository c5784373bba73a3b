package com.galnotia.platform.runtime;

import java.util.Map;

import org.apache.flink.runtime.clusterframework.types.SlotID;
import org.apache.flink.runtime.clusterframework.types.TaskManagerSlot;
import org.apache.flink.runtime.instance.InstanceID;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobmaster.JobManagerRunner;
import org.apache.flink.runtime.resourcemanager.registration.TaskExecutorConnection;
import org.apache.flink.runtime.taskexecutor.SlotReport;

/**
 * Decides which task manager slots a job may be deployed to. It is created per job by name from
 * the affinity properties and notified as task managers and slots come and go.
 */
public interface TaskManagerSelectionStrategy {
    public String getJobName();
    public JobGraph getJobGraph();
    /**
     * Called once after construction. params is null when the configured value has no semicolon.
     */
    public void setParams(JobManagerRunner runner, String[] params);

    /**
     * Find the task slot on which the job will be deployed
     * @return targeted task slot
     */
    public TaskManagerSlot findTaskSlot(Map<SlotID, TaskManagerSlot> allSlots, Map<SlotID, TaskManagerSlot> availableSlots);

    /**
     * Returns true if the job can be deployed in this task slot,false if it cannot be deployed
     * @return true if it can be deployed in a task slot, false if it cannot be deployed
     */
    public boolean accept(TaskManagerSlot candidateSlot, Map<SlotID, TaskManagerSlot> availableSlots);
    /**
     * Called when a task executor registers with its initial slot report.
     */
    void taskManagerAdded(final TaskExecutorConnection newTaskExecutor, final SlotReport slotReport);
    void taskManagerRemoved(InstanceID instanceId);
    public void taskSlotRemoved(TaskManagerSlot slot);
}
