/*
 * Exposes AI connections through the ConnectorProvider contract. open gets a runtime from the
 * module and registers it under a fresh random session id, and health and browse look that runtime
 * up again by id. Sessions stay in a concurrent map until close removes one or close() clears them
 * all, and an unknown id fails with NOT_FOUND. Every signal operation throws UNSUPPORTED, whatever
 * session it names.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AI connections as connector sessions.
 *
 * <p>An AI connection has no signals: it can be opened, probed for health and browsed to an empty
 * page, but reads, subscriptions and polls are unsupported.
 */
final class Connector implements ConnectorProvider {

    /** The namespace every browse page is returned with. */
    private static final UUID NAMESPACE = UUID.fromString("61692d63-6f6e-4000-8000-000000000000");

    private final AiModule module;
    /**
     * The map is concurrent, so opens, lookups and closes can run on different threads without a
     * lock.
     */
    private final Map<UUID, AiConnection> sessions = new ConcurrentHashMap<>();

    Connector(AiModule module) {
        this.module = module;
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        // The capabilities declare no sets, and every numeric limit is 1.
        return new Capabilities(Set.of(), Set.of(), 1, 1, 1);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        // The check runs before the runtime is fetched or a session stored, so an invocation that
        // fails it leaves nothing registered.
        invocation.check(module.clock());
        AiConnection runtime = module.runtimeFor(connection);
        // Every open gets a new random id, even for the same connection, so each session is closed
        // on its own.
        UUID session = UUID.randomUUID();
        sessions.put(session, runtime);
        return session;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        // A missing session throws NOT_FOUND before any probe runs.
        return runtime(session).probe(invocation);
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        // Only checks the session exists; an AI connection has nothing to list.
        runtime(session);
        // The page is empty and the cursor is null, so browsing ends after this one page whatever
        // cursor or limit was asked for.
        return new BrowsePage(List.of(), null, NAMESPACE);
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        throw new Failure(Failure.Code.UNSUPPORTED, "AI connections have no signals to read");
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int capacity) {
        throw new Failure(Failure.Code.UNSUPPORTED, "AI connections have no signals to subscribe to");
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        throw new Failure(Failure.Code.UNSUPPORTED, "AI connections have no subscriptions");
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        // Nothing was ever subscribed to.
    }

    @Override
    public void close(UUID session) {
        // Closing an unknown or already closed session does nothing.
        sessions.remove(session);
    }

    @Override
    public void close() {
        sessions.clear();
    }

    private AiConnection runtime(UUID session) {
        AiConnection runtime = sessions.get(session);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown session");
        }
        return runtime;
    }
}
