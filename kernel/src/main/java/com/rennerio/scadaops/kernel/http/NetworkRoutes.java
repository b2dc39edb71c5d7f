/*
 * Exposes the gateway's peer network over HTTP and a websocket on a Javalin routes config. Every
 * REST handler first checks a host permission through the backend, then calls the GatewayNetwork
 * that the backend returns, writes an audit entry, and returns JSON. The audit entry is written
 * only after the network call returns, so a refused or throwing request records nothing. Each
 * websocket connection becomes a PeerSession, kept as a context attribute and driven by the
 * connect, message, close and error callbacks.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.ExportPolicy;
import com.rennerio.scadaops.kernel.network.GatewayNetwork;
import com.rennerio.scadaops.kernel.network.NetworkProbe;
import com.rennerio.scadaops.kernel.network.NetworkSettings;
import com.rennerio.scadaops.kernel.network.PeerSession;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import io.javalin.config.RoutesConfig;
import io.javalin.websocket.WsConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Network routes: the gateway's identity, status, settings, endpoint probing, peer management and
 * the peer link websocket.
 *
 * <p>The status read needs host service read; every mutation needs host settings edit.</p>
 */
final class NetworkRoutes {

    /**
     * Used only to log websocket errors, at debug level.
     */
    private static final System.Logger LOG = System.getLogger(NetworkRoutes.class.getName());

    /** Changing the network settings. */
    static final NamespacedId SETTINGS = action("network.settings");
    /** Probing an endpoint; the certificate thumbprint is recorded when one is returned. */
    static final NamespacedId PROBE = action("network.probe");
    /** Admitting or denying a peer. */
    static final NamespacedId APPROVE = action("network.peer.approve");
    /**
     * Shares the approve handler with APPROVE; its boolean argument picks which id is recorded.
     */
    static final NamespacedId DENY = action("network.peer.deny");
    /** Editing a peer's {@link ExportPolicy}. */
    static final NamespacedId POLICY = action("network.peer.policy");
    /**
     * Removing a peer, recorded with only the peer id.
     */
    static final NamespacedId DELETE = action("network.peer.delete");

    /**
     * Supplies the network, permission checks and audit recording to every handler.
     */
    private final WebBackend backend;

    NetworkRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Prefixes the shared namespace, so "network.probe" becomes
     * "com.rennerio.scadaops/network.probe".
     */
    private static NamespacedId action(String name) {
        return new NamespacedId("com.rennerio.scadaops/" + name);
    }

    /**
     * Not cached, so each request uses whatever the backend returns at that moment.
     */
    private GatewayNetwork network() {
        return backend.network();
    }

    /**
     * v1 is the path prefix put in front of every route; the link socket is registered directly
     * rather than through server.authed.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        // Public route: served without authentication.
        r.get(v1 + "/network/identity", server.open((ctx, body) -> network().identityJson(), false));
        r.get(v1 + "/network", server.authed(this::status));
        r.put(v1 + "/network/settings", server.authed(this::settings));
        r.post(v1 + "/network/probe", server.authed(this::probe));
        r.post(v1 + "/network/peers/{id}/approve", server.authed(q -> approve(q, true)));
        r.post(v1 + "/network/peers/{id}/deny", server.authed(q -> approve(q, false)));
        r.put(v1 + "/network/peers/{id}/policy", server.authed(this::policy));
        r.delete(v1 + "/network/peers/{id}", server.authed(this::delete));
        r.ws(v1 + "/network/link", this::socket);
    }

    /**
     * The only handler that needs read permission; every other handler needs settings edit through
     * authorizeAdmin.
     */
    private Object status(HttpServer.Request q) {
        // Host read permission.
        backend.authorizeHost(q.invocation(), WebBackend.SERVICE_READ);
        return network().status();
    }

    private Object settings(HttpServer.Request q) {
        authorizeAdmin(q.invocation());
        // The audit reason and the response come from the returned settings, not from the raw
        // request body.
        NetworkSettings next = network().settings(q.body());
        record(q.invocation(), SETTINGS,
                Map.of("reason", "allowIncoming=" + next.allowIncoming() + " maxHops=" + next.maxHops()));
        return next.toJson();
    }

    private Object probe(HttpServer.Request q) {
        authorizeAdmin(q.invocation());
        String endpoint = ApiRoutes.text(q.body(), "endpoint");
        // Defaults to false when the field is absent.
        boolean insecure = q.body().path("allowInsecure").asBoolean(false);
        ObjectNode answer = NetworkProbe.probe(endpoint, insecure);

        // Record the probed endpoint and, when present, the certificate thumbprint.
        Map<String, String> details = new HashMap<>();
        details.put("reason", "probe " + endpoint);
        // hasNonNull leaves the thumbprint key out when the answer lacks it or holds JSON null.
        if (answer.hasNonNull("certificateThumbprint")) {
            details.put("thumbprint", answer.path("certificateThumbprint").asText());
        }
        record(q.invocation(), PROBE, details);
        return answer;
    }

