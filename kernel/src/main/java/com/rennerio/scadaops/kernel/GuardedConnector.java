/*
 * Wraps another connector so that most session work is refused while the runtime supplier reports
 * a reason, and so that writes on sessions opened through this wrapper go through the current
 * DeviceWriteGuard. The sessions map is passed in and may be shared. open adds an entry and close
 * removes it, and write uses that entry to find the connection id the guard needs. Capability,
 * health, unsubscribe, continuation release and close calls go straight to the delegate with no
 * runtime check, so teardown and status still work while other calls are refused.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Connector boundary that routes writes through DeviceWriteGuard and refuses work while the runtime is unavailable. */
final class GuardedConnector implements ConnectorProvider {

    private final ConnectorProvider delegate;
    private final String owner;
    private final String consumer;
    /**
     * Read on every write rather than once, so the guard in use can change or be absent between
     * calls.
     */
    private final Supplier<DeviceWriteGuard> guard;
    /**
     * Returns null while work is allowed, otherwise the message used for the UNAVAILABLE failure.
     */
    private final Supplier<String> runtimeRefusal;
    /**
     * Keyed by the session UUID the delegate returned; the entry records which connection resource
     * the session was opened for.
     */
    private final Map<UUID, Opened> sessions;

    /**
     * Snapshot of the wrapper's owner and consumer plus the connection's resource id, taken when
     * the session opened.
     */
    record Opened(String owner, String consumer, UUID connectionId) {
    }

    GuardedConnector(ConnectorProvider delegate, String owner, String consumer,
                            Supplier<DeviceWriteGuard> guard, Supplier<String> runtimeRefusal,
                            Map<UUID, Opened> sessions) {
        this.delegate = delegate;
        this.owner = owner;
        this.consumer = consumer;
        this.guard = guard;
        this.runtimeRefusal = runtimeRefusal;
        this.sessions = sessions;
    }

    private void requireRuntime() {
        // The supplier is called on each check, so a refusal takes effect on the next call without
        // rebuilding the wrapper.
        String refusal = runtimeRefusal.get();
        if (refusal != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, refusal);
        }
    }

    @Override
    public UUID open(Invocation context, Connection connection) {
        requireRuntime();
        UUID session = delegate.open(context, connection);
        // A null session from the delegate is returned unchanged and is never recorded, so later
        // writes on it skip the guard.
        if (session != null) {
            sessions.put(session,
                    new Opened(owner, consumer, connection.resourceId()));
        }
        return session;
    }

    @Override
    public CompletableFuture<List<WriteResult>> write(Invocation context, UUID session,
                                                      List<Write> writes) {
        requireRuntime();
        DeviceWriteGuard current = guard.get();
        // A session missing from the map (not opened through this wrapper, or already closed) has
        // no connection id to give the guard.
        Opened opened = session == null ? null : sessions.get(session);
        // With no guard or no known session, the writes go to the delegate unchecked.
        if (current == null || opened == null) {
            return delegate.write(context, session, writes);
        }
        // A session recorded under another owner is not written through this wrapper.
        if (!java.util.Objects.equals(opened.owner(), owner)) {
            throw new Failure(Failure.Code.UNAVAILABLE, "session was opened under another owner");
        }
        // The guard gets a copy of the list, and then a callback that sends to the delegate only
        // the writes it passes along.
        return current.write(opened.connectionId(), context, opened.consumer(), List.copyOf(writes),
                allowed -> delegate.write(context, session, allowed));
    }

    @Override
    public void close(UUID session) {
        try {
            delegate.close(session);
        } finally {
            if (session != null) {
                sessions.remove(session);
            }
        }
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        return delegate.capabilities(connection);
    }

    @Override
    public Health health(Invocation context, UUID session) {
        return delegate.health(context, session);
    }

    @Override
    public BrowsePage browse(Invocation context, UUID session, String cursor, int limit) {
        requireRuntime();
        return delegate.browse(context, session, cursor, limit);
    }

    @Override
    public List<ReadResult> read(Invocation context, UUID session, List<Address> addresses) {
        requireRuntime();
        return delegate.read(context, session, addresses);
    }

    @Override
    public UUID subscribe(Invocation context, UUID session, List<Address> addresses, int queue) {
        requireRuntime();
        return delegate.subscribe(context, session, addresses, queue);
    }

    @Override
    public Batch poll(Invocation context, UUID session, UUID subscription, int limit) {
        requireRuntime();
        return delegate.poll(context, session, subscription, limit);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        delegate.unsubscribe(session, subscription);
    }

    @Override
    public NodePage browseNodes(Invocation context, UUID session, String parentNodeId,
                                String continuation, int limit) {
        requireRuntime();
        return delegate.browseNodes(context, session, parentNodeId, continuation, limit);
    }

    @Override
    public void releaseContinuation(UUID session, String continuation) {
        delegate.releaseContinuation(session, continuation);
    }

    @Override
    public List<AddressCheck> validate(Invocation context, UUID session, List<String> addresses) {
        requireRuntime();
        return delegate.validate(context, session, addresses);
    }

    @Override
    public Monitor monitor(Invocation context, UUID session, Duration interval,
                           List<Address> addresses, Observer observer) {
        requireRuntime();
        // The observer is wrapped so the refusal is checked on every delivery, not just when
        // monitoring starts.
        return delegate.monitor(context, session, interval, addresses, new Observer() {
            @Override
            public void values(List<ReadResult> values) {
                // Values are dropped while the runtime refuses work.
                if (runtimeRefusal.get() == null) {
                    observer.values(values);
                }
            }

            @Override
            public void health(Health health) {
                // Health updates are passed on even while values are being dropped.
                observer.health(health);
            }
        });
    }

    @Override
    public void close() {
        delegate.close();
    }
}
