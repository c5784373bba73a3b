/*
 * Starts EntityWriteJob and EntityReadJob with the argument "main", then calls the entity
 * operations over the bus. entity() sets id, type and body and retries until a handler answers.
 * The first test covers create, read, exist, query, update and delete, including 409 for a
 * duplicate create and 404 for a missing entity. The second sends a create straight to the write
 * job's bus address. The two tests use different ids.
 */
package com.galnotia.platform.services.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.services.Jobs;
import com.galnotia.platform.stream.env.Env;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityJobsTest {

    @BeforeClass
    public static void start() {
        Jobs.start(() -> EntityWriteJob.main(new String[]{"main"}));
        Jobs.start(() -> EntityReadJob.main(new String[]{"main"}));
    }

    /**
     * Null id, type or body are passed to the setters as they are.
     */
    static Message entity(String operation, String id, String type, String body) throws InterruptedException {
        Message message = Env.instance.newMessage(operation);
        EntityMessageSpec.setEntityId(message, id);
        EntityMessageSpec.setEntityType(message, type);
        message.setBodyAsString(body);
        return Jobs.invokeWhenServed(message);
    }

    @Test
    public void writesAreReadBackAndMissingOrExistingEntitiesGetErrors() throws Exception {
        assertEquals(0, entity("createEntity", "u1", "user", "{\"name\":\"ann\",\"city\":\"Oslo\"}").getStatus().getCode());
        assertEquals(0, entity("createEntity", "u2", "user", "{\"name\":\"bob\",\"city\":\"Oslo\"}").getStatus().getCode());
        assertEquals(0, entity("createEntity", "u3", "user", "{\"name\":\"cid\",\"city\":\"Rome\"}").getStatus().getCode());
        // A second create with an existing id is refused with 409 whatever its body.
        assertEquals(409, entity("createEntity", "u1", "user", "{}").getStatus().getCode());

        assertEquals("{\"name\":\"bob\",\"city\":\"Oslo\"}", entity("readEntity", "u2", null, null).getBodyAsString());
        // A missing entity is not an error status; it comes back with a null body.
        assertNull(entity("readEntity", "nobody", null, null).getBodyAsString());
        assertEquals("true", entity("existEntity", "u1", null, null).getBodyAsString());
        assertEquals("false", entity("existEntity", "nobody", null, null).getBodyAsString());
        // The query body filters on field values; the expected list puts u1 before u2.
        assertEquals("[{\"name\":\"ann\",\"city\":\"Oslo\"},{\"name\":\"bob\",\"city\":\"Oslo\"}]",
                entity("queryEntity", null, "user", "{\"city\":\"Oslo\"}").getBodyAsString());

        // After this, u1's city is Rome and u2 is deleted, so the Rome query returns u1 and u3.
        assertEquals(0, entity("updateEntity", "u1", null, "{\"name\":\"ann\",\"city\":\"Rome\"}").getStatus().getCode());
        assertEquals(0, entity("deleteEntity", "u2", null, null).getStatus().getCode());
        assertEquals("[{\"name\":\"ann\",\"city\":\"Rome\"},{\"name\":\"cid\",\"city\":\"Rome\"}]",
                entity("queryEntity", null, "user", "{\"city\":\"Rome\"}").getBodyAsString());
        // Once u2 is deleted, update and delete both answer 404.
        assertEquals(404, entity("updateEntity", "u2", null, "{}").getStatus().getCode());
        assertEquals(404, entity("deleteEntity", "u2", null, null).getStatus().getCode());
    }

    @Test
    public void createSentToTheWriteEndpointAddressIsApplied() throws Exception {
        // A raw send has no retry, so this served call first waits until the entity jobs have
        // handlers.
        entity("existEntity", "u9", null, null);
        Message create = Env.instance.newMessage("createEntity");
        EntityMessageSpec.setEntityId(create, "u9");
        create.setBodyAsString("{\"name\":\"dan\"}");
        CompletableFuture<Message> reply = new CompletableFuture<>();
        // The request is sent as GenericMessage JSON, and the reply body is parsed back the same
        // way.
        Env.instance.getEventBus().send("DataWrite_main", GenericMessage.toJson(create), r -> reply.complete(GenericMessage.fromJson((String) r.result().body())));
        // The reply is tied to the request by its correlation id.
        assertEquals(create.getId(), reply.get(60, TimeUnit.SECONDS).getCorrelationId());
        assertEquals("{\"name\":\"dan\"}", entity("readEntity", "u9", null, null).getBodyAsString());
    }
}
