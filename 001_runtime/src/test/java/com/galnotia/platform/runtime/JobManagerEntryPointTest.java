/*
 * These tests share one session cluster that is started once, and JUnit runs them in name order,
 * a_ through e_. The affinity file maps job names to FixedTaskManagerSelectionStrategy with a list
 * of hosts. Each test submits a job with parallelism 2, then reads the free-slot counts of the two
 * task managers over REST to see where the slots went. cancel returns both hosts to 2 free slots
 * so the next test starts from an empty cluster. Test d shuts down the second task manager, so
 * test e must run after it and starts a replacement on the same host.
 */
package com.galnotia.platform.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.flink.api.common.JobID;
import org.apache.flink.runtime.taskexecutor.TaskManagerRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The session cluster with two task managers, 127.0.0.1 and 127.0.0.2, and the affinity of jobs to them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobManagerEntryPointTest {
    /**
     * Each affinity value is this class name, then ";", then the hosts, with "|" between
     * alternatives.
     */
    private static final String FIXED = FixedTaskManagerSelectionStrategy.class.getName();
    private static TestCluster cluster;
    private static TaskManagerRunner second;

    @BeforeClass
    public static void start() throws Exception {
        // a job restarts once when it loses a task manager, and fails when no slot comes for 20 s
        cluster = new TestCluster("cluster", 16123, 18081, "restart-strategy: fixed-delay\nrestart-strategy.fixed-delay.attempts: 1\n"
                + "restart-strategy.fixed-delay.delay: 1 s\nslot.request.timeout: 20000\n",
                "Test.pinned = " + FIXED + ";127.0.0.2\n"
                + "Jobs.Test.default = " + FIXED + ";127.0.0.1|127.0.0.2\n"
                + "Jobs.default = " + FIXED + ";127.0.0.1\n");
        // Every task manager gets 2 slots from taskmanager.numberOfTaskSlots, so 2 free slots
        // means it has registered and is empty.
        cluster.startTaskManager("127.0.0.1", 16125);
        // Kept so that test d can shut this host down while a pinned job holds its slots.
        second = cluster.startTaskManager("127.0.0.2", 16126);
        TestCluster.waitFor(() -> cluster.freeSlots("127.0.0.1") == 2 && cluster.freeSlots("127.0.0.2") == 2);
    }

    /** Waits until the task managers 127.0.0.1 and 127.0.0.2 have these free slots. */
    private static void placed(int freeFirst, int freeSecond) throws Exception {
        // freeSlots gives -1 for a host that is not registered, so this wait never succeeds for a
        // missing task manager.
        TestCluster.waitFor(() -> cluster.freeSlots("127.0.0.1") == freeFirst && cluster.freeSlots("127.0.0.2") == freeSecond);
    }

    /**
     * Cancels and then checks the cleanup; any exception from cancel is swallowed because the job
     * may have failed already.
     */
    private static void cancel(JobID jobId) throws Exception {
        try {
            cluster.client.cancel(jobId);
        } catch (Exception e) {
            // the job has failed already: nothing left to clean up
        }
        // The check runs right after cancel, with no waiting, so the factory's per-job strategy
        // must already be gone when cancel returns.
        assertNull(JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId));
        placed(2, 2);
    }

    @Test
    public void a_jobNamedInAffinityRunsOnMatchingTaskManagerAndCancelDropsStrategy() throws Exception {
        // submit returns only once the job is RUNNING, so the strategy is registered by now.
        JobID jobId = cluster.submit("Test.pinned", 2);
        assertTrue(JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId) instanceof FixedTaskManagerSelectionStrategy);
        placed(2, 0);
        cancel(jobId);
    }

    @Test
    public void b_namespaceDefaultSpreadsSlotsByOccupancy() throws Exception {
        JobID jobId = cluster.submit("Test.spread", 2);
        // (1, 1) means one slot on each host; both hosts start this test equally free.
        placed(1, 1);
        cancel(jobId);
    }

    @Test
    public void c_jobsDefaultAppliesToOtherNamespaces() throws Exception {
        JobID jobId = cluster.submit("Other.job", 2);
        assertNotNull(JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId));
        placed(0, 2);
        cancel(jobId);
    }

    @Test
    public void d_leavingTaskManagerRescalesOnlyTheJobsItHolds() throws Exception {
        // Collects the strategy's INFO log in memory so the test can check for the "Rescaling"
        // text.
        StringWriter log = new StringWriter();
        Logger logger = Logger.getLogger(FixedTaskManagerSelectionStrategy.class);
        logger.setLevel(Level.INFO);
        logger.addAppender(new WriterAppender(new SimpleLayout(), log));
        JobID jobId = cluster.submit("Test.pinned", 2);
        TaskManagerRunner other = cluster.startTaskManager("127.0.0.3", 16128);
        TestCluster.waitFor(() -> cluster.freeSlots("127.0.0.3") == 2);
        other.closeAsync().get();
        // -1 means the REST list has dropped the host; the 5 s heartbeat timeout bounds how long
        // this takes.
        TestCluster.waitFor(() -> cluster.freeSlots("127.0.0.3") == -1);
        // Gives a wrongly triggered rescale time to be logged before the negative check.
        Thread.sleep(2000);
        assertFalse(log.toString().contains("Rescaling"));
        second.closeAsync().get();
        TestCluster.waitFor(() -> log.toString().contains("Rescaling job:Test.pinned to 1"));
        // the restarted job fails without its task manager, and its strategy goes with it
        TestCluster.waitFor(() -> JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId) == null);
        // A second cancel, tolerant of the job having failed already.
        try {
            cluster.client.cancel(jobId);
        } catch (Exception e) {
            // the job has failed already: nothing left to clean up
        }
    }

    @Test
    public void e_pendingSlotRequestsWaitForAMatchingTaskManager() throws Exception {
        // The matching host registers 5 s after submission, well inside the 20 s
        // slot.request.timeout, so the pending slot requests must still be waiting.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                // A fresh RPC port and a new ResourceID make this a new task manager on the host
                // that test d closed.
                cluster.startTaskManager("127.0.0.2", 16127);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        cluster.submit("Test.pinned", 2);
        // The pinned job ends with both slots on the restarted 127.0.0.2.
        placed(2, 0);
    }
}
