/*
 * Holds the outcome of a message as a numeric code, a short code and a text message.
 */
package com.galnotia.platform.domain;

import java.io.Serializable;

/**
 * Status of a message: code 0 is success.
 */
public class Status implements Serializable {
    private int code;
    private String shortCode;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFailed() {
        // For example, 404 and 500 count as failures, and so does any negative code; only 0
        // succeeds.
        return code != 0;
    }
}
