/*
 * Routes each message leaving the Flink job back to the platform event bus. A message without a
 * correlation id is sent as JSON to the address named by its operation. A reply is handed to
 * EventBusSourceFunction to complete the request that waits on it.
 */
package com.galnotia.platform.stream.sink;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.stream.source.EventBusSourceFunction;

import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reply answers its pending request; any other message is sent to the address of its operation.
 */
public class EndpointSinkFunction extends RichSinkFunction<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(EndpointSinkFunction.class);

    @Override
    public void invoke(Message message, Context context) {
        if (message.getCorrelationId() == null) {
            Env.instance.getEventBus().send(message.getOperation(), GenericMessage.toJson(message));
        } else if (!EventBusSourceFunction.answer(message)) {
            LOG.warn("Dropped reply " + message.getOperation() + ": no request " + message.getCorrelationId() + " awaits it");
        }
    }
}
