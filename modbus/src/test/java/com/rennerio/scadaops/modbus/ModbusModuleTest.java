/*
 * Runs the Modbus connector against a digitalpetri Modbus TCP server bound to loopback. The server
 * answers every unit id from one ProcessImage. The test seeds that image, reads and writes through
 * the connector, and then checks the image directly. A reflective ModuleContext collects the
 * registered services and resource types, and the server is stopped in a finally block.
 */
package com.rennerio.scadaops.modbus;

import static org.junit.jupiter.api.Assertions.*;

import com.digitalpetri.modbus.server.ModbusTcpServer;
import com.digitalpetri.modbus.server.ProcessImage;
import com.digitalpetri.modbus.server.ReadWriteModbusServices;
import com.digitalpetri.modbus.tcp.server.NettyTcpServerTransport;
import com.rennerio.scadaops.sdk.*;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The connector as the kernel joins it, against the digitalpetri Modbus TCP server on loopback. */
class ModbusModuleTest {
    @Test void readsAndWritesRegistersAndCoilsOfALoopbackSlave() throws Exception {
        int port;
        // The probe socket is closed before the server binds, so its port is free again for the
        // server.
        try (var probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        var image = new ProcessImage();
        // Register index 9 holds 0x01 0x2C, which is 300 big-endian; the connector reads it below
        // as HR:10.
        image.with(tx -> tx.writeHoldingRegisters(m -> m.put(9, new byte[] {0x01, 0x2C})));
        int bound = port;
        var server = ModbusTcpServer.create(
                NettyTcpServerTransport.create(cfg -> { cfg.bindAddress = "127.0.0.1"; cfg.port = bound; }),
                new ReadWriteModbusServices() {
                    @Override protected Optional<ProcessImage> getProcessImage(int unitId) { return Optional.of(image); }
                });
        server.start();
        try {
            var registered = new HashMap<ServiceKey<?>, Object>();
            var types = new ArrayList<ResourceType>();
            var context = (ModuleContext) Proxy.newProxyInstance(ModuleContext.class.getClassLoader(),
                    new Class<?>[] {ModuleContext.class}, (proxy, method, args) -> switch (method.getName()) {
                        // own hands back its argument; two-argument register stores a service, and
                        // one-argument register collects a resource type.
                        case "own" -> args[0];
                        case "register" -> {
                            if (args.length == 2) registered.put((ServiceKey<?>) args[0], args[1]);
                            else if (args[0] instanceof ResourceType t) types.add(t);
                            yield null;
                        }
                        default -> null;
                    });
            var module = new ModbusModule();
            module.prepare(context);
            var type = types.get(0);
            String body = "{\"name\":\"plc\",\"transport\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":" + port + "}";
            type.validate(body);
            // The same body with transport UDP fails validation with INVALID_CONFIGURATION.
            assertEquals(Failure.Code.INVALID_CONFIGURATION,
                    assertThrows(Failure.class, () -> type.validate(body.replace("\"TCP\"", "\"UDP\""))).code());

            var connector = (ConnectorProvider) registered.get(ModbusModule.SERVICE_KEY);
            var invocation = new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(30), () -> false);
            UUID session = connector.open(invocation, new ConnectorProvider.Connection(
                    UUID.randomUUID(), ModbusModule.CONNECTION_TYPE, new Digest("b".repeat(64)), body));
            var register = new ConnectorProvider.Address("HR:10", UUID.randomUUID(), TypedValue.Kind.INT16);
            var coil = new ConnectorProvider.Address("C:3", UUID.randomUUID(), TypedValue.Kind.BOOLEAN);
            var read = connector.read(invocation, session, List.of(register));
            // HR:10 reads image index 9, so register addresses are one-based: 0x012C gives 300.
            assertEquals(BigInteger.valueOf(300), read.get(0).sample().value().data());

            var written = connector.write(invocation, session, List.of(
                    new ConnectorProvider.Write(register, new TypedValue(TypedValue.Kind.INT16, BigInteger.valueOf(-2))),
                    new ConnectorProvider.Write(coil, new TypedValue(TypedValue.Kind.BOOLEAN, true))))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, written.get(0).status());
            // -2 written as INT16 is stored as 0xFFFE, high byte first.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE},
                    image.get(tx -> tx.readHoldingRegisters(m -> m.get(9))));
            // Coil C:3 lands at index 2 of the image, the same one-based offset as the registers.
            assertEquals(Boolean.TRUE, image.get(tx -> tx.readCoils(m -> m.get(2))));
            connector.close(session);
        } finally {
            server.stop();
        }
    }
}
