/*
 * Names the properties that entity messages carry, and reads and writes them on any Message.
 */
package com.galnotia.platform.data;

import com.galnotia.platform.domain.Message;

/**
 * The message properties of entity operations.
 */
public class EntityMessageSpec {
    public static final String ENTITY_ID = "entityId";
    public static final String ENTITY_TYPE = "entityType";
    public static final String SEQUENCE = "sequence";

    public static String getEntityId(Message message) {
        // Returns null when the property was never set.
        return message.getPropertyValue(ENTITY_ID);
    }

    public static void setEntityId(Message message, String entityId) {
        message.addProperty(ENTITY_ID, entityId);
    }

    public static String getEntityType(Message message) {
        return message.getPropertyValue(ENTITY_TYPE);
    }

    public static void setEntityType(Message message, String entityType) {
        message.addProperty(ENTITY_TYPE, entityType);
    }

    public static long getSequence(Message message) {
        // Read as Number rather than Long, because a value that went through JSON may come back as
        // another Number type. A missing sequence counts as 0.
        Number sequence = message.getPropertyValue(SEQUENCE);
        return sequence == null ? 0 : sequence.longValue();
    }

    public static void setSequence(Message message, long sequence) {
        message.addProperty(SEQUENCE, sequence);
    }
}
