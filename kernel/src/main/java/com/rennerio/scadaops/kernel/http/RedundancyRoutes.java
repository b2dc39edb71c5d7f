/*
 * Serves the redundancy endpoints and fences a standby gateway. `register` installs `gate` as a
 * before-handler. When redundancy is configured and this node is not active, `gate` answers every
 * /api/ path outside STANDBY_PATHS with 503 and code STANDBY, and skips the remaining handlers.
 * The open role probe and the authenticated status view both read RedundancyNode.Status. When
 * redundancy is off, both answer with a fixed standalone shape that keeps the same field names.
 * `switchover` delegates to the backend and echoes its target.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.RedundancyArbiter;
import com.rennerio.scadaops.kernel.RedundancyConfig;
import com.rennerio.scadaops.kernel.RedundancyNode;
import com.rennerio.scadaops.kernel.RedundancyStore;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.List;
import java.util.Optional;

/**
 * Redundancy status, manual switchover and the standby fence: the fence itself
 * (503 for API requests outside the allowed paths unless this gateway is active)
 * is a before-handler short-circuit.
 */
final class RedundancyRoutes {

    /** API path prefixes still served while this gateway is the standby. */
    private static final List<String> STANDBY_PATHS = List.of("/api/v1/health", "/api/v1/auth/", "/api/v1/redundancy",
            "/api/v1/system/info", "/api/v1/system/logs", "/api/v1/system/loggers",
            "/api/v1/system/metrics", "/api/v1/system/threads");

    private final WebBackend backend;

    /** A request refused on a standby gateway. Its message names the current
     *  active when the registry knows one. */
    static final class Standby extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * The message is built once, from the node status at the moment the refusal is created.
         */
        Standby(WebBackend.Redundancy redundancy) {
            super(message(redundancy.node().status()));
        }

