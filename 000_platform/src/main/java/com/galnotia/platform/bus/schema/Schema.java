/*
 * Deserializes each Kafka record into a new GenericMessage whose operation is the record's topic
 * and whose body is the value decoded as UTF-8 text.
 */
package com.galnotia.platform.bus.schema;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Message;

import java.nio.charset.StandardCharsets;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.util.serialization.KeyedDeserializationSchema;

/**
 * Turns a Kafka record into a message: body = the record's value, property source = its topic.
 */
public class Schema implements KeyedDeserializationSchema<Message> {
    @Override
    public Message deserialize(byte[] key, byte[] value, String topic, int partition, long offset) {
        Message message = new GenericMessage(topic);
        message.addProperty("source", topic);
        // A null record value gives a null body instead of failing. Key, partition and offset are
        // not used.
        message.setBodyAsString(value == null ? null : new String(value, StandardCharsets.UTF_8));
        return message;
    }

    @Override
    public boolean isEndOfStream(Message nextElement) {
        // Always false, so the stream never ends on its own.
        return false;
    }

    @Override
    public TypeInformation<Message> getProducedType() {
        return TypeInformation.of(Message.class);
    }
}
