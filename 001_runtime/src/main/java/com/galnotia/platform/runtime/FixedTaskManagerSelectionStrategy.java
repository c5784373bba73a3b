/*
 * Limits slot choice for one job to task managers whose lowercased gateway address contains one of
 * the configured substrings, and spreads the job's slots by preferring the least-loaded of them.
 * Both accept and findTaskSlot first rebuild per-instance occupancy counts from the full slot map,
 * then sort them in a TreeSet by count and address, so the first entry is the least loaded. The
 * occupancy map persists across calls and is shared with the removal callbacks. Losing a task
 * manager that held slots of this job starts a background thread that asks the job master to
 * rescale the job down by one.
 */
package com.galnotia.platform.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.api.common.time.Time;
import org.apache.flink.runtime.clusterframework.types.SlotID;
import org.apache.flink.runtime.clusterframework.types.TaskManagerSlot;
import org.apache.flink.runtime.instance.InstanceID;
import org.apache.flink.runtime.jobmaster.JobManagerRunner;
import org.apache.flink.runtime.jobmaster.JobMasterGateway;
import org.apache.flink.runtime.jobmaster.RescalingBehaviour;
import org.apache.flink.runtime.resourcemanager.registration.TaskExecutorConnection;
import org.apache.flink.runtime.taskexecutor.SlotReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task manager selection strategy which allocates a job's tasks to the task managers
 * whose addresses match the patterns given in the arguments.
 *
 * Each argument may hold several patterns separated by '|'.
 *
 */
public class FixedTaskManagerSelectionStrategy extends AbstractTaskManagerSelectionStrategy
{
    private static Logger logger = LoggerFactory.getLogger(FixedTaskManagerSelectionStrategy.class);
    private Set<String> allowedTaskMgrs = new HashSet<>();
    /**
     * Per-instance load of this job; entries are created in computeOccupancyMap and leave only in
     * taskManagerRemoved, so counts carry over between calls.
     */
    private Map<InstanceID, TaskMgrOccupancy> occupancyMap = new ConcurrentHashMap<>();

