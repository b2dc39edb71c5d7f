/*
 * Runs the Mitsubishi MC connection type against a Java stub server started as a child process.
 * The stub reports its bound port on its first output line. A reflective ModuleContext captures
 * the services the module registers, and the connector is taken from them by id. Each test opens
 * its own session, exercises reads, writes, browsing, validation or status through the connector,
 * and closes the session again. The last test checks settings validation on a bare ConnectionType
 * without any server.
 */
package com.rennerio.scadaops.mitsubishi;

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

/** The MC connection type as the kernel joins it, against the 3E/4E stand-in (stubs/melsec-mc). */
class MitsubishiModuleTest {
    static Process stub;
    static int port;
    static final Map<String, Object> services = new HashMap<>();
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        // The stub is started with the running JDK's java launcher on the single-file source,
        // taking a port argument, a model name and a model code, which reportsIdentityAndStatus
        // expects back.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "melsec-mc", "McServer.java").toString(), "0", "TEST-CPU", "0x4A41")
                .redirectErrorStream(true).start();
        // The first output line must be READY followed by the port; substring(6) skips the word
        // and its space.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("READY "), "stand-in: " + line);
        port = Integer.parseInt(line.substring(6).trim());
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    // own hands back its argument unchanged; every other call except a
                    // two-argument register returns null.
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new MitsubishiModule().prepare(context);
        connector = (ConnectorProvider) services.get("com.rennerio.scadaops.mitsubishi/connection");
    }

    @AfterAll
    static void stop() {
        connector.close();
        stub.destroy();
    }

    static Invocation call() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
    }

    static UUID open(UUID resource, String extra) {
        // Settings are sent as a JSON body with host and port; extra is spliced in before the
        // closing brace, so it must start with a comma or be empty.
        return connector.open(call(), new ConnectorProvider.Connection(resource, MitsubishiModule.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"host\":\"127.0.0.1\",\"port\":" + port + extra + "}"));
    }

    static ConnectorProvider.Address at(String id, TypedValue.Kind kind) {
        return new ConnectorProvider.Address(id, UUID.randomUUID(), kind);
    }

    static List<ConnectorProvider.WriteResult> write(UUID session, Map<ConnectorProvider.Address, TypedValue> values)
            throws Exception {
        // All writes go out as one batch, and get blocks until the connector's future completes.
        return connector.write(call(), session, values.entrySet().stream()
                .map(e -> new ConnectorProvider.Write(e.getKey(), e.getValue())).toList()).get();
    }

    @Test
    void readsAndWritesWordsBitsAndTypedValues() throws Exception {
        UUID session = open(UUID.randomUUID(), "");
        var d100 = at("D100", TypedValue.Kind.INT16);
        var real = at("D102:REAL", TypedValue.Kind.FLOAT32);
        var text = at("D120:STRING(5)", TypedValue.Kind.STRING);
        var bit = at("D110.3", TypedValue.Kind.BOOLEAN);
        var relay = at("M21", TypedValue.Kind.BOOLEAN);
        var word = at("D110", TypedValue.Kind.INT16);
        var relays = at("M16:INT", TypedValue.Kind.INT16);
        var results = write(session, Map.of(d100, new TypedValue(TypedValue.Kind.INT16, BigInteger.valueOf(-1234)),
                real, new TypedValue(TypedValue.Kind.FLOAT32, 1.5f),
                text, new TypedValue(TypedValue.Kind.STRING, "Pump"),
                bit, new TypedValue(TypedValue.Kind.BOOLEAN, true),
                relay, new TypedValue(TypedValue.Kind.BOOLEAN, true)));
        results.forEach(r -> assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, r.status(), r.toString()));
        var read = connector.read(call(), session, List.of(d100, real, text, bit, relay, word, relays));
        // Bit 3 of D110 was set, so D110 as a word reads 8 (1 << 3). M21 is the sixth relay from
        // M16, so the 16 relays from M16 read as a word give 32 (1 << 5).
        assertEquals(List.of(BigInteger.valueOf(-1234), 1.5f, "Pump", true, true, BigInteger.valueOf(8),
                        BigInteger.valueOf(1 << 5)),
                read.stream().map(r -> r.sample().value().data()).toList());
        // An end code fails its own request only: the block read of ZR16777214:STRING(8) runs past
        // the last device, while D100 comes in the random read after it.
        var beyond = at("ZR16777214:STRING(8)", TypedValue.Kind.STRING);
        read = connector.read(call(), session, List.of(beyond, d100));
        assertEquals(QualityCode.BAD_ADDRESS_INVALID.name(), read.get(0).sample().quality().code());
        assertEquals(BigInteger.valueOf(-1234), read.get(1).sample().value().data());
        connector.close(session);
    }

    @Test
    void fourEOverUdpKeepsTheWordOrder() throws Exception {
        UUID session = open(UUID.randomUUID(), ",\"transport\":\"UDP\",\"frame\":\"4E\",\"wordOrder\":\"ABCD\"");
        var dint = at("D200:DINT", TypedValue.Kind.INT32);
        // With ABCD order, 0x12345678 is stored high word first: D200 alone reads 0x1234.
        write(session, Map.of(dint, new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(0x12345678))));
        var read = connector.read(call(), session, List.of(dint, at("D200", TypedValue.Kind.INT16)));
        assertEquals(BigInteger.valueOf(0x12345678), read.get(0).sample().value().data());
        assertEquals(BigInteger.valueOf(0x1234), read.get(1).sample().value().data());
        connector.close(session);
    }

    @Test
    void browsesDevicesAndChecksAddresses() {
        UUID session = open(UUID.randomUUID(), "");
        // A browse from the root lists the device families; 13 come back, with ZR at index 9.
        var roots = connector.browseNodes(call(), session, null, null, 100).nodes();
        assertEquals(13, roots.size());
        assertEquals("ZR", roots.get(9).nodeId());
        // Lower-case x1f is accepted and normalized to X1F, while D1F is refused with
        // INVALID_CONFIGURATION.
        var checks = connector.validate(call(), session, List.of("x1f", "D1F"));
        assertEquals("X1F", checks.get(0).normalized().id());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(1).error());
        connector.close(session);
    }

    @Test
    void reportsIdentityAndStatus() throws Exception {
        UUID resource = UUID.randomUUID();
        UUID session = open(resource, "");
        // A read comes first, so the session has talked to the stub before identity and status are
        // asked for.
        connector.read(call(), session, List.of(at("D0", TypedValue.Kind.INT16)));
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.mitsubishi/device-identity"))
                .deviceIdentity(call(), resource);
        // Identity is looked up by resource id rather than session; the model and model code are
        // the ones the stub was started with.
        assertEquals("TEST-CPU", identity.get("model"));
        assertEquals("0x4A41", identity.get("modelCode"));
        var status = ((ConnectionStatusAccess) services.get("com.rennerio.scadaops.mitsubishi/connection-status"))
                .connectionStatus(call(), resource);
        assertEquals("CONNECTED", status.get("health"));
        connector.close(session);
    }

    @Test
    void refusesBadSettings() {
        var type = new MitsubishiModule.ConnectionType();
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> type.validate("{\"host\":\"plc\",\"port\":0}")).code());
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> type.validate("{\"host\":\"plc\",\"speed\":1}")).code());
    }
}
