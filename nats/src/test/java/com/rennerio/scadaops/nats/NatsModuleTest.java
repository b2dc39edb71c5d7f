package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Delivery;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Message;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Subscription;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Watch;
import com.rennerio.scadaops.sdk.messaging.MessagingService.WatchStart;
import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.api.KeyValueConfiguration;
import io.nats.client.api.ObjectStoreConfiguration;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;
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

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NATS module as the kernel joins it, against the machine's NATS server (NATS_URL, default 127.0.0.1:4222). */
class NatsModuleTest {
    static final String SERVER = System.getenv().getOrDefault("NATS_URL", "127.0.0.1:4222");
    static final String RUN = Long.toHexString(System.nanoTime());
    static Host host;
    static Connection admin;
    static UUID core;
    static UUID jetStream;

    @BeforeAll
    static void start() throws Exception {
        admin = Nats.connect("nats://" + SERVER);
        host = new Host(new NatsModule(), NatsModule.MODULE_ID).start();
        core = host.put("connection", "{\"name\":\"core\",\"servers\":\"" + SERVER + "\"}");
        jetStream = host.put("connection", "{\"name\":\"js\",\"servers\":\"" + SERVER + "\",\"mode\":\"JETSTREAM\"}");
        host.awaitStatus(core, ResourceStatus.State.RUNNING);
        host.awaitStatus(jetStream, ResourceStatus.State.RUNNING);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        for (String stream : admin.jetStreamManagement().getStreamNames()) {
            if (stream.endsWith(RUN)) admin.jetStreamManagement().deleteStream(stream);
        }
        admin.close();
    }

