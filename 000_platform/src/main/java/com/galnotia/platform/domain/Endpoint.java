/*
 * Describes a served group of operations by name and statelessness, and builds the event-bus
 * source that listens on the operation names.
 */
package com.galnotia.platform.domain;

import com.galnotia.platform.stream.source.EventBusSourceFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of operations served by one job; each operation's bus address is its name.
 */
public class Endpoint {
    private final String name;
    private final boolean stateless;
    private final List<Operation> operations = new ArrayList<>();

    public Endpoint(String name, boolean stateless) {
        this.name = name;
        this.stateless = stateless;
    }

    public String getName() {
        return name;
    }

    public boolean isStateless() {
        return stateless;
    }

    public void addOperation(Operation operation) {
        operations.add(operation);
    }

    public EventBusSourceFunction createSource() {
        // The source gets the names as they are at this call, so operations added later are not
        // included.
        return new EventBusSourceFunction(operations.stream().map(Operation::getName).toArray(String[]::new));
    }
}