    private Object approve(HttpServer.Request q, boolean approve) {
        authorizeAdmin(q.invocation());
        // The path id is parsed before any permission-gated network call touches the peer store.
        UUID id = ApiRoutes.uuid(q.http().pathParam("id"));
        // Both branches return the resulting peer, whose state name and display name go into the
        // audit details.
        PeerStore.Peer peer = approve ? network().approve(id) : network().deny(id);
        record(q.invocation(), approve ? APPROVE : DENY,
                Map.of("resourceId", id.toString(),
                        "state", peer.state().name(),
                        "reason", peer.name()));
        return network().peerJson(peer);
    }

    private Object policy(HttpServer.Request q) {
        authorizeAdmin(q.invocation());
        UUID id = ApiRoutes.uuid(q.http().pathParam("id"));
        // The policy is accepted either wrapped under "policy" or as the bare object.
        ExportPolicy policy = ExportPolicy.parse(policyBody(q.body()));
        // The caller must be allowed to give the role the peer would run as.
        if (policy.role() != null) {
            // Skipped when the policy names no role.
            backend.requireGivable(q.invocation(), Set.of(policy.role()), "let a peer run as this role");
        }
        // Reached only after the role check passes, so a refused role leaves the stored policy
        // unchanged.
        PeerStore.Peer peer = network().policy(id, policy);
        record(q.invocation(), POLICY, Map.of("resourceId", id.toString(), "reason", "policy " + policy.toJson()));
        return network().peerJson(peer);
    }

    /** Unwraps {@code {"policy": …}} when it is present. */
    private static JsonNode policyBody(JsonNode body) {
        // The key only has to be present. {"policy":{…}} yields the inner object, and {"role":…}
        // is passed whole.
        return body.has("policy") ? body.get("policy") : body;
    }

    private Object delete(HttpServer.Request q) {
        authorizeAdmin(q.invocation());
        UUID id = ApiRoutes.uuid(q.http().pathParam("id"));
        network().delete(id);
        record(q.invocation(), DELETE, Map.of("resourceId", id.toString()));
        // Delete has no body to return.
        return null;
    }

    private void authorizeAdmin(Invocation invocation) {
        // Host settings-edit permission.
        backend.authorizeHost(invocation, WebBackend.SETTINGS_EDIT);
    }

    private void record(Invocation invocation, NamespacedId action, Map<String, String> details) {
        // Copies into a new map because the Map.of inputs are immutable. Each value is capped at
        // 1024 characters, so a 1500-character policy reason keeps its first 1024. Values must be
        // non-null for length() to succeed.
        Map<String, String> bounded = new HashMap<>();
        details.forEach((k, v) -> bounded.put(k, v.length() > 1024 ? v.substring(0, 1024) : v));
        // The outcome is always "succeeded" because record runs only after the action has
        // returned.
        backend.recordNetwork(invocation, action, "succeeded", bounded);
    }

    /** The peer link socket: each connection is handed to the network as a peer session. */
    private void socket(WsConfig ws) {
        ws.onConnect(ctx -> {
            Session jetty = ctx.session;
            // Sets a two-minute idle timeout and a text message limit of 1024*1024 = 1,048,576
            // characters.
            jetty.setIdleTimeout(Duration.ofMinutes(2));
            jetty.setMaxTextMessageSize(1024 * 1024);
            // String.valueOf turns a missing address into the text "null" instead of throwing.
            String address = String.valueOf(jetty.getRemoteSocketAddress());
            PeerSession session = network().accept(transport(jetty), address);
            // Stored so the message, close and error callbacks can find this connection's session.
            ctx.attribute("peer", session);
            session.opened();
        });
        ws.onMessage(ctx -> {
            PeerSession session = ctx.attribute("peer");
            // A connection whose accept threw has no stored session, so its messages are dropped.
            if (session != null) session.message(ctx.message());
        });
        ws.onClose(ctx -> closed(ctx.attribute("peer")));
        // Errors end the peer session the same way a normal close does.
        ws.onError(ctx -> {
            LOG.log(System.Logger.Level.DEBUG, "Gateway link socket failed", ctx.error());
            closed(ctx.attribute("peer"));
        });
    }

    private static void closed(PeerSession session) {
        if (session != null) session.closed();
    }

    /** Bridges Jetty's async send callback onto the blocking contract {@link PeerSession} expects. */
    private static PeerSession.Transport transport(Session jetty) {
        return new PeerSession.Transport() {
            @Override
            public void send(String text) throws Exception {
                // The write starts asynchronously and Jetty completes or fails this future, so a
                // write failure surfaces as an exception from get. A timeout past 30 seconds is
                // thrown to the caller as well.
                Callback.Completable done = new Callback.Completable();
                jetty.sendText(text, done);
                // Bounded wait so a stalled peer cannot block the sender forever.
                done.get(30, TimeUnit.SECONDS);
            }

            @Override
            public void close(int code, String reason) {
                // Does not wait for the close to finish, and its outcome is ignored.
                jetty.close(code, reason, Callback.NOOP);
            }
        };
    }
}
