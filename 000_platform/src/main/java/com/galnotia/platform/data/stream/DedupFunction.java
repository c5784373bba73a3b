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
 */
public class DedupFunction extends RichMapFunction<Message, Message> {
    public static final String REPEAT = "repeat";
    private final SourceSystems sourceSystems;
    private transient MapState<String, String> lastBodies;

    public DedupFunction(SourceSystems sourceSystems) {
        this.sourceSystems = sourceSystems;
    }

    @Override
    public void open(Configuration parameters) {
        lastBodies = getRuntimeContext().getMapState(new MapStateDescriptor<>("lastBodies", String.class, String.class));
    }

    @Override
    public Message map(Message message) throws Exception {
        String id = EntityMessageSpec.getEntityId(message);
        String body = message.getBodyAsString();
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
