/*
 * Tests OmronModule's FINS connection type against a stub FINS server run as a separate Java
 * process. The stub reports its port on a "READY <port>" line. A reflection proxy of ModuleContext
 * records every service the module registers, keyed by its id. The tests look up the connector,
 * device identity and connection status under those ids. Each test opens its own session and
 * closes it, and the connector itself is closed after all tests.
 */
package com.rennerio.scadaops.omron;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.driver.ConnectionStatusAccess;
import com.rennerio.scadaops.driver.DeviceIdentityAccess;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The FINS connection type as the kernel joins it, against the FINS stand-in (stubs/omron-fins). */
class OmronModuleTest {
    static Process stub;
    static int port;
    /**
     * Filled only by two-argument register calls, keyed by the service key's id string.
     */
    static final Map<String, Object> services = new HashMap<>();
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        // The "7" matches the remoteNode that the UDP test names; "TEST-CPU" and "02.01" come back
        // as the model and firmware in reportsIdentityAndStatus.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "omron-fins", "FinsServer.java").toString(), "0", "7", "TEST-CPU", "02.01")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("READY "), "stand-in: " + line);
        // substring(6) skips "READY ", e.g. "READY 40123" gives 40123.
        port = Integer.parseInt(line.substring(6).trim());
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    // Any method other than own and a two-argument register returns null.
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new OmronModule().prepare(context);
        // Null if prepare registered no connection service; every test would then fail on its
        // first use.
        connector = (ConnectorProvider) services.get("com.rennerio.scadaops.omron/connection");
    }

    @AfterAll
    static void stop() {
        // The connector is closed before the stub process is destroyed.
        connector.close();
        stub.destroy();
    }

    static Invocation call() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
    }

    static UUID open(UUID resource, String extra) {
        // The extra text is spliced in before the closing brace, so it must be empty or start with
        // a comma.
        return connector.open(call(), new ConnectorProvider.Connection(resource, OmronModule.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"host\":\"127.0.0.1\",\"port\":" + port + extra + "}"));
    }

    static ConnectorProvider.Address at(String id, TypedValue.Kind kind) {
        // Each address gets a fresh random UUID, so two calls with the same id give different map
        // keys.
        return new ConnectorProvider.Address(id, UUID.randomUUID(), kind);
    }

    static List<ConnectorProvider.WriteResult> write(UUID session, Map<ConnectorProvider.Address, TypedValue> values)
            throws Exception {
        // Map.of has no fixed iteration order, so the order of results does not follow the order
        // of the map's entries; callers check every result or a single one.
        return connector.write(call(), session, values.entrySet().stream()
                .map(e -> new ConnectorProvider.Write(e.getKey(), e.getValue())).toList()).get();
    }

    @Test
    void readsAndWritesWordsBitsAndTypedValues() throws Exception {
        UUID session = open(UUID.randomUUID(), "");
        var d100 = at("D100", TypedValue.Kind.INT16);
        var real = at("D102:REAL", TypedValue.Kind.FLOAT32);
        var text = at("D120:STRING(5)", TypedValue.Kind.STRING);
        var bit = at("CIO10.3", TypedValue.Kind.BOOLEAN);
        var em = at("E3_200:DINT", TypedValue.Kind.INT32);
        var word = at("CIO10", TypedValue.Kind.INT16);
        // Five areas and types in one request: an INT16 word, a FLOAT32 at D102, a five-byte
        // string, bit 3 of CIO10 and a 32-bit value in bank E3; 70000 does not fit in 16 bits, so
        // it needs two words.
        var results = write(session, Map.of(d100, new TypedValue(TypedValue.Kind.INT16, BigInteger.valueOf(-1234)),
                real, new TypedValue(TypedValue.Kind.FLOAT32, 1.5f),
                text, new TypedValue(TypedValue.Kind.STRING, "Pump"),
                bit, new TypedValue(TypedValue.Kind.BOOLEAN, true),
                em, new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(70000))));
        results.forEach(r -> assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, r.status(), r.toString()));
        var read = connector.read(call(), session, List.of(d100, real, text, bit, em, word));
        // CIO10 read as a whole word gives 8 because only bit 3 was set: 1 << 3 = 8.
        assertEquals(List.of(BigInteger.valueOf(-1234), 1.5f, "Pump", true, BigInteger.valueOf(70000), BigInteger.valueOf(8)),
                read.stream().map(r -> r.sample().value().data()).toList());
        // The CPU refuses writes to A0..A447 with an end code, which fails that write only.
        var refused = write(session, Map.of(at("A10", TypedValue.Kind.INT16),
                new TypedValue(TypedValue.Kind.INT16, BigInteger.ONE)));
        // The refusal shows up as a quality code on that write result, not as an exception.
        assertEquals(QualityCode.BAD_ACCESS_DENIED, refused.get(0).code());
        // D100 still reads back, so the session survives a refused write.
        assertEquals(BigInteger.valueOf(-1234), connector.read(call(), session, List.of(d100)).get(0).sample().value().data());
        connector.close(session);
    }

    @Test
    void udpKeepsTheWordOrder() throws Exception {
        // UDP needs node numbers; localNode 9 and remoteNode 7 are given, with word order ABCD.
        UUID session = open(UUID.randomUUID(), ",\"transport\":\"UDP\",\"localNode\":9,\"remoteNode\":7,\"wordOrder\":\"ABCD\"");
        var dint = at("D200:DINT", TypedValue.Kind.INT32);
        write(session, Map.of(dint, new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(0x12345678))));
        var read = connector.read(call(), session, List.of(dint, at("D200", TypedValue.Kind.INT16)));
        assertEquals(BigInteger.valueOf(0x12345678), read.get(0).sample().value().data());
        // With ABCD the high word goes to D200, so 0x12345678 leaves 0x1234 there.
        assertEquals(BigInteger.valueOf(0x1234), read.get(1).sample().value().data());
        connector.close(session);
    }

    @Test
    void browsesAreasAndChecksAddresses() {
        UUID session = open(UUID.randomUUID(), "");
        // A null parent browses from the top, which lists the six memory areas in a fixed order.
        var roots = connector.browseNodes(call(), session, null, null, 100).nodes();
        assertEquals(List.of("CIO", "W", "H", "A", "D", "E"), roots.stream().map(ConnectorProvider.Node::nodeId).toList());
        // "dm100" is accepted and normalized to "D100"; "W512" gets INVALID_CONFIGURATION as its
        // error rather than an exception.
        var checks = connector.validate(call(), session, List.of("dm100", "W512"));
        assertEquals("D100", checks.get(0).normalized().id());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(1).error());
        connector.close(session);
    }

    @Test
    void reportsIdentityAndStatus() {
        UUID resource = UUID.randomUUID();
        UUID session = open(resource, "");
        // Reads once before asking for identity and status, which are looked up by resource id,
        // not by session.
        connector.read(call(), session, List.of(at("D0", TypedValue.Kind.INT16)));
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.omron/device-identity"))
                .deviceIdentity(call(), resource);
        assertEquals("TEST-CPU", identity.get("model"));
        assertEquals("02.01", identity.get("firmware"));
        // Only checks that the reported local node is not "0"; the TCP connection named none.
        assertNotEquals("0", identity.get("localNode"));
        var status = ((ConnectionStatusAccess) services.get("com.rennerio.scadaops.omron/connection-status"))
                .connectionStatus(call(), resource);
        assertEquals("CONNECTED", status.get("health"));
        connector.close(session);
    }

    @Test
    void refusesUdpWithoutALocalNode() {
        // Validation runs on its own here, with no session and no stub.
        var type = new OmronModule.ConnectionType();
        var bad = assertThrows(Failure.class, () -> type.validate("{\"host\":\"plc\",\"transport\":\"UDP\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        assertTrue(bad.getMessage().contains("localNode"), bad.getMessage());
    }
}
