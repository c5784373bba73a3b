/*
 * Starts a standalone Flink session cluster whose resource manager gets its slot manager from
 * fromConfiguration and whose dispatcher builds job runners through one shared static factory.
 * main parses the arguments, loads the configuration and calls startCluster, and the base entry
 * point then calls createHaServices, createResourceManager and createDispatcher. fromConfiguration
 * reads taskmgr-affinity.properties into the factory, and createSelectionStrategy reads that field
 * without a null check, so the file must be loaded before any job runner is created. The factory
 * keeps a map from job id to TaskManagerSelectionStrategy. The map is filled when a runner is
 * created and cleared on cancel, on stop, or when the runner's result future completes.
 */
package com.galnotia.platform.runtime;

import com.galnotia.platform.runtime.zookeeper.ZkHAServices;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.blob.BlobServer;
import org.apache.flink.runtime.blob.BlobStoreService;
import org.apache.flink.runtime.blob.BlobUtils;
import org.apache.flink.runtime.clusterframework.types.ResourceID;
import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.dispatcher.ArchivedExecutionGraphStore;
import org.apache.flink.runtime.dispatcher.Dispatcher;
import org.apache.flink.runtime.dispatcher.HistoryServerArchivist;
import org.apache.flink.runtime.dispatcher.StandaloneDispatcher;
import org.apache.flink.runtime.entrypoint.ClusterInformation;
import org.apache.flink.runtime.entrypoint.EntrypointClusterConfiguration;
import org.apache.flink.runtime.entrypoint.EntrypointClusterConfigurationParserFactory;
import org.apache.flink.runtime.entrypoint.FlinkParseException;
import org.apache.flink.runtime.entrypoint.StandaloneSessionClusterEntrypoint;
import org.apache.flink.runtime.entrypoint.parser.CommandLineParser;
import org.apache.flink.runtime.heartbeat.HeartbeatServices;
import org.apache.flink.runtime.highavailability.HighAvailabilityServices;
import org.apache.flink.runtime.highavailability.HighAvailabilityServicesUtils;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobmanager.HighAvailabilityMode;
import org.apache.flink.runtime.jobmaster.JobManagerRunner;
import org.apache.flink.runtime.jobmaster.JobManagerSharedServices;
import org.apache.flink.runtime.jobmaster.factories.JobManagerJobMetricGroupFactory;
import org.apache.flink.runtime.messages.Acknowledge;
import org.apache.flink.runtime.metrics.MetricRegistry;
import org.apache.flink.runtime.metrics.groups.JobManagerMetricGroup;
import org.apache.flink.runtime.resourcemanager.JobLeaderIdService;
import org.apache.flink.runtime.resourcemanager.ResourceManager;
import org.apache.flink.runtime.resourcemanager.ResourceManagerConfiguration;
import org.apache.flink.runtime.resourcemanager.ResourceManagerGateway;
import org.apache.flink.runtime.resourcemanager.ResourceManagerRuntimeServices;
import org.apache.flink.runtime.resourcemanager.ResourceManagerRuntimeServicesConfiguration;
import org.apache.flink.runtime.resourcemanager.StandaloneResourceManager;
import org.apache.flink.runtime.resourcemanager.slotmanager.SlotManagerConfiguration;
import org.apache.flink.runtime.rpc.FatalErrorHandler;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.runtime.util.EnvironmentInformation;
import org.apache.flink.runtime.util.JvmShutdownSafeguard;
import org.apache.flink.runtime.util.LeaderRetrievalUtils;
import org.apache.flink.runtime.util.SignalHandler;
import org.apache.flink.runtime.util.ZooKeeperUtils;
import org.apache.flink.shaded.curator.org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session cluster entry point that supports affinity between a job and the task managers it is deployed on.
 * Whenever a new job is created, the affinity mapping is consulted to pick a TaskManagerSelectionStrategy for it.
 * <br>
 * The mapping is read from the file taskmgr-affinity.properties in the configuration directory, in the following format : <br>
 * &lt;job name&gt; = [TaskManagerSelectionStrategy implementation];[optional comma-delimited parameters for that strategy] <br>
 * If there is no entry for the job name, the key Jobs.&lt;namespace&gt;.default is used, where the namespace is the
 * part of the job name before the first dot, and then the key Jobs.default. <br>
 * Jobs without any matching entry get no selection strategy.
 */
