/*
 * Keeps one connection per resource id and any number of sessions over them, with every map
 * guarded by the instance monitor, and routes each provider call through a session lookup to that
 * session's connection. Reconciliation through the watcher's snapshot, applied and retired calls
 * adds, updates and tears down managed connections. open creates an unmanaged connection when none
 * exists, and closing a session discards that connection once no other session references it. Each
 * surface call first checks the invocation against the clock, then resolves the session, then
 * delegates to the connection outside the lock. After close() the connector ignores apply, and
 * open and every session lookup fail.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.connectors.BoundedSampleQueue;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The shared skeleton of a wire driver's connector: the per-resource
 * {@link DriverConnection connections}, the open {@link Session sessions} and
 * their {@linkplain Subscription subscriptions}, and the
 * {@link ConnectorProvider} surface over them.
 *
 * <p>A driver supplies the product it serves ({@link #typeId()},
 * {@link #label()}), how a revision body is bound ({@link #parse}), how a
 * connection is built ({@link #create}), the value kinds it produces
 * ({@link #types()}), its browse roots ({@link #rootNodes}) and its address
 * grammar ({@link #check}).
 *
 * <p>{@link #watcher()} drives reconciliation: every revision of the product
 * leads to {@code apply(id, revision, body)}, and every retirement to
 * {@code retire(id)}, which removes the resource's sessions and closes its
 * connection. Connections of reconciled resources are created at reconcile
 * time; a session opened on a resource nobody reconciled creates its own
 * connection, which is closed with that resource's last session.
 */
public abstract class DriverConnector<S, C extends DriverConnection<S, ?>> implements ConnectorProvider {

    /** Live-session cap. */
    private static final int MAX_SESSIONS = 1024;

    /** An all-zero id for subclasses. */
    protected static final UUID PLACEHOLDER = new UUID(0L, 0L);

    /** The fixed 1 Hz rate at which subscriptions sample. */
    public static final Duration SUBSCRIPTION_RATE = Duration.ofSeconds(1);

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    /** Logger named after the concrete subclass. */
    protected final System.Logger log = System.getLogger(getClass().getName());

    /**
     * The only time source here: it is passed to each invocation check and used to work out how
     * long a blocking read may wait before the invocation deadline.
     */
    private final Clock clock;
    /**
     * Maps a resource id to its live connection, for managed and ad hoc resources alike; it is
     * read and written only while holding the instance monitor.
     */
    private final Map<UUID, C> connections = new HashMap<>();

    /** Resources applied by reconciliation, as opposed to opened ad hoc. */
    private final Set<UUID> managed = new HashSet<>();

    /**
     * Maps a session id to its session; its size is what open compares against MAX_SESSIONS.
     */
    private final Map<UUID, Session<C>> sessions = new HashMap<>();
    /**
     * Set once by close(). From then on apply returns early, open throws UNAVAILABLE and every
     * session lookup reports NOT_FOUND.
     */
    private boolean closed;

    protected DriverConnector(Clock clock) {
        this.clock = clock;
    }

    // ---------------------------------------------------------------------
    // Driver overrides
    // ---------------------------------------------------------------------

    /** The product type served. */
    protected abstract NamespacedId typeId();

    /** A short product name for logs and messages. */
    protected abstract String label();

    /**
     * Validates and binds one revision's body. A driver returns a fully bound
     * settings record or rejects the body.
     *
     * @throws IllegalArgumentException message-safe rejection
     */
    protected abstract S parse(String bodyJson);

    /**
     * Creates the per-resource connection from a valid revision.
     *
     * @param resourceId       the connection resource
     * @param revision         the active version the settings came from
     * @param settings         the validated, bound settings
     */
    protected abstract C create(UUID resourceId, Digest revision, S settings);

    /** Value kinds this driver can produce. */
    protected abstract Set<TypedValue.Kind> types();

    /** Browse roots of a connection. */
    protected abstract List<Node> rootNodes(C connection);

    /**
     * Children of {@code parentNodeId}, one page. The default answers a root
     * id with an empty page and any other id with {@code NOT_FOUND}; drivers
     * with a hierarchy override.
     */
    protected ConnectorProvider.NodePage children(
            C connection, String parentNodeId, String continuation, int limit) {
        // Only root ids are recognized, so any deeper id on a driver that does not override this
        // fails with NOT_FOUND rather than returning an empty page; continuation and limit are not
        // used here.
        for (Node root : rootNodes(connection)) {
            if (root.nodeId().equals(parentNodeId)) {
                return new ConnectorProvider.NodePage(List.of(), null);
            }
        }
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
    }

