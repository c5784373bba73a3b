package com.galnotia.platform.domain;

import java.security.Principal;

/**
 * A message of the bus: an operation request, or the reply to one (its correlation id is the request's id).
 */
public interface Message {
    String getId();
    String getOperation();
    /**
     * On a reply, this is the request's id. EventBusSourceFunction.answer looks up the pending
     * request by it.
     */
    String getCorrelationId();
    <T> T getPropertyValue(String name);
    void addProperty(String name, Object value);
    String getBodyAsString();
    void setBodyAsString(String body);
    Status getStatus();
    void setStatus(Status status);
    Principal getPrincipal();
    void setPrincipal(Principal principal);

    /**
     * @return the answer to this request
     */
    Message reply();
}
