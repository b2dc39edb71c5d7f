/*
 * Holds the live state of one configured MCP server and runs every request to it. refresh lists
 * the server's tools, drops entries it cannot parse and mirrors the rest into ToolStore. call
 * reuses that listing for up to ten seconds, then enforces approval and the stored input schema
 * before sending the call. Every server exchange goes through remote, which updates the health
 * fields and counters that status and connectionStatus report. listedAt is volatile and read
 * without the lock; the health fields are touched only under the object's monitor.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The live core of one configured MCP server: the client session, the persisted tool inventory,
 * the approval gate, and the health the lifecycle reports.
 */
final class McpConnection {

    private static final System.Logger LOG = System.getLogger(McpConnection.class.getName());

    /** How long a listing may be served without asking the server again. */
    static final Duration LISTING_MAX_AGE = Duration.ofSeconds(10);

    final UUID id;
    final Digest revision;

    final ClientSettings settings;

    private final McpClient client;
    private final ToolStore store;
    private final Clock clock;

    /**
     * Feed status: calls counts tool calls sent to the server. failures counts transport-level or
     * unexpected request failures. refused counts calls stopped because the tool was not approved.
     */
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();

    /**
     * health stays null until the first server exchange ends. since starts at construction and
     * then marks the last change of health.
     */
    private ConnectorProvider.Health health;
    private String message;
    private Instant since;
    private Instant lastSuccess;
    private volatile Instant listedAt;

    McpConnection(UUID id, Digest revision, ClientSettings settings, McpClient client,
                  ToolStore store, Clock clock) {
        this.id = id;
        this.revision = revision;
        this.settings = settings;
        this.client = client;
        this.store = store;
        this.clock = clock;
        this.since = clock.instant();
    }

    /**
     * Lists the server's tools and mirrors them into the persisted inventory. Returns the
     * resulting full inventory.
     */
    List<McpClientService.RemoteTool> refresh(Invocation invocation) {
        // This throw happens outside remote, so a disabled connection leaves health untouched.
        enabled();
        var deadline = deadline(invocation);
        var tools = remote(() -> client.listTools(deadline));
        var listed = new ArrayList<ToolStore.Listed>();
        int ignored = 0;
        for (var tool : tools) {
            // Tools.listed returns null for a tool it cannot take. Such tools are counted and
            // logged rather than failing the refresh, so one bad entry does not hide the rest.
            var parsed = Tools.listed(tool);
            if (parsed == null) {
                ignored++;
            } else {
                listed.add(parsed);
            }
        }
        if (ignored > 0) {
            LOG.log(System.Logger.Level.WARNING, "MCP connection " + id + ": "
                    + ignored + " listed tools ignored (invalid name or schema)");
        }
        // listedAt moves only after the store sync succeeds. A failed listing keeps the old
        // timestamp, so a stale listing is retried on the next call.
        var now = clock.instant();
        store.sync(id, listed, now);
        listedAt = now;
        return store.list(id);
    }

    /** The current inventory without touching the server. */
    List<McpClientService.RemoteTool> inventory() {
        return store.list(id);
    }

    /** One tool of the current inventory. */
    Optional<McpClientService.RemoteTool> tool(String name) {
        return store.find(id, name);
    }

    /** Approves the tool at the given hash. */
    McpClientService.RemoteTool approve(Invocation invocation, String name, String expectedCurrentHash) {
        // The expected hash, the acting user and the current time are passed to the store
        // unchanged.
        return store.approve(id, name, expectedCurrentHash, invocation.actorId(), clock.instant());
    }

    /** Revokes approval of a tool. */
    McpClientService.RemoteTool revoke(String name) {
        return store.revoke(id, name);
    }