public  class JobManagerEntryPoint extends StandaloneSessionClusterEntrypoint {
    /**
     * Static logger shared by the entry point and both nested classes.
     */
    private static Logger logger = LoggerFactory.getLogger(JobManagerEntryPoint.class);

    /**
     * Single instance used in three places: fromConfiguration gives it its properties,
     * createDispatcher passes it to the dispatcher as the runner factory, and DispatcherImpl
     * removes strategies through it on cancel and stop.
     */
    public static final DefaultJobManagerRunnerFactory JOB_MGR_RUNNER_FACT_INSTANCE = new DefaultJobManagerRunnerFactory();
    /**
     * Kept so that createResourceManager can pass it on to fromConfiguration, which takes the
     * directory of the affinity file from it.
     */
    private EntrypointClusterConfiguration clusterConfig;

    /**
     * Create a new JobManagerEntryPoint instance
     */
    public JobManagerEntryPoint(Configuration configuration, EntrypointClusterConfiguration clusterConfiguration) {
        super(configuration);
        this.clusterConfig = clusterConfiguration;

    }

    @Override
    protected ResourceManager<?> createResourceManager(Configuration configuration, ResourceID resourceId, RpcService rpcService,
                                                       HighAvailabilityServices highAvailabilityServices, HeartbeatServices heartbeatServices,
                                                       MetricRegistry metricRegistry, FatalErrorHandler fatalErrorHandler,
                                                       ClusterInformation clusterInformation, @Nullable String webInterfaceUrl) throws Exception {
        final ResourceManagerConfiguration resourceManagerConfiguration = ResourceManagerConfiguration.fromConfiguration(configuration);
        final ResourceManagerRuntimeServicesConfiguration resourceManagerRuntimeServicesConfiguration = ResourceManagerRuntimeServicesConfiguration.fromConfiguration(configuration);
        // Uses this class's fromConfiguration rather than Flink's own, so the slot manager is a
        // CustomSlotManager and the affinity properties are loaded as a side effect.
        final ResourceManagerRuntimeServices resourceManagerRuntimeServices = fromConfiguration(
                resourceManagerRuntimeServicesConfiguration,
                highAvailabilityServices,
                rpcService.getScheduledExecutor(), this.clusterConfig);
        // The resource manager itself is Flink's standalone one; only its slot manager and job
        // leader id service come from the custom runtime services.
        return new StandaloneResourceManager(rpcService, "resourcemanager", resourceId, resourceManagerConfiguration, highAvailabilityServices, heartbeatServices, resourceManagerRuntimeServices.getSlotManager(), metricRegistry, resourceManagerRuntimeServices.getJobLeaderIdService(), clusterInformation, fatalErrorHandler);
    }

    @Override
    protected Dispatcher createDispatcher(Configuration configuration, RpcService rpcService, HighAvailabilityServices highAvailabilityServices,
                                          ResourceManagerGateway resourceManagerGateway, BlobServer blobServer,
                                          HeartbeatServices heartbeatServices, JobManagerMetricGroup jobManagerMetricGroup,
                                          @Nullable String metricQueryServicePath,
                                          ArchivedExecutionGraphStore archivedExecutionGraphStore,
                                          FatalErrorHandler fatalErrorHandler, @Nullable String restAddress,
                                          HistoryServerArchivist historyServerArchivist) throws Exception {
        // Passing the shared factory means every submitted job goes through
        // createSelectionStrategy, and the dispatcher subclass can clear strategies on cancel and
        // stop.
        return new DispatcherImpl(rpcService, "dispatcher", configuration, highAvailabilityServices, resourceManagerGateway, blobServer, heartbeatServices, jobManagerMetricGroup, metricQueryServicePath, archivedExecutionGraphStore, JOB_MGR_RUNNER_FACT_INSTANCE, fatalErrorHandler, restAddress, historyServerArchivist);
    }