    static MessagingService messaging() {
        return host.service("messaging");
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void connectionRefusesBadBodiesAndReportsAuthFailures() throws Exception {
        var type = host.types.get(NatsModule.CONNECTION_TYPE.value());
        Failure bad = assertThrows(Failure.class,
                () -> type.validate("{\"name\":\"x\",\"servers\":\"" + SERVER + "\",\"auth\":\"TOKEN\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());

        // A server of its own that asks for a user and password.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(port),
                "--user", "gw", "--pass", "right").redirectErrorStream(true).start();
        try {
            Host.await(() -> {
                try (var probe = new java.net.Socket("127.0.0.1", port)) {
                    return true;
                } catch (java.io.IOException notYet) {
                    return false;
                }
            });
            String body = "{\"name\":\"auth\",\"servers\":\"127.0.0.1:" + port
                    + "\",\"auth\":\"USER_PASSWORD\",\"username\":\"gw\",\"passwordSecretId\":\"%s\"}";
            UUID good = host.put("connection", body.formatted(host.secret(bytes("right"))));
            UUID wrong = host.put("connection", body.formatted(host.secret(bytes("wrong"))));
            host.awaitStatus(good, ResourceStatus.State.RUNNING);
            ResourceStatus refused = host.awaitStatus(wrong, ResourceStatus.State.DEGRADED);
            assertTrue(refused.message().toLowerCase().contains("authorization"), refused.message());
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void corePublishSubscribeAndRequest() throws Exception {
        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        String subject = "scadaops.test." + RUN;
        try (var handle = messaging().subscribe(Host.invocation(), core,
                new Subscription(List.of(subject + ".*"), false, null, "workers", false, 10), got::add)) {
            messaging().publish(Host.invocation(), core,
                    new Message(subject + ".a", null, bytes("hello"), Map.of("h", "1"), null, false, null));
            Delivery delivery = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(delivery);
            assertEquals(subject + ".a", delivery.destination());
            assertEquals("hello", text(delivery.payload()));
            assertEquals("1", delivery.headers().get("h"));
            assertEquals("workers", handle.position().get("queue"));
        }
        var dispatcher = admin.createDispatcher(m -> admin.publish(m.getReplyTo(), bytes("re:" + text(m.getData()))));
        dispatcher.subscribe(subject + ".svc");
        admin.flush(java.time.Duration.ofSeconds(2));
        var reply = messaging().request(Host.invocation(), core,
                new Message(subject + ".svc", null, bytes("ping"), null, null, false, null));
        assertEquals("re:ping", text(reply.payload()));
        admin.closeDispatcher(dispatcher);

        Failure none = assertThrows(Failure.class, () -> messaging().request(Host.invocation(), core,
                new Message(subject + ".nobody", null, bytes("x"), null, null, false, null)));
        assertEquals(Failure.Code.TIMEOUT, none.code());
        Failure wildcard = assertThrows(Failure.class, () -> messaging().publish(Host.invocation(), core,
                new Message(subject + ".*", null, bytes("x"), null, null, false, null)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, wildcard.code());
        Failure history = assertThrows(Failure.class, () -> messaging().subscribe(Host.invocation(), core,
                new Subscription(List.of(subject), false, null, null, true, 10), d -> { }));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, history.code());
    }

    @Test
    void jetStreamPublishAndDurableConsumer() throws Exception {
        String subject = "scadaops.js." + RUN;
        admin.jetStreamManagement().addStream(StreamConfiguration.builder().name("S" + RUN)
                .subjects(subject + ".>").storageType(StorageType.Memory).build());
        var receipt = messaging().publish(Host.invocation(), jetStream,
                new Message(subject + ".one", null, bytes("1"), null, null, false, null));
        assertEquals(1L, receipt.offset());
        messaging().publish(Host.invocation(), jetStream,
                new Message(subject + ".two", null, bytes("2"), null, null, false, null));

        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        // At most one unacknowledged delivery: the second waits for the first's acknowledgement.
        try (var handle = messaging().subscribe(Host.invocation(), jetStream,
                new Subscription(List.of(subject + ".>"), false, null, "reader", true, 1), got::add)) {
            Delivery first = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(first);
            assertEquals("1", text(first.payload()));
            assertEquals(1L, first.offset());
            assertEquals(null, got.poll(1500, TimeUnit.MILLISECONDS));
            first.acknowledge();
            Delivery second = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(second);
            assertEquals("2", text(second.payload()));
            second.acknowledge();
            assertEquals("reader", handle.position().get("durable"));
        }
        Failure uncaptured = assertThrows(Failure.class, () -> messaging().publish(Host.invocation(), jetStream,
                new Message("scadaops.nostream." + RUN, null, bytes("x"), null, null, false, null)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, uncaptured.code());
    }

    @Test
    void keyValueGetPutDeleteKeysAndWatch() throws Exception {
        String bucket = "kv" + RUN;
        admin.keyValueManagement().create(KeyValueConfiguration.builder().name(bucket)
                .storageType(StorageType.Memory).build());
        BlockingQueue<Delivery> changes = new LinkedBlockingQueue<>();
        try (var watch = messaging().watch(Host.invocation(), jetStream,
                new Watch(bucket, null, WatchStart.NEW, 10, null), d -> { changes.add(d); d.acknowledge(); })) {
            long revision = messaging().put(Host.invocation(), jetStream, bucket, "line1.speed", bytes("42"));
            var entry = messaging().get(Host.invocation(), jetStream, bucket, "line1.speed").orElseThrow();
            assertEquals("42", text(entry.value()));
            assertEquals(revision, entry.revision());
            assertEquals(List.of("line1.speed"), messaging().keys(Host.invocation(), jetStream, bucket));
            messaging().delete(Host.invocation(), jetStream, bucket, "line1.speed");
            assertTrue(messaging().get(Host.invocation(), jetStream, bucket, "line1.speed").isEmpty());

            Delivery put = changes.poll(5, TimeUnit.SECONDS);
            Delivery deleted = changes.poll(5, TimeUnit.SECONDS);
            assertNotNull(deleted);
            assertEquals("line1.speed", put.destination());
            assertEquals("PUT", put.headers().get(MessagingService.KV_OPERATION));
            assertEquals("DEL", deleted.headers().get(MessagingService.KV_OPERATION));
        }
        Failure missing = assertThrows(Failure.class,
                () -> messaging().get(Host.invocation(), jetStream, "nobucket" + RUN, "k"));
        assertEquals(Failure.Code.NOT_FOUND, missing.code());
        Failure badKey = assertThrows(Failure.class,
                () -> messaging().put(Host.invocation(), jetStream, bucket, "a..b", bytes("x")));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, badKey.code());
        Failure coreOnly = assertThrows(Failure.class,
                () -> messaging().keys(Host.invocation(), core, bucket));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, coreOnly.code());
    }

    @Test
    void objectStorePutGetInfoListDelete() throws Exception {
        String bucket = "obj" + RUN;
        admin.objectStoreManagement().create(ObjectStoreConfiguration.builder(bucket)
                .storageType(StorageType.Memory).build());
        byte[] data = new byte[300_000];
        new java.util.Random(7).nextBytes(data);
        var info = messaging().putObject(Host.invocation(), jetStream, bucket, "report.bin", data, "shift report");
        assertEquals(data.length, info.size());
        var stored = messaging().getObject(Host.invocation(), jetStream, bucket, "report.bin").orElseThrow();
        assertArrayEquals(data, stored.data());
        assertEquals("shift report",
                messaging().objectInfo(Host.invocation(), jetStream, bucket, "report.bin").orElseThrow().description());
        assertEquals(List.of("report.bin"), messaging().objects(Host.invocation(), jetStream, bucket).stream()
                .map(MessagingService.ObjectInfo::name).toList());
        assertTrue(messaging().deleteObject(Host.invocation(), jetStream, bucket, "report.bin"));
        assertFalse(messaging().deleteObject(Host.invocation(), jetStream, bucket, "report.bin"));
        assertTrue(messaging().getObject(Host.invocation(), jetStream, bucket, "report.bin").isEmpty());
        Failure badBucket = assertThrows(Failure.class,
                () -> messaging().objects(Host.invocation(), jetStream, "no.dots"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, badBucket.code());
    }
}
