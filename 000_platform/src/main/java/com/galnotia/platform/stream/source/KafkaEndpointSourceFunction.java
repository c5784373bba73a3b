/*
 * Builds a Flink Kafka consumer for one topic that decodes records with the given schema and takes
 * its consumer settings from the platform config.
 */
package com.galnotia.platform.stream.source;

import com.galnotia.platform.bus.schema.Schema;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.util.Properties;

import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer011;

/**
 * Emits the records of a Kafka topic as messages; consumer settings are the platform settings kafka.*
 */
public class KafkaEndpointSourceFunction extends FlinkKafkaConsumer011<Message> {

    public KafkaEndpointSourceFunction(String topic, Schema schema) {
        // The settings are built while the constructor runs, so the Env config must already be
        // loaded before this source is created.
        super(topic, schema, kafkaProperties());
    }

    private static Properties kafkaProperties() {
        Properties properties = new Properties();
        // Only keys with the kafka. prefix are copied, with the prefix stripped:
        // kafka.bootstrap.servers becomes bootstrap.servers. A config without such keys yields
        // empty properties.
        for (String key : Env.instance.getConfig().stringPropertyNames()) {
            if (key.startsWith("kafka.")) {
                properties.setProperty(key.substring("kafka.".length()), Env.instance.getConfig().getProperty(key));
            }
        }
        return properties;
    }
}
