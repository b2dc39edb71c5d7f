/*
 * Runs a staged check of a hosted OPC UA server by acting as its own client: it discovers
 * endpoints, opens a session as anonymous or as a named user, browses the tag namespace
 * breadth-first, then does one read and one subscription. run drives the stages in order and
 * records each one as a step map of step, ok and detail. Any failure before sign-in ends the run,
 * so the list shows how far it got. The client pins the hosted server's own certificate, and
 * refusal turns the status code of a failed connect into advice. message formats every failure
 * text.
 */
package com.rennerio.scadaops.opcua;

import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.milo.opcua.sdk.client.DiscoveryClient;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

/**
 * Proves that a hosted server answers: open a session as its own client,
 * browse the exposed tree, read a value, take a subscription.
 */
final class ServerSelfTest {

    private ServerSelfTest() {}

    /**
     * Upper bound on folders plus tags that browse collects, so a large address space is never
     * walked in full.
     */
    static final int MAX_NODES = 2_000;
    /**
     * Milliseconds allowed for discovery, also set as the client's request timeout.
     */
    static final long TIMEOUT_MS = 10_000;
    /**
     * Milliseconds subscribe waits for the first notified value.
     */
    static final long VALUE_WAIT_MS = 3_000;

    /**
     * Returns the steps in the order they were tried, and the list is never empty. When the run
     * stops early, the last entry is the failure. A null username means an anonymous session.
     */
    static List<Map<String, String>> run(UaServerRuntime server, String username) {
        var steps = new ArrayList<Map<String, String>>();
        var config = server.config();
        // No endpoint URL is taken to mean the server is not running, so nothing is dialled.
        if (server.endpointUrls().isEmpty()) {
            steps.add(step("running", false, "The server is not running on this gateway."));
            return steps;
        }
        String url = "opc.tcp://" + local(config.bindAddress())
                + ":" + config.port() + config.path();

        // Discovery: the server answers without any identity.
        List<EndpointDescription> endpoints;
        try {
            // Any failure here ends the run with a failed endpoints step, including a wait that
            // runs past TIMEOUT_MS.
            endpoints = DiscoveryClient.getEndpoints(url)
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            steps.add(step("endpoints", false, "No answer at " + url + ": " + message(e)));
            return steps;
        }
        var offered = new ArrayList<String>();
        for (var e : endpoints) {
            // Labels each endpoint "None" or by policy name and mode, such as "Basic256Sha256
            // SignAndEncrypt". A policy URI that SecurityPolicy does not know becomes "?".
            offered.add(e.getSecurityMode() == MessageSecurityMode.None ? "None"
                    : SecurityPolicy.fromUriSafe(e.getSecurityPolicyUri())
                            .map(Enum::name).orElse("?") + " " + e.getSecurityMode());
        }
        // The count covers all endpoints, but each label is listed once, so three endpoints may
        // show as two labels.
        steps.add(step("endpoints", true,
                endpoints.size() + " endpoints at " + url + ": " + String.join(", ", distinct(offered))));

        // A named user must exist in the server configuration before any connect is tried.
        var user = username == null ? null : config.user(username);
        if (username != null && user == null) {
            steps.add(step("session", false, "The server has no user " + username + "."));
            return steps;
        }
        // Without a username, a session is only tried when the configuration allows anonymous
        // ones.
        if (username == null && !config.anonymous()) {
            steps.add(step("session", false,
                    "The server allows no anonymous sessions: choose a user to test."));
            return steps;
        }
        // Encrypted for a user's credentials, or whenever the server itself demands it.
        boolean secure = username != null
                || config.security() == OpcUaServerConfig.Security.SIGN_AND_ENCRYPT;
        var identity = server.services().clientIdentity();
        // A secure session needs the gateway's key pair and certificate, so without a client
        // identity the run stops here.
        if (secure && identity.isEmpty()) {
            steps.add(step("session", false,
                    "The gateway's OPC UA client certificate is not ready yet."));
            return steps;
        }
        // The hosted server's certificate, the only one the validator below accepts.
        var expected = server.serverCertificate();
        String who = username == null ? "anonymous" : "user " + username;

        OpcUaClient client = null;
        try {
            // For a secure session the selector takes the first SignAndEncrypt endpoint on
            // Basic256Sha256, otherwise the first endpoint with mode None. Whatever create or
            // connect throws, including when no endpoint matches, is reported by the catches
            // below.
            client = OpcUaClient.create(url,
                    list -> list.stream()
                            .filter(e -> secure
                                    ? e.getSecurityMode() == MessageSecurityMode.SignAndEncrypt
                                            && SecurityPolicy.Basic256Sha256.getUri()
                                                    .equals(e.getSecurityPolicyUri())
                                    : e.getSecurityMode() == MessageSecurityMode.None)
                            .findFirst(),
                    transport -> {},
                    builder -> {
                        // Without a client identity, a fixed application URI is used. The user's
                        // password comes from server.password.
                        builder.setApplicationUri(identity
                                .map(Certificates.ApplicationIdentity::applicationUri)
                                .orElse("urn:scadaops:opcua:client"))
                                .setRequestTimeout(Unsigned.uint(TIMEOUT_MS))
                                .setIdentityProvider(username == null
                                        ? new AnonymousProvider()
                                        : new UsernameProvider(
                                                username, server.password(username)));
                        // The server's own certificate is all that is pinned.
                        builder.setCertificateValidator((chain, policy, hosts) -> {
                            // Accepts only when the first certificate of the presented chain
                            // equals the hosted server's certificate. Any other chain, or a
                            // missing expected certificate, throws the status code that refusal
                            // maps to its certificate message.
                            if (expected != null && !chain.isEmpty()
                                    && expected.equals(chain.get(0))) return;
                            throw new UaException(2149187584L);
                        });
                        // Key pair and certificate are set only when an identity exists, so a None
                        // session without one has neither.
                        identity.ifPresent(id -> builder
                                .setKeyPair(id.keyPair())
                                .setCertificate(id.certificate())
                                .setCertificateChain(new X509Certificate[] {id.certificate()}));
                    });
            // Blocks until the session is open, or throws.
            client.connect();
        } catch (UaException e) {
            // The client may exist even though connect failed, so it is released before the
            // failure is reported.
            release(client);
            steps.add(step("session", false, refusal(e, who)));
            return steps;
        } catch (RuntimeException e) {
            // A non-UaException failure gets the generic text, without the status-code mapping.
            release(client);
            steps.add(step("session", false, "No session as " + who + ": " + message(e)));
            return steps;
        }
        // From here the session exists. Any exception from browse, read or subscribe is reported
        // as a failed browse step, and the finally always disconnects.
        try {
            steps.add(step("session", true, "Signed in as " + who
                    + (secure ? " over Basic256Sha256 SignAndEncrypt" : " over None") + "."));

            // Looks up the tag namespace index. When the URI is absent, ns becomes -1, which no
            // node index matches, so browse finds nothing and the read step fails.
            var index = client.getNamespaceTable().getIndex("urn:scadaops:tags");
            int ns = index == null ? -1 : index.intValue();
            var nodes = new ArrayList<NodeId>();
            int folders = browse(client, ns, nodes);
            // The "+" marks a capped result. It appears when folders plus tags reach MAX_NODES, for
            // example 10 folders and 1,990 tags.
            steps.add(step("browse", true, folders + " folders and " + nodes.size()
                    + (folders + nodes.size() >= MAX_NODES ? "+" : "")
                    + " tags visible to " + who + "."));
            if (nodes.isEmpty()) {
                steps.add(step("read", false, who + " sees no tag: nothing to read."));
                return steps;
            }
            // The first tag found in breadth-first order is the one read and subscribed to.
            var node = nodes.get(0);
            // A max age of 0 asks the server for a fresh value instead of a cached one, with both
            // timestamps.
            var value = client.readValue(0, TimestampsToReturn.Both, node);
            // The read counts as ok when the status is absent or not bad, so an uncertain value
            // passes.
            steps.add(step("read", value.getStatusCode() == null || !value.getStatusCode().isBad(),
                    node.getIdentifier() + " = " + value.getValue().getValue()
                            + " (" + quality(value) + ")"));

            steps.add(subscribe(client, node));
        } catch (UaException | RuntimeException e) {
            steps.add(step("browse", false, message(e)));
        } finally {
            // Disconnect errors are dropped so they cannot replace the steps already gathered.
            try { client.disconnect(); } catch (UaException ignored) {}
        }
        return steps;
    }