    /**
     * The driver's address grammar over one normalized (non-null) string.
     *
     * @throws IllegalArgumentException when the address is malformed
     */
    protected abstract ConnectorProvider.AddressCheck check(String address, C connection);

    // ---------------------------------------------------------------------
    // Resource reconciliation
    // ---------------------------------------------------------------------

    public ResourceWatcher watcher() {
        // Each call returns a new watcher over the same connector state, so several watchers would
        // feed the same maps.
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                // Gathers the ids of live heads of this product, so that everything managed but
                // not listed can be retired afterwards.
                Set<UUID> present = new HashSet<>();
                for (ResourceRevision head : heads) {
                    // Retired heads are skipped rather than retired here; their ids stay out of
                    // present, so a still-managed one lands in the stale list below.
                    if (head.retired() || !head.content().typeId().equals(DriverConnector.this.typeId())) {
                        continue;
                    }
                    present.add(head.content().resourceId());
                    applied(head);
                }
                // Anything managed but absent from the snapshot is retired now.
                List<UUID> stale;
                // Takes a snapshot list under the lock, so retire can later remove ids from
                // managed without disturbing this iteration.
                synchronized (DriverConnector.this) {
                    stale = managed.stream().filter(id -> !present.contains(id)).toList();
                }
                stale.forEach(this::retired);
            }

            @Override
            public void applied(ResourceRevision revision) {
                ResourceWrite content = revision.content();
                // Revisions of other products are ignored, so a watcher can be fed every resource
                // change.
                if (!content.typeId().equals(DriverConnector.this.typeId())) {
                    return;
                }
                // A retired revision goes through the same teardown as an explicit retirement.
                if (revision.retired()) {
                    retired(content.resourceId());
                    return;
                }
                DriverConnector.this.apply(content.resourceId(), revision.revision(), content.bodyJson());
            }

