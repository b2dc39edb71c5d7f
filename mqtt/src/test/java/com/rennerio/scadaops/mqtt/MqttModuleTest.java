/*
 * Integration tests that start the MQTT module inside a Host against a live broker and drive it
 * through its published services: messaging, the connector, status, and the resource types'
 * validators. One connection is created in start and shared by every test. All topics are prefixed
 * with RUN so each run's traffic is kept apart. The tags module's catalog and signal provider are
 * replaced by the Tags proxies, which record writes and listeners and push values on demand. The
 * Sparkplug tests watch the broker for births, data and deaths, and for the effect of commands on
 * those proxies.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.messaging.MessagingService.Delivery;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The MQTT module as the kernel joins it, against the machine's Mosquitto (MQTT_SERVER, default 127.0.0.1:1883). */
class MqttModuleTest {
    static final String SERVER = System.getenv().getOrDefault("MQTT_SERVER", "127.0.0.1:1883");
    /**
     * Topic prefix unique to this JVM run, taken from the nanosecond clock in hex, so
     * subscriptions such as RUN + "/uns/#" never see retained or stray messages from other runs.
     */
    static final String RUN = "t" + Long.toHexString(System.nanoTime());
    /**
     * Id of the tags provider resource; the Tags proxies stamp it on every signal, cursor and
     * sample, and the publishers' source blocks name it.
     */
    static final UUID PROVIDER = UUID.randomUUID();
    static Host host;
    /**
     * Shared broker connection, created once in start with topic writes enabled; most tests
     * publish, subscribe and open connector sessions on it.
     */
    static UUID connection;
    static final Tags tags = new Tags();

