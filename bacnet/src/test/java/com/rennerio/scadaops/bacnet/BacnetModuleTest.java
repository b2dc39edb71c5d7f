/*
 * Starts two BACnet device stub processes, one answering directly and one reached through network
 * 5 at MAC 0a. It joins BacnetModule to a proxy context that records each two-argument register
 * call by service id. The tests open sessions through the recorded connector, with Who-Is aimed at
 * the direct stub on loopback. They check discovery and identity, browsing with continuations,
 * prioritized writes and relinquish, COV subscriptions with polling of refusing objects, routed
 * reads without ReadPropertyMultiple, and settings validation. All tests share the one connector
 * and both stubs, which start once before them and stop after them.
 */
package com.rennerio.scadaops.bacnet;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.driver.DeviceIdentityAccess;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The BACnet/IP connection type as the kernel joins it, against the device stand-in
 * (stubs/bacnet-device). Who-Is goes to the stand-in's loopback port, never to a broadcast address.
 */
class BacnetModuleTest {
    /**
     * Every stub process started, kept so that stop can destroy each one.
     */
    static final List<Process> stubs = new ArrayList<>();
    static int port;
    static int routerPort;
    /**
     * Registered services keyed by service id value, filled by the proxy context while prepare
     * runs.
     */
    static final Map<String, Object> services = new HashMap<>();
    static BacnetConnector connector;

