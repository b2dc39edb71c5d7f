/*
 * Runs the Kafka module inside a test host against a real single-node KRaft cluster from Kafka's
 * test kit, with an Admin client used to create topics and read committed group offsets. The
 * class-level setup starts the broker, then the host, then registers one connection that both
 * tests share. One test checks how connections are probed and validated. The other publishes three
 * records and subscribes with a consumer group, checking that a commit moves only over an unbroken
 * run of acknowledged records.
 */
package com.rennerio.scadaops.kafka;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Acks;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Delivery;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Message;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Subscription;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The Kafka module as the kernel joins it, against a single-node KRaft broker in this JVM (Kafka's own test kit). */
class KafkaModuleTest {
    /**
     * All four fields are static and shared by every test: start creates them once, and stop
     * closes them.
     */
    static KafkaClusterTestKit broker;
    static Admin admin;
    static Host host;
    static UUID connection;

    @BeforeAll
    static void start() throws Exception {
        // One combined node acts as both controller and broker, so the offsets topic needs a
        // replication factor of 1. A rebalance delay of 0 lets the group join at once instead of
        // waiting.
        broker = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
        // KRaft nodes need their storage formatted before they can start, so format must come
        // before startup.
        broker.format();
        broker.startup();
        // Blocks until the broker serves requests, so the Admin client and the module connection
        // can reach bootstrapServers right away.
        broker.waitForReadyBrokers();
        admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()));
        host = new Host(new KafkaModule(), KafkaModule.MODULE_ID).start();
        connection = host.put("connection", "{\"name\":\"plant\",\"bootstrapServers\":\"" + broker.bootstrapServers() + "\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down in the reverse order of start, so the module's clients close while the broker
        // is still up.
        host.stop();
        admin.close();
        broker.close();
    }

    static MessagingService messaging() {
        return host.service("messaging");
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void connectionProbesTheClusterAndRefusesBadBodies() throws Exception {
        // The cluster has exactly one broker, so the probe's brokers metric must be 1; the message
        // shows all metrics if it is not.
        ResourceStatus running = host.awaitStatus(connection, ResourceStatus.State.RUNNING);
        assertEquals(1, ((Number) running.metrics().get("brokers")).intValue(), running.metrics().toString());
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The 1000 ms request timeout makes the probe against the dead port fail fast enough for
        // DEGRADED to show.
        UUID nowhere = host.put("connection", "{\"name\":\"gone\",\"bootstrapServers\":\"127.0.0.1:" + closed
                + "\",\"requestTimeoutMs\":1000}");
        host.awaitStatus(nowhere, ResourceStatus.State.DEGRADED);
        var type = host.types.get(KafkaModule.CONNECTION_TYPE.value());
        Failure bad = assertThrows(Failure.class, () -> type.validate(
                "{\"name\":\"x\",\"bootstrapServers\":\"h:9092\",\"securityProtocol\":\"SASL_PLAINTEXT\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
    }

    @Test
    void publishAndGroupSubscriptionCommitOnlyTheAcknowledgedPrefix() throws Exception {
        String topic = "line1.counts";
        // One partition with replication 1, so the three records take offsets 0, 1 and 2 on
        // partition 0.
        admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
        var first = messaging().publish(Host.invocation(), connection,
                new Message(topic, bytes("k"), bytes("1"), Map.of("unit", "pcs"), null, false, Acks.ALL));
        assertEquals(0, first.partition());
        assertEquals(0L, first.offset());
        assertEquals(1L, messaging().publish(Host.invocation(), connection,
                new Message(topic, null, bytes("2"), null, null, false, Acks.ONE)).offset());
        // With Acks.NONE the result carries no offset, but the record still takes offset 2.
        assertNull(messaging().publish(Host.invocation(), connection,
                new Message(topic, null, bytes("3"), null, null, false, Acks.NONE)).offset());

        // The handler adds each delivery to this queue, and the test thread polls it with
        // timeouts.
        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        try (var handle = messaging().subscribe(Host.invocation(), connection,
                new Subscription(List.of(topic), false, null, "historian", true, 2), got::add)) {
            // The first poll allows 20 seconds because the group must join and receive its
            // partition before anything arrives.
            Delivery one = got.poll(20, TimeUnit.SECONDS);
            Delivery two = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(two);
            assertEquals("pcs", one.headers().get("unit"));
            assertEquals("k", new String(one.key(), StandardCharsets.UTF_8));
            // Two in flight: consumption pauses, and an acknowledged second record commits nothing.
            assertNull(got.poll(1, TimeUnit.SECONDS));
            // Offset 1 is acknowledged while offset 0 is not, so there is no unbroken acknowledged
            // run. The 600 ms wait gives any commit time to land before the group's offsets are
            // checked as empty.
            two.acknowledge();
            Thread.sleep(600);
            assertEquals(Map.of(), committed("historian"));
            // Acknowledging offset 0 completes the run 0–1 and frees the in-flight slots, so
            // record 3 is delivered.
            one.acknowledge();
            Delivery three = got.poll(5, TimeUnit.SECONDS);
            assertEquals("3", new String(three.payload(), StandardCharsets.UTF_8));
            // A committed offset names the next record to read: after offsets 0 and 1 it is 2. It
            // stays 2 because record 3 is never acknowledged.
            Host.await(() -> Long.valueOf(2).equals(committed("historian").get(new TopicPartition(topic, 0))));
            assertEquals("historian", handle.position().get("group"));
        }
        // The same subscription with a null group is refused as a configuration error.
        Failure noGroup = assertThrows(Failure.class, () -> messaging().subscribe(Host.invocation(), connection,
                new Subscription(List.of(topic), false, null, null, true, 2), d -> { }));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, noGroup.code());
        Failure badTopic = assertThrows(Failure.class, () -> messaging().publish(Host.invocation(), connection,
                new Message("line 1", null, bytes("x"), null, null, false, null)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, badTopic.code());
    }

    /**
     * Returns the group's committed offset for each partition. Partitions whose offset entry is
     * null are left out, so an unknown group yields an empty map. Failures are wrapped unchecked
     * so the method can be called inside lambdas.
     */
    static Map<TopicPartition, Long> committed(String group) {
        try {
            var offsets = admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get();
            var out = new java.util.HashMap<TopicPartition, Long>();
            offsets.forEach((partition, offset) -> { if (offset != null) out.put(partition, offset.offset()); });
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
