/*
 * Exposes NATS connections to the connector SDK with only the health verb working. `open` checks
 * the invocation and enforces the session cap. It then resolves the runtime so an unbuildable
 * connection fails early, and records the new session id against the connection's resource id.
 * `health` maps the session back to that resource id, fetches the runtime afresh, rejects a
 * disabled connection and returns the runtime's probe. The `sessions` map is guarded by this
 * object's monitor; browse, read, subscribe and poll always throw `UNSUPPORTED`.
 */
package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stateless trunk over the runtimes.
 *
 * <p>Only the health verb is honoured: it answers from the runtime's probe. Data verbs have no
 * meaning here — these connections carry messages, not tag addresses. Sessions only map a session
 * id to its connection resource.
 */
final class NatsConnector implements ConnectorProvider {

    /** Ceiling on live sessions. */
    private static final int MAX_SESSIONS = 256;

    /** Looks up the runtime for a connection. */
    interface Runtimes {
        NatsRuntime runtime(ConnectorProvider.Connection connection);

        NatsRuntime runtime(UUID resourceId);
    }

    private final Runtimes runtimes;
    private final Clock clock;
    /**
     * Session id to resource id; every access holds this object's monitor.
     */
    private final Map<UUID, UUID> sessions = new HashMap<>();

    NatsConnector(Runtimes runtimes, Clock clock) {
        this.runtimes = runtimes;
        this.clock = clock;
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        // Every connection reports the same fixed capabilities, with empty sets.
        return new Capabilities(Set.of(), Set.of(), 1, 1, 1);
    }

    @Override
    public synchronized UUID open(Invocation invocation, Connection connection) {
        // An invocation that fails its check against the clock is rejected before any session
        // state changes.
        invocation.check(clock);
        // Once 256 sessions are open, further opens fail until one is closed.
        if (sessions.size() >= MAX_SESSIONS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many NATS connector sessions");
        }
        // Resolve the runtime first, so a connection that cannot be built fails the open.
        runtimes.runtime(connection);
        // Only the resource id is stored, not the runtime, so `health` always looks the runtime up
        // again.
        var session = UUID.randomUUID();
        sessions.put(session, connection.resourceId());
        return session;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        invocation.check(clock);
        UUID resourceId;
        // The lock covers only the map read, so a slow runtime lookup or probe never blocks `open`
        // or `close`.
        synchronized (this) {
            resourceId = sessions.get(session);
        }
        if (resourceId == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown session");

        // The lookup by resource id can find no runtime even for a known session, and that case
        // fails as NOT_FOUND.
        var runtime = runtimes.runtime(resourceId);
        if (runtime == null) throw new Failure(Failure.Code.NOT_FOUND, "No NATS connection");
        // A disabled connection fails as UNAVAILABLE before any probe is attempted.
        if (!runtime.settings().enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The NATS connection is disabled");
        }
        return runtime.probe();
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        throw unsupported();
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        throw unsupported();
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int capacity) {
        throw unsupported();
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        throw unsupported();
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        // No subscriptions exist, so there is nothing to reap.
    }

    @Override
    public synchronized void close(UUID session) {
        // Closing an unknown or already closed session has no effect.
        sessions.remove(session);
    }

    @Override
    public synchronized void close() {
        // Sessions are only forgotten here; no runtime is closed.
        sessions.clear();
    }

    private static Failure unsupported() {
        return new Failure(
                Failure.Code.UNSUPPORTED, "NATS connections carry messages; they have no tag addresses");
    }
}
