/*
 * Starts a one-off Flink job under the name Genesis that feeds a TaskManagerSourceFunction into an
 * EndpointSinkFunction, after printing the environment's parallelism.
 */
package com.galnotia.platform.services;

import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.stream.sink.EndpointSinkFunction;
import com.galnotia.platform.stream.source.TaskManagerSourceFunction;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * Bootstrap job to bootstrap the Env
 */
public class BootstrapJob {
    public static void main(String[] args) {
        try {
            final StreamExecutionEnvironment env = Env.instance.getExecutionEnv();
            System.out.println("Using parallelism:" + env.getParallelism());

            env.addSource(new TaskManagerSourceFunction())
                    .addSink(new EndpointSinkFunction()).name("BootstrapSink");

            Env.instance.execute("Genesis");
        } catch(Exception e){
            // Any setup or execution failure is only printed, and main then returns normally.
            e.printStackTrace();
        }
    }
}
