package com.galnotia.platform.data;

import com.galnotia.platform.data.stream.DedupFunction;
import com.galnotia.platform.domain.Message;

import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.KeyedProcessFunction;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keyed by entity id: applies the writes whose sequence is newer than the last applied one;
 * repeats and stale writes are skipped. Change events may come out of order, so an update of a missing
 * entity creates it, and a delete of a missing one still makes older writes stale.
 */
public class SequencedEntityWriteFunction extends KeyedProcessFunction<String, Message, Message> {
    private static final Logger LOG = LoggerFactory.getLogger(SequencedEntityWriteFunction.class);
    private final String dataSource;
    private final String name;
    private transient EntityTable table;
    private transient ValueState<Long> lastSequence;

    public SequencedEntityWriteFunction(String dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        table = new EntityTable(dataSource);
        lastSequence = getRuntimeContext().getState(new ValueStateDescriptor<>("lastSequence", Long.class));
    }

    @Override
    public void close() throws Exception {
        table.close();
    }

    @Override
    public void processElement(Message message, Context ctx, Collector<Message> out) throws Exception {
        long sequence = EntityMessageSpec.getSequence(message);
        Long last = lastSequence.value();
        if (Boolean.TRUE.equals(message.getPropertyValue(DedupFunction.REPEAT)) || (last != null && sequence <= last)) {
            LOG.info(name + " skipped " + message.getOperation() + " of " + ctx.getCurrentKey() + " at " + sequence + ", last applied " + last);
            return;
        }
        Message reply = table.write(message);
        if (reply.getStatus().getCode() == 404 && message.getOperation().equals("updateEntity")
                && table.create(ctx.getCurrentKey(), EntityMessageSpec.getEntityType(message), message.getBodyAsString())) {
            reply = message.reply();
        }
        lastSequence.update(sequence);
        out.collect(reply);
    }
}