    @Override
    protected HighAvailabilityServices createHaServices(Configuration configuration, Executor executor) throws Exception {
        HighAvailabilityMode mode = LeaderRetrievalUtils.getRecoveryMode(configuration);
        // In ZooKeeper mode the HA services are built here from a blob store and a started Curator
        // client. Every other mode falls through to Flink's default factory with no address
        // resolution.
        if(mode == HighAvailabilityMode.ZOOKEEPER) {
            BlobStoreService blobstore = BlobUtils.createBlobStoreFromConfig(configuration);
            CuratorFramework cf = ZooKeeperUtils.startCuratorFramework(configuration);
            logger.info("Creating Zookeeper HA services using updated LeaderLatch");
            return new ZkHAServices(cf, executor, configuration, blobstore);
        }
        return HighAvailabilityServicesUtils.createHighAvailabilityServices(configuration, executor, HighAvailabilityServicesUtils.AddressResolution.NO_ADDRESS_RESOLUTION);
    }

    public static ResourceManagerRuntimeServices fromConfiguration(ResourceManagerRuntimeServicesConfiguration configuration, HighAvailabilityServices highAvailabilityServices, ScheduledExecutor scheduledExecutor, EntrypointClusterConfiguration clusterConfig) throws Exception {
        SlotManagerConfiguration slotManagerConfiguration = configuration.getSlotManagerConfiguration();

        // The path is the configuration directory plus "/taskmgr-affinity.properties". If the file
        // does not exist, FileInputStream throws FileNotFoundException and resource manager
        // creation fails.
        InputStream is = new FileInputStream(clusterConfig.getConfigDir() + "/taskmgr-affinity.properties");
        Properties prop = new Properties();
        try {
            prop.load(is);
        } finally {
            if(is != null) {
                // Any failure to close the stream is ignored, so only an exception from load
                // reaches the caller.
                try {
                    is.close();
                } catch(Exception e) {}
            }
        }
        // The factory is a nested class, so this method can assign its private field directly. A
        // later call replaces the mapping for all jobs created afterwards.
        JOB_MGR_RUNNER_FACT_INSTANCE.taskMgrSelConfig = prop;

        // The three timeouts come straight from Flink's slot manager configuration.
        CustomSlotManager slotManager = new CustomSlotManager(scheduledExecutor, slotManagerConfiguration.getTaskManagerRequestTimeout(), slotManagerConfiguration.getSlotRequestTimeout(), slotManagerConfiguration.getTaskManagerTimeout());
        // The job timeout from the runtime services configuration is passed to the job leader id
        // service.
        JobLeaderIdService jobLeaderIdService = new JobLeaderIdService(highAvailabilityServices, scheduledExecutor, configuration.getJobTimeout());
        return new ResourceManagerRuntimeServices(slotManager, jobLeaderIdService);

    }

