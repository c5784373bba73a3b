/*
 * Starts an embedded ZooKeeper server on port 12181, using a temporary directory for both data and
 * log. It then brings up a TestCluster in ZooKeeper high-availability mode with an empty affinity
 * file and one task manager. It submits a job, which submit requires to reach RUNNING, and asserts
 * that a job with no affinity entry gets no strategy.
 */
package com.galnotia.platform.runtime.zookeeper;

import static org.junit.Assert.assertNull;

import com.galnotia.platform.runtime.JobManagerEntryPoint;
import com.galnotia.platform.runtime.TestCluster;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.flink.api.common.JobID;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

/**
 * The session cluster in ZooKeeper high-availability mode runs a job that has no affinity entry.
 */
public class ZkHAServicesTest {

    @Test
    public void clusterElectsLeaderThroughZooKeeperAndRunsJob() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        NIOServerCnxnFactory factory = new NIOServerCnxnFactory();
        factory.configure(new InetSocketAddress("127.0.0.1", 12181), 10);
        // 2000 is the ZooKeeper tick time in milliseconds.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));

        // RPC and REST ports differ from those of the other cluster test; the HA storage directory
        // sits inside the same temporary directory.
        TestCluster cluster = new TestCluster("ha", 17123, 18082, "high-availability: zookeeper\n"
                + "high-availability.zookeeper.quorum: 127.0.0.1:12181\n"
                + "high-availability.storageDir: file://" + dir.getAbsolutePath() + "/ha\n"
                + "high-availability.jobmanager.port: 17130\n", "");
        cluster.startTaskManager("127.0.0.1", 17125);
        TestCluster.waitFor(() -> cluster.freeSlots("127.0.0.1") == 2);
        // "Any.job" has no affinity entry because the affinity text is empty.
        JobID jobId = cluster.submit("Any.job", 2);
        assertNull(JobManagerEntryPoint.JOB_MGR_RUNNER_FACT_INSTANCE.getStrategy(jobId));
    }
}
