/*
 * Exposes Kafka connections as connector sessions that can only be opened, health-checked and
 * closed. open validates the invocation, looks up the connection's runtime and records a random
 * session id against the connection's resource id. health maps the session back to that resource
 * id, finds the runtime, rejects a disabled connection and probes it with a bounded timeout. The
 * session map is guarded by this instance's monitor, and every tag-data operation fails with
 * UNSUPPORTED.
 */
package com.rennerio.scadaops.kafka;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Kafka connector.
 *
 * <p>Sessions support only open, health, and close; browse, read, subscribe, and poll are
 * unsupported because Kafka connections have no tag addresses.</p>
 *
 * <p>Each call checks the invocation deadline before any broker work.</p>
 */
final class KafkaConnector implements ConnectorProvider {

    /**
     * Once this many sessions are open, further opens fail with CAPACITY_EXHAUSTED until sessions
     * are closed.
     */
    private static final int MAX_SESSIONS = 256;
    /**
     * Upper bound on one health probe, no matter how large the connection's requestTimeoutMs is.
     */
    private static final Duration MAX_PROBE = Duration.ofSeconds(15L);

    /** Looks up the Kafka runtime for a connection or its resource id. */
    interface Runtimes {
        KafkaRuntime runtime(Connection connection);

        KafkaRuntime runtime(UUID resourceId);
    }

    private final Runtimes runtimes;
    private final Clock clock;

    /** Session → resource identity. */
    private final Map<UUID, UUID> sessions = new HashMap<>();

    KafkaConnector(Runtimes runtimes, Clock clock) {
        this.runtimes = runtimes;
        this.clock = clock;
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        return new Capabilities(Set.of(), Set.of(), 1, 1, 1);
    }

    @Override
    public synchronized UUID open(Invocation invocation, Connection connection) {
        invocation.check(clock);
        // The size check and the put run under the same lock, so two concurrent opens cannot both
        // get past a count of 255.
        if (sessions.size() >= MAX_SESSIONS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many Kafka connector sessions");
        }
        runtimes.runtime(connection); // resolve the connection's runtime before issuing a session
        var session = UUID.randomUUID();
        // The stored resource id is what health later passes to the UUID runtime lookup.
        sessions.put(session, connection.resourceId());
        return session;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        invocation.check(clock);
        UUID connectionId;
        // Only the map read is locked; the broker probe below runs without the lock, so a slow
        // cluster does not stall open or close.
        synchronized (this) {
            connectionId = sessions.get(session);
        }
        if (connectionId == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown session");
        }
        var runtime = runtimes.runtime(connectionId);
        // The runtime for a session's resource id can be absent after open, so this case gets its
        // own NOT_FOUND.
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No Kafka connection");
        }
        if (!runtime.settings().enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The Kafka connection is disabled");
        }
        // Bound the probe by the remaining invocation time and the request timeout, capped at MAX_PROBE.
        var remaining = Duration.between(clock.instant(), invocation.deadline());
        var probeBound = Duration.ofMillis(runtime.settings().requestTimeoutMs());
        if (probeBound.compareTo(MAX_PROBE) > 0) probeBound = MAX_PROBE;
        // Example: requestTimeoutMs 30000 is capped to 15 s, and with 4 s left before the deadline
        // the probe gets 4 s, while with 20 s left it gets 15 s.
        var timeout = remaining.compareTo(probeBound) > 0 ? probeBound : remaining;
        return runtime.probe(timeout);
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String continuation, int limit) {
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

    /**
     * No subscription can exist because subscribe always throws, so there is nothing to release.
     */
    @Override
    public void unsubscribe(UUID session, UUID subscription) {}

    @Override
    public synchronized void close(UUID session) {
        // Removing an unknown or already closed session does nothing, and the runtime itself is
        // left open.
        sessions.remove(session);
    }

    @Override
    public synchronized void close() {
        // Only forgets the sessions; runtimes are not shut down here.
        sessions.clear();
    }

    /**
     * Returns the Failure rather than throwing it, so callers write throw unsupported() and need
     * no return value.
     */
    private static Failure unsupported() {
        return new Failure(
            Failure.Code.UNSUPPORTED, "Kafka connections carry messages; they have no tag addresses");
    }
}
