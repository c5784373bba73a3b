/*
 * Keeps the job identity and a registry of connected task managers, which concrete task manager
 * selection strategies share. setParams has to run before getJobName or getJobGraph, because both
 * read the runner and name that it stores. Subclasses then read jobId, args and taskMgrs directly.
 */
package com.galnotia.platform.runtime;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.api.common.JobID;
import org.apache.flink.runtime.instance.InstanceID;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobmaster.JobManagerRunner;
import org.apache.flink.runtime.resourcemanager.registration.TaskExecutorConnection;
import org.apache.flink.runtime.taskexecutor.SlotReport;

public abstract class AbstractTaskManagerSelectionStrategy implements TaskManagerSelectionStrategy
{
    protected String jobName;
    protected JobManagerRunner runner;
    protected JobID jobId;
    protected String[] args;
    /**
     * Keyed by instance ID, so adding the same task manager again replaces its connection instead
     * of duplicating it; removal by an unknown ID leaves the map unchanged.
     */
    protected Map<InstanceID, TaskExecutorConnection> taskMgrs = new HashMap<>();

    @Override
    public void setParams(JobManagerRunner runner, String[] args)
    {
        this.runner = runner;
        this.jobName = runner.getJobGraph().getName();
        this.jobId = runner.getJobGraph().getJobID();
        this.args = args;
    }

    @Override
    public String getJobName()
    {
        return jobName;
    }

    @Override
    public JobGraph getJobGraph()
    {
        return runner.getJobGraph();
    }

    @Override
    public void taskManagerAdded(TaskExecutorConnection taskExecutorConnection, SlotReport initialSlotReport)
    {
        taskMgrs.put(taskExecutorConnection.getInstanceID(), taskExecutorConnection);
    }

    @Override
    public void taskManagerRemoved(InstanceID taskMgrInstanceId)
    {
        taskMgrs.remove(taskMgrInstanceId);
    }
}
