/*
 * Contains two tests. The first starts an embedded ZooKeeper and a Kafka broker, writes change
 * events to two topics that both feed the "user" entity type, runs CDCStreamJob from a JSON
 * config, and polls the "main" EntityTable until the user rows match. The second runs a local
 * pipeline: key by entity type, DedupFunction, key by entity id, SequencedEntityWriteFunction. Its
 * sink records each reply's operation and failure into a static queue, which is compared with the
 * expected sequence, along with the stored rule bodies.
 */
package com.galnotia.platform.services.data.stream;

import static org.junit.Assert.assertEquals;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.data.EntityTable;
import com.galnotia.platform.data.MessageSelectors;
import com.galnotia.platform.data.SequencedEntityWriteFunction;
import com.galnotia.platform.data.stream.DedupFunction;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.services.Jobs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

public class CDCStreamJobTest {
    /**
     * Static because Flink serializes sink instances, so the test reads what the sink wrote in
     * this JVM through a static field.
     */
    private static final ConcurrentLinkedQueue<String> applied = new ConcurrentLinkedQueue<>();

    /**
     * Before and after carry the same row; event("c", 1, "a", 100) yields payload op "c", id 1,
     * name "a", ts_ms 100.
     */
    private static String event(String op, int id, String name, long ts) {
        String row = "{\"id\":" + id + ",\"name\":\"" + name + "\"}";
        return "{\"payload\":{\"op\":\"" + op + "\",\"before\":" + row + ",\"after\":" + row + ",\"ts_ms\":" + ts + "}}";
    }

    @Test
    public void twoTopicsFeedOneEntityTypeInSequence() throws Exception {
        File dir = Files.createTempDirectory("kafka").toFile();
        NIOServerCnxnFactory zookeeper = new NIOServerCnxnFactory();
        zookeeper.configure(new InetSocketAddress("127.0.0.1", 12182), 10);
        zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
        Properties broker = new Properties();
        broker.put("zookeeper.connect", "127.0.0.1:12182");
        broker.put("listeners", "PLAINTEXT://127.0.0.1:19092");
        broker.put("log.dirs", dir.getPath() + "/logs");
        broker.put("offsets.topic.replication.factor", "1");
        // A single broker needs offsets replication factor 1, and a zero rebalance delay lets the
        // consumer group start at once.
        broker.put("group.initial.rebalance.delay.ms", "0");
        new KafkaServerStartable(KafkaConfig.fromProps(broker)).startup();

        Properties producerConfig = new Properties();
        producerConfig.put("bootstrap.servers", "127.0.0.1:19092");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig, new StringSerializer(), new StringSerializer())) {
            // Expected outcome: id 1 ends as "b" (ts 200) although shop.users sends "old" at ts
            // 150; id 3 is read, then deleted at ts 300, so it is absent; id 2 ends as "x" and id
            // 4 as "d".
            for (String[] record : new String[][]{{"crm.users", event("c", 1, "a", 100)}, {"crm.users", event("u", 1, "b", 200)},
                    {"crm.users", event("r", 3, "c", 100)}, {"crm.users", event("d", 3, "c", 300)}, {"crm.users", event("c", 4, "d", 400)},
                    {"shop.users", event("u", 1, "old", 150)}, {"shop.users", event("c", 2, "x", 100)}, {"shop.users", event("u", 2, "x", 300)}}) {
                // get() waits for each send, so every record is in the broker before the job
                // starts.
                producer.send(new ProducerRecord<>(record[0], record[1])).get();
            }
        }
        Jobs.start(() -> CDCStreamJob.main(new String[]{"002_services/src/test/resources/cdc/config.json"}));
        EntityTable table = new EntityTable("main");
        List<String> expected = Arrays.asList("{\"id\":1,\"name\":\"b\"}", "{\"id\":2,\"name\":\"x\"}", "{\"id\":4,\"name\":\"d\"}");
        // Polls for up to 120 × 500 ms, that is 60 s.
        for (int i = 0; i < 120 && !expected.equals(table.query("user")); i++) {
            Thread.sleep(500);
        }
        assertEquals(expected, table.query("user"));
    }

    /**
     * Writes without an id go to entity "e1".
     */
    private static Message write(String operation, long sequence, String body) {
        return write("e1", operation, sequence, body);
    }

    private static Message write(String id, String operation, long sequence, String body) {
        Message message = new GenericMessage(operation);
        EntityMessageSpec.setEntityType(message, "rule");
        EntityMessageSpec.setEntityId(message, id);
        EntityMessageSpec.setSequence(message, sequence);
        message.setBodyAsString(body);
        return message;
    }

    @Test
    public void repeatsAndStaleWritesAreSkippedAndLateCreatesOfUpdatedOrDeletedEntitiesToo() throws Exception {
        // Parallelism 1 and fromElements keep the writes in the listed order.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        // Expected replies: e1's seven writes give five, with only two of its four updates
        // reaching the sink, and its create at sequence 6 after the delete at 5 leaves body B.
        // e2's update at 2 gives Z, and its create at 1 gives no reply. e3's delete at 2 is the
        // one failed reply, and its create at 1 gives no reply.
        env.fromElements(write("createEntity", 1, "A"), write("updateEntity", 2, "A"), write("updateEntity", 3, "B"),
                write("updateEntity", 2, "C"), write("updateEntity", 4, "C"), write("deleteEntity", 5, null), write("createEntity", 6, "B"),
                write("e2", "updateEntity", 2, "Z"), write("e2", "createEntity", 1, "Y"), write("e3", "deleteEntity", 2, null), write("e3", "createEntity", 1, "W"))
                .keyBy(MessageSelectors.entityTypeSelector).map(new DedupFunction(null))
                .keyBy(MessageSelectors.entityIdSelector).process(new SequencedEntityWriteFunction("main", "rules"))
                .addSink(new Applied());
        // Blocks until the bounded stream is fully processed, so the queue is complete afterwards.
        env.execute();
        assertEquals(Arrays.asList("createEntity", "updateEntity", "updateEntity", "deleteEntity", "createEntity", "updateEntity", "deleteEntity failed"),
                new ArrayList<>(applied));
        // A fresh table on "main" sees only e1's B and e2's Z; e3 has no row.
        assertEquals(Arrays.asList("B", "Z"), new EntityTable("main").query("rule"));
    }

    private static final class Applied implements SinkFunction<Message> {
        @Override
        public void invoke(Message reply, Context context) {
            // Appends " failed" when the reply status is failed, so one entry records both
            // operation and outcome.
            applied.add(reply.getOperation() + (reply.getStatus().isFailed() ? " failed" : ""));
        }
    }
}
