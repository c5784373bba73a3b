/*
 * Provides Flink key selectors that key a message stream by one of its string properties: source,
 * entity type or entity id.
 */
package com.galnotia.platform.data;

import com.galnotia.platform.domain.Message;

import org.apache.flink.api.java.functions.KeySelector;

/**
 * Keys of messages: their source, entity type and entity id.
 */
public class MessageSelectors {
    public static final KeySelector<Message, String> sourceSelector = new PropertySelector("source");
    public static final KeySelector<Message, String> entityTypeSelector = new PropertySelector(EntityMessageSpec.ENTITY_TYPE);
    public static final KeySelector<Message, String> entityIdSelector = new PropertySelector(EntityMessageSpec.ENTITY_ID);

    /**
     * One class reads any named property. It holds only the property name, so the shared static
     * instances can serve many streams.
     */
    private static final class PropertySelector implements KeySelector<Message, String> {
        private final String property;

        PropertySelector(String property) {
            this.property = property;
        }

        @Override
        public String getKey(Message message) {
            // A property that holds a non-String value throws ClassCastException here.
            return message.getPropertyValue(property);
        }
    }
}
