/*
 * Holds an operation name. It is Serializable so that it can travel inside Flink functions.
 */
package com.galnotia.platform.domain;

import java.io.Serializable;

public class Operation implements Serializable {
    private final String name;

    public Operation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