    @Override
    public void setParams(JobManagerRunner jobRunner, String[] args)
    {
        super.setParams(jobRunner, args);

        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++)
            {
                // Patterns are lowercased because every address they are matched against is
                // lowercased too; for example the argument HostA|HostB yields the patterns hosta
                // and hostb.
                String id = args[i].toLowerCase();
                String patterns[] = id.split("\\|");
                for (int j=0; j<patterns.length; j++) {
                    allowedTaskMgrs.add(patterns[j]);
                }
            }
        }
    }

    @Override
    public boolean accept(TaskManagerSlot slot, Map<SlotID, TaskManagerSlot> slots)
    {
        String taskMgrId = slot.getTaskManagerConnection().getTaskExecutorGateway().getAddress().toLowerCase();

        // A slot is accepted only on an allowed task manager, and only if that task manager is
        // currently the least loaded, with ties broken by address order.
        if (isTaskMgrAllowed(taskMgrId)) {
            TreeSet<TaskMgrOccupancy> occupancies = new TreeSet<TaskMgrOccupancy>();
            computeOccupancyMap(slots);
            occupancies.addAll(occupancyMap.values());

            logger.info("Current occupancies in accept:"+occupancies);
            // For example, occupancies hosta:2 and hostb:1 put hostb first, so only a slot on
            // hostb is accepted here.
            TaskMgrOccupancy val = occupancies.first();
            if (val.id.equals(taskMgrId)) {
                val.addSlot(slot);
                return true;
            }
            else {
                // A slot whose task manager is not first is still accepted when the set holds a
                // single entry.
                if (occupancies.size() > 1) {
                    return false;
                }
                val.addSlot(slot);
                return true;
            }
        }
        return false;
    }

    @Override
    public TaskManagerSlot findTaskSlot(Map<SlotID, TaskManagerSlot> freeSlots, Map<SlotID, TaskManagerSlot> slots)
    {
        // Groups free slots by lowercased address, so the walk below can look them up for each
        // occupancy entry.
        Map<String, List<TaskManagerSlot>> freeTaskMgrSlots = new HashMap<>();

        Iterator<Map.Entry<SlotID, TaskManagerSlot>> iterator = freeSlots.entrySet().iterator();
        while (iterator.hasNext())
        {
            TaskManagerSlot taskManagerSlot = iterator.next().getValue();
            String taskMgrId = taskManagerSlot.getTaskManagerConnection().getTaskExecutorGateway().getAddress().toLowerCase();
            List<TaskManagerSlot> taskSlots = freeTaskMgrSlots.get(taskMgrId);
            if (taskSlots == null) {
                taskSlots = new ArrayList<>();
                freeTaskMgrSlots.put(taskMgrId, taskSlots);
            }
            taskSlots.add(taskManagerSlot);
        }

        Set<TaskMgrOccupancy> occupancies = new TreeSet<TaskMgrOccupancy>();
        computeOccupancyMap(slots);
        occupancies.addAll(occupancyMap.values());

        logger.info("Current occupancies in findTaskSlot:"+occupancies);
        // Walks task managers from least to most loaded and takes the first slot still in FREE
        // state. It records the slot in that occupancy and removes it from the caller's freeSlots.
        // Free slots on task managers outside the allowed set never get an entry, so they are
        // never chosen, and null means no allowed task manager had one.
        for (TaskMgrOccupancy val : occupancies) {
            List<TaskManagerSlot> taskMgrSlots = freeTaskMgrSlots.get(val.id);
            if (taskMgrSlots == null) continue;
            for (TaskManagerSlot slot: taskMgrSlots) {
                if (slot.getState() == TaskManagerSlot.State.FREE) {
                    val.addSlot(slot);
                    freeSlots.remove(slot.getSlotId());
                    logger.info("Task Occupancies:"+occupancies);
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Creates a zero-count entry for each allowed task manager seen in slots and adds every slot
     * allocated to this job. addSlot ignores slot IDs it already holds, so running this on every
     * call does not inflate the counts.
     */
    private void computeOccupancyMap(Map<SlotID, TaskManagerSlot> slots) {
        Iterator<Map.Entry<SlotID, TaskManagerSlot>> itr = slots.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<SlotID, TaskManagerSlot> entry = itr.next();
            TaskManagerSlot slot = entry.getValue();
            InstanceID taskInstId = slot.getTaskManagerConnection().getInstanceID();
            String id = slot.getTaskManagerConnection().getTaskExecutorGateway().getAddress().toLowerCase();

            if (isTaskMgrAllowed(id)) {
                TaskMgrOccupancy occupancy = occupancyMap.get(taskInstId);
                if (occupancy == null) {
                    occupancy = new TaskMgrOccupancy(id, 0);
                    occupancyMap.put(taskInstId, occupancy);
                }

                // jobId is set in setParams, which must have run before this comparison.
                if (slot.getJobId() != null && slot.getAllocationId() != null && jobId.equals(slot.getJobId())) {
                    occupancy.addSlot(slot);
                }
            }
        }
    }

    // With no configured patterns every task manager is allowed.
    private boolean isTaskMgrAllowed(String taskMgrId) {
        if (allowedTaskMgrs.size() == 0) {
            return true;
        }

        Iterator<String> itr = allowedTaskMgrs.iterator();
        while (itr.hasNext()) {
            String allowedTaskMgr = itr.next();
            // The match is by substring, so the pattern host1 also admits host10.
            if (taskMgrId.contains(allowedTaskMgr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void taskManagerRemoved(InstanceID taskMgrInstanceId)
    {
        super.taskManagerRemoved(taskMgrInstanceId);
        // A rescale by -1 starts only if the removed task manager held slots of this job; it runs
        // on a new thread, so this callback does not wait on the job master.
        TaskMgrOccupancy occupancy = occupancyMap.remove(taskMgrInstanceId);
        if (occupancy != null && occupancy.count > 0) {
            rebalance(-1);
        }

        logger.info("Task manager removed:"+occupancyMap);
    }

    @Override
    public void taskManagerAdded(TaskExecutorConnection taskExecutorConnection, SlotReport initialSlotReport)
    {
        // No occupancy entry is created here; one appears once the task manager's slots show up in
        // computeOccupancyMap.
        super.taskManagerAdded(taskExecutorConnection, initialSlotReport);
    }

    /**
     * Takes the average count per occupancy entry by integer division, raised to at least 1, and
     * records for each task manager above it how many slots exceed it. For example, counts 5, 1
     * and 0 give a total of 6 and an average of 2, so 3 slots are to migrate from the first.
     */
    private void rebalanceRequired(String taskId) {
        if (isTaskMgrAllowed(taskId)) {
            int totalOccupancy = 0;

            Iterator<Map.Entry<InstanceID, TaskMgrOccupancy>> itr = occupancyMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<InstanceID, TaskMgrOccupancy> entry = itr.next();
                totalOccupancy += entry.getValue().count;
            }

            int perTaskMgrCount = totalOccupancy/occupancyMap.size();
            if (perTaskMgrCount == 0) {
                perTaskMgrCount = 1;
            }

            if (perTaskMgrCount > 0) {
                Map<InstanceID, Integer> slotsToMigrate = new HashMap<>();
                itr = occupancyMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<InstanceID, TaskMgrOccupancy> entry = itr.next();
                    int currCount = entry.getValue().count;
                    if (currCount > perTaskMgrCount) {
                        int noofSlotsToRebalance = currCount - perTaskMgrCount;
                        slotsToMigrate.put(entry.getKey(), noofSlotsToRebalance);
                    }
                }
                if (slotsToMigrate.size() > 0) {
                    rebalance(slotsToMigrate);
                }
            }
        }
    }

    @Override
    public void taskSlotRemoved(TaskManagerSlot taskSlot)
    {
        // The count drops only if this slot ID had been recorded for the job; slots of other jobs
        // leave it unchanged.
        TaskMgrOccupancy occupancy = occupancyMap.get(taskSlot.getTaskManagerConnection().getInstanceID());
        if (occupancy != null) {
            occupancy.removeSlot(taskSlot);
        }
    }

    /**
     * Load record for one task manager: its lowercased address, the number of this job's slots,
     * and those slots by ID. Keying the slots by ID makes addSlot and removeSlot take effect at
     * most once per slot.
     */
    static final class TaskMgrOccupancy implements Comparable<TaskMgrOccupancy> {
        String id;
        int count;
        private Map<SlotID, TaskManagerSlot> assignedSlots = new ConcurrentHashMap<>();

        TaskMgrOccupancy(String id, int count) {
            this.id = id;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            TaskMgrOccupancy other = (TaskMgrOccupancy)o;
            if (id.equals(other.id) && count == other.count) {
                return true;
            }
            return false;
        }

        @Override
        public int compareTo(TaskMgrOccupancy o) {
            // Orders by count, then by address, so a TreeSet puts the least-loaded entry first;
            // for example a:1, b:1 and c:0 sort as c, a, b.
            if (count == o.count) {
                return id.compareTo(o.id);
            }
            else {
                return (count < o.count) ? -1 : 1;
            }
        }

        void addSlot(TaskManagerSlot slot) {
            if (!assignedSlots.containsKey(slot.getSlotId())) {
                assignedSlots.put(slot.getSlotId(), slot);
                count ++;
            }
        }

        void removeSlot(TaskManagerSlot slot) {
            if (assignedSlots.containsKey(slot.getSlotId())) {
                assignedSlots.remove(slot.getSlotId());
                count --;
            }
        }

        /**
         * Returns the first slot in map iteration order and lowers count, or returns null when no
         * slot is assigned.
         */
        TaskManagerSlot removeSlot() {
            Iterator<Map.Entry<SlotID, TaskManagerSlot>> itr = assignedSlots.entrySet().iterator();
            if (itr.hasNext())
            {
                Map.Entry<SlotID, TaskManagerSlot> entry = itr.next();
                count--;
                return entry.getValue();
            }
            return null;
        }

        @Override
        public String toString() {
            return id+":"+count;
        }
    }

    private void rebalance(Map<InstanceID, Integer> slotsToMigrate)
    {
        // Each call starts a fresh thread, so the caller returns before the job master is
        // contacted.
        new Thread(new RebalanceTask(slotsToMigrate)).start();
    }

    private void rebalance(int scaleBy)
    {
        new Thread(new RebalanceTask(scaleBy)).start();
    }

    final class RebalanceTask implements Runnable {
        private int rescaleBy;
        private Map<InstanceID, Integer> slotsToMigrate;

        public RebalanceTask(Map<InstanceID, Integer> slotsToMigrate) {
            this.slotsToMigrate = slotsToMigrate;
        }

        public RebalanceTask(int rescaleBy) {
            this.rescaleBy = rescaleBy;
        }

        @Override
        public void run() {
            try {
                // Blocks on the leader gateway future, then requests the job graph's maximum
                // parallelism plus rescaleBy, with relaxed behaviour and a ten-second timeout. For
                // example, maximum parallelism 4 with rescaleBy -1 requests 3. Any exception is
                // only logged.
                JobMasterGateway jobMaster = runner.getLeaderGatewayFuture().get();

                int newVal = runner.getJobGraph().getMaximumParallelism() + rescaleBy;

                logger.info("Rescaling job:"+runner.getJobGraph().getName()+" to "+newVal);
                jobMaster.rescaleJob(newVal, RescalingBehaviour.RELAXED, Time.seconds(10));
            }
            catch (Exception e) {
                logger.error("Exception in rebalancing", e);
            }
        }
    }
}
