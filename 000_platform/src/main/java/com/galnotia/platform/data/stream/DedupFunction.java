package com.galnotia.platform.data.stream;

import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.domain.Message;

import java.util.Objects;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.state.MapState;
import org.apache.flink.api.common.state.MapStateDescriptor;
import org.apache.flink.configuration.Configuration;

/**
 * Keyed by entity type: marks a write that repeats the last body of its entity (property repeat = true).
 * A write not newer than the last one seen of its entity is stale: it is marked too, and its body is not kept.
 */
public class DedupFunction extends RichMapFunction<Message, Message> {
    public static final String REPEAT = "repeat";
    private final SourceSystems sourceSystems;
    private transient MapState<String, String> lastBodies;
    private transient MapState<String, Long> lastSequences;

    public DedupFunction(SourceSystems sourceSystems) {
        this.sourceSystems = sourceSystems;
    }

    @Override
    public void open(Configuration parameters) {
        lastBodies = getRuntimeContext().getMapState(new MapStateDescriptor<>("lastBodies", String.class, String.class));
        lastSequences = getRuntimeContext().getMapState(new MapStateDescriptor<>("lastSequences", String.class, Long.class));
    }

    @Override
    public Message map(Message message) throws Exception {
        String id = EntityMessageSpec.getEntityId(message);
        String body = message.getBodyAsString();
        Long last = lastSequences.get(id);
        long sequence = EntityMessageSpec.getSequence(message);
        // A sequence equal to or below the last one seen is stale. It returns before either state
        // is updated, so a late write never replaces a newer sequence or body.
        if (last != null && sequence <= last) {
            message.addProperty(REPEAT, true);
            return message;
        }
        // The sequence advances even when the body turns out to be a repeat, so a later copy of
        // this same write is caught as stale above.
        lastSequences.put(id, sequence);
        if (body != null && Objects.equals(body, lastBodies.get(id))) {
            message.addProperty(REPEAT, true);
        } else if (body == null) {
            lastBodies.remove(id);
        } else {
            lastBodies.put(id, body);
        }
        return message;
    }
}
