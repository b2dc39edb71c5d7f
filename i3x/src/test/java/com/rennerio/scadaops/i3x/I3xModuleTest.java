/*
 * Drives the module's connection connector end to end against an I3xPeer on loopback, with one
 * peer and one Host shared by all tests and closed after them. Each test writes a connection
 * resource through Host.put and opens a session on it with a digest built the same way. It then
 * browses, reads, validates, subscribes or checks health against the peer. The subscription test
 * puts Speed back to 12.5 because other tests read that value. The last test calls the registered
 * connection type's validator directly with bodies that must be refused.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.kernel.http.I3xPeer;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The I3X module as the kernel joins it, against a second gateway's I3X server (the kernel's own) on loopback. */
class I3xModuleTest {
    /**
     * A random token for each run, so only bodies built from it authenticate and any other string
     * is a wrong credential.
     */
    static final String TOKEN = "peer-" + UUID.randomUUID();
    static I3xPeer peer;
    static Host host;
    static ConnectorProvider connector;

    @BeforeAll
    static void start() throws Exception {
        peer = new I3xPeer(TOKEN);
        host = new Host(new I3xModule());
        // Resolves to the service registered as "com.rennerio.scadaops.i3x/connection".
        connector = host.service("connection");
    }

    @AfterAll
    static void stop() throws Exception {
        if (host != null) host.stop();
        if (peer != null) peer.close();
    }

    String body(String token, String extra) {
        // Bearer connection to the peer, with the token stored as a host secret and referenced by
        // its id. The extra text is inserted before the closing brace, so it must start with a
        // comma.
        return "{\"name\":\"peer\",\"endpoint\":\"" + peer.baseUrl() + "\",\"auth\":\"BEARER\",\"tokenSecretId\":\""
                + host.secret(token) + "\"" + extra + "}";
    }

    /** The resource id of the last session's connection. */
    UUID resource;

    UUID session(String body) {
        // Also records the resource id, so the status check can look up the connection opened
        // last.
        UUID id = resource = host.put("connection", body);
        // Digest over body plus id, matching the revision Host.put handed to the watch.
        return connector.open(Host.invocation(), new ConnectorProvider.Connection(id, I3xModule.CONNECTION_TYPE,
                I3xModule.digest(body + id), body));
    }

    static ConnectorProvider.Address address(UUID signal, TypedValue.Kind kind) {
        // The address id is the signal UUID's string form.
        return new ConnectorProvider.Address(signal.toString(), signal, kind);
    }

    @Test
    void browsesTheObjectGraph() {
        UUID session = session(body(TOKEN, ""));
        // A null node and a null continuation browse from the root, which holds the single
        // provider "Line".
        var roots = connector.browseNodes(Host.invocation(), session, null, null, 10).nodes();
        assertEquals(List.of("Line"), roots.stream().map(ConnectorProvider.Node::displayName).toList());
        var folders = connector.browseNodes(Host.invocation(), session, roots.get(0).nodeId(), null, 10).nodes();
        assertEquals(List.of("Motor", "Pump"), folders.stream().map(ConnectorProvider.Node::displayName).toList());
        // With a page size of 1, the first page holds Running plus a continuation. Passing only
        // that continuation with a null node gives Speed and no further continuation.
        var signals = connector.browseNodes(Host.invocation(), session, folders.get(0).nodeId(), null, 1);
        assertEquals("Running", signals.nodes().get(0).displayName());
        assertEquals(TypedValue.Kind.BOOLEAN, signals.nodes().get(0).address().type());
        var next = connector.browseNodes(Host.invocation(), session, null, signals.continuation(), 1);
        assertEquals(peer.speed.toString(), next.nodes().get(0).address().id());
        assertNull(next.continuation());
    }

    @Test
    void readsValuesAndMembersPerAddress() {
        UUID session = session(body(TOKEN, ""));
        UUID unknown = UUID.randomUUID();
        // Five addresses are read. "pump|/Flow" reads the member Flow through its instance,
        // "speed|unit" is expected to be refused as invalid, and the random id is expected to be
        // missing.
        var results = connector.read(Host.invocation(), session, List.of(address(peer.speed, TypedValue.Kind.FLOAT64),
                address(peer.running, TypedValue.Kind.BOOLEAN),
                new ConnectorProvider.Address(peer.pump + "|/Flow", peer.flow, TypedValue.Kind.FLOAT64),
                new ConnectorProvider.Address(peer.speed + "|unit", peer.speed, TypedValue.Kind.STRING),
                address(unknown, TypedValue.Kind.FLOAT64)));
        assertEquals(12.5, results.get(0).sample().value().data());
        assertEquals(true, results.get(1).sample().value().data());
        assertEquals(3.0, results.get(2).sample().value().data());
        // Skips the first result, so the four codes belong to Running, the member read, the
        // "|unit" form and the unknown id, in that order.
        assertEquals(List.of("GOOD", "GOOD", "BAD_ADDRESS_INVALID", "BAD_REFERENCE_NOT_FOUND"),
                results.stream().skip(1).map(r -> r.sample().quality().code()).toList());
    }

    @Test
    void validatesAddressesAgainstTheServer() {
        UUID session = session(body(TOKEN, ""));
        // The bare id must normalize to FLOAT64, the "|x" suffix must be an INVALID_CONFIGURATION
        // error and an unknown id NOT_FOUND.
        var checks = connector.validate(Host.invocation(), session,
                List.of(peer.speed.toString(), peer.speed + "|x", UUID.randomUUID().toString()));
        assertEquals(TypedValue.Kind.FLOAT64, checks.get(0).normalized().type());
        assertEquals(Failure.Code.INVALID_CONFIGURATION, checks.get(1).error());
        assertEquals(Failure.Code.NOT_FOUND, checks.get(2).error());
    }

