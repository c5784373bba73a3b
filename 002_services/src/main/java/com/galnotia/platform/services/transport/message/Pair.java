package com.galnotia.platform.services.transport.message;

/**
 * Mutable holder for two values; MailUtilService uses it to keep a template and its data model
 * together.
 */
public class Pair<F, S> {

    /**
     * @param key the key to set
     */
    public void setKey(final F key) {
        this.key = key;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final S value) {
        this.value = value;
    }

    private F key;
    private S value;

    public Pair(final F k, final S v) {
        key = k;
        value = v;
    }

    /**
     * @return the key
     */
    public F getKey() {
        return key;
    }

    /**
     * @return the value
     */
    public S getValue() {
        return value;
    }
}