    @BeforeAll
    static void start() throws Exception {
        // The module gets a fresh temporary directory, the HiveMQ-backed transport factory and the
        // UTC system clock.
        host = new Host(new MqttModule(new MqttModule.Environment(Files.createTempDirectory("mqtt"),
                HiveMqTransport.FACTORY, Clock.systemUTC())), MqttModule.MODULE_ID);
        // The catalog and provider are registered before host.start so the module can look them up
        // while starting.
        host.others.put(ModelCatalog.class, tags.catalog);
        host.others.put(SignalProvider.class, tags.provider);
        host.start();
        host.put("com.rennerio.scadaops.tags/provider", PROVIDER, "{\"name\":\"plant\"}");
        // topicWrites must be enabled here, or the plain-topic write in
        // connectorSubscribesWithPointersAndWritesTopics would not be accepted.
        connection = host.put("connection", "{\"name\":\"broker\",\"serverUri\":\"tcp://" + SERVER
                + "\",\"topicWrites\":{\"enabled\":true}}");
        // Tests assume the broker session is up, so start blocks until the connection reports
        // RUNNING.
        host.awaitStatus(connection, ResourceStatus.State.RUNNING);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    static MessagingService messaging() {
        return host.service("messaging");
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void connectionsOfBothVersionsRunAndBadBodiesAreRefused() {
        // A 3.1.1 connection with a Last Will must reach RUNNING just as the default-version one
        // does.
        UUID v3 = host.put("connection", "{\"name\":\"v3\",\"serverUri\":\"tcp://" + SERVER
                + "\",\"mqttVersion\":\"3.1.1\",\"will\":{\"topic\":\"" + RUN + "/will\",\"payload\":\"gone\",\"retain\":false}}");
        host.awaitStatus(v3, ResourceStatus.State.RUNNING);
        var type = host.types.get(MqttModule.CONNECTION_TYPE.value());
        Failure scheme = assertThrows(Failure.class,
                () -> type.validate("{\"name\":\"x\",\"serverUri\":\"http://" + SERVER + "\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, scheme.code());
        Failure will = assertThrows(Failure.class, () -> type.validate("{\"name\":\"x\",\"serverUri\":\"tcp://"
                + SERVER + "\",\"will\":{\"topic\":\"a/#\"}}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, will.code());
    }

    @Test
    void messagingPublishesAndSubscribes() throws Exception {
        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        try (var handle = messaging().subscribe(Host.invocation(), connection,
                MessagingService.Subscription.mqtt(RUN + "/msg/+", 1), got::add)) {
            // Waits until the subscription handle reports no problem.
            Host.await(() -> handle.problem() == null);
            // problem() clears on connecting, before the broker has taken the subscription: publish until it has.
            Delivery d = null;
            // Up to 50 rounds of publish then a 200 ms poll, so about ten seconds before d stays
            // null and the assertion fails.
            for (int i = 0; i < 50 && d == null; i++) {
                messaging().publish(Host.invocation(), connection, MessagingService.Message.mqtt(RUN + "/msg/a", bytes("hi"), 1, false));
                d = got.poll(200, TimeUnit.MILLISECONDS);
            }
            assertNotNull(d);
            assertEquals(RUN + "/msg/a", d.destination());
            assertEquals("hi", new String(d.payload(), StandardCharsets.UTF_8));
        }
        // Publishing at QoS 2 is refused as a configuration error.
        Failure qos2 = assertThrows(Failure.class, () -> messaging().publish(Host.invocation(), connection,
                MessagingService.Message.mqtt(RUN + "/msg/a", bytes("x"), 2, false)));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, qos2.code());
    }

    @Test
    void connectorSubscribesWithPointersAndWritesTopics() throws Exception {
        ConnectorProvider connector = host.service("connection");
        var r = host.revisions.get(connection);
        // A session is opened with the connection's current revision and stored body, read back
        // from the host's revision map.
        UUID session = connector.open(Host.invocation(), new ConnectorProvider.Connection(connection,
                MqttModule.CONNECTION_TYPE, r.revision(), r.content().bodyJson()));
        // The address joins a topic and a JSON pointer with "|": the sample is taken from
        // /values/speed inside the JSON payload on RUN/line.
        var speed = new ConnectorProvider.Address(RUN + "/line|/values/speed", UUID.randomUUID(), Kind.FLOAT64);
        UUID sub = connector.subscribe(Host.invocation(), session, List.of(speed), 16);
        // Fixed pause so the broker has taken the connector's subscription before the one message
        // is published; it is sent only once, unlike the retry loop above.
        Thread.sleep(300);
        messaging().publish(Host.invocation(), connection, MessagingService.Message.mqtt(RUN + "/line",
                bytes("{\"values\":{\"speed\":12.5},\"qualities\":{\"speed\":\"UNCERTAIN\"}}"), 1, false));
        ConnectorProvider.ReadResult[] seen = new ConnectorProvider.ReadResult[1];
        Host.await(() -> {
            var events = connector.poll(Host.invocation(), session, sub, 16).events();
            // Keeps the newest event of each poll; await repeats until at least one has arrived.
            if (!events.isEmpty()) seen[0] = events.get(events.size() - 1);
            return seen[0] != null;
        });
        assertEquals(new TypedValue(Kind.FLOAT64, 12.5), seen[0].sample().value());
        assertEquals(QualityCode.UNCERTAIN, seen[0].sample().quality().normalized());

        var target = new ConnectorProvider.Address(RUN + "/setpoint", UUID.randomUUID(), Kind.INT32);
        // A write to a plain topic address completes through a future, given five seconds to
        // settle.
        var written = connector.write(Host.invocation(), session, List.of(new ConnectorProvider.Write(target,
                new TypedValue(Kind.INT32, BigInteger.valueOf(7))))).get(5, TimeUnit.SECONDS);
        assertEquals(ConnectorProvider.WriteStatus.ACCEPTED, written.get(0).status());
        // Validation is per address: a topic filter with "#" is refused, while an "spb:"
        // group/node:metric address passes with no error.
        var bad = connector.validate(Host.invocation(), session, List.of(RUN + "/a/#", "spb:G/N:Speed"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.get(0).error());
        assertNull(bad.get(1).error());
        connector.close(session);
    }

    @Test
    void unsPublisherPublishesWhatTheConnectorReadsBackAndStopsWhenRefused() throws Exception {
        // A signal with no instance or member; its value is pushed before any publisher exists.
        SignalDescriptor speed = tags.signal("Plant/Line1/Speed", Kind.FLOAT64, null, null);
        tags.push(speed, new TypedValue(Kind.FLOAT64, 3.5));
        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        try (var handle = messaging().subscribe(Host.invocation(), connection,
                MessagingService.Subscription.mqtt(RUN + "/uns/#", 1), got::add)) {
            Host.await(() -> handle.problem() == null);
            String source = "\"connectionId\":\"" + connection + "\",\"source\":{\"providerId\":\"" + PROVIDER
                    + "\",\"path\":\"Plant\",\"include\":[\"Line1/*\"]},\"storeAndForward\":{\"enabled\":false},";
            // Signal-granularity publisher: one topic per signal under RUN/uns/s/.
            host.put("publisher", "{\"name\":\"uns\"," + source + "\"uns\":{\"topicPrefix\":\"" + RUN
                    + "/uns/s/\",\"retain\":false}}");
            // Instance-granularity publisher: one topic per instance under RUN/uns/i/, with the
            // signal as a member inside its payload.
            host.put("publisher", "{\"name\":\"instances\"," + source + "\"uns\":{\"topicPrefix\":\"" + RUN
                    + "/uns/i/\",\"retain\":false,\"granularity\":\"INSTANCE\"}}");
            Map<String, byte[]> seen = new java.util.HashMap<>();
            // Collects deliveries by topic until both publishers have published; the message lists
            // topics seen so far if a 10-second poll comes back empty.
            while (seen.size() < 2) {
                Delivery d = got.poll(10, TimeUnit.SECONDS);
                assertNotNull(d, seen.keySet()::toString);
                seen.put(d.destination(), d.payload());
            }
            // Decodes a payload as the connector would: a null pointer reads the whole signal
            // payload, while the instance payload is read at /values/Speed.
            var signal = MqttConnector.decodeTopic(seen.get(RUN + "/uns/s/Plant/Line1/Speed"), null, Kind.FLOAT64);
            assertEquals(new TypedValue(Kind.FLOAT64, 3.5), signal.value());
            assertEquals(QualityCode.GOOD, signal.quality());
            var member = MqttConnector.decodeTopic(seen.get(RUN + "/uns/i/Plant/Line1"), "/values/Speed", Kind.FLOAT64);
            assertEquals(new TypedValue(Kind.FLOAT64, 3.5), member.value());
            assertEquals(QualityCode.GOOD, member.quality());

            // Every entitlement call now answers not licensed, so the next push must produce no
            // delivery within a second.
            host.entitlements = Host.proxy(com.rennerio.scadaops.sdk.entitlements.Entitlements.class,
                    (method, args) -> new EvaluationStatus(MqttModule.MODULE_ID, "scadaops:runtime", null, false,
                            null, null, null, null, false, "not licensed"));
            tags.push(speed, new TypedValue(Kind.FLOAT64, 4.5));
            assertNull(got.poll(1, TimeUnit.SECONDS));
            // Cleared so later tests run without the refusing proxy.
            host.entitlements = null;
        }
        // A topicTemplate using a {name} placeholder is refused by the publisher type's validator.
        Failure template = assertThrows(Failure.class, () -> host.types.get(MqttModule.PUBLISHER_TYPE.value())
                .validate("{\"name\":\"x\",\"connectionId\":\"" + connection + "\",\"source\":{\"providerId\":\""
                        + PROVIDER + "\"},\"uns\":{\"topicTemplate\":\"{name}\"}}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, template.code());
    }

    @Test
    void sparkplugPublisherBirthsDataAndRebirths() throws Exception {
        // Giving the signal an instance id and the member name Temp makes Pump1 a device under the
        // edge node.
        SignalDescriptor temp = tags.signal("Site/Pump1/Temp", Kind.FLOAT64, UUID.randomUUID(), "Temp");
        String group = "G" + RUN;
        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        try (var handle = messaging().subscribe(Host.invocation(), connection,
                MessagingService.Subscription.mqtt("spBv1.0/" + group + "/#", 1), got::add)) {
            Host.await(() -> handle.problem() == null);
            // Listener count taken before the publisher exists, so the await below can tell when
            // the publisher has attached.
            int attached = tags.listeners.size();
            UUID publisher = host.put("publisher", "{\"name\":\"spb\",\"connectionId\":\"" + connection + "\",\"mode\":\"SPARKPLUG_B\","
                    + "\"source\":{\"providerId\":\"" + PROVIDER + "\",\"path\":\"Site\"},"
                    + "\"sparkplug\":{\"groupId\":\"" + group + "\",\"edgeNodeId\":\"edge\",\"rebirthDebounceMs\":0}}");
            // The NBIRTH carries seq 0 and a bdSeq metric first.
            var nbirth = next(got, "NBIRTH");
            assertEquals(0L, nbirth.seq());
            assertEquals("bdSeq", nbirth.metrics().get(0).name());
            var dbirth = next(got, "DBIRTH");
            // last was set by the next call just above, so this checks the DBIRTH topic:
            // spBv1.0/group/DBIRTH/edge/Pump1.
            assertEquals("spBv1.0/" + group + "/DBIRTH/edge/Pump1", last.destination());
            var metric = dbirth.metrics().get(0);
            assertEquals("Temp", metric.name());
            // Temp has no value yet at birth.
            assertTrue(metric.isNull());

            // The stand-in replays nothing from the snapshot's cursor: a value pushed before the publisher attaches is lost.
            Host.await(() -> tags.listeners.size() > attached);
            tags.push(temp, new TypedValue(Kind.FLOAT64, 21.0));
            var ddata = next(got, "DDATA");
            // NBIRTH took seq 0 and DBIRTH the next, so the first DDATA is expected at 2.
            assertEquals(2L, ddata.seq());
            // Data refers to the metric by the alias assigned in the DBIRTH and omits the name.
            assertEquals(metric.alias(), ddata.metrics().get(0).alias());
            assertNull(ddata.metrics().get(0).name());
            assertEquals(21.0, ddata.metrics().get(0).value().value());

            // An NCMD to the edge node carrying the rebirth metric with a true value; the node
            // must answer with a new NBIRTH whose seq restarts at 0.
            messaging().publish(Host.invocation(), connection, MessagingService.Message.mqtt(
                    "spBv1.0/" + group + "/NCMD/edge", SparkplugCodec.encode(new SparkplugCodec.Payload(0L, List.of(
                            new SparkplugCodec.Metric(SparkplugPublisher.REBIRTH, null, null, 11, false, false, false,
                                    null, null, new SparkplugCodec.Value(14, true))), null)), 0, false));
            var rebirth = next(got, "NBIRTH");
            assertEquals(0L, rebirth.seq());
            // Retired, it leaves with the NDEATH of the bdSeq it was born with.
            host.watchers.get(MqttModule.PUBLISHER_TYPE.value()).retired(publisher);
            // The NDEATH's first metric value must equal the bdSeq the rebirth NBIRTH carried.
            assertEquals(rebirth.metrics().get(0).value(), next(got, "NDEATH").metrics().get(0).value());
        }
    }

    @Test
    void sparkplugHostReadsAndCommandsAnEdgeNodeThatWaitsForIt() throws Exception {
        SignalDescriptor level = tags.signal("Area/Tank7/Level", Kind.FLOAT64, UUID.randomUUID(), "Level");
        String group = "H" + RUN;
        // With a primaryHostId set, the edge node holds back until that host is online, and
        // acceptCommands lets commands reach the signals.
        UUID publisher = host.put("publisher", "{\"name\":\"edge\",\"connectionId\":\"" + connection
                + "\",\"mode\":\"SPARKPLUG_B\",\"source\":{\"providerId\":\"" + PROVIDER + "\",\"path\":\"Area\"},"
                + "\"sparkplug\":{\"groupId\":\"" + group + "\",\"edgeNodeId\":\"edge\",\"primaryHostId\":\"scadaops-test-host\","
                + "\"acceptCommands\":true,\"rebirthDebounceMs\":0}}");
        com.rennerio.scadaops.sdk.ResourceStatusProvider status = host.service("status");
        // The publisher's status message shows that it is waiting for the named primary host.
        Host.await(() -> status.status(Host.invocation(), List.of(publisher)).stream()
                .anyMatch(r -> r.message().equals("Waiting for primary host scadaops-test-host")));

        // A connection acting as Sparkplug host under that id brings the host online, after which
        // the publisher reaches RUNNING.
        UUID scada = host.put("connection", "{\"name\":\"scada\",\"serverUri\":\"tcp://" + SERVER
                + "\",\"sparkplugHostId\":\"scadaops-test-host\"}");
        host.awaitStatus(publisher, ResourceStatus.State.RUNNING);
        ConnectorProvider connector = host.service("connection");
        var r = host.revisions.get(scada);
        UUID session = connector.open(Host.invocation(), new ConnectorProvider.Connection(scada,
                MqttModule.CONNECTION_TYPE, r.revision(), r.content().bodyJson()));
        // Sparkplug address form: spb:group/edgeNode/device:metric.
        var address = new ConnectorProvider.Address("spb:" + group + "/edge/Tank7:Level", UUID.randomUUID(), Kind.FLOAT64);
        UUID sub = connector.subscribe(Host.invocation(), session, List.of(address), 16);
        TypedValue[] seen = new TypedValue[1];
        // The host meets the node mid-stream: the seq gap makes it ask for a rebirth, then it reads on.
        Host.await(() -> {
            // A fresh value is pushed on every round so the host has new data to read once it has
            // caught up.
            tags.push(level, new TypedValue(Kind.FLOAT64, 5.5));
            for (var e : connector.poll(Host.invocation(), session, sub, 16).events()) {
                if (e.sample() != null) seen[0] = e.sample().value();
            }
            return new TypedValue(Kind.FLOAT64, 5.5).equals(seen[0]);
        });
        // Browse must list the subscribed address with its FLOAT64 type.
        assertTrue(connector.browse(Host.invocation(), session, null, 100).addresses().stream()
                .anyMatch(a -> a.id().equals(address.id()) && a.type() == Kind.FLOAT64));
        // Writing through the host session commands the edge node, which must then write the
        // signal through the provider; Tags records that write.
        var written = connector.write(Host.invocation(), session, List.of(new ConnectorProvider.Write(address,
                new TypedValue(Kind.FLOAT64, 9.0)))).get(5, TimeUnit.SECONDS);
        assertEquals(ConnectorProvider.WriteStatus.ACCEPTED, written.get(0).status());
        Host.await(() -> tags.written.contains(new SignalProvider.WriteRequest(
                new SignalProvider.SignalId(PROVIDER, level.signalId()), new TypedValue(Kind.FLOAT64, 9.0))));
        connector.close(session);
    }

    /**
     * Destination of the last delivery returned by next, so callers can check its topic after
     * decoding.
     */
    static Delivery last;

    /**
     * Waits up to ten seconds for a delivery of the given Sparkplug message type and decodes it;
     * deliveries of other types are dropped along the way.
     */
    static SparkplugCodec.Payload next(BlockingQueue<Delivery> got, String type) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            Delivery d = got.poll(200, TimeUnit.MILLISECONDS);
            // Index 2 of the topic is the message type: "spBv1.0/Gt1a/NBIRTH/edge" splits to
            // spBv1.0, Gt1a, NBIRTH, edge.
            if (d != null && d.destination().split("/")[2].equals(type)) {
                last = d;
                return SparkplugCodec.decode(d.payload());
            }
        }
        // Reached only when the deadline passes with no matching delivery.
        throw new AssertionError("no " + type);
    }

    /** The tags module's catalog and signal provider as find hands them out, over signals the test sets. */
    @SuppressWarnings("unchecked")
    static final class Tags {
        /**
         * Signals known to the catalog, in creation order.
         */
        final List<SignalDescriptor> signals = new CopyOnWriteArrayList<>();
        /**
         * Latest sample per signal id, written by push and read by result.
         */
        final Map<UUID, Sample> values = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Every write request the module sends to the provider, in arrival order.
         */
        final List<SignalProvider.WriteRequest> written = new CopyOnWriteArrayList<>();
        /**
         * Listeners attached through the provider; push delivers a batch to each.
         */
        final List<SignalProvider.Listener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Catalog watchers; signal notifies each of a newly created signal.
         */
        final List<ModelCatalog.Listener> watches = new CopyOnWriteArrayList<>();
        final UUID epoch = UUID.randomUUID();
        /**
         * Counts pushes; cursors and sample origins use its value as their position.
         */
        final java.util.concurrent.atomic.AtomicLong sequence = new java.util.concurrent.atomic.AtomicLong();

        /**
         * Reads the current sequence, so a cursor taken after a push points at that push.
         */
        SignalProvider.Cursor cursor() {
            return new SignalProvider.Cursor(PROVIDER, epoch, BigInteger.valueOf(sequence.get()));
        }

        /**
         * Answers by method name: only watch does anything, and every other catalog call returns
         * null.
         */
        final ModelCatalog catalog = Host.proxy(ModelCatalog.class, (method, args) -> switch (method) {
            case "watch" -> {
                // The listener is the fourth argument; it gets the full signal list at once with
                // revision 1, and closing the returned handle stops later notifications.
                var listener = (ModelCatalog.Listener) args[3];
                watches.add(listener);
                listener.snapshot(List.copyOf(signals), 1);
                yield (AutoCloseable) () -> watches.remove(listener);
            }
            default -> null;
        });

        final SignalProvider provider = Host.proxy(SignalProvider.class, (method, args) -> switch (method) {
            case "open" -> UUID.randomUUID();
            // Returns read results only for requested signals that already have a value, plus the
            // current cursor.
            case "snapshotSubscribe" -> new SignalProvider.Snapshot(UUID.randomUUID(),
                    ((List<?>) args[2]).stream().map(id -> result(((SignalProvider.SignalId) id).signalId()))
                            .filter(r -> r.sample() != null).toList(), cursor());
            case "write" -> {
                // Records the requests and reports no per-item results.
                written.addAll((List<SignalProvider.WriteRequest>) args[2]);
                yield List.of();
            }
            case "attach" -> {
                // The listener is the fifth argument; closing the returned handle does nothing, so
                // listeners stay in the list.
                listeners.add((SignalProvider.Listener) args[4]);
                yield (AutoCloseable) () -> { };
            }
            default -> null;
        });

        SignalDescriptor signal(String path, Kind kind, UUID instance, String member) {
            var d = new SignalDescriptor(UUID.randomUUID(), PROVIDER, path, kind, SignalDescriptor.SourceKind.MEMORY,
                    true, true, null, null, instance, instance == null ? null : UUID.randomUUID(), member, List.of(), null);
            signals.add(d);
            // Each watcher is told of the one added signal at revision 2.
            watches.forEach(w -> w.changed(List.of(d), List.of(), 2));
            return d;
        }

        /**
         * A signal with a stored value reads as FRESH with no error; one without has a null sample
         * and NOT_FOUND.
         */
        SignalProvider.ReadResult result(UUID id) {
            return new SignalProvider.ReadResult(new SignalProvider.SignalId(PROVIDER, id), values.get(id),
                    values.containsKey(id) ? SignalProvider.Freshness.FRESH : null,
                    values.containsKey(id) ? null : Failure.Code.NOT_FOUND);
        }

        /**
         * Synchronized so the sequence increment, the stored sample and the batch sent to
         * listeners stay in the same order across threads.
         */
        synchronized void push(SignalDescriptor d, TypedValue value) {
            // The first push gets 1; the sample's origin and the batch cursor both carry that
            // number.
            long at = sequence.incrementAndGet();
            values.put(d.signalId(), new Sample(d.signalId(), value, Quality.of(QualityCode.GOOD, null, null),
                    Instant.now(), Instant.now(), new Sample.Origin(PROVIDER, epoch, BigInteger.valueOf(at)),
                    "0".repeat(64)));
            var batch = new SignalProvider.Batch(List.of(result(d.signalId())), cursor(), SignalProvider.Delivery.CONTIGUOUS);
            listeners.forEach(l -> l.batch(batch));
        }
    }
}
