package com.rennerio.scadaops.logix;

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
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Logix connection type as the kernel joins it, against the CIP stand-in (stubs/cip-logix). */
class LogixModuleTest {
    static Process stub;
    static int port;
    /**
     * Filled by the proxy's two-argument register calls and keyed by each service key's id value.
     */
    static final Map<String, Object> services = new HashMap<>();
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        // The stand-in accepts connections of up to 1000 bytes.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "cip-logix", "LogixServer.java").toString(), "0", "1000", "Speed:REAL",
                "Count:DINT", "Flags:BOOL[64]", "Data:DINT[10]", "Label:STRING", "Motor:Motor{Rpm:REAL,Starts:DINT}",
                "Program:Main.Step:INT").redirectErrorStream(true).start();
        // Only the first line is read; it must be READY plus the port, so "READY 40123" gives
        // 40123 from the text after its first six characters.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("READY "), "stand-in: " + line);
        port = Integer.parseInt(line.substring(6).trim());
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    // own returns its argument, only two-argument register calls are recorded, and
                    // every call answers null.
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new LogixModule().prepare(context);
        connector = (ConnectorProvider) services.get("com.rennerio.scadaops.logix/connection");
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
        // Each session's settings hold host and port, and extra must start with a comma.
        return connector.open(call(), new ConnectorProvider.Connection(resource, LogixModule.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"host\":\"127.0.0.1\",\"port\":" + port + extra + "}"));
    }

    static ConnectorProvider.Address at(String id, TypedValue.Kind kind) {
        return new ConnectorProvider.Address(id, UUID.randomUUID(), kind);
    }

    static TypedValue integer(TypedValue.Kind kind, long value) {
        return new TypedValue(kind, BigInteger.valueOf(value));
    }

    @Test
    void readsAndWritesTagsBitsAndSlices() throws Exception {
        UUID session = open(UUID.randomUUID(), ",\"connectionSize\":504");
        var values = new LinkedHashMap<ConnectorProvider.Address, TypedValue>();
        values.put(at("Speed", TypedValue.Kind.FLOAT32), new TypedValue(TypedValue.Kind.FLOAT32, 12.5f));
        values.put(at("Data[3]", TypedValue.Kind.INT32), integer(TypedValue.Kind.INT32, 77));
        values.put(at("Label", TypedValue.Kind.STRING), new TypedValue(TypedValue.Kind.STRING, "Pump 1"));
        // Flags[40] writes one element of the BOOL[64] array, and Count.3 sets bit 3 of the DINT
        // Count.
        values.put(at("Flags[40]", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true));
        values.put(at("Count.3", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true));
        values.put(at("Motor.Rpm", TypedValue.Kind.FLOAT32), new TypedValue(TypedValue.Kind.FLOAT32, 1450f));
        values.put(at("Program:Main.Step", TypedValue.Kind.INT16), integer(TypedValue.Kind.INT16, -5));
        var written = connector.write(call(), session, values.entrySet().stream()
                .map(e -> new ConnectorProvider.Write(e.getKey(), e.getValue())).toList()).get();
        written.forEach(r -> assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, r.status(), r.toString()));
        // Count is read back whole: after bit 3 alone is set it reads 8.
        var addresses = List.of(at("Speed", TypedValue.Kind.FLOAT32), at("Data[3]", TypedValue.Kind.INT32),
                at("Label", TypedValue.Kind.STRING), at("Flags[40]", TypedValue.Kind.BOOLEAN),
                at("Count", TypedValue.Kind.INT32), at("Motor.Rpm", TypedValue.Kind.FLOAT32),
                at("Program:Main.Step", TypedValue.Kind.INT16), at("Flags[39]{3}", TypedValue.Kind.ARRAY),
                at("Data[2]{3}", TypedValue.Kind.ARRAY));
        var read = connector.read(call(), session, addresses).stream().map(r -> r.sample().value().data()).toList();
        assertEquals(List.of(12.5f, BigInteger.valueOf(77), "Pump 1", true, BigInteger.valueOf(8), 1450f,
                BigInteger.valueOf(-5)), read.subList(0, 7));
        // Flags[39]{3} reads the three elements from index 39, so only the middle one, Flags[40],
        // is true.
        assertEquals(List.of(false, true, false), ((List<?>) read.get(7)).stream().map(v -> ((TypedValue) v).data()).toList());
        // Data[2]{3} covers Data[2] through Data[4], and only Data[3] holds the 77 written above.
        assertEquals(List.of(BigInteger.ZERO, BigInteger.valueOf(77), BigInteger.ZERO),
                ((List<?>) read.get(8)).stream().map(v -> ((TypedValue) v).data()).toList());
        // A bit of a REAL is refused before anything is written.
        var refused = connector.write(call(), session, List.of(new ConnectorProvider.Write(
                at("Speed.3", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true)))).get();
        // The refusal comes back as a REJECTED status, not as an exception.
        assertEquals(ConnectorProvider.WriteStatus.REJECTED, refused.get(0).status());
        connector.close(session);
    }

    @Test
    void browsesTagsProgramsAndStructureMembers() {
        // Unconnected messaging without a route, as a Micro800 takes it.
        UUID session = open(UUID.randomUUID(), ",\"connected\":\"never\",\"routePath\":\"\"");
        var roots = connector.browseNodes(call(), session, null, null, 100).nodes();
        assertEquals(List.of("Speed", "Count", "Flags", "Data", "Label", "Motor", "Program:Main"),
                roots.stream().map(ConnectorProvider.Node::nodeId).toList());
        // An array node's address points at its first element, and the STRING tag reports the
        // STRING kind.
        assertEquals("Flags[0]", roots.get(2).address().id());
        assertEquals(TypedValue.Kind.STRING, roots.get(4).address().type());
        var members = connector.browseNodes(call(), session, "Motor", null, 100).nodes();
        assertEquals(List.of("Motor.Rpm", "Motor.Starts"), members.stream().map(ConnectorProvider.Node::nodeId).toList());
        var program = connector.browseNodes(call(), session, "Program:Main", null, 100).nodes();
        assertEquals(List.of("Program:Main.Step"), program.stream().map(ConnectorProvider.Node::nodeId).toList());
        // Validation drops the space before the index, reports an unknown tag as NOT_FOUND, and
        // reports a name that starts with a digit as INVALID_CONFIGURATION.
        var checks = connector.validate(call(), session, List.of("Data [1]", "Nope", "1abc"));
        assertEquals("Data[1]", checks.get(0).normalized().id());
        assertEquals(TypedValue.Kind.INT32, checks.get(0).normalized().type());
        assertEquals(Failure.Code.NOT_FOUND, checks.get(1).error());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(2).error());
        connector.close(session);
    }

    @Test
    void fallsBackToAStandardForwardOpenAndReportsIdentity() {
        UUID resource = UUID.randomUUID();
        UUID session = open(resource, "");
        connector.read(call(), session, List.of(at("Speed", TypedValue.Kind.FLOAT32)));
        // The identity and status services are looked up by resource id rather than by session.
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.logix/device-identity"))
                .deviceIdentity(call(), resource);
        assertEquals("STANDIN-LOGIX", identity.get("model"));
        assertEquals("33.11", identity.get("firmware"));
        assertEquals("connected", identity.get("connected"));
        assertEquals("504", identity.get("connectionSize"));
        assertTrue(identity.get("connectionFallback").startsWith("Large Forward Open of 4002 bytes refused"));
        var status = ((ConnectionStatusAccess) services.get("com.rennerio.scadaops.logix/connection-status"))
                .connectionStatus(call(), resource);
        assertEquals("CONNECTED", status.get("health"));
        connector.close(session);
    }

    @Test
    void refusesBadSettings() {
        var bad = assertThrows(Failure.class,
                () -> new LogixModule.ConnectionType().validate("{\"host\":\"plc\",\"connected\":\"sometimes\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
    }
}
