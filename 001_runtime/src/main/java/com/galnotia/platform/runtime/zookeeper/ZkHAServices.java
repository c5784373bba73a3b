package com.galnotia.platform.runtime.zookeeper;

import java.util.concurrent.Executor;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.blob.BlobStoreService;
import org.apache.flink.runtime.highavailability.zookeeper.ZooKeeperHaServices;
import org.apache.flink.shaded.curator.org.apache.curator.framework.CuratorFramework;

/**
 * ZooKeeper high-availability services of the session cluster: leader election and retrieval,
 * job graphs, checkpoints and blobs kept under the configured ZooKeeper quorum and storage dir.
 */
public class ZkHAServices extends ZooKeeperHaServices {

    public ZkHAServices(CuratorFramework client, Executor executor, Configuration configuration, BlobStoreService blobStoreService) {
        super(client, executor, configuration, blobStoreService);
    }
}