    /**
     * The main entry point for the JobManagerEntryPoint.
     *
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        // The environment is logged under the name of the Flink standalone session entry point,
        // not this class.
        EnvironmentInformation.logEnvironmentInfo(LOG, StandaloneSessionClusterEntrypoint.class.getSimpleName(), args);
        SignalHandler.register(LOG);
        JvmShutdownSafeguard.installAsShutdownHook(LOG);
        // Starts as null, but a parse failure exits the JVM with status 1, so loadConfiguration is
        // only reached with a parsed value.
        EntrypointClusterConfiguration entrypointClusterConfiguration = null;

        CommandLineParser<EntrypointClusterConfiguration> commandLineParser = new CommandLineParser<>(new EntrypointClusterConfigurationParserFactory());

        try {
            entrypointClusterConfiguration = commandLineParser.parse(args);
        } catch (FlinkParseException e) {
            LOG.error("Could not parse command line arguments {}.", args, e);
            System.exit(1);
        }

        // Loads the Flink configuration from the configuration directory given on the command
        // line. The same directory is later used to find the affinity file.
        Configuration configuration = loadConfiguration(entrypointClusterConfiguration);
        // The parsed command line configuration is kept on the instance so that
        // createResourceManager can find the affinity file.
        JobManagerEntryPoint entrypoint = new JobManagerEntryPoint(configuration, entrypointClusterConfiguration);

        // run our cluster entrypoint
        entrypoint.startCluster();
        // Logged only after startCluster returns without throwing.
        logger.info("CustomJobManager started");
    }

    /**
     * Standalone dispatcher that drops a job's selection strategy from the shared factory before
     * delegating cancel or stop.
     */
    static final class DispatcherImpl extends StandaloneDispatcher {

        public DispatcherImpl(RpcService rpcService, String endpointId, Configuration configuration, HighAvailabilityServices highAvailabilityServices, ResourceManagerGateway resourceManagerGateway, BlobServer blobServer, HeartbeatServices heartbeatServices, JobManagerMetricGroup jobManagerMetricGroup, String metricQueryServiceAddress, ArchivedExecutionGraphStore archivedExecutionGraphStore, Dispatcher.JobManagerRunnerFactory jobManagerRunnerFactory, FatalErrorHandler fatalErrorHandler, String restAddress, HistoryServerArchivist historyServerArchivist) throws Exception {
            super(rpcService, endpointId, configuration, highAvailabilityServices, resourceManagerGateway, blobServer, heartbeatServices, jobManagerMetricGroup, metricQueryServiceAddress, archivedExecutionGraphStore, jobManagerRunnerFactory, fatalErrorHandler, restAddress, historyServerArchivist);
        }

        public CompletableFuture<Acknowledge> cancelJob(JobID jobId, Time timeout) {
            // The strategy is removed before the cancel request is sent and whether or not it
            // succeeds. The runner's result-future hook may remove it again, which does nothing
            // once the key is gone.
            JOB_MGR_RUNNER_FACT_INSTANCE.removeJob(jobId);
            return super.cancelJob(jobId, timeout);
        }

        public CompletableFuture<Acknowledge> stopJob(JobID jobId, Time timeout) {
            // Same ordering as cancelJob: the strategy is dropped first, then the call is
            // delegated.
            JOB_MGR_RUNNER_FACT_INSTANCE.removeJob(jobId);
            return super.stopJob(jobId, timeout);
        }
    }

    /*
    * DefaultJobMangerRunnerFactory implementation
    * This class is responsible for loading TaskManagerSelectionStrategy configured for each job
    *
    * */
    public static final class DefaultJobManagerRunnerFactory implements Dispatcher.JobManagerRunnerFactory {
        /**
         * Affinity properties assigned by fromConfiguration. They stay null until that method
         * runs.
         */
        private Properties taskMgrSelConfig;
        /**
         * Concurrent map because it is written when runners are created and removed from both
         * dispatcher calls and runner result-future callbacks.
         */
        Map<JobID, TaskManagerSelectionStrategy> strategies = new ConcurrentHashMap<JobID, TaskManagerSelectionStrategy>();

        public DefaultJobManagerRunnerFactory() {
        }

        /**
         * Returns null for jobs that got no strategy or whose strategy has already been removed.
         */
        public TaskManagerSelectionStrategy getStrategy(JobID jobId) {
            return strategies.get(jobId);
        }

        void removeJob(JobID jobId) {
            strategies.remove(jobId);
        }