    /**
     * Launches the stub's source file with the running JVM's java launcher, passing 0 and then
     * args. The stub's first output line must read "READY <port>", and the text after the
     * six-character prefix is parsed as its port. A null line (the process ended first) or any
     * other text fails the assertion, with the line shown in the message.
     */
    static int stub(String... args) throws Exception {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "bacnet-device", "BacnetDevice.java").toString(), "0"));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets a start-up error surface as the line checked below.
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        stubs.add(stub);
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("READY "), "stand-in: " + line);
        return Integer.parseInt(line.substring(6).trim());
    }

    @BeforeAll
    static void start() throws Exception {
        // Device 1234 holds four objects. The nocov mark on bi:5 is what the COV test relies on to
        // see that object refuse COV and be polled instead.
        port = stub("1234", "ai:1=21.5", "ai:3=10", "av:2", "bi:5/nocov");
        // Device 77 sits behind network 5 at MAC 0a and is started with norpm, which the
        // routed-device test expects to surface as rpmUnsupported.
        routerPort = stub("77", "network=5", "mac=0a", "norpm", "av:1=3.5");
        // The proxy answers own by returning its argument, records two-argument register calls
        // into services, and returns null for every other method.
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new BacnetModule().prepare(context);
        // prepare must have registered the connector under this id, or connector stays null and
        // every test fails.
        connector = (BacnetConnector) services.get("com.rennerio.scadaops.bacnet/connection");
    }

    @AfterAll
    static void stop() {
        connector.close();
        stubs.forEach(Process::destroy);
    }

    static Invocation call() {
        // A fresh invocation with random ids, a deadline twenty seconds out and a final argument
        // that always returns false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(20), () -> false);
    }

    /** Opens a session; every body points Who-Is at the stand-in on loopback. */
    static UUID open(UUID resource, String extra) {
        // localPort 0 is requested, and broadcastAddress is aimed at the direct stub's port, so
        // Who-Is reaches only that stub. Short APDU and discovery timeouts keep waits brief. extra
        // must begin with a comma, since it is spliced in before the closing brace.
        return connector.open(call(), new ConnectorProvider.Connection(resource, BacnetModule.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"localPort\":0,\"broadcastAddress\":\"127.0.0.1:" + port
                        + "\",\"apduTimeoutMs\":500,\"apduRetries\":1,\"discoverTimeoutMs\":300" + extra + "}"));
    }

    static String device(int instance, int at) {
        return ",\"deviceInstance\":" + instance + ",\"deviceAddress\":\"127.0.0.1:" + at + "\"";
    }

    /**
     * Expects every text to validate, since normalized() is read from each check; each address
     * gets a fresh random id.
     */
    static List<ConnectorProvider.Address> addresses(UUID session, String... text) {
        return connector.validate(call(), session, List.of(text)).stream()
                .map(c -> new ConnectorProvider.Address(c.normalized().id(), UUID.randomUUID(), c.normalized().type()))
                .toList();
    }

    /**
     * Returns the raw data of each sample, in address order.
     */
    static List<Object> read(UUID session, List<ConnectorProvider.Address> addresses) {
        return connector.read(call(), session, addresses).stream().map(r -> r.sample().value().data()).toList();
    }

    @Test
    void discoversTheDeviceWithWhoIsAndReportsItsIdentity() {
        UUID resource = UUID.randomUUID();
        // No deviceAddress is given, so instance 1234 must be found by Who-Is before ai:1 can be
        // read.
        UUID session = open(resource, ",\"deviceInstance\":1234,\"covEnabled\":false");
        assertEquals(List.of(21.5f), read(session, addresses(session, "ai:1")));
        // The identity hook is looked up by resource, not session, and reports the address that
        // Who-Is found.
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.bacnet/device-identity"))
                .deviceIdentity(call(), resource);
        assertEquals("Stand-in", identity.get("vendor"));
        assertEquals("BACnet stand-in", identity.get("model"));
        assertEquals("127.0.0.1:" + port, identity.get("address"));
        // Browsing the discover root lists devices that answered Who-Is, as
        // device:<instance>@<address>.
        var found = connector.browseNodes(call(), session, "discover", null, 10).nodes();
        assertEquals(List.of("device:1234@127.0.0.1:" + port), found.stream().map(ConnectorProvider.Node::nodeId).toList());
        connector.close(session);
    }

    @Test
    void browsesObjectsAndProperties() {
        UUID session = open(UUID.randomUUID(), device(1234, port));
        var objects = connector.browseNodes(call(), session, "objects", null, 10).nodes();
        assertEquals(List.of("object:analog-input:1", "object:analog-input:3", "object:analog-value:2",
                        "object:binary-input:5"),
                objects.stream().map(ConnectorProvider.Node::nodeId).toList());
        assertEquals("AI-1 (analog-input:1)", objects.get(0).displayName());
        // A short page hands back a continuation that reaches the rest of the listing.
        var first = connector.browseNodes(call(), session, "objects", null, 3);
        var rest = connector.browseNodes(call(), session, "objects", first.continuation(), 3);
        // With four objects and a page size of 3, the second page holds only the fourth object,
        // and a null continuation marks the end.
        assertEquals(objects.subList(3, 4), rest.nodes());
        assertNull(rest.continuation());
        // The first property of an object is present-value, addressed in long form with the device
        // instance, the full object type name and the property.
        var properties = connector.browseNodes(call(), session, "object:analog-value:2", null, 20).nodes();
        assertEquals("device:1234/analog-value:2/present-value", properties.get(0).address().id());
        assertTrue(properties.get(0).writable());
        // device:99 differs from the session's instance 1234, so validation reports invalid
        // configuration in the result rather than throwing.
        var bad = connector.validate(call(), session, List.of("device:99/ai:1"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.get(0).error());
        connector.close(session);
    }

    @Test
    void writesWithPriorityAndRelinquishes() throws Exception {
        UUID session = open(UUID.randomUUID(), device(1234, port) + ",\"covEnabled\":false");
        // The #8 suffix selects write priority 8, which the priority-array reads below depend on.
        var at8 = addresses(session, "av:2#8").get(0);
        var results = connector.write(call(), session, List.of(
                new ConnectorProvider.Write(at8, new TypedValue(TypedValue.Kind.FLOAT32, 55.5f)),
                new ConnectorProvider.Write(addresses(session, "ai:1").get(0), new TypedValue(TypedValue.Kind.FLOAT32, 1f)))).get();
        assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, results.get(0).status());
        // An input that is in service refuses writes to its present value.
        assertEquals(ConnectorProvider.WriteStatus.REJECTED, results.get(1).status());
        // priority-array[8] reads the slot the write landed in; index 0 reads the array length,
        // 16.
        var pv = addresses(session, "av:2", "av:2/priority-array[8]", "av:2/priority-array[0]", "ai:9");
        var read = connector.read(call(), session, pv);
        assertEquals(List.of(55.5f, 55.5f), read.subList(0, 2).stream().map(r -> r.sample().value().data()).toList());
        assertEquals(16L, ((Number) read.get(2).sample().value().data()).longValue());
        assertEquals(TypedValue.Kind.MISSING, read.get(3).sample().value().type()); // unknown object
        // Writing NULL at priority 8 relinquishes that slot. With it cleared, present value reads
        // 0 below.
        connector.write(call(), session, List.of(new ConnectorProvider.Write(at8, new TypedValue(TypedValue.Kind.NULL, null)))).get();
        assertEquals(List.of(0f), read(session, pv.subList(0, 1)));
        connector.close(session);
    }

    @Test
    void followsChangesOfValueAndPollsWhatRefusesCov() throws Exception {
        UUID resource = UUID.randomUUID();
        // COV stays enabled, with subscriptions asking for a 60-second lifetime.
        UUID session = open(resource, device(1234, port) + ",\"covLifetimeSeconds\":60");
        var points = addresses(session, "ai:3", "bi:5");
        var seen = new CopyOnWriteArrayList<Object>();
        // Monitors every 100 ms. The observer collects each event's data and ignores health.
        var monitor = connector.monitor(call(), session, Duration.ofMillis(100), points, new ConnectorProvider.Observer() {
            @Override public void values(List<ConnectorProvider.ReadResult> events) {
                events.forEach(e -> seen.add(e.sample().value().data()));
            }

            @Override public void health(ConnectorProvider.Health health) {
            }
        });
        // out-of-service is written first, in the same request, so that the present-value write of
        // 30 that follows is accepted. An in-service input rejects that write.
        var outOfService = addresses(session, "ai:3/out-of-service").get(0);
        connector.write(call(), session, List.of(
                new ConnectorProvider.Write(outOfService, new TypedValue(TypedValue.Kind.BOOLEAN, true)),
                new ConnectorProvider.Write(points.get(0), new TypedValue(TypedValue.Kind.FLOAT32, 30f)))).get();
        // Waits up to 100 rounds of 100 ms, about ten seconds, for 30 to arrive.
        for (int i = 0; i < 100 && !seen.contains(30f); i++) Thread.sleep(100);
        assertTrue(seen.contains(30f), seen.toString());
        BacnetConnection connection = connector.connection(resource);
        assertTrue(connection.notificationCount() > 0);
        // Only ai:3, object type 0 and instance 3, holds a subscription; bi:5 is absent because it
        // refused COV.
        assertEquals(java.util.Set.of(new BacnetValue.ObjectId(0, 3)), connection.subscribed());
        assertTrue(seen.contains(false), seen.toString()); // bi:5 refused COV and is polled
        monitor.close();
        connector.close(session);
    }

    @Test
    void readsARoutedDeviceWithoutReadPropertyMultiple() {
        UUID resource = UUID.randomUUID();
        // network and mac route requests through the stub at routerPort to device 77.
        UUID session = open(resource, device(77, routerPort) + ",\"network\":5,\"mac\":\"0a\",\"covEnabled\":false");
        assertEquals(List.of(3.5f), read(session, addresses(session, "av:1")));
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.bacnet/device-identity"))
                .deviceIdentity(call(), resource);
        // A routed device's address appends its network number and MAC to the router's address.
        assertEquals("127.0.0.1:" + routerPort + " network 5 mac 0a", identity.get("address"));
        assertEquals("BACnet stand-in", identity.get("model"));
        // The read above succeeded even though the device refuses ReadPropertyMultiple, and the
        // connection records that refusal.
        assertTrue(connector.connection(resource).rpmUnsupported());
        connector.close(session);
    }

    @Test
    void refusesARoutedDeviceWithoutItsMac() {
        // deviceAddress with network 5 but no mac fails validation on the resource type alone,
        // with no connector or session involved.
        var bad = assertThrows(Failure.class, () -> new BacnetModule.ConnectionType()
                .validate("{\"deviceInstance\":1,\"deviceAddress\":\"127.0.0.1\",\"network\":5}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
    }
}
