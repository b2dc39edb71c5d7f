/*
 * Runs the S7 connection type against a local S7 server and checks its behaviour from outside.
 * start binds the server to a free port, hands S7Module a proxy ModuleContext that only records
 * registered services, and takes the connector from that record. Each test opens its own session
 * through open, with the server's port already in the settings JSON, and closes it at the end. The
 * last tests skip the server: one feeds a hand-built userdata reply to S7Protocol and S7Identity,
 * and one checks settings validation directly.
 */
package com.rennerio.scadaops.s7;

import static org.junit.jupiter.api.Assertions.*;

import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;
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
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The S7 connection type as the kernel joins it, against an S7 server from Maven Central (iot-communication). */
class S7ModuleTest {
    static S7PLCServer server;
    static int port;
    /**
     * Filled by the proxy in start, keyed by the id value of each ServiceKey that S7Module
     * registers; the tests read the connector, identity and status services from it.
     */
    static final Map<String, Object> services = new HashMap<>();
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the probe is closed again so
        // the S7 server can bind that number.
        try (var probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new S7PLCServer(port);
        server.start();
        // The proxy returns the first argument for own, stores two-argument register calls in
        // services, and returns null for every other method.
        var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("own")) return args[0];
                    if (method.getName().equals("register") && args.length == 2) {
                        services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                    }
                    return null;
                });
        new S7Module().prepare(context);
        connector = (ConnectorProvider) services.get("com.rennerio.scadaops.s7/connection");
    }

    @AfterAll
    static void stop() {
        // The connector is closed before the server stops, while its sessions can still reach the
        // server.
        connector.close();
        server.stop();
    }

    static Invocation call() {
        // Each call gets fresh ids, a deadline ten seconds ahead and a supplier that always
        // answers false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(10), () -> false);
    }

    static UUID open(UUID resource, String extra) {
        return connector.open(call(), new ConnectorProvider.Connection(resource, S7Module.CONNECTION_TYPE,
                new Digest("0".repeat(64)), "{\"host\":\"127.0.0.1\",\"port\":" + port + extra + "}"));
    }

    static ConnectorProvider.Address at(String id, TypedValue.Kind kind) {
        return new ConnectorProvider.Address(id, UUID.randomUUID(), kind);
    }

    static TypedValue integer(TypedValue.Kind kind, long value) {
        return new TypedValue(kind, BigInteger.valueOf(value));
    }

    @Test
    void readsAndWritesInBothSyntaxesAndKeepsItemErrorsApart() throws Exception {
        UUID session = open(UUID.randomUUID(), "");
        var values = new LinkedHashMap<ConnectorProvider.Address, TypedValue>();
        // Both address syntaxes are written: comma forms such as DB1,INT10 and dotted or
        // run-together forms such as DB1.DBX0.3 and MW10.
        values.put(at("DB1,INT10", TypedValue.Kind.INT16), integer(TypedValue.Kind.INT16, -5));
        values.put(at("DB1.DBX0.3", TypedValue.Kind.BOOLEAN), new TypedValue(TypedValue.Kind.BOOLEAN, true));
        values.put(at("DB1,REAL20", TypedValue.Kind.FLOAT32), new TypedValue(TypedValue.Kind.FLOAT32, 1.5f));
        values.put(at("DB1,STRING30.20", TypedValue.Kind.STRING), new TypedValue(TypedValue.Kind.STRING, "Pump"));
        values.put(at("MW10", TypedValue.Kind.UINT16), integer(TypedValue.Kind.UINT16, 513));
        values.put(at("Q,B2", TypedValue.Kind.UINT8), integer(TypedValue.Kind.UINT8, 7));
        var written = connector.write(call(), session, values.entrySet().stream()
                .map(e -> new ConnectorProvider.Write(e.getKey(), e.getValue())).toList()).get();
        written.forEach(r -> assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, r.status(), r.toString()));
        // DB1.DBW10 reads the bytes of DB1,INT10 unsigned; DB1,B0 holds bit 3; M,B11 is MW10's low byte.
        var read = connector.read(call(), session, List.of(at("DB1,INT10", TypedValue.Kind.INT16),
                at("DB1,X0.3", TypedValue.Kind.BOOLEAN), at("DB1,REAL20", TypedValue.Kind.FLOAT32),
                at("DB1,STRING30.20", TypedValue.Kind.STRING), at("M,W10", TypedValue.Kind.UINT16),
                at("QB2", TypedValue.Kind.UINT8), at("DB1.DBW10", TypedValue.Kind.UINT16),
                at("DB1,B0", TypedValue.Kind.UINT8), at("M,B11", TypedValue.Kind.UINT8),
                at("DB9,INT0", TypedValue.Kind.INT16)));
        // The worked values: -5 in two bytes read unsigned is 65536 - 5 = 65531; only bit 3 set in
        // DB1,B0 gives 1 << 3 = 8; 513 is 0x0201, so byte 11 holds 1. Item 9 has no value to
        // compare, so only the first nine are checked.
        assertEquals(List.of(BigInteger.valueOf(-5), true, 1.5f, "Pump", BigInteger.valueOf(513), BigInteger.valueOf(7),
                BigInteger.valueOf(65531), BigInteger.valueOf(8), BigInteger.ONE),
                read.subList(0, 9).stream().map(r -> r.sample().value().data()).toList());
        // DB9 does not exist on the CPU: that item alone fails.
        assertEquals(QualityCode.BAD_ADDRESS_INVALID.name(), read.get(9).sample().quality().code());
        connector.close(session);
    }

    @Test
    void splitsReadsAtTheNegotiatedPdu() throws Exception {
        UUID resource = UUID.randomUUID();
        // A PDU of 240 and a gap of 0 keep the 30 one-byte addresses, each 10 bytes apart, as
        // separate spans.
        UUID session = open(resource, ",\"pduSize\":240,\"maxGap\":0");
        List<ConnectorProvider.Address> addresses = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            addresses.add(at("DB1,B" + (100 + 10 * i), TypedValue.Kind.UINT8));
        }
        addresses.add(at("DB1,STRING500.240", TypedValue.Kind.STRING));
        var connection = ((S7Connector) connector).connection(resource);
        // One read before requestCount is taken, so the link setup stays outside the counted
        // difference.
        connector.read(call(), session, addresses.subList(0, 1));
        long before = connection.requestCount();
        var read = connector.read(call(), session, addresses);
        read.forEach(r -> assertEquals(QualityCode.GOOD.name(), r.sample().quality().code(), r.toString()));
        // 31 spans at 19 items a request, the 242-byte string in one of its own: 3 requests.
        assertEquals(240, connection.pdu());
        // The 19 items follow from the request layout: 10-byte header, 2-byte Read Var head and a
        // 12-byte any-pointer per item, 10 + 2 + 19 * 12 = 240.
        assertEquals(3, connection.requestCount() - before);
        connector.close(session);
    }

    @Test
    void browsesAreasAndChecksAddresses() {
        UUID session = open(UUID.randomUUID(), "");
        var roots = connector.browseNodes(call(), session, null, null, 100).nodes();
        assertEquals(List.of("DB", "I", "Q", "M"), roots.stream().map(ConnectorProvider.Node::nodeId).toList());
        // Lowercase "db1.dbd10" normalizes to DB1,D10 typed UINT32; "M10" and "DB1,INT65535" must
        // both come back refused.
        var checks = connector.validate(call(), session, List.of("db1.dbd10", "M10", "DB1,INT65535"));
        assertEquals("DB1,D10", checks.get(0).normalized().id());
        assertEquals(TypedValue.Kind.UINT32, checks.get(0).normalized().type());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(1).error());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(2).error());
        connector.close(session);
    }

    @Test
    void fallsBackToTheBasicIdentityWhenTheCpuServesNoStatusLists() {
        UUID resource = UUID.randomUUID();
        UUID session = open(resource, "");
        // A read first makes the session talk to the CPU before identity and status are asked; the
        // pduSize of 480 is the settings default.
        connector.read(call(), session, List.of(at("DB1,B0", TypedValue.Kind.UINT8)));
        var identity = ((DeviceIdentityAccess) services.get("com.rennerio.scadaops.s7/device-identity"))
                .deviceIdentity(call(), resource);
        assertEquals("Siemens", identity.get("vendor"));
        assertEquals("480", identity.get("pduSize"));
        var status = ((ConnectionStatusAccess) services.get("com.rennerio.scadaops.s7/connection-status"))
                .connectionStatus(call(), resource);
        assertEquals("CONNECTED", status.get("health"));
        connector.close(session);
    }

    @Test
    void decodesIdentityFromAStatusListReply() throws Exception {
        // A userdata reply holding SZL 0x0011 with a module record and a basic firmware record.
        byte[] module = new byte[28];
        // Byte 1 is the record index, 1 here, and the order number fills 19 bytes from byte 2.
        module[1] = 1;
        System.arraycopy("6ES7 513-1AL02-0AB0".getBytes(), 0, module, 2, 19);
        byte[] firmware = new byte[28];
        // Index 7 marks the firmware record; 'V' and the numbers 2, 9, 4 in its last four bytes
        // give "V2.9.4".
        firmware[1] = 7;
        firmware[24] = 'V';
        firmware[25] = 2;
        firmware[26] = 9;
        firmware[27] = 4;
        byte[] szl = new byte[8 + 56];
        // The SZL header holds id 0x0011 in bytes 0 and 1, record length 28 in bytes 4 and 5 and
        // count 2 in bytes 6 and 7, which are the fields parseSzl reads.
        szl[1] = 0x11;
        szl[5] = 28;
        szl[7] = 2;
        System.arraycopy(module, 0, szl, 8, 28);
        System.arraycopy(firmware, 0, szl, 36, 28);
        byte[] reply = new byte[3 + 10 + 12 + 4 + szl.length];
        // After the COTP data header, the S7 header gives type userdata, ref 5, a 12-byte
        // parameter and 4 + 64 data bytes. In the parameter, byte 7 is the sequence, 3, and zero
        // in bytes 9 to 11 means no more fragments and error code 0. The data head is return code
        // 0xFF, then the 64-byte length.
        byte[] head = {0x02, (byte) 0xF0, (byte) 0x80, 0x32, 0x07, 0, 0, 0, 5, 0, 12, 0, (byte) (4 + szl.length),
                0, 1, 0x12, 8, 0x12, (byte) 0x84, 1, 3, 0, 0, 0, 0, (byte) 0xFF, 0x09, 0, (byte) szl.length};
        System.arraycopy(head, 0, reply, 0, head.length);
        System.arraycopy(szl, 0, reply, head.length, szl.length);
        var response = S7Protocol.parseUserdata(reply, 3);
        assertEquals(0xFF, response.returnCode());
        var identity = S7Identity.identity(S7Protocol.parseSzl(response.data()), null, 480);
        assertEquals("6ES7 513-1AL02-0AB0", identity.get("orderNumber"));
        assertEquals("V2.9.4", identity.get("firmware"));
        // Cut to 30 bytes, the reply passes the first check (3 + 10) but not the second: data ends
        // at 3 + 10 + 12 + 68 = 93.
        assertThrows(S7Protocol.ProtocolException.class,
                () -> S7Protocol.parseUserdata(java.util.Arrays.copyOf(reply, 30), 3));
    }

    @Test
    void refusesBadSettings() {
        var bad = assertThrows(Failure.class,
                () -> new S7Module.ConnectionType().validate("{\"host\":\"plc\",\"pduSize\":100}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        // Rack 0 and slot 2 give 0x0300 | (0 << 5) | 2 = 0x0302.
        assertEquals(0x0302, S7Settings.parse("{\"host\":\"plc\",\"slot\":2}").calledTsap());
    }
}