        private static String message(RedundancyNode.Status status) {
            String active = status.active().map(RedundancyArbiter.NodeRow::name)
                    .orElse(null);
            // "No active gateway is known" is also used when the active row names this node
            // itself, not only when there is no active row.
            String tail = active != null && !active.equals(status.config().nodeName())
                    ? "; the active gateway is " + active : "; no active gateway is known";
            return "This gateway is the standby of a redundant pair" + tail;
        }
    }

    RedundancyRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        // A before-handler with no path runs for every request, so the fence also covers routes
        // registered by other route classes.
        r.before(this::gate);
        r.get(v1 + "/redundancy/role", server.open((ctx, body) -> role(), false));
        r.get(v1 + "/redundancy", server.authed(this::status));
        r.post(v1 + "/redundancy/switchover", server.authed(this::switchover));
    }

    /** Answers 503 for API requests outside the allowed paths on a standby gateway,
     *  before any handler runs. */
    private void gate(Context ctx) {
        WebBackend.Redundancy redundancy = backend.redundancy().orElse(null);
        // Without redundancy, or while this node holds the active role, nothing is fenced.
        if (redundancy == null || redundancy.node().active()) {
            return;
        }
        String path = ctx.path();
        // Paths outside /api/ are never fenced, so non-API requests are still answered on a
        // standby.
        if (!path.startsWith("/api/")) {
            return;
        }
        // Matching is by prefix. "/api/v1/auth/login" passes through "/api/v1/auth/", while
        // "/api/v1/projects" receives the 503.
        for (String allowed : STANDBY_PATHS) {
            if (path.startsWith(allowed)) {
                return;
            }
        }
        // Skipping the remaining handlers stops the route handler from running after the refusal
        // has been written.
        ctx.skipRemainingHandlers();
        // no-store keeps clients from reusing the refusal after this node becomes active.
        ctx.header("Cache-Control", "no-store");
        ObjectNode body = WireJson.object();
        body.put("code", "STANDBY");
        // The Standby exception is used only for its message and is never thrown here.
        body.put("message", new Standby(redundancy).getMessage());
        ctx.status(503).contentType("application/json").result(WireJson.write(body));
    }

    /** The open role probe: this node's role, epoch and the current active. */
    private Object role() {
        ObjectNode node = WireJson.object();
        WebBackend.Redundancy redundancy = backend.redundancy().orElse(null);
        // A standalone gateway reports epoch 0 and null node fields, so clients can read a single
        // response shape.
        if (redundancy == null) {
            node.put("enabled", false);
            node.putNull("node");
            node.put("role", "STANDALONE");
            node.put("epoch", 0);
            node.putNull("activeNode");
            node.putNull("activeUrl");
            return node;
        }
        RedundancyNode.Status status = redundancy.node().status();
        node.put("enabled", true);
        node.put("node", status.config().nodeName());
        node.put("role", status.role().name());
        node.put("epoch", status.epoch());
        Optional<RedundancyArbiter.NodeRow> active = status.active();
        text(node, "activeNode", active
                .map(RedundancyArbiter.NodeRow::name).orElse(null));
        text(node, "activeUrl", active
                .map(RedundancyArbiter.NodeRow::url).orElse(null));
        return node;
    }

    /** The operations view of the pair: lease, failback policy, registry, mirror
     *  position and the event history. */
    private Object status(HttpServer.Request q) {
        // Authorization is checked first, even when redundancy is not configured.
        backend.authorizeRedundancy(q.invocation(), false);
        ObjectNode node = WireJson.object();
        WebBackend.Redundancy redundancy = backend.redundancy().orElse(null);
        // The disabled shape keeps every field name, with empty arrays and failback MANUAL.
        if (redundancy == null) {
            node.put("enabled", false);
            node.putNull("node");
            node.putNull("lease");
            node.put("failback", "MANUAL");
            node.putArray("nodes");
            node.putNull("replication");
            node.putArray("events");
            return node;
        }
        RedundancyNode.Status status = redundancy.node().status();
        RedundancyConfig config = status.config();
        node.put("enabled", true);
        ObjectNode self = node.putObject("node");
        self.put("id", status.nodeId().toString());
        self.put("name", config.nodeName());
        self.put("preferredRole", config.preferredRole().name());
        self.put("role", status.role().name());
        text(self, "url", status.url());
        self.put("since", status.since().toString());
        node.put("arbiterReachable", status.arbiterReachable());
        RedundancyArbiter.Lease lease = status.lease();
        if (lease == null) {
            node.putNull("lease");
        } else {
            ObjectNode l = node.putObject("lease");
            // The lease holder's id is turned into a node name from the registry rows. When no row
            // matches, the raw UUID string is used instead.
            text(l, "holder", lease.holder() == null ? null : status.nodes().stream()
                    .filter(n -> n.id().equals(lease.holder()))
                    .map(RedundancyArbiter.NodeRow::name)
                    .findFirst().orElse(lease.holder().toString()));
            l.put("epoch", lease.epoch());
            l.put("live", lease.live());
            l.put("expiresAt", lease.expiresAt().toString());
            // The lease and renew timings come from this node's configuration, not from the lease
            // itself.
            l.put("leaseSeconds", config.leaseSeconds());
            l.put("renewSeconds", config.renewSeconds());
        }
        node.put("failback", config.failback().name());
        ArrayNode nodes = node.putArray("nodes");
        for (RedundancyArbiter.NodeRow n : status.nodes()) {
            ObjectNode item = nodes.addObject();
            item.put("id", n.id().toString());
            item.put("name", n.name());
            item.put("preferredRole", n.preferredRole());
            item.put("role", n.role());
            text(item, "url", n.url());
            item.put("version", n.version());
            item.put("lastSeen", n.lastSeen().toString());
            item.put("stale", n.stale());
        }
        ObjectNode replication = node.putObject("replication");
        // A failing mirror summary turns into nulls so the panel still renders.
        try {
            RedundancyStore.MirrorSummary summary =
                    redundancy.store().mirrorSummary();
            replication.put("checkpoints", summary.checkpoints());
            text(replication, "lastMirroredAt",
                    summary.lastWrittenAt() == null ? null : summary.lastWrittenAt().toString());
        } catch (Failure ex) {
            replication.putNull("checkpoints");
            replication.putNull("lastMirroredAt");
        }
        // `pending` is read outside the try, so a Failure from the mirror fails the whole
        // response.
        replication.put("pending", redundancy.mirror().pending());
        ArrayNode events = node.putArray("events");
        // A Failure part way through the loop leaves the events already added in the array.
        try {
            // Asks the node for events with 50 as the limit.
            for (RedundancyArbiter.Event e : redundancy.node().events(50)) {
                ObjectNode item = events.addObject();
                item.put("at", e.at().toString());
                item.put("node", e.node());
                item.put("event", e.event());
                item.put("epoch", e.epoch());
                item.put("detail", e.detail());
            }
        } catch (Failure ignored) {
            // Best-effort like the rest of this panel.
        }
        return node;
    }

    /** Requests a manual switchover and reports its target. */
    private Object switchover(HttpServer.Request q) {
        // `accepted` is always true in this response, because a refused switchover surfaces as an
        // exception from the backend.
        String target = backend.switchover(q.invocation());
        ObjectNode node = WireJson.object();
        node.put("accepted", true);
        node.put("target", target);
        return node;
    }

    /**
     * Writes an explicit JSON null for absent strings, so optional fields are always present in
     * the response.
     */
    private static void text(ObjectNode node, String field, String value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }
}
