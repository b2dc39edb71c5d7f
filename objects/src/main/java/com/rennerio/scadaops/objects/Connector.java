/*
 * Adapts object-store connections to the connector provider contract by mapping each session id to
 * the module's ObjectConnection. open builds the runtime through the module and registers it under
 * a random id. health and browse look the session up and fail with NOT_FOUND when it is unknown or
 * closed, and close removes it. Signal reads, subscriptions and polls always fail as UNSUPPORTED,
 * and browse always returns an empty final page.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object-store connector. Object stores have no signals, so the provider contract's
 * signal operations report unsupported.
 */
final class Connector implements ConnectorProvider {

    /** The fixed namespace of browse pages. */
    private static final UUID NAMESPACE = UUID.fromString("6f626a65-6374-4000-8000-000000000000");

    private final ObjectsModule module;
    /**
     * A concurrent map, so opens, lookups and closes may run on different threads without extra
     * locking.
     */
    private final Map<UUID, ObjectConnection> sessions = new ConcurrentHashMap<>();

    Connector(ObjectsModule module) {
        this.module = module;
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        return new Capabilities(Set.of(), Set.of(), 1, 1, 1);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        // The invocation is checked against the module clock before any runtime or session is
        // created.
        invocation.check(module.clock());
        var runtime = module.runtimeFor(connection);
        var session = UUID.randomUUID();
        sessions.put(session, runtime);
        return session;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        return runtime(session).probe(invocation);
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        // Called only for its check, so an unknown session still fails with NOT_FOUND.
        runtime(session);
        // Object stores expose nothing to browse.
        return new BrowsePage(List.of(), null, NAMESPACE);
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Object stores have no signals to read");
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int depth) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Object stores have no signals to subscribe to");
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int max) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Object stores have no subscriptions");
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) { }

    @Override
    public void close(UUID session) {
        sessions.remove(session);
    }

    @Override
    public void close() {
        // Drops every session id at once; later calls with any of them fail with NOT_FOUND.
        sessions.clear();
    }

    private ObjectConnection runtime(UUID session) {
        var runtime = sessions.get(session);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown session");
        }
        return runtime;
    }
}
