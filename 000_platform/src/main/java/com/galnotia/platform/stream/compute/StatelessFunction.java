/*
 * Runs a streaming job for an endpoint. Each message from its source goes to the handler, with
 * Env.instance as the Invoker, and the handler's replies go to a sink named after the endpoint.
 * onMessage must be called before execute.
 */
package com.galnotia.platform.stream.compute;

import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.io.Serializable;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.streaming.api.datastream.DataStream;

/**
 * A job that answers the operations of an endpoint with a handler: source -> handler -> sink.
 */
public class StatelessFunction {
    private final Endpoint endpoint;
    private MessageHandler handler;

    public StatelessFunction(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public StatelessFunction onMessage(MessageHandler handler) {
        this.handler = handler;
        return this;
    }

    public void execute() throws Exception {
        // Copying the field into a local lets the lambda capture only the serializable handler,
        // not this object, which Flink would otherwise have to serialize.
        final MessageHandler messageHandler = handler;
        DataStream<Message> replies = Env.instance.getExecutionEnv().addSource(endpoint.createSource())
                .map((MapFunction<Message, Message>) message -> messageHandler.handle(message, Env.instance))
                .returns(Message.class);
        Env.instance.addSink(replies, endpoint.getName());
        Env.instance.execute(endpoint.getName());
    }

    public interface MessageHandler extends Serializable {
        Message handle(Message message, Invoker invoker);
    }
}
