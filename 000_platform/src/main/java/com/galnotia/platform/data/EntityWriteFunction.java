/*
 * Applies each entity-operation message to one data source's entity table through
 * EntityTable.write, and emits exactly one reply per message. open creates the table connection
 * for each parallel instance and close releases it.
 */
package com.galnotia.platform.data;

import com.galnotia.platform.domain.Message;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies createEntity, updateEntity and deleteEntity to the entity table of a data source.
 */
public class EntityWriteFunction extends ProcessFunction<Message, Message> {
    private static final Logger LOG = LoggerFactory.getLogger(EntityWriteFunction.class);
    private final String dataSource;
    /**
     * Used only to label log lines.
     */
    private final String name;
    private transient EntityTable table;

    public EntityWriteFunction(String dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        table = new EntityTable(dataSource);
    }

    @Override
    public void close() throws Exception {
        table.close();
    }

    @Override
    public void processElement(Message message, Context ctx, Collector<Message> out) {
        try {
            // write already reports an existing or missing entity as a 409 or 404 reply; only
            // thrown errors reach the catch.
            out.collect(table.write(message));
        } catch (Exception e) {
            LOG.error(name + " failed " + message.getOperation(), e);
            // Failures, including an unknown operation, become a 500 reply with the exception
            // message, so the caller still gets an answer.
            Message reply = message.reply();
            reply.getStatus().setCode(500);
            reply.getStatus().setMessage(e.getMessage());
            out.collect(reply);
        }
    }
}
