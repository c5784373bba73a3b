/*
 * Listens on the "taskManagerStarted" bus address, then starts BootstrapJob in a daemon thread and
 * reads one announcement per unit of parallelism, waiting up to 60 s for each. Every announcement
 * must carry the local host name. Because exactly that many distinct subtask numbers are required,
 * no subtask may announce twice in place of another.
 */
package com.galnotia.platform.services;

import static org.junit.Assert.assertEquals;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BootstrapJobTest {

    @Test
    public void eachParallelSourceAnnouncesItsTaskManagerOnTheBus() throws Exception {
        LinkedBlockingQueue<Message> announced = new LinkedBlockingQueue<>();
        // Registering before the job starts keeps early announcements from being lost.
        Env.instance.getEventBus().consumer("taskManagerStarted", m -> announced.add(GenericMessage.fromJson((String) m.body())));
        Jobs.start(() -> BootstrapJob.main(new String[0]));
        Set<Integer> subtasks = new TreeSet<>();
        for (int i = 0; i < Env.instance.getExecutionEnv().getParallelism(); i++) {
            // poll returns null on timeout, and the next line then fails with a
            // NullPointerException.
            Message message = announced.poll(60, TimeUnit.SECONDS);
            subtasks.add(message.getPropertyValue("subtask"));
            assertEquals(java.net.InetAddress.getLocalHost().getHostName(), message.getPropertyValue("host"));
        }
        assertEquals(Env.instance.getExecutionEnv().getParallelism(), subtasks.size());
    }
}
