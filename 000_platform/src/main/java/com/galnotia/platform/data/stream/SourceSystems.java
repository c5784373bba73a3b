package com.galnotia.platform.data.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The change streams of source systems and the data source they are loaded into.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceSystems implements Serializable {
    private String targetDataSource;
    private Collection<SourceConfig> sourceConfigs = new ArrayList<>();

    public String getTargetDataSource() {
        return targetDataSource;
    }

    public Collection<SourceConfig> getSourceConfigs() {
        return sourceConfigs;
    }

    /**
     * A Kafka topic of change events, their schema and transform script, and the entity type and id field they write.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SourceConfig implements Serializable {
        private String topic;
        private String messageSchema;
        private String transformScript;
        private String entityType;
        private String idField;

        public String getTopic() {
            return topic;
        }

        public String getMessageSchema() {
            return messageSchema;
        }

        public String getTransformScript() {
            return transformScript;
        }

        public String getEntityType() {
            return entityType;
        }

        public String getIdField() {
            return idField;
        }
    }
}
