/*
 * Starts a JDK HttpServer on port 18090 that acts as the far end for token, echo, push and SMS
 * requests, plus a GreenMail SMTP server on port 25. It then launches two HttpSinkJob instances
 * and a MessageSenderJob from property files. The two warm-up calls at the end of setup go through
 * invokeWhenServed, so tests begin only after those operations are served. Each test checks reply
 * status codes and bodies, which reflect what the far server answered.
 */
package com.galnotia.platform.services.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.services.Jobs;
import com.galnotia.platform.services.transport.message.MessageSenderJob;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.transport.http.HttpMessageSpec;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpSinkJob and MessageSenderJob in one JVM, against a far HTTP server and an SMTP server.
 */
public class TransportJobsTest {
    /**
     * Relative to the working directory, like the other test resources.
     */
    private static final String DIR = "002_services/src/test/resources/http/";
    /**
     * Bodies posted to /push, taken by the push test.
     */
    private static final LinkedBlockingQueue<String> pushed = new LinkedBlockingQueue<>();
    private static final GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            // A token is returned only for this exact form content; any other body sent to /token
            // falls through to the 404 branch.
            if (path.equals("/token") && body.contains("client_id=c1&client_secret=s%2B1")) {
                answer = "{\"access_token\":\"T1\"}";
            } else if (path.equals("/echo")) {
                // The answer echoes the method, the Authorization and X-Client headers, and the
                // body, joined by spaces.
                answer = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + exchange.getRequestHeaders().getFirst("X-Client") + " " + body;
            } else if (path.equals("/push")) {
                pushed.add(body);
                answer = "{\"name\":\"sent\"}";
            } else if (path.equals("/sms")) {
                // Returns 503 whenever the body contains "fail"; either way the body is echoed
                // after "queued ".
                status = body.contains("fail") ? 503 : 200;
                answer = "queued " + body;
            } else {
                status = 404;
                answer = "no " + path;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        mail.start();
        Jobs.start(() -> HttpSinkJob.main(new String[]{"--config", DIR + "gateway.properties"}));
        Jobs.start(() -> HttpSinkJob.main(new String[]{"--config", DIR + "far.properties"}));
        Jobs.start(() -> MessageSenderJob.main(new String[]{"--config", DIR + "sender.properties"}));
        // Warm-up calls whose replies are discarded; they make sure both operations have handlers
        // before any test runs.
        http("echoGet", null, null);
        http("GET", "/echo", null);
    }

    private static Message http(String operation, String uri, String body) throws Exception {
        Message message = Env.instance.newMessage(operation);
        if (uri != null) {
            HttpMessageSpec.setRequestUri(message, uri);
        }
        // A null body is set as is for GET requests.
        message.setBodyAsString(body);
        return Jobs.invokeWhenServed(message);
    }

    private static Message send(String notification) throws Exception {
        Message message = Env.instance.newMessage("sendMessage");
        message.setBodyAsString(notification);
        return Jobs.invokeWhenServed(message);
    }

    @Test
    public void httpSinkJobSendsMethodHeadersAndBearerTokenAndFailedStatus() throws Exception {
        Message reply = http("PUT", "/echo", "hello");
        assertEquals(0, reply.getStatus().getCode());
        // The PUT reached /echo with a bearer token T1 obtained from /token and the X-Client value
        // configured for the job.
        assertEquals("PUT Bearer T1 galnotia hello", reply.getBodyAsString());
        reply = http("GET", "/missing", null);
        // The far server's 404 becomes the reply status, and its text becomes the reply body.
        assertEquals(404, reply.getStatus().getCode());
        assertEquals("no /missing", reply.getBodyAsString());
    }

    @Test
    public void specOperationsUseTheirMethodAndPathAndRunTheirScripts() throws Exception {
        // echoGet's spec fixes both method and path, as the echoed GET with an empty body shows.
        assertEquals("GET NULL NULL ", http("echoGet", null, null).getBodyAsString());
        // The spec's script rewrites the number before sending: "+100" arrives as "00100".
        assertEquals("queued 00100", http("sendSmsImpl", null, "+100").getBodyAsString());
    }

    @Test
    public void messageSenderJobSendsPushSmsAndEmail() throws Exception {
        // to, subject and values must appear in the pushed JSON as message.token,
        // notification.title and data.
        Message reply = send("{\"channel\":\"PUSH\",\"to\":\"device1\",\"subject\":\"Hi\",\"message\":\"Hello\",\"values\":{\"k\":\"v\"}}");
        assertEquals(0, reply.getStatus().getCode());
        // poll returns null after 10 s, which then makes the JsonObject constructor fail.
        JsonObject push = new JsonObject(pushed.poll(10, TimeUnit.SECONDS)).getJsonObject("message");
        assertEquals("device1", push.getString("token"));
        assertEquals("Hi", push.getJsonObject("notification").getString("title"));
        assertEquals("v", push.getJsonObject("data").getString("k"));

        reply = send("{\"channel\":\"SMS\",\"to\":\"+100\",\"message\":\"code 1\"}");
        assertEquals(0, reply.getStatus().getCode());
        // The SMS request is sent as JSON with the message text, the rewritten number, a mode and
        // a client id.
        assertEquals("queued {\"tar_msg\":\"code 1\",\"tar_num\":\"00100\",\"tar_mode\":\"text\",\"clientid\":\"Pulse\"}", reply.getBodyAsString());
        // The far server's 503 for a body containing "fail" becomes the reply status.
        assertEquals(503, send("{\"channel\":\"SMS\",\"to\":\"1\",\"message\":\"fail\"}").getStatus().getCode());

        // The request names no recipient; the rating value must appear in the rendered text, and
        // the attachment content is given base64-encoded.
        assertEquals(0, send("{\"channel\":\"EMAIL\",\"subject\":\"Rated\",\"template\":\"userFeedbackEmail\",\"values\":{\"rating\":5},"
                + "\"attachments\":[{\"filename\":\"a.txt\",\"content\":\"aGk=\"}]}").getStatus().getCode());
        // Waits up to 10 s for exactly one received email; the next line reads index 0.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage email = mail.getReceivedMessages()[0];
        assertEquals("feedback@galnotia.test", email.getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) email.getContent();
        // Part 0 is the rendered template, and part 1 must hold the decoded attachment text.
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("rating: 5"));
        ByteArrayOutputStream attachment = new ByteArrayOutputStream();
        parts.getBodyPart(1).getDataHandler().writeTo(attachment);
        assertEquals("hi", attachment.toString("UTF-8"));

        // Naming the template this way gives status 500.
        assertEquals(500, send("{\"channel\":\"EMAIL\",\"subject\":\"Hi\",\"template\":\"invite-request.ftl\"}").getStatus().getCode());
        // A request without a channel gives status 500.
        assertEquals(500, send("{\"to\":\"nobody\"}").getStatus().getCode());
    }
}
