package com.galnotia.platform.services;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

/**
 * Starts jobs from their main in this JVM and reaches their operations over the bus.
 */
public class Jobs {

    public static void start(Runnable main) {
        Thread thread = new Thread(main);
        // Daemon threads let the test JVM exit even though job mains never return.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Invokes the message once its operation is served (no handler yet: retried for a minute).
     */
    public static Message invokeWhenServed(Message message) throws InterruptedException {
        Message reply = Env.instance.invoke(message);
        // 120 tries of 500 ms give the one-minute limit. String.valueOf copes with a null status
        // message. Any other reply, success or failure, returns at once.
        for (int i = 0; i < 120 && String.valueOf(reply.getStatus().getMessage()).startsWith("No handlers"); i++) {
            Thread.sleep(500);
            reply = Env.instance.invoke(message);
        }
        return reply;
    }
}
