/*
 * Maps change events read from Kafka into entity-write messages. The source topic selects the
 * matching source configuration, the event's op selects the operation, and the row image supplies
 * the entity id and body. Events from unconfigured topics or with other ops are logged and
 * dropped, so each input yields zero or one output.
 */
package com.galnotia.platform.data.stream;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.domain.Message;

import io.vertx.core.json.JsonObject;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns change events {op: c|u|d|r, before, after, ts_ms} into entity writes of their source's
 * entity type and id: c and r create, u updates, d deletes; the sequence is ts_ms.
 */
public class TransformationFunction implements FlatMapFunction<Message, Message> {
    private static final Logger LOG = LoggerFactory.getLogger(TransformationFunction.class);
    private final SourceSystems sourceSystems;

    public TransformationFunction(SourceSystems sourceSystems) {
        this.sourceSystems = sourceSystems;
    }

    @Override
    public void flatMap(Message message, Collector<Message> out) {
        String source = message.getPropertyValue("source");
        // The first configuration whose topic equals the message's source property is used.
        SourceSystems.SourceConfig config = sourceSystems.getSourceConfigs().stream()
                .filter(c -> c.getTopic().equals(source)).findFirst().orElse(null);
        JsonObject event = new JsonObject(message.getBodyAsString());
        String op = event.getString("op");
        // For example, op "r" becomes createEntity just like "c"; any other or missing op gives
        // null.
        String operation = "d".equals(op) ? "deleteEntity" : "u".equals(op) ? "updateEntity" : "c".equals(op) || "r".equals(op) ? "createEntity" : null;
        if (config == null || operation == null) {
            LOG.warn("Skipped change event of " + source + ": " + message.getBodyAsString());
            return;
        }
        // Deletes take the row from before, all other ops from after.
        JsonObject row = event.getJsonObject("d".equals(op) ? "before" : "after");
        Message write = new GenericMessage(operation);
        EntityMessageSpec.setEntityType(write, config.getEntityType());
        // String.valueOf turns a numeric id such as 42 into "42", and a missing id field into
        // "null".
        EntityMessageSpec.setEntityId(write, String.valueOf(row.getValue(config.getIdField())));
        // ts_ms becomes the sequence property used to order writes to the same entity.
        EntityMessageSpec.setSequence(write, event.getLong("ts_ms"));
        // A delete carries no body; the other writes carry the whole after row as JSON.
        write.setBodyAsString("d".equals(op) ? null : row.encode());
        out.collect(write);
    }
}
