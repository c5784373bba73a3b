package com.galnotia.platform.bus.schema;

/**
 * The message schemas of Kafka sources, by name: json (the record's value is the JSON body).
 */
public class SchemaFactory {
    private static final SchemaFactory instance = new SchemaFactory();

    public static SchemaFactory getInstance() {
        return instance;
    }

    public Schema getSchema(String name) {
        if (!"json".equals(name)) {
            throw new IllegalArgumentException("Unknown message schema: " + name);
        }
        return new Schema();
    }
}
