/*
 * Holds the data of a notification request read from JSON. It exposes getters only, and unknown
 * JSON fields are ignored.
 */
package com.galnotia.platform.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * A notification to send: on a channel, to an address, from a template filled with values, with attachments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    /**
     * The delivery channels a notification can name.
     */
    public enum ChannelEnum {
        EMAIL, PUSH, SMS
    }

    private ChannelEnum channel;
    private String to;
    private String subject;
    private String message;
    private String template;
    /**
     * Values to fill into the template, by name. Null when the JSON has none.
     */
    private Map<String, Object> values;
    /**
     * Attachments as Document objects. Null when absent.
     */
    private List<Document> attachments;

    public ChannelEnum getChannel() {
        return channel;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getTemplate() {
        return template;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public List<Document> getAttachments() {
        return attachments;
    }
}
