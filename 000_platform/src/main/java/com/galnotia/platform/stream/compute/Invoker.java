package com.galnotia.platform.stream.compute;

import com.galnotia.platform.domain.Message;

/**
 * Invokes operations over the bus.
 */
public interface Invoker {

    Message newMessage(String operation);

    /**
     * Sends the message to the address of its operation and waits for the reply.
     * @return the reply, or a message with status 500 and no body when no one answers in time
     */
    Message invoke(Message message);
}
