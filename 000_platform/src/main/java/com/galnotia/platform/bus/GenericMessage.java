/*
 * Holds one bus message: a random id, the operation name that Env.invoke also uses as the bus
 * address, free-form properties, a string body, a status and an optional principal. reply() starts
 * the answer to a message. The static toJson and fromJson turn a message into the JSON text that
 * travels on the event bus, and back again.
 */
package com.galnotia.platform.bus;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Status;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The message of the bus, carried there as JSON.
 */
public class GenericMessage implements Message, Serializable {
    /**
     * Each new message gets a fresh random UUID. fromJson then overwrites it, so a message keeps
     * its id across the bus.
     */
    private String id = UUID.randomUUID().toString();
    private String operation;
    private String correlationId;
    private Map<String, Object> properties = new HashMap<>();
    private String body;
    /**
     * Starts as a default Status whose code 0 means success, so a reply succeeds unless some step
     * sets a code.
     */
    private Status status = new Status();
    private Principal principal;

    public GenericMessage() {
    }

    public GenericMessage(String operation) {
        this.operation = operation;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPropertyValue(String name) {
        // The cast is unchecked, so a value of another type fails with ClassCastException where
        // the caller assigns it.
        return (T) properties.get(name);
    }

    @Override
    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String getBodyAsString() {
        return body;
    }

    @Override
    public void setBodyAsString(String body) {
        this.body = body;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public Principal getPrincipal() {
        return principal;
    }

    @Override
    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    @Override
    public Message reply() {
        // A reply keeps the request's operation and takes the request's id as its correlationId.
        // Its own id, properties, body and status start fresh.
        GenericMessage reply = new GenericMessage(operation);
        reply.correlationId = id;
        return reply;
    }

    public static String toJson(Message message) {
        // Only a GenericMessage can be encoded; any other Message implementation fails this cast.
        GenericMessage m = (GenericMessage) message;
        // Writes id, operation, correlationId, properties, body and status. The property values
        // must be types that vert.x JSON can encode.
        return new JsonObject().put("id", m.id).put("operation", m.operation).put("correlationId", m.correlationId)
                .put("properties", new JsonObject(m.properties)).put("body", m.body)
                .put("status", new JsonObject().put("code", m.status.getCode()).put("shortCode", m.status.getShortCode())
                        .put("message", m.status.getMessage())).encode();
    }

    public static GenericMessage fromJson(String json) {
        JsonObject o = new JsonObject(json);
        GenericMessage m = new GenericMessage(o.getString("operation"));
        m.id = o.getString("id");
        m.correlationId = o.getString("correlationId");
        // The JSON must contain the properties object, the status object and its integer code; a
        // missing one ends in a NullPointerException.
        m.properties.putAll(o.getJsonObject("properties").getMap());
        m.body = o.getString("body");
        JsonObject status = o.getJsonObject("status");
        m.status.setCode(status.getInteger("code"));
        m.status.setShortCode(status.getString("shortCode"));
        m.status.setMessage(status.getString("message"));
        return m;
    }

    /**
     * A principal with the name and role list as given to the constructor.
     */
    public static class PrincipalImpl implements Principal, Serializable {
        private final String name;
        private final List<String> roles;

        public PrincipalImpl(String name, List<String> roles) {
            this.name = name;
            this.roles = roles;
        }

        @Override
        public String getName() {
            return name;
        }

        public List<String> getRoles() {
            return roles;
        }
    }
}