    @Test
    void subscriptionsFollowTheServerByStreamAndBySync() throws Exception {
        UUID streamed = session(body(TOKEN, ""));
        // Subscribes on the streaming session; its values are fetched below by poll.
        UUID subscription = connector.subscribe(Host.invocation(), streamed, List.of(address(peer.speed, TypedValue.Kind.FLOAT64)), 100);
        var polled = new CopyOnWriteArrayList<Object>();
        // A second session turns streaming off with a 100 ms poll interval, and its values arrive
        // through the monitor's observer.
        UUID synced = session(body(TOKEN, ",\"useStreaming\":false,\"pollIntervalMs\":100"));
        var monitor = connector.monitor(Host.invocation(), synced, Duration.ofMillis(100),
                List.of(address(peer.speed, TypedValue.Kind.FLOAT64)), new ConnectorProvider.Observer() {
                    @Override public void values(List<ConnectorProvider.ReadResult> events) {
                        events.forEach(e -> polled.add(e.sample().value().data()));
                    }

                    @Override public void health(ConnectorProvider.Health health) { }
                });
        var streamedValues = new CopyOnWriteArrayList<Object>();
        // Each round drains up to 100 streamed events, and the loop stops only once both the
        // streamed and the synced paths have seen 12.5.
        Host.await(() -> {
            connector.poll(Host.invocation(), streamed, subscription, 100).events()
                    .forEach(e -> streamedValues.add(e.sample().value().data()));
            return streamedValues.contains(12.5) && polled.contains(12.5);
        }, "the first values");
        // set pushes 99.0 to the peer's live sinks. The streamed subscription and the synced
        // monitor must each pick it up.
        peer.set(peer.speed, new TypedValue(TypedValue.Kind.FLOAT64, 99.0));
        Host.await(() -> {
            connector.poll(Host.invocation(), streamed, subscription, 100).events()
                    .forEach(e -> streamedValues.add(e.sample().value().data()));
            return streamedValues.contains(99.0) && polled.contains(99.0);
        }, "the changed value");
        monitor.close();
        connector.unsubscribe(streamed, subscription);
        // Restores 12.5 because the tests share the peer and the read test expects that value.
        peer.set(peer.speed, new TypedValue(TypedValue.Kind.FLOAT64, 12.5));
    }

    @Test
    void healthAndStatusFollowTheCredential() {
        UUID good = session(body(TOKEN, ""));
        assertEquals(ConnectorProvider.Health.CONNECTED, connector.health(Host.invocation(), good));
        // Basic auth as user operator with the token as password matches the peer's Basic check,
        // even with the trailing slash on the endpoint.
        UUID basic = session("{\"name\":\"peer\",\"endpoint\":\"" + peer.baseUrl() + "/\",\"auth\":\"BASIC\",\"username\":\"operator\","
                + "\"passwordSecretId\":\"" + host.secret(TOKEN) + "\"}");
        assertEquals(ConnectorProvider.Health.CONNECTED, connector.health(Host.invocation(), basic));
        UUID wrong = session(body("not-the-token", ""));
        assertEquals(ConnectorProvider.Health.DISCONNECTED, connector.health(Host.invocation(), wrong));
        ConnectionStatusAccess hook = host.service("connection-status");
        // A read on the session with the wrong token must throw PERMISSION_DENIED.
        assertEquals(Failure.Code.PERMISSION_DENIED, assertThrows(Failure.class, () -> connector.read(Host.invocation(), wrong,
                List.of(address(peer.speed, TypedValue.Kind.FLOAT64)))).code());
        // resource now holds the wrong-token connection, since that session was opened last.
        assertEquals("DISCONNECTED", hook.connectionStatus(Host.invocation(), resource).get("state"));
        assertEquals(Failure.Code.NOT_FOUND, assertThrows(Failure.class, () -> hook.connectionStatus(Host.invocation(), UUID.randomUUID())).code());
    }

    @Test
    void settingsAreRefusedFieldByField() {
        var type = host.types.get(I3xModule.CONNECTION_TYPE.value());
        String endpoint = "\"name\":\"n\",\"endpoint\":\"http://127.0.0.1:1/i3x/v1\"";
        // Name and endpoint alone pass, with an empty result.
        assertTrue(type.validate("{" + endpoint + "}").isEmpty());
        // Each suffix must be refused: bearer without a token secret, a username without Basic, a
        // username containing a colon, a 50 ms poll interval and an unknown field.
        for (String bad : List.of(",\"auth\":\"BEARER\"", ",\"username\":\"op\"",
                ",\"auth\":\"BASIC\",\"username\":\"a:b\",\"passwordSecretId\":\"" + UUID.randomUUID() + "\"",
                ",\"pollIntervalMs\":50", ",\"colour\":1")) {
            assertEquals(Failure.Code.INVALID_CONFIGURATION,
                    assertThrows(Failure.class, () -> type.validate("{" + endpoint + bad + "}")).code(), bad);
        }
        // An endpoint carrying a query string is refused as well.
        assertThrows(Failure.class, () -> type.validate("{\"name\":\"n\",\"endpoint\":\"http://h/i3x?x=1\"}"));
    }
}
