/*
 * Starts a StatelessFunction job for an Echo endpoint whose handler calls two operations over the
 * bus, then checks the reply it builds. The upper consumer answers with the body in upper case.
 * Nothing listens on missing, so that call yields the 500 reply with no body.
 */
package com.galnotia.platform.stream.compute;

import static org.junit.Assert.assertEquals;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.stream.env.Env;

import org.junit.Test;

public class StatelessFunctionTest {

    @Test
    public void handlerInvokesOperationsAndGets500WhenNoOneAnswers() throws Exception {
        Env.instance.getEventBus().consumer("upper", request -> {
            Message message = GenericMessage.fromJson((String) request.body());
            Message reply = message.reply();
            reply.setBodyAsString(message.getBodyAsString().toUpperCase());
            request.reply(GenericMessage.toJson(reply));
        });
        Endpoint endpoint = Env.instance.createEndpoint("Echo", true);
        endpoint.addOperation(new Operation("echo"));
        StatelessFunction function = new StatelessFunction(endpoint).onMessage((m, invoker) -> {
            Message upper = invoker.newMessage("upper");
            upper.setBodyAsString(m.getBodyAsString());
            Message missing = invoker.invoke(invoker.newMessage("missing"));
            Message reply = m.reply();
            reply.setBodyAsString(invoker.invoke(upper).getBodyAsString() + "|" + missing.getStatus().getCode() + "|" + missing.getBodyAsString());
            return reply;
        });
        // The job runs on its own thread so the test can send requests while it starts.
        new Thread(() -> {
            try {
                function.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        Message request = Env.instance.newMessage("echo");
        request.setBodyAsString("hello");
        Message reply = Env.instance.invoke(request);
        // Until the job consumes echo, the invoke fails. The loop retries every 500 ms at most 60
        // times, so for about 30 seconds.
        for (int i = 0; i < 60 && reply.getStatus().isFailed(); i++) {
            Thread.sleep(500);
            reply = Env.instance.invoke(request);
        }
        assertEquals(request.getId(), reply.getCorrelationId());
        // A null body concatenates as the text null, which gives HELLO|500|null.
        assertEquals("HELLO|500|null", reply.getBodyAsString());
    }
}