    /** Breadth-first over hierarchical references, folders and tags alike. */
    private static int browse(OpcUaClient client, int ns, List<NodeId> tags)
            throws UaException {
        // Objects count as folders and are queued for browsing. Variables count as tags and are
        // never browsed into.
        int folders = 0;
        var queue = new ArrayDeque<NodeId>();
        // The walk starts at the standard Objects folder.
        queue.add(NodeIds.ObjectsFolder);
        boolean first = true;
        // This condition and the break below both stop at MAX_NODES, so folders plus tags never
        // exceed it.
        while (!queue.isEmpty() && folders + tags.size() < MAX_NODES) {
            var parent = queue.poll();
            // Follows forward hierarchical references and their subtypes. The class mask ORs the
            // Object and Variable bits, so methods and other node classes are left out.
            var result = client.browse(new BrowseDescription(
                    parent,
                    BrowseDirection.Forward,
                    NodeIds.HierarchicalReferences,
                    true,
                    Unsigned.uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
                    Unsigned.uint(BrowseResultMask.All.getValue())));
            var references = result.getReferences();
            // A node with no reference list is skipped.
            if (references == null) continue;
            for (var ref : references) {
                // A child is skipped when its expanded ID cannot be mapped through the namespace
                // table or when it lies outside namespace ns. Standard ns=0 nodes are therefore
                // never counted.
                var child = ref.getNodeId().toNodeId(client.getNamespaceTable()).orElse(null);
                if (child == null || child.getNamespaceIndex().intValue() != ns) continue;
                if (ref.getNodeClass() == NodeClass.Variable) tags.add(child);
                else {
                    folders++;
                    queue.add(child);
                }
                if (folders + tags.size() >= MAX_NODES) break;
            }
            first = false;
        }
        return first ? 0 : folders;
    }

