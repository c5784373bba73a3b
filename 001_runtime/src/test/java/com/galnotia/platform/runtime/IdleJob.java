/*
 * Builds and runs a job whose sources only wait to be cancelled and whose sink discards
 * everything, so it holds slots without doing work.
 */
package com.galnotia.platform.runtime;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.DiscardingSink;
import org.apache.flink.streaming.api.functions.source.ParallelSourceFunction;

/**
 * A streaming job that runs until it is cancelled: IdleJob NAME PARALLELISM
 */
public class IdleJob {

    /**
     * args[0] is the job name and args[1] the parallelism. For example, IdleJob idle 4 runs four
     * source subtasks.
     */
    public static void main(String[] args) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        build(env, Integer.parseInt(args[1]));
        env.execute(args[0]);
    }

    static void build(StreamExecutionEnvironment env, int parallelism) {
        env.setParallelism(parallelism);
        env.addSource(new IdleSource()).addSink(new DiscardingSink<String>());
    }

    static final class IdleSource implements ParallelSourceFunction<String> {
        private volatile boolean running = true;

        @Override
        public void run(SourceContext<String> ctx) throws Exception {
            // Emits nothing. The volatile flag lets cancel, called from another thread, end the
            // loop within about 100 ms.
            while (running) {
                Thread.sleep(100);
            }
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
