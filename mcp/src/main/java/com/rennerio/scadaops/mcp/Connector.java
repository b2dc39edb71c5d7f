/*
 * Adapts MCP server connections to the platform's connector interface, where sessions are opaque
 * UUIDs. open resolves the McpConnection for a configured connection through the module and stores
 * it in a concurrent map under a fresh random session id. health and browse look that runtime up
 * again and fail with NOT_FOUND for an id that was never opened or is already closed. Signal
 * operations are always refused, and browse pages are always empty.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The driver of MCP server connections. MCP has no signal-shaped operations: browse answers
 * empty, while read and subscribe are unsupported. Everything an MCP server offers rides separate
 * operations: inventory refresh, tool calls.
 */
final class Connector implements ConnectorProvider {

    /** The constant namespace of the browse pages. */
    private static final UUID NAMESPACE = UUID.fromString("6d637063-6c69-4000-8000-000000000000");

    private final McpModule module;
    /**
     * Maps a session id to its runtime. Only open adds entries; only the close methods drop them.
     */
    private final Map<UUID, McpConnection> sessions = new ConcurrentHashMap<>();

    Connector(McpModule module) {
        this.module = module;
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        return new Capabilities(Set.of(), Set.of(), 1, 1, 1);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        // The check runs before any runtime is resolved or session registered, so a failing check
        // leaves no entry behind.
        invocation.check(module.clock());
        var runtime = module.runtimeFor(connection);
        var session = UUID.randomUUID();
        sessions.put(session, runtime);
        return session;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        // Probing refreshes the tool listing, so each health check costs one listing request to
        // the server.
        return runtime(session).probe(invocation);
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        // Called only for its NOT_FOUND check; the page does not depend on the session.
        runtime(session);
        return new BrowsePage(List.of(), null, NAMESPACE);
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        throw new Failure(Failure.Code.UNSUPPORTED, "MCP servers have no signals to read");
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int capacity) {
        throw new Failure(Failure.Code.UNSUPPORTED, "MCP servers have no signals to subscribe to");
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        throw new Failure(Failure.Code.UNSUPPORTED, "MCP servers have no subscriptions");
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        // No subscriptions exist; nothing to release.
    }

    @Override
    public void close(UUID session) {
        // Only forgets the session id; the McpConnection it mapped to is not closed here.
        sessions.remove(session);
    }

    @Override
    public void close() {
        sessions.clear();
    }

    private McpConnection runtime(UUID session) {
        var runtime = sessions.get(session);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown session");
        }
        return runtime;
    }
}