        public JobManagerRunner createJobManagerRunner(ResourceID resourceId, JobGraph jobGraph, Configuration configuration, RpcService rpcService, HighAvailabilityServices highAvailabilityServices, HeartbeatServices heartbeatServices, BlobServer blobServer, JobManagerSharedServices jobManagerServices, JobManagerJobMetricGroupFactory jobManagerJobMetricGroupFactory, FatalErrorHandler fatalErrorHandler) throws Exception {
            // The runner is built by Flink's default factory first, because
            // createSelectionStrategy hands it to the strategy's setParams.
            final JobManagerRunner runner = Dispatcher.DefaultJobManagerRunnerFactory.INSTANCE.createJobManagerRunner(resourceId, jobGraph, configuration, rpcService, highAvailabilityServices, heartbeatServices, blobServer, jobManagerServices, jobManagerJobMetricGroupFactory, fatalErrorHandler);
            logger.info("Creating job:" + jobGraph.getName() + " jobId:" + jobGraph.getJobID());
            TaskManagerSelectionStrategy strategy = createSelectionStrategy(jobGraph.getName(), runner);
            // A null strategy means no property matched, so the job is not put in the map.
            if(strategy != null) {
                strategies.put(jobGraph.getJobID(), strategy);
                // The two-argument remove only deletes the entry if it still maps to this
                // strategy. For example, if a resubmitted job with the same id has stored strategy
                // B, the old runner completing with strategy A leaves B in place.
                runner.getResultFuture().whenComplete((result, failure) -> strategies.remove(jobGraph.getJobID(), strategy));
            }
            return runner;
        }

        // instantiate the configured TaskManagerSelectionStrategy for this job
        private TaskManagerSelectionStrategy createSelectionStrategy(String jobName, JobManagerRunner runner) throws Exception {
            // Splits on a literal dot. "billing.etl.daily" gives namespace "billing", and "" gives
            // namespace "". A name made only of dots, such as "..", splits to an empty array
            // because trailing empty strings are dropped, so the namespace stays null.
            String[] jobNameParts = jobName.split("\\.");
            String namespace = null;
            if(jobNameParts.length > 0) {
                namespace = jobNameParts[0];
            }
            logger.info("Deploying job:" + jobName + " namespace:" + namespace);

            // An exact match on the full job name comes first.
            String strategyVal = taskMgrSelConfig.getProperty(jobName);

            // Fallback order is Jobs.<namespace>.default, then Jobs.default. For example, job
            // "billing.etl" with only Jobs.billing.default=com.x.S;a,b set resolves to class
            // com.x.S with parameters ["a","b"].
            if(strategyVal == null) {
                if (namespace != null) {
                    strategyVal = taskMgrSelConfig.getProperty("Jobs." + namespace + ".default");
                }

                if(strategyVal == null) {
                    strategyVal = taskMgrSelConfig.getProperty("Jobs.default");
                }
            }
            
            TaskManagerSelectionStrategy strategy;
            if(strategyVal != null) {
                // Only the first two ';'-separated segments are read: the class name, then the
                // parameter list. Any further segments are ignored.
                String[] valArr = strategyVal.split("\\;");
                String className = valArr[0];
                // Reflective creation needs a public no-argument constructor.
                // ClassNotFoundException, instantiation errors and a ClassCastException for a
                // class that does not implement the interface all propagate and fail runner
                // creation.
                strategy = (TaskManagerSelectionStrategy)Class.forName(className).newInstance();

                String[] params = null;
                // With no ';' in the value, params stays null, so setParams receives null rather
                // than an empty array.
                if(valArr.length > 1) {
                    params = valArr[1].split("\\,");
                }
                // The strategy is configured with the runner before it is returned and stored in
                // the map.
                strategy.setParams(runner, params);
                logger.info("job " + jobName + " will use task selector:" + className);
                return strategy;

            }

            // Reached when neither the job name nor either default key has an entry.
            return null;

        }
    }
}