    /** Lists the server to establish reachability, recording the outcome for the lifecycle. */
    ConnectorProvider.Health probe(Invocation invocation) {
        // Every Failure except cancellation, including a disabled connection, is returned as
        // DISCONNECTED instead of thrown. The stored health changes only for the failures that
        // remote counts against the link.
        try {
            refresh(invocation);
            return ConnectorProvider.Health.CONNECTED;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.CANCELED) {
                throw failure;
            }
            return ConnectorProvider.Health.DISCONNECTED;
        }
    }

    /**
     * Calls an approved tool. The listing is refreshed when it is stale, and the model's arguments
     * are validated against the stored schema before they reach the server.
     */
    McpToolProvider.ToolResult call(Invocation invocation, String name, String argumentsJson) {
        enabled();
        // Ask the server for the inventory only when it was not listed recently.
        var seen = listedAt;
        // With LISTING_MAX_AGE at 10 s, a listing made at t=0 still serves a call at t=5. At t=11
        // the test is true and the server is listed again. At exactly t=10, isBefore is false, so
        // the old listing is still used.
        if (seen == null || seen.plus(LISTING_MAX_AGE).isBefore(clock.instant())) {
            refresh(invocation);
        }
        var tool = store.find(id, name).orElseThrow(() -> new Failure(
                Failure.Code.NOT_FOUND, "the server has no tool " + name));
        // The refusal is counted but raised outside remote, so it never marks the connection
        // disconnected.
        if (tool.state() != McpClientService.ToolState.APPROVED) {
            refused.incrementAndGet();
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "the tool " + name + " is " + tool.state() + ", not approved; approve its current version");
        }
        // Parsing and the schema check come before the deadline and the calls counter, so rejected
        // input never reaches the server or the counter.
        var arguments = arguments(argumentsJson);
        var problem = SchemaCheck.problem(Json.parse(tool.inputSchema()), arguments);
        if (problem != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, problem);
        }
        var deadline = deadline(invocation);
        calls.incrementAndGet();
        var result = remote(() -> client.callTool(name, arguments, deadline));
        return Tools.result(result);
    }

    private static Object arguments(String json) {
        // Missing or blank arguments become an empty object, which the schema check then judges
        // like any other input.
        if (json == null || json.isBlank()) {
            return new LinkedHashMap<String, Object>();
        }
        final Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "the arguments are not JSON");
        }
        // Valid JSON that is not an object, such as [1] or 42, is rejected here.
        if (!(parsed instanceof Map)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "the arguments must be a JSON object");
        }
        return parsed;
    }

    /** Runs a server request, recording success or failure for the lifecycle and metrics. */
    private <T> T remote(Supplier<T> exchange) {
        try {
            var result = exchange.get();
            succeeded();
            return result;
        } catch (Failure failure) {
            // A non-transport code means the server answered, so the link still counts as up. The
            // original Failure is rethrown in both cases.
            if (transportLevel(failure)) {
                failures.incrementAndGet();
                failed(failure);
            } else {
                // A refusal of this operation is about the operation, not the connection: the
                // link answered, which is what connectivity means.
                succeeded();
            }
            throw failure;
        } catch (RuntimeException unexpected) {
            failures.incrementAndGet();
            LOG.log(System.Logger.Level.ERROR, "MCP request failed on " + id, unexpected);
            var failure = new Failure(Failure.Code.UNAVAILABLE, "the request failed unexpectedly");
            failed(failure);
            throw failure;
        }
    }

    /** Failures that count against the connection itself. */
    private static boolean transportLevel(Failure failure) {
        return switch (failure.code()) {
            // Here PERMISSION_DENIED and UNSUPPORTED from the exchange count against the
            // connection. That differs from the PERMISSION_DENIED that call raises itself for an
            // unapproved tool.
            case UNAVAILABLE, TIMEOUT, PERMISSION_DENIED, UNSUPPORTED -> true;
            default -> false;
        };
    }

    private void enabled() {
        if (!settings.enabled()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "the connection is disabled");
        }
    }

    /** The operation deadline, capped by what the configured timeout allows for one request. */
    private Instant deadline(Invocation invocation) {
        // With timeoutMs 30000 and an invocation due in 5 s, the deadline is 5 s away; with one
        // due in 2 min, it is 30 s away.
        invocation.check(clock);
        var configured = clock.instant().plusMillis(settings.timeoutMs());
        return configured.isBefore(invocation.deadline()) ? configured : invocation.deadline();
    }

    void close() {
        client.close();
    }

    /** Forces the next call to list the server again. */
    void expireListing() {
        listedAt = null;
    }

    /**
     * since moves only on a change into CONNECTED, including the first success after construction,
     * so it tells how long the current state has lasted.
     */
    private synchronized void succeeded() {
        lastSuccess = clock.instant();
        if (health != ConnectorProvider.Health.CONNECTED) {
            health = ConnectorProvider.Health.CONNECTED;
            since = lastSuccess;
        }
        message = null;
    }

    private synchronized void failed(Failure failure) {
        // Repeated failures keep the first failure's since but overwrite message each time.
        if (health != ConnectorProvider.Health.DISCONNECTED) {
            since = clock.instant();
        }
        health = ConnectorProvider.Health.DISCONNECTED;
        message = failure.code() + ": " + failure.getMessage();
        LOG.log(System.Logger.Level.WARNING, "MCP connection " + id + " failed: " + message);
    }

    synchronized ConnectorProvider.Health health() {
        return health;
    }

    /**
     * The store list and the client session are read while the monitor is held. A disabled
     * connection reports DISABLED whatever its last health.
     */
    synchronized ResourceStatus status() {
        var metrics = new LinkedHashMap<String, Object>();
        metrics.put("calls", calls.get());
        metrics.put("failures", failures.get());
        metrics.put("refused", refused.get());
        var tools = store.list(id);
        metrics.put("tools", (long) tools.size());
        metrics.put("pendingTools", tools.stream()
                .filter(t -> t.state() == McpClientService.ToolState.PENDING).count());
        var session = client.session();
        if (session != null) {
            metrics.put("protocolVersion", session.protocolVersion());
            metrics.put("transport", session.transport().name());
        }
        if (lastSuccess != null) {
            metrics.put("lastSuccess", lastSuccess);
        }
        if (listedAt != null) {
            metrics.put("listedAt", listedAt);
        }
        if (!settings.enabled()) {
            return new ResourceStatus(id, ResourceStatus.State.DISABLED, "Disabled", since, metrics);
        }
        if (health == null) {
            return new ResourceStatus(id, ResourceStatus.State.STARTING, "Not checked yet", since, metrics);
        }
        if (health == ConnectorProvider.Health.CONNECTED) {
            return new ResourceStatus(id, ResourceStatus.State.RUNNING, "Connected", since, metrics);
        }
        return new ResourceStatus(id, ResourceStatus.State.FAILED, bounded(message), since, metrics);
    }

    synchronized Map<String, String> connectionStatus() {
        var out = new LinkedHashMap<String, String>();
        if (!settings.enabled()) {
            out.put("state", "DISABLED");
            return out;
        }
        // Before the first exchange, the map carries only state and since, with no health or
        // message.
        if (health == null) {
            out.put("state", "CONNECTING");
            out.put("since", since.toString());
            return out;
        }
        out.put("state", health == ConnectorProvider.Health.CONNECTED ? "CONNECTED" : "DISCONNECTED");
        out.put("health", health.name());
        out.put("since", since.toString());
        if (message != null) {
            out.put("message", bounded(message));
        }
        return out;
    }

    private static String bounded(String text) {
        if (text == null) {
            return null;
        }
        // A 1500-character message comes back as its first 1000 characters; shorter text is
        // returned unchanged.
        return text.length() > 1000 ? text.substring(0, 1000) : text;
    }
}