    /**
     * Disconnects a client without throwing: it does nothing for null and swallows every failure.
     * run uses it to drop a client whose connect failed.
     */
    static void release(OpcUaClient client) {
        if (client == null) return;
        try {
            client.disconnect();
        } catch (UaException | RuntimeException ignored) {
            // The discard is the goal: a teardown failure has nothing to report.
        }
    }

    /** The subscription is torn down again: the probe creates no server state. */
    private static Map<String, String> subscribe(OpcUaClient client, NodeId node) {
        // Completed by the first notification. Later completions are ignored, so only the first
        // value is reported.
        var first = new CompletableFuture<DataValue>();
        try {
            // Uses a 250 ms publishing interval, well inside VALUE_WAIT_MS.
            var subscription = new OpcUaSubscription(client, 250);
            subscription.create();
            try {
                var item = OpcUaMonitoredItem.newDataItem(node);
                item.setDataValueListener((it, value) -> first.complete(value));
                subscription.addMonitoredItem(item);
                // Creates the item on the server, and the create result then tells whether the
                // server accepted it.
                subscription.synchronizeMonitoredItems();
                var created = item.getCreateResult().orElse(null);
                // A missing create result prints as "null" in the refusal text.
                if (created == null || !created.isGood()) {
                    return step("subscribe", false,
                            "The subscription was refused: " + created);
                }
                // Waits up to VALUE_WAIT_MS. A timeout surfaces as TimeoutException in the catch
                // below.
                var value = first.get(VALUE_WAIT_MS, TimeUnit.MILLISECONDS);
                return step("subscribe", true, "A value arrived by subscription: "
                        + value.getValue().getValue());
            } finally {
                // Runs before either catch below, so the subscription is deleted whether a value
                // came, the item was refused or the wait timed out.
                subscription.delete();
            }
        } catch (TimeoutException e) {
            // With VALUE_WAIT_MS at 3,000, the text reads "No value arrived within 3 s."
            return step("subscribe", false,
                    "No value arrived within " + (VALUE_WAIT_MS / 1_000) + " s.");
        } catch (Exception e) {
            return step("subscribe", false, message(e));
        }
    }

    /**
     * Renders a status as severity plus code. An absent or zero status gives "Good"; otherwise the
     * value prints as eight hex digits, for example 255 gives "Good 0x000000FF".
     */
    static String quality(DataValue value) {
        var status = value.getStatusCode();
        if (status == null || status.getValue() == 0) return "Good";
        String code = String.format("0x%08X", status.getValue());
        return status.isUncertain() ? "Uncertain " + code
                : status.isBad() ? "Bad " + code : "Good " + code;
    }

    /** A wildcard is not a destination: a client reaches the server locally. */
    static String local(String bind) {
        return switch (bind) {
            // Wildcard addresses and localhost are not dialable destinations, so they become the
            // IPv4 loopback. A null bind makes the switch throw NullPointerException.
            case "0.0.0.0", "::", "[::]", "localhost" -> "127.0.0.1";
            // An IPv6 literal gets brackets so the port can follow, for example fe80::1 becomes
            // [fe80::1]. Bracketed literals, IPv4 addresses and host names pass through unchanged.
            default -> bind.contains(":") && !bind.startsWith("[") ? "[" + bind + "]" : bind;
        };
    }

    /**
     * Maps a failed connect's status code to advice. The first group, which includes the code the
     * pinning validator throws, gives the certificate message. The second group gives a refused
     * sign-in. Anything else gives the generic message text.
     */
    static String refusal(UaException e, String who) {
        long code = e.getStatusCode().getValue();
        // Certificate-level refusals.
        if (code == 2149187584L
                || code == 2148728832L) {
            return "The server does not trust the gateway's own OPC UA client certificate"
                    + " yet. It is listed under this server's Clients now: trust it there,"
                    + " then test again.";
        }
        // Identity-level refusals.
        if (code == 2149515264L
                || code == 2149646336L
                || code == 2149580800L) {
            return "The server refused to sign in " + who + ".";
        }
        return "No session as " + who + ": " + message(e);
    }

    /**
     * Walks to the root cause, stopping at a cause that points to itself, and uses its message or,
     * when there is none, its class name.
     */
    private static String message(Throwable e) {
        var cause = e;
        while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
        var text = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        // Caps the text at 300 characters so a step's detail stays short.
        return text.length() > 300 ? text.substring(0, 300) : text;
    }

    private static List<String> distinct(List<String> values) {
        // Drops duplicates and keeps the first-seen order.
        return new ArrayList<>(new LinkedHashSet<>(values));
    }

    private static Map<String, String> step(String step, boolean ok, String detail) {
        // LinkedHashMap keeps the keys in the order step, ok, detail; ok holds the text "true" or
        // "false".
        var out = new LinkedHashMap<String, String>();
        out.put("step", step);
        out.put("ok", Boolean.toString(ok));
        out.put("detail", detail);
        return out;
    }
}
