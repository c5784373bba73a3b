package com.galnotia.platform.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file attached to a message: its name and its content in base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {
    private String filename;
    private String content;

    public String getFilename() {
        return filename;
    }

    public String getContent() {
        return content;
    }
}
