/*
 * Runs as a parallel source for its side effects. Each subtask touches the shared Env so that its
 * bus starts on that task manager. It then emits one taskManagerStarted message with the host name
 * and subtask index, and keeps the source alive until Flink calls cancel.
 */
package com.galnotia.platform.stream.source;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.net.InetAddress;

import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;

/**
 * Starts the Env (its bus) on each task manager, announces that task manager once, then idles until cancelled.
 */
public class TaskManagerSourceFunction extends RichParallelSourceFunction<Message> {
    /**
     * Volatile, so the run loop sees the change made by cancel from another thread; the loop
     * checks it every 100 ms.
     */
    private volatile boolean running = true;

    @Override
    public void run(SourceContext<Message> ctx) throws Exception {
        // Called only to start the Vert.x instance; the result is discarded.
        Env.instance.getVertx();
        Message message = Env.instance.newMessage("taskManagerStarted");
        message.addProperty("host", InetAddress.getLocalHost().getHostName());
        message.addProperty("subtask", getRuntimeContext().getIndexOfThisSubtask());
        // Emitting under the checkpoint lock keeps the record from interleaving with a checkpoint.
        synchronized (ctx.getCheckpointLock()) {
            ctx.collect(message);
        }
        while (running) {
            Thread.sleep(100);
        }
    }

    @Override
    public void cancel() {
        running = false;
    }
}
