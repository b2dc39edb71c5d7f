/*
 * Starts one DNP3 outstation stub process, keeps its stdin as a command channel, and joins
 * Dnp3Module to a proxy context that records each two-argument register call by service id. Tests
 * open sessions to the stub on loopback and check start-up integrity polls and time sync after a
 * restart, unsolicited versus polled updates, select-before-operate and direct controls, browsing
 * and address validation, settings validation, and link-frame CRCs. All tests share the one stub
 * and connector, so a command sent to the stub changes points that every open session sees.
 */
package com.rennerio.scadaops.dnp3;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.driver.ConnectionStatusAccess;
import com.rennerio.scadaops.driver.DeviceIdentityAccess;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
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

/** The DNP3 connection type as the kernel joins it, against the outstation stand-in (stubs/dnp3). */
class Dnp3ModuleTest {
    static Process stub;
    /**
     * An autoflushing stream into the stub's stdin. Lines such as restart and set <point>=<value>
     * change the outstation while sessions are open.
     */
    static PrintStream field;
    static int port;
    static final Map<String, Object> services = new HashMap<>();
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        // ai:7 and bo:9 are not among the points given here, which lets tests address points the
        // outstation lacks.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "dnp3", "Outstation.java").toString(), "0", "10", "bi:0=true@1", "bi:1@1",
                "ai:0=21.5@2", "ai:1@2", "c:0=5@3", "bo:0@1", "ao:0@2").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("READY "), "stand-in: " + line);
        // The first line must read "READY <port>", and the text after six characters is the port
        // to connect to.
        port = Integer.parseInt(line.substring(6).trim());
        field = new PrintStream(stub.getOutputStream(), true);
        // own returns its argument, two-argument register calls are recorded, and every other
        // method returns null.
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new Dnp3Module().prepare(context);
        // Held through the ConnectorProvider interface; tests cast to Dnp3Connector only to reach
        // per-resource connections.
        connector = (ConnectorProvider) services.get("com.rennerio.scadaops.dnp3/connection");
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
        // Only host and port are set. extra, starting with a comma, overrides further defaults
        // such as poll periods, unsolicited or enabled.
        return connector.open(call(), new ConnectorProvider.Connection(resource, Dnp3Module.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"host\":\"127.0.0.1\",\"port\":" + port + extra + "}"));
    }

    /**
     * Each call makes a new random id; the string picks the point and the kind sets the value type
     * requested.
     */
    static ConnectorProvider.Address at(String id, TypedValue.Kind kind) {
        return new ConnectorProvider.Address(id, UUID.randomUUID(), kind);
    }

    static Object value(UUID session, String id, TypedValue.Kind kind) {
        return connector.read(call(), session, List.of(at(id, kind))).get(0).sample().value().data();
    }

    /** Reads until the point shows {@code expected}, for values that arrive on the outstation's own time. */
    static void await(UUID session, String id, TypedValue.Kind kind, Object expected) throws InterruptedException {
        // Up to 200 reads 50 ms apart, about ten seconds, before the final assertion reports the
        // last value.
        for (int i = 0; i < 200 && !expected.equals(value(session, id, kind)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, value(session, id, kind));
    }

    @Test
    void startsUpPollsIntegrityClearsTheRestartAndSetsTheTime() throws Exception {
        // The restart command reaches the stub before the session opens.
        field.println("restart");
        UUID resource = UUID.randomUUID();
        // With unsolicited off, the 100 ms event poll is what reports the restart indications.
        UUID session = open(resource, ",\"unsolicited\":false,\"eventPollMs\":100");
        var read = connector.read(call(), session, List.of(at("bi:0", TypedValue.Kind.BOOLEAN),
                at("ai:0", TypedValue.Kind.FLOAT64), at("c:0", TypedValue.Kind.UINT32), at("ai:7", TypedValue.Kind.FLOAT64)));
        // For UINT32, the counter's data is a BigInteger; ai:0 arrives as a double for FLOAT64.
        assertEquals(List.of(true, 21.5, BigInteger.valueOf(5)),
                read.subList(0, 3).stream().map(r -> r.sample().value().data()).toList());
        // ai:7 is not on the outstation: the integrity poll has not reported it.
        assertEquals("BAD_ADDRESS_INVALID", read.get(3).sample().quality().code());
        Dnp3Connection connection = ((Dnp3Connector) connector).connection(resource);
        // The restart set NEED_TIME and DEVICE_RESTART; an event poll at the latest reports them.
        for (int i = 0; i < 200 && connection.timeWrites() == 0; i++) {
            Thread.sleep(50);
        }
        // Exactly one time write answers the single NEED_TIME.
        assertEquals(1, connection.timeWrites());
        assertTrue(connection.integrityPolls() >= 2, "start-up and restart integrity polls");
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.dnp3/device-identity"))
                .deviceIdentity(call(), resource);
        assertEquals("10", identity.get("outstationAddress"));
        // Both indications must be cleared once the master has handled them.
        assertFalse(identity.get("iin").contains("NEED_TIME"), identity.get("iin"));
        assertFalse(identity.get("iin").contains("DEVICE_RESTART"), identity.get("iin"));
        // A second hook, looked up in the same services map, reports link health by resource.
        var status = ((ConnectionStatusAccess) services.get("com.rennerio.scadaops.dnp3/connection-status"))
                .connectionStatus(call(), resource);
        assertEquals("CONNECTED", status.get("health"));
        connector.close(session);
    }

    @Test
    void takesUnsolicitedResponsesAndEventPolls() throws Exception {
        // With both polls off, unsolicited responses are this session's only source of changes.
        UUID unsolicited = open(UUID.randomUUID(), ",\"integrityPollMs\":0,\"eventPollMs\":0");
        // Unsolicited reporting is off and only a 100 ms event poll runs, so changes reach this
        // session by polling.
        UUID polled = open(UUID.randomUUID(), ",\"integrityPollMs\":0,\"eventPollMs\":100,\"unsolicited\":false");
        assertEquals(0.0, value(unsolicited, "ai:1", TypedValue.Kind.FLOAT64));
        assertEquals(false, value(polled, "bi:1", TypedValue.Kind.BOOLEAN));
        // Both sessions share the stub, so each set here is expected on the session watching that
        // point.
        field.println("set ai:1=30.25");
        field.println("set bi:1=true");
        // With both polls off the first connection learns of ai:1 only from the unsolicited response.
        await(unsolicited, "ai:1", TypedValue.Kind.FLOAT64, 30.25);
        await(polled, "bi:1", TypedValue.Kind.BOOLEAN, true);
        connector.close(unsolicited);
        connector.close(polled);
    }

    @Test
    void operatesOutputsBySelectOrDirectlyAndReadsThemBack() throws Exception {
        UUID session = open(UUID.randomUUID(), ",\"unsolicited\":false");
        // bo:0 names no mode, so the default selectBeforeOperate of true applies; ao:0/direct
        // forces a direct operate.
        var writes = List.of(
                new ConnectorProvider.Write(at("bo:0", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true)),
                new ConnectorProvider.Write(at("ao:0/direct", TypedValue.Kind.INT16),
                        new TypedValue(TypedValue.Kind.INT16, BigInteger.valueOf(-7))),
                new ConnectorProvider.Write(at("bo:9", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true)),
                new ConnectorProvider.Write(at("ai:0", TypedValue.Kind.FLOAT64), new TypedValue(TypedValue.Kind.FLOAT64, 1.0)));
        // Results come back in the order of the writes.
        var results = connector.write(call(), session, writes).get();
        assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, results.get(0).status(), results.get(0).toString());
        assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, results.get(1).status(), results.get(1).toString());
        // bo:9 is not on the outstation, which answers the select with NOT_SUPPORTED; inputs take no writes.
        assertEquals(ConnectorProvider.WriteStatus.REJECTED, results.get(2).status(), results.get(2).toString());
        assertEquals(ConnectorProvider.WriteStatus.REJECTED, results.get(3).status(), results.get(3).toString());
        assertEquals(true, value(session, "bo:0", TypedValue.Kind.BOOLEAN));
        // The INT16 value -7 written to ao:0 reads back as the FLOAT64 -7.0.
        assertEquals(-7.0, value(session, "ao:0", TypedValue.Kind.FLOAT64));
        // The /sbo suffix asks for select then operate explicitly, whatever the default.
        results = connector.write(call(), session, List.of(new ConnectorProvider.Write(at("ao:0/sbo", TypedValue.Kind.FLOAT64),
                new TypedValue(TypedValue.Kind.FLOAT64, 12.5)))).get();
        assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, results.get(0).status(), results.get(0).toString());
        assertEquals(12.5, value(session, "ao:0", TypedValue.Kind.FLOAT64));
        connector.close(session);
    }

    @Test
    void browsesTypesAndChecksAddresses() {
        UUID session = open(UUID.randomUUID(), ",\"enabled\":false");
        var roots = connector.browseNodes(call(), session, null, null, 100).nodes();
        // The browse root lists the point types in this fixed order.
        assertEquals(List.of("bi", "dbi", "bo", "c", "fc", "ai", "ao"),
                roots.stream().map(ConnectorProvider.Node::nodeId).toList());
        // Validation lower-cases the type and drops leading zeros, so AI:05@2 becomes ai:5@2; a
        // control mode on an input is refused.
        var checks = connector.validate(call(), session, List.of("AI:05@2", "ai:1/sbo"));
        assertEquals("ai:5@2", checks.get(0).normalized().id());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(1).error());
        connector.close(session);
    }

    @Test
    void refusesBadSettings() {
        var bad = assertThrows(Failure.class,
                () -> new Dnp3Module.ConnectionType().validate("{\"host\":\"rtu\",\"retries\":9}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
    }

    @Test
    void framesCarryTheirCrcs() throws Exception {
        // Reset link states to station 1 from station 1024: the header CRC is E9 21.
        byte[] frame = Dnp3Link.encode(new Dnp3Link.Frame(0xC0, 1, 1024, null));
        // The frame is start bytes 05 64, length 5, control C0, destination 1 and source 1024,
        // each low byte first, then the two CRC bytes, low first.
        assertArrayEquals(new byte[] {0x05, 0x64, 0x05, (byte) 0xC0, 1, 0, 0, 4, (byte) 0xE9, 0x21}, frame);
        // The 20 bytes of user data travel in blocks carrying their own CRCs, and read strips
        // these back out to 20 bytes.
        byte[] data = Dnp3Link.encode(new Dnp3Link.Frame(0x44, 1, 10, new byte[20]));
        assertEquals(20, Dnp3Link.read(new ByteArrayInputStream(data)).data().length);
        // Byte 15 lies past the 10-byte header, in the first data block, so flipping one bit there
        // must make read throw CrcError.
        data[15] ^= 1;
        assertThrows(Dnp3Link.CrcError.class, () -> Dnp3Link.read(new ByteArrayInputStream(data)));
    }
}