            @Override
            public void retired(UUID resourceId) {
                DriverConnector.this.retire(resourceId);
            }
        };
    }

    /**
     * Applies one revision: creates the connection on first sight, or hands a
     * changed revision or settings to the existing one. A body the driver
     * cannot bind is logged and ignored.
     */
    public void apply(UUID resourceId, Digest revision, String bodyJson) {
        // Parsing happens before taking the lock, so a slow or rejecting parse never holds other
        // callers up.
        S settings;
        try {
            settings = parse(bodyJson);
        } catch (IllegalArgumentException e) {
            // An invalid body leaves any existing connection on its previous revision and
            // settings, and does not mark the resource managed.
            log.log(System.Logger.Level.WARNING,
                    "{0} {1}: ignoring invalid revision: {2}", label(), resourceId, e.getMessage());
            return;
        }
        C existing;
        synchronized (this) {
            // After close() nothing is created, so a late reconcile cannot add a connection that
            // nobody will close.
            if (closed) {
                return;
            }
            // Marking the resource managed even when an ad hoc connection already exists adopts
            // that connection, so closing its last session no longer closes it.
            managed.add(resourceId);
            existing = connections.get(resourceId);
            if (existing == null) {
                // create runs inside the lock, so a concurrent open cannot build a second
                // connection for the same id.
                connections.put(resourceId, create(resourceId, revision, settings));
                return;
            }
        }
        // The update runs outside the lock; replaying an equal revision with equal settings does
        // nothing.
        if (!existing.revision().equals(revision) || !existing.settings().equals(settings)) {
            existing.apply(revision, settings);
        }
    }

    /**
     * Drops a resource's connection and every session that references it,
     * closing the connection. Safe to replay and safe for a resource never seen.
     */
    public void retire(UUID resourceId) {
        C connection;
        List<Session<C>> dropped = new ArrayList<>();
        // Managed flag, connection and sessions for the id are removed in one locked step, so open
        // never sees a half-retired resource.
        synchronized (this) {
            managed.remove(resourceId);
            connection = connections.remove(resourceId);
            // Sessions are matched by their connection's resource id; later calls with those
            // session ids then fail as unknown sessions.
            sessions.values().removeIf(s -> s.connection().resourceId().equals(resourceId) && dropped.add(s));
        }
        dropped.forEach(this::closeSession);
        // Null for a resource never seen or already retired, so a replayed retirement closes
        // nothing.
        if (connection != null) {
            connection.close();
        }
    }

    /** The resource's current connection, for read-only observers. */
    public synchronized C connection(UUID resourceId) {
        // Null when the resource has no connection.
        return connections.get(resourceId);
    }

    /** What the resource's connection identified its device as; NOT_FOUND without a connection. */
    public Map<String, String> deviceIdentity(UUID resourceId) {
        return live(resourceId).identity();
    }

    /** The resource's connection health report; NOT_FOUND without a connection. */
    public Map<String, String> connectionStatus(UUID resourceId) {
        return live(resourceId).status();
    }

    private C live(UUID resourceId) {
        C connection = connection(resourceId);
        if (connection == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown " + label() + " connection");
        }
        return connection;
    }

    // ---------------------------------------------------------------------
    // ConnectorProvider
    // ---------------------------------------------------------------------

    public ConnectorProvider.Capabilities capabilities(ConnectorProvider.Connection connection) {
        // Called only for its checks: it throws UNSUPPORTED for another product and
        // INVALID_CONFIGURATION for a body the driver rejects; the parsed settings are discarded.
        settings(connection);
        return new ConnectorProvider.Capabilities(
                EnumSet.allOf(ConnectorProvider.Operation.class),
                types(),
                10000,
                1000,
                10000);
    }

    public UUID open(Invocation invocation, ConnectorProvider.Connection connection) {
        // The invocation is checked before any state is read or changed.
        check(invocation);
        // Settings are parsed before locking, so a rejected body fails without creating a session
        // or a connection.
        S settings = settings(connection);
        boolean reconfigure = false;
        UUID id = UUID.randomUUID();
        C runtime;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, label() + " provider closed");
            }
            // The cap counts sessions across all resources; with 1024 live sessions, the next open
            // fails.
            if (sessions.size() >= MAX_SESSIONS) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, label() + " session quota exhausted");
            }
            runtime = connections.get(connection.resourceId());
            if (runtime == null) {
                // No connection for this resource yet; create one for the session.
                runtime = create(connection.resourceId(), connection.revision(), settings);
                connections.put(connection.resourceId(), runtime);
            } else if (!managed.contains(connection.resourceId())
                    && !runtime.revision().equals(connection.revision())) {
                // An unmanaged connection on another revision takes the caller's.
                reconfigure = true;
            }
            // Each session gets its own concurrent monitor set and subscription map, because those
            // are changed without the connector lock, plus a fresh random namespace that browse
            // returns.
            sessions.put(id, new Session<>(id, runtime,
                    ConcurrentHashMap.newKeySet(), new ConcurrentHashMap<>(),
                    UUID.randomUUID()));
        }
        // Reconfiguring happens outside the lock; a managed connection keeps its reconciled
        // revision whatever revision the caller opened with.
        if (reconfigure) {
            runtime.apply(connection.revision(), settings);
        }
        return id;
    }

    public ConnectorProvider.Health health(Invocation invocation, UUID session) {
        check(invocation);
        // Health comes straight from the session's connection.
        return session(session).connection().health();
    }

    public ConnectorProvider.BrowsePage browse(
            Invocation invocation, UUID session, String cursor, int limit) {
        check(invocation);
        Session<C> s = session(session);
        if (cursor != null) {
            // This surface never issues cursors.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown cursor");
        }
        List<ConnectorProvider.Address> addresses = new ArrayList<>();
        // Only roots that carry an address are listed, in root order, up to limit; a limit of zero
        // or below yields an empty list.
        for (Node node : rootNodes(s.connection())) {
            if (node.address() != null && addresses.size() < limit) {
                addresses.add(node.address());
            }
        }
        // The continuation is always null because the whole list fits one page; the session's
        // namespace goes with it.
        return new ConnectorProvider.BrowsePage(addresses, null, s.namespace());
    }

    public List<ConnectorProvider.ReadResult> read(
            Invocation invocation, UUID session, List<ConnectorProvider.Address> addresses) {
        check(invocation);
        // The address count is checked by bound against 10000 before the session is resolved.
        ConnectorProvider.bound(addresses.size(), 10000);
        Session<C> s = session(session);
        // The address list is copied before it reaches the connection, and the wait is capped by
        // the invocation deadline through await.
        return await(invocation, s.connection().read(List.copyOf(addresses)));
    }

    public UUID subscribe(Invocation invocation, UUID session,
            List<ConnectorProvider.Address> addresses, int capacity) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        Session<C> s = session(session);
        // The queue is sized by the caller's capacity and stamped with the connection's current
        // epoch.
        BoundedSampleQueue queue = new BoundedSampleQueue(capacity, s.connection().epoch());
        // Subscriptions always sample at SUBSCRIPTION_RATE, unlike monitor, which takes the
        // caller's rate.
        Monitor monitor = s.connection().monitor(
                SUBSCRIPTION_RATE,
                List.copyOf(addresses),
                new ConnectorProvider.Observer() {
                    @Override
                    public void values(List<ConnectorProvider.ReadResult> results) {
                        try {
                            // A Failure from offer ends this batch: the refused value and any
                            // after it in results are not queued.
                            results.forEach(queue::offer);
                        } catch (Failure ignored) {
                            // Values the queue refuses are dropped.
                        }
                    }

                    @Override
                    public void health(ConnectorProvider.Health health) {
                        // Health changes are not queued.
                    }
                });
        // The token is a random id kept in this session's subscription map, so poll and
        // unsubscribe find it only through the same session.
        UUID token = UUID.randomUUID();
        // Added under the lock only while the session is still open, so a concurrent close or
        // retire cannot miss it; otherwise the monitor and queue are closed here.
        synchronized (this) {
            if (!closed && sessions.get(session) == s) {
                s.subscriptions().put(token, new Subscription(monitor, queue));
                return token;
            }
        }
        monitor.close();
        queue.close();
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown or closed " + label() + " session");
    }

    public ConnectorProvider.Batch poll(
            Invocation invocation, UUID session, UUID subscription, int limit) {
        check(invocation);
        // The lookup goes through session(), so a closed connector or an unknown session fails
        // with NOT_FOUND before the token is checked.
        Subscription sub = session(session).subscriptions().get(subscription);
        if (sub == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        }
        // Draining is handed to the subscription's own queue with the caller's limit.
        return sub.queue().poll(limit);
    }

    /**
     * Takes no invocation and never throws for unknown ids; an unknown session or token is
     * ignored, so repeated calls do no harm.
     */
    public void unsubscribe(UUID session, UUID subscription) {
        Session<C> s;
        synchronized (this) {
            // Reads the map directly instead of calling session(), so once the connector is closed
            // it also returns quietly.
            s = sessions.get(session);
        }
        if (s == null) {
            return;
        }
        // Removing before closing means that, of two concurrent calls, only one gets the
        // subscription and closes its monitor and queue.
        Subscription sub = s.subscriptions().remove(subscription);
        if (sub != null) {
            sub.monitor().close();
            sub.queue().close();
        }
    }

    public void close(UUID session) {
        C orphan = null;
        Session<C> s;
        synchronized (this) {
            // Removal under the lock makes a second close of the same id return without effect.
            s = sessions.remove(session);
            if (s == null) {
                return;
            }
            UUID rid = s.connection().resourceId();
            // An unmanaged resource's connection dies with its last session;
            // a managed resource keeps its link for the next open.
            if (!managed.contains(rid)
                    && sessions.values().stream()
                            .noneMatch(o -> o.connection().resourceId().equals(rid))) {
                // The check runs after this session was removed, so it only counts other sessions;
                // a managed resource keeps its connection.
                orphan = connections.remove(rid);
            }
        }
        // Monitors, queues and any orphaned connection are closed after the lock is released.
        closeSession(s);
        if (orphan != null) {
            orphan.close();
        }
    }

    public void close() {
        List<C> all;
        List<Session<C>> open;
        synchronized (this) {
            // A second call returns at once, so close() can be called more than once.
            if (closed) {
                return;
            }
            closed = true;
            // Everything is copied and cleared under the lock and closed outside it; sessions
            // close first, so their monitors stop before the connections go away.
            all = new ArrayList<>(connections.values());
            open = new ArrayList<>(sessions.values());
            connections.clear();
            sessions.clear();
            managed.clear();
        }
        open.forEach(this::closeSession);
        all.forEach(DriverConnection::close);
    }

    /**
     * Closes the caller monitors and every subscription's monitor and queue, but leaves the
     * session's connection open.
     */
    private void closeSession(Session<C> s) {
        s.monitors().forEach(Monitor::close);
        s.subscriptions().values().forEach(sub -> {
            sub.monitor().close();
            sub.queue().close();
        });
    }

    public ConnectorProvider.NodePage browseNodes(Invocation invocation, UUID session,
            String parentNodeId, String continuation, int limit) {
        check(invocation);
        // Here bound checks the page limit itself rather than a list size.
        ConnectorProvider.bound(limit, 10000);
        C connection = session(session).connection();
        // Only a null parent together with a null continuation means roots; a continuation with a
        // null parent goes to children.
        if (continuation == null && parentNodeId == null) {
            // Roots come as a single page, truncated to the limit.
            List<Node> roots = rootNodes(connection);
            // For example, three roots and a limit of 2 return the first two with a null
            // continuation.
            return new ConnectorProvider.NodePage(roots.subList(0, Math.min(limit, roots.size())), null);
        }
        return children(connection, parentNodeId, continuation, limit);
    }

    public List<ConnectorProvider.AddressCheck> validate(
            Invocation invocation, UUID session, List<String> addresses) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        C connection = session(session).connection();
        List<ConnectorProvider.AddressCheck> out = new ArrayList<>();
        // Results keep input order, one entry per input, whether the address passed or failed.
        for (String input : addresses) {
            // Null becomes empty and over-long input is truncated before parsing.
            String text = input == null
                    ? ""
                    : input.length() > 4096
                            ? input.substring(0, 4096)
                            : input;
            // A rejected address becomes an INVALID_CONFIGURATION entry holding the truncated
            // text, so one bad address never fails the whole batch.
            try {
                out.add(check(text, connection));
            } catch (IllegalArgumentException invalid) {
                out.add(new ConnectorProvider.AddressCheck(
                        text, null, Failure.Code.INVALID_CONFIGURATION, invalid.getMessage()));
            }
        }
        // An immutable copy of the results is returned.
        return List.copyOf(out);
    }

    public CompletableFuture<List<ConnectorProvider.WriteResult>> write(
            Invocation invocation, UUID session, List<ConnectorProvider.Write> writes) {
        check(invocation);
        ConnectorProvider.bound(writes.size(), 10000);
        // Unlike read, the write future is returned without waiting, so the invocation deadline is
        // not applied to it here.
        return session(session).connection().write(List.copyOf(writes));
    }

    public ConnectorProvider.Monitor monitor(Invocation invocation, UUID session,
            Duration rate, List<ConnectorProvider.Address> addresses,
            ConnectorProvider.Observer observer) {
        check(invocation);
        // A null rate or observer fails at once with NullPointerException rather than a Failure.
        Objects.requireNonNull(rate);
        Objects.requireNonNull(observer);
        Session<C> s = session(session);
        Monitor monitor;
        try {
            // An IllegalArgumentException from the connection, for a bad rate or address, is
            // turned into INVALID_CONFIGURATION.
            monitor = s.connection().monitor(rate, List.copyOf(addresses), observer);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
        // Registering the monitor with the session means closing the session or the connector also
        // closes it.
        s.monitors().add(monitor);
        // The wrapper forwards add and remove; its close also unregisters the monitor from the
        // session, so closeSession will not close it again.
        return new Monitor() {
            @Override
            public void add(List<ConnectorProvider.Address> a) {
                monitor.add(a);
            }

            @Override
            public void remove(List<ConnectorProvider.Address> a) {
                monitor.remove(a);
            }

            @Override
            public void close() {
                s.monitors().remove(monitor);
                monitor.close();
            }
        };
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** Binds an opaque body for one surface; rejection is a configuration fault. */
    private S settings(ConnectorProvider.Connection connection) {
        // The type is checked before parsing, so a body of another product never reaches parse.
        if (!connection.typeId().equals(typeId())) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Connection type not supported");
        }
        try {
            return parse(connection.bodyJson());
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
    }

    private synchronized Session<C> session(UUID id) {
        // The closed test makes lookups fail as soon as close() has set the flag.
        Session<C> s = closed ? null : sessions.get(id);
        if (s == null) {
            throw new Failure(Failure.Code.NOT_FOUND,
                    "Unknown or closed " + label() + " session");
        }
        return s;
    }

    private void check(Invocation invocation) {
        // Passes this connector's clock, so the invocation is judged by the same time source that
        // await uses.
        invocation.check(clock);
    }

    /** Blocks for a read bounded by the invocation deadline. */
    private <T> T await(Invocation invocation, CompletableFuture<T> future) {
        // Time left until the deadline; a deadline already passed gives zero or a negative value.
        long millis = Duration.between(clock.instant(), invocation.deadline()).toMillis();
        try {
            // At least one millisecond is waited, so with an expired deadline a read that has
            // already completed still returns, and any other read times out.
            return future.get(Math.max(1L, millis), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, label() + " read timed out");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the wait is reported as CANCELED.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (ExecutionException e) {
            // A Failure raised by the connection passes through unchanged; any other cause becomes
            // a generic UNAVAILABLE without its message.
            if (e.getCause() instanceof Failure f) {
                throw f;
            }
            throw new Failure(Failure.Code.UNAVAILABLE, label() + " read failed");
        }
    }

    /**
     * Pairs the sampling monitor with the queue it feeds; unsubscribe and closeSession always
     * close both together.
     */
    private record Subscription(Monitor monitor, BoundedSampleQueue queue) {
    }

    /**
     * monitors holds only monitors opened through monitor(); subscription monitors live in
     * subscriptions.
     */
    private record Session<C>(UUID id, C connection, Set<Monitor> monitors,
            Map<UUID, Subscription> subscriptions, UUID namespace) {
    }
}
