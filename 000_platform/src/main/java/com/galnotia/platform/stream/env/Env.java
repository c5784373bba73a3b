/*
 * Acts as the process-wide entry point of the platform. One shared instance loads the settings
 * file, hands out a Flink execution environment per thread, and lazily starts a vert.x instance
 * whose event bus carries requests and replies. A job is built by taking getExecutionEnv, adding
 * sources and sinks, then calling execute. invoke sends a message as JSON to its operation's
 * address and blocks until a reply arrives or the send times out.
 */
package com.galnotia.platform.stream.env;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.compute.Invoker;
import com.galnotia.platform.stream.sink.EndpointSinkFunction;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's environment: settings from platform.properties (system property platform.config),
 * the Flink execution environment of the job being built, and the vert.x event bus of this JVM.
 */
public class Env implements Invoker {
    private static final Logger LOG = LoggerFactory.getLogger(Env.class);

    /**
     * Created when the class loads, so the settings file is read once per JVM.
     */
    public static final Env instance = new Env();

    private final Properties config = new Properties();
    private final long busTimeout;
    /**
     * One environment per thread, so threads that build different jobs do not mix their operators.
     */
    private final ThreadLocal<StreamExecutionEnvironment> executionEnv = new ThreadLocal<>();
    private Vertx vertx;

    private Env() {
        // The system property platform.config overrides the default conf/platform.properties, a
        // path relative to the working directory.
        String path = System.getProperty("platform.config", "conf/platform.properties");
        try (InputStream in = new FileInputStream(path)) {
            config.load(in);
        } catch (IOException e) {
            // A missing or unreadable file only logs a warning; every getProperty then returns its
            // default.
            LOG.warn("No platform settings at " + path, e);
        }
        // bus.timeout is in milliseconds, default 10000. A non-numeric value fails the creation of
        // the shared instance.
        busTimeout = Long.parseLong(config.getProperty("bus.timeout", "10000"));
    }

    public String getProperty(String key, String defaultValue) {
        return config.getProperty(key, defaultValue);
    }

    public Properties getConfig() {
        return config;
    }

    /**
     * synchronized so that concurrent first calls start only one Vertx.
     */
    public synchronized Vertx getVertx() {
        if (vertx == null) {
            vertx = Vertx.vertx();
            LOG.info("Event bus started");
        }
        return vertx;
    }

    public EventBus getEventBus() {
        return getVertx().eventBus();
    }

    /**
     * @return the execution environment of the job that this thread builds
     */
    public StreamExecutionEnvironment getExecutionEnv() {
        StreamExecutionEnvironment env = executionEnv.get();
        if (env == null) {
            env = StreamExecutionEnvironment.getExecutionEnvironment();
            executionEnv.set(env);
        }
        return env;
    }

    public Endpoint createEndpoint(String name, boolean stateless) {
        return new Endpoint(name, stateless);
    }

    public void addSink(DataStream<Message> stream, String name) {
        stream.addSink(new EndpointSinkFunction()).name(name);
    }

    public void execute(String name) throws Exception {
        StreamExecutionEnvironment env = getExecutionEnv();
        // Cleared before execute, so the next getExecutionEnv on this thread starts a new job even
        // if execute throws.
        executionEnv.remove();
        env.execute(nsuid(name));
    }

    public String nsuid(String uid) {
        // For example, uid orders with no env.namespace setting gives galnotia.orders.
        return config.getProperty("env.namespace", "galnotia") + "." + uid;
    }

    public static String readFileContent(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Override
    public Message newMessage(String operation) {
        return new GenericMessage(operation);
    }

    @Override
    public Message invoke(Message message) {
        CompletableFuture<Message> reply = new CompletableFuture<>();
        getEventBus().send(message.getOperation(), GenericMessage.toJson(message), new DeliveryOptions().setSendTimeout(busTimeout), res -> {
            if (res.succeeded()) {
                // The reply body is JSON text, decoded back into a GenericMessage.
                reply.complete(GenericMessage.fromJson((String) res.result().body()));
            } else {
                LOG.warn("No answer to " + message.getOperation() + ": " + res.cause().getMessage());
                // A timeout or a missing handler becomes a 500 reply correlated to the request.
                Message failed = message.reply();
                failed.getStatus().setCode(500);
                failed.getStatus().setMessage(res.cause().getMessage());
                reply.complete(failed);
            }
        });
        // Blocks the calling thread until the handler completes the future, at most about the send
        // timeout.
        return reply.join();
    }
}
