/*
 * Runs a job manager inside the test JVM by calling JobManagerEntryPoint.main on a config
 * directory it generates. The constructor writes flink-conf.yaml and the affinity properties,
 * starts the job manager, then opens a detached REST client on the same config. startTaskManager
 * adds in-process task managers from that config, overriding only host and RPC port. submit and
 * freeSlots talk to the cluster through the client and the REST /taskmanagers endpoint. waitFor
 * polls a condition every 200 ms for up to 60 s.
 */
package com.galnotia.platform.runtime;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.flink.api.common.JobID;
import org.apache.flink.client.program.rest.RestClusterClient;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.GlobalConfiguration;
import org.apache.flink.runtime.clusterframework.types.ResourceID;
import org.apache.flink.runtime.jobgraph.JobStatus;
import org.apache.flink.runtime.taskexecutor.TaskManagerRunner;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.JsonNode;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.graph.StreamGraph;

/**
 * A session cluster started from JobManagerEntryPoint.main in the test JVM, with task managers and a job client.
 */
public class TestCluster {
    /**
     * A relative path, so tests must run from the directory that contains 001_runtime.
     */
    final File confDir;
    final int restPort;
    /**
     * Every runner started is appended; nothing here removes or stops them.
     */
    final List<TaskManagerRunner> taskManagers = new ArrayList<>();
    RestClusterClient<String> client;

    public TestCluster(String name, int rpcPort, int restPort, String conf, String affinity) throws Exception {
        this.restPort = restPort;
        confDir = new File("001_runtime/target/" + name);
        // An existing directory is reused, and Files.write truncates the files inside it.
        confDir.mkdirs();
        // Caller settings follow the base keys; the 1 s heartbeat and 5 s timeout make a lost task
        // manager drop out within seconds.
        write("flink-conf.yaml", "jobmanager.rpc.address: 127.0.0.1\njobmanager.rpc.port: " + rpcPort
                + "\nrest.address: 127.0.0.1\nrest.port: " + restPort + "\ntaskmanager.numberOfTaskSlots: 2\n"
                + "heartbeat.interval: 1000\nheartbeat.timeout: 5000\n" + conf);
        // Both files are written before main receives the directory.
        write("taskmgr-affinity.properties", affinity);
        // The constructor continues only after main returns, so main must not block.
        JobManagerEntryPoint.main(new String[]{"--configDir", confDir.getPath()});
        client = new RestClusterClient<>(GlobalConfiguration.loadConfiguration(confDir.getPath()), "test");
        // Detached, so submitJob does not wait for the job to finish; submit polls for RUNNING
        // instead.
        client.setDetached(true);
    }

    private void write(String file, String text) throws Exception {
        Files.write(new File(confDir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The config is reloaded on every call, so the slot count comes from the file;
     * ResourceID.generate makes each runner a distinct task manager, even on a host used before.
     */
    public TaskManagerRunner startTaskManager(String host, int port) throws Exception {
        Configuration configuration = GlobalConfiguration.loadConfiguration(confDir.getPath());
        configuration.setString("taskmanager.hostname", host);
        configuration.setString("taskmanager.rpc.port", String.valueOf(port));
        TaskManagerRunner runner = new TaskManagerRunner(configuration, ResourceID.generate());
        runner.start();
        taskManagers.add(runner);
        return runner;
    }

    /**
     * IdleJob supplies the pipeline; only the job name and parallelism differ between the tests
     * that call this.
     */
    public JobID submit(String jobName, int parallelism) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        IdleJob.build(env, parallelism);
        StreamGraph graph = env.getStreamGraph();
        graph.setJobName(jobName);
        JobID jobId = client.submitJob(graph.getJobGraph(), getClass().getClassLoader()).getJobID();
        // Exceptions from getJobStatus, such as before the job is known, count as not yet running.
        waitFor(() -> client.getJobStatus(jobId).get() == JobStatus.RUNNING);
        return jobId;
    }

    /** Free slots of the task manager whose address contains the host. */
    public int freeSlots(String host) throws Exception {
        // Opens a new connection on every call; this is polled inside waitFor loops.
        try (InputStream in = new URL("http://127.0.0.1:" + restPort + "/taskmanagers").openStream()) {
            for (JsonNode taskManager : new ObjectMapper().readTree(in).get("taskmanagers")) {
                if (taskManager.get("path").asText().contains("@" + host + ":")) {
                    return taskManager.get("freeSlots").asInt();
                }
            }
        }
        // No matching entry, for example after a task manager has been dropped.
        return -1;
    }

    /** Waits until the condition holds; an exception counts as not yet. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once, and the timeout is thrown only after a failed check past 60 s.
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }

    /**
     * Any Exception counts as false, including a NullPointerException from unboxing a null
     * Boolean; Errors such as AssertionError still propagate.
     */
    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }
}
