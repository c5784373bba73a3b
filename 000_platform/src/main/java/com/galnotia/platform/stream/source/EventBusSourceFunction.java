package com.galnotia.platform.stream.source;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import io.vertx.core.eventbus.MessageConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.streaming.api.functions.source.RichSourceFunction;

/**
 * Emits each message sent on the bus to its addresses. A request that awaits an answer is kept
 * by its id until its reply passes the EndpointSinkFunction.
 */
public class EventBusSourceFunction extends RichSourceFunction<Message> {
    /**
     * Static, so answer() can be reached without a reference to the source. All instances in one
     * JVM share it.
     */
    private static final Map<String, io.vertx.core.eventbus.Message<Object>> pending = new ConcurrentHashMap<>();

    private final String[] addresses;
    private volatile boolean running = true;

    public EventBusSourceFunction(String... addresses) {
        this.addresses = addresses;
    }

    /**
     * Answers the pending request of the reply.
     * @return false when no request awaits this reply
     */
    public static boolean answer(Message reply) {
        // Removed rather than read, so a second reply with the same correlation id returns false.
        io.vertx.core.eventbus.Message<Object> request = pending.remove(reply.getCorrelationId());
        if (request == null) {
            return false;
        }
        request.reply(GenericMessage.toJson(reply));
        return true;
    }

    @Override
    public void run(SourceContext<Message> ctx) throws Exception {
        List<MessageConsumer<Object>> consumers = new ArrayList<>();
        for (String address : addresses) {
            consumers.add(Env.instance.getEventBus().consumer(address, request -> {
                Message message = GenericMessage.fromJson((String) request.body());
                // Only sends that expect an answer carry a reply address. Other messages are
                // emitted without being kept.
                if (request.replyAddress() != null) {
                    // Kept before the message is emitted, so its reply can never arrive before the
                    // request is registered.
                    pending.put(message.getId(), request);
                }
                // Consumer callbacks run on vert.x threads, not the source thread. Emitting must
                // hold the checkpoint lock.
                synchronized (ctx.getCheckpointLock()) {
                    ctx.collect(message);
                }
            }));
        }
        try {
            // Messages arrive only through the consumers. The loop just keeps run from returning,
            // which would end the source.
            while (running) {
                Thread.sleep(100);
            }
        } finally {
            // On cancel or interrupt, so no consumer collects into a finished context.
            consumers.forEach(MessageConsumer::unregister);
        }
    }

    @Override
    public void cancel() {
        running = false;
    }
}
