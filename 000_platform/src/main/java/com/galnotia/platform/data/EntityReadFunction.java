/*
 * Answers read requests against one data source's entity table in a Flink async stage. Each
 * message is handled on a pool thread by read, which builds a reply and catches its own errors, so
 * every input yields exactly one output. open creates the table connection for each task and close
 * releases it.
 */
package com.galnotia.platform.data;

import com.galnotia.platform.domain.Message;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.async.ResultFuture;
import org.apache.flink.streaming.api.functions.async.RichAsyncFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers readEntity, existEntity and queryEntity from the entity table of a data source.
 */
public class EntityReadFunction extends RichAsyncFunction<Message, Message> {
    private static final Logger LOG = LoggerFactory.getLogger(EntityReadFunction.class);
    private final String dataSource;
    /**
     * Transient because the JDBC connection cannot be serialized with the function; it is built in
     * open on each parallel instance.
     */
    private transient EntityTable table;

    public EntityReadFunction(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        table = new EntityTable(dataSource);
    }

    @Override
    public void close() throws Exception {
        table.close();
    }

    @Override
    public void asyncInvoke(Message message, ResultFuture<Message> resultFuture) {
        // runAsync without an executor uses the default async pool. The table's synchronized
        // methods serialize the calls on its one connection.
        CompletableFuture.runAsync(() -> resultFuture.complete(Collections.singleton(read(message))));
    }

    private Message read(Message message) {
        Message reply = message.reply();
        try {
            String id = EntityMessageSpec.getEntityId(message);
            switch (message.getOperation()) {
                case "readEntity":
                    // A missing id gives a null body with success status. existEntity answers with
                    // the string true or false.
                    reply.setBodyAsString(table.read(id));
                    break;
                case "existEntity":
                    reply.setBodyAsString(String.valueOf(table.read(id) != null));
                    break;
                case "queryEntity":
                    // The body is an optional filter object, and an entity matches when every
                    // filter field equals the entity's field. For example, {"status":"open"} keeps
                    // only entities whose status is "open", and an empty filter keeps all entities
                    // of the type.
                    JsonObject filter = message.getBodyAsString() == null ? new JsonObject() : new JsonObject(message.getBodyAsString());
                    JsonArray result = new JsonArray();
                    for (String body : table.query(EntityMessageSpec.getEntityType(message))) {
                        JsonObject entity = new JsonObject(body);
                        if (filter.fieldNames().stream().allMatch(f -> filter.getValue(f).equals(entity.getValue(f)))) {
                            result.add(entity);
                        }
                    }
                    reply.setBodyAsString(result.encode());
                    break;
                default:
                    // Unknown operations get code 400 and no body.
                    reply.getStatus().setCode(400);
                    reply.getStatus().setMessage("Unknown operation " + message.getOperation());
            }
        } catch (Exception e) {
            LOG.error("Failed " + message.getOperation() + " on " + dataSource, e);
            // Any failure, such as an SQL error or a body that is not JSON, becomes a 500 reply
            // that carries the exception message.
            reply.getStatus().setCode(500);
            reply.getStatus().setMessage(e.getMessage());
        }
        return reply;
    }
}
