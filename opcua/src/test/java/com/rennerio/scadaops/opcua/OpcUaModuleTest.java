/*
 * Drives OpcUaModule through Host with three checks. The first is an end-to-end run in which the
 * module hosts an OPC UA server exposing a tags provider, and its own connector connects to it
 * once each side trusts the other's certificate, then reads, writes and subscribes. The second
 * covers config validation for deprecated security policies and expose entries, and the third
 * covers how a trusted-certificate body is parsed. Each test builds its own Host, which stop shuts
 * down afterwards.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.tags.TagsModule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpcUaModuleTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets a fresh module.
     */
    private final OpcUaModule opcua = new OpcUaModule();
    private Host host;

    @AfterEach void stop() throws Exception {
        // host stays null in tests that never build one, such as the certificate test.
        if (host != null) host.stop();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed before the number is
        // returned, so the hosted server can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A hosted server exposing a tag provider, and the connector as its signed-in client. */
    @Test void connectorReadsWritesAndSubscribesOnTheHostedServerOnceBothSidesTrustEachOther() throws Exception {
        // TagsModule comes first, so it is prepared and started before the OPC UA module and
        // stopped after it.
        host = new Host(new TagsModule(), opcua).start();
        UUID provider = host.put("com.rennerio.scadaops.tags/provider", "{\"name\":\"plant\"}");
        // A MEMORY-sourced FLOAT64 tag that starts at 1.5, which the read further down waits for.
        host.put("com.rennerio.scadaops.tags/tag", """
                {"providerId":"%s","name":"Level","dataType":"FLOAT64",
                 "source":{"kind":"MEMORY","initial":{"type":"FLOAT64","value":1.5}}}""".formatted(provider));
        // One secret serves as both the server user's password and the connection's identity
        // password, so the sign-in can succeed.
        UUID password = host.secret("s3cret");
        int port = freePort();
        // The server allows only SIGN_AND_ENCRYPT and one user, and exposes the provider created
        // above.
        UUID server = host.put("com.rennerio.scadaops.opcua/server", """
                {"name":"plant","port":%d,"security":"SIGN_AND_ENCRYPT",
                 "users":[{"username":"op","passwordSecretId":"%s","service":true}],
                 "expose":[{"providerId":"%s"}]}""".formatted(port, password, provider));
        // The body is kept because open later needs it and its digest, as Host.put computed them.
        String body = """
                {"name":"own","endpointUrl":"opc.tcp://127.0.0.1:%d/scadaops","securityPolicy":"Basic256Sha256",
                 "securityMode":"SignAndEncrypt","identity":{"kind":"USERNAME","username":"op","passwordSecretId":"%s"}}"""
                .formatted(port, password);
        UUID connection = host.put("com.rennerio.scadaops.opcua/connection", body);
        OpcUaConnector connector = host.service("com.rennerio.scadaops.opcua/connector");
        ClientCertificateAccess clients = host.service("com.rennerio.scadaops.opcua/client-certificates");

        // Endpoint discovery lists what the hosted server offers, once it listens.
        Host.await(() -> opcua.servers().get(server).endpointUrls().size() > 0);
        // Discovery is pointed at the same port and path that the connection body uses.
        var endpoints = connector.endpoints(host.invocation(), "opc.tcp://127.0.0.1:" + port + "/scadaops");
        // Username sign-in over SignAndEncrypt must be offered, and no Sign-only endpoint may
        // appear, because the server was configured for SIGN_AND_ENCRYPT only.
        assertTrue(endpoints.stream().anyMatch(e -> e.get("securityMode").equals("SignAndEncrypt")
                && e.get("userTokens").equals("USERNAME")), endpoints.toString());
        assertTrue(endpoints.stream().noneMatch(e -> e.get("securityMode").equals("Sign")), endpoints.toString());

        // The server's certificate is refused until an operator trusts it.
        Host.await(() -> "UNTRUSTED_SERVER".equals(connector.connectionStatus(host.invocation(), connection).get("state")));
        // The thumbprint of the certificate the connection was refused on, used to build the trust
        // request.
        String serverPrint = connector.serverCertificate(host.invocation(), connection).orElseThrow().get("thumbprint");
        // The trust request comes back as a resource type plus body, which trust writes through
        // Host.put as an operator's write would.
        trust(connector.trustRequest(host.invocation(), connection, serverPrint));

        // Then the server refuses the gateway's client certificate, which its inventory lists.
        Host.await(() -> !clients.clientCertificates(host.invocation(), server).isEmpty());
        Map<String, String> seen = clients.clientCertificates(host.invocation(), server).get(0);
        assertEquals("false", seen.get("trusted"));
        assertEquals("this gateway's OPC UA client", seen.get("origin"));
        // Once the client certificate is trusted too, the connection's retries should reach
        // CONNECTED.
        trust(clients.trustClientRequest(host.invocation(), server, seen.get("thumbprint")));
        Host.await(() -> "CONNECTED".equals(connector.connectionStatus(host.invocation(), connection).get("state")));

        // The Connection carries the digest of body plus the connection id, matching the revision
        // Host.put made for it.
        UUID session = connector.open(host.invocation(), new ConnectorProvider.Connection(connection,
                OpcUaModule.CONNECTION_TYPE, OpcUaModule.digest(body + connection), body));
        ConnectorProvider.Address level = find(connector, session, "Level").address();
        // Waits until the value first read is the tag's initial 1.5.
        Host.await(() -> f64(1.5).equals(read(connector, session, level)));
        UUID subscription = connector.subscribe(host.invocation(), session, List.of(level), 16);

        // The future must complete within 10 seconds, and the single write must report CONFIRMED.
        var written = connector.write(host.invocation(), session,
                List.of(new ConnectorProvider.Write(level, f64(2.5)))).get(10, TimeUnit.SECONDS);
        assertEquals(ConnectorProvider.WriteStatus.CONFIRMED, written.get(0).status(), written.toString());
        Host.await(() -> f64(2.5).equals(read(connector, session, level)));
        // The subscription must deliver an event carrying the written 2.5, not only the read path.
        Host.await(() -> connector.poll(host.invocation(), session, subscription, 16).events().stream()
                .anyMatch(event -> f64(2.5).equals(event.sample().value())));

        // The self-test signs in as the user through the gateway's own client.
        var steps = clients.selfTest(host.invocation(), server, "op");
        // Every step the self-test reports must carry ok "true".
        assertTrue(steps.stream().allMatch(step -> "true".equals(step.get("ok"))), steps.toString());
    }

    /** The policies Basic128Rsa15 and Basic256 need the opt-in; a hosted server's expose entries are checked. */
    @Test void deprecatedPoliciesNeedTheOptInAndExposeEntriesAreChecked() throws Exception {
        // Only the OPC UA module is needed here, because the test calls the registered types'
        // validate directly.
        host = new Host(opcua).start();
        ResourceType connection = host.types.get("com.rennerio.scadaops.opcua/connection");
        // The %s slot either stays empty or adds the opt-in property.
        String old = """
                {"name":"old","endpointUrl":"opc.tcp://127.0.0.1:4840","securityPolicy":"Basic256",
                 "securityMode":"Sign"%s}""";
        // Basic256 without the opt-in fails with INVALID_CONFIGURATION; the same body with
        // allowDeprecatedPolicies true passes.
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> connection.validate(old.formatted(""))).code());
        connection.validate(old.formatted(",\"allowDeprecatedPolicies\":true"));

        ResourceType server = host.types.get("com.rennerio.scadaops.opcua/server");
        UUID provider = UUID.randomUUID();
        String exposing = "{\"name\":\"s\",\"anonymous\":true,\"expose\":[%s]}";
        // The entry shares Area but excludes Area/Secret.
        var config = OpcUaServerConfig.parse(exposing.formatted(
                "{\"providerId\":\"" + provider + "\",\"path\":\"Area\",\"exclude\":[\"Area/Secret\"]}"));
        // A path under Area is shared, while a path below Area/Secret is not, so an exclude also
        // covers descendants.
        assertTrue(config.expose().get(0).shares("Area/Level"));
        assertFalse(config.expose().get(0).shares("Area/Secret/Key"));
        // Each entry must fail validation: a path with a leading slash, an include field, and an
        // entry that lacks providerId.
        for (String bad : List.of("{\"providerId\":\"" + provider + "\",\"path\":\"/Area\"}",
                "{\"providerId\":\"" + provider + "\",\"include\":\"Area\"}", "{\"path\":\"Area\"}")) {
            assertThrows(Failure.class, () -> server.validate(exposing.formatted(bad)), bad);
        }
    }

    /** A trusted-certificate body must name the thumbprint of its own certificate. */
    @Test void trustedCertificatesMatchTheirThumbprint() {
        var identity = Certificates.generate("urn:test:client");
        String pem = Certificates.pem(identity.certificate());
        String body = TrustList.body(identity.certificate(), "client", TrustList.Role.CLIENT);
        // Parsing a body built by TrustList.body gives the certificate's SHA-1 thumbprint, and the
        // PEM round-trip keeps the application URI.
        assertEquals(Certificates.sha1(identity.certificate()), TrustList.parse(body).thumbprint());
        assertEquals("urn:test:client", Certificates.applicationUri(Certificates.certificate(pem)).orElseThrow());
        // A forty-character thumbprint that does not match the certificate, and then text that is
        // not a certificate at all, must both be refused.
        String wrong = "{\"certificate\":" + Json.quote(pem) + ",\"thumbprint\":\"" + "0".repeat(40) + "\"}";
        assertThrows(Failure.class, () -> TrustList.parse(wrong));
        assertThrows(Failure.class, () -> TrustList.parse("{\"certificate\":\"not a certificate\"}"));
    }

    private void trust(Map<String, String> request) {
        // Applies a trust request as a resource write, which the module's watchers then act on.
        host.put(request.get("typeId"), request.get("bodyJson"));
    }

    private static TypedValue f64(double value) {
        return new TypedValue(TypedValue.Kind.FLOAT64, value);
    }

    private TypedValue read(OpcUaConnector connector, UUID session, ConnectorProvider.Address address) {
        var result = connector.read(host.invocation(), session, List.of(address)).get(0);
        // Gives null when the read result has no sample, so await keeps polling.
        return result.sample() == null ? null : result.sample().value();
    }

    /** Breadth-first through browseNodes to the first node with the name. */
    private ConnectorProvider.Node find(OpcUaConnector connector, UUID session, String name) {
        // The empty string marks the root, which browseNodes receives as a null parent.
        var parents = new ArrayDeque<String>();
        parents.add("");
        while (!parents.isEmpty()) {
            String parent = parents.poll();
            // Only the first page of up to 100 children is read for each parent.
            var page = connector.browseNodes(host.invocation(), session, parent.isEmpty() ? null : parent, null, 100);
            for (var node : page.nodes()) {
                // A matching name counts only if the node has an address; nodes with children are
                // queued, breadth-first.
                if (node.displayName().equals(name) && node.address() != null) return node;
                if (node.hasChildren()) parents.add(node.nodeId());
            }
        }
        throw new AssertionError("no node " + name);
    }
}
