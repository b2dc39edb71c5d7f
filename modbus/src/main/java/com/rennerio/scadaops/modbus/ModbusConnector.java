/*
 * Exposes Modbus devices to the gateway through the ConnectorProvider contract by keeping one
 * ModbusConnection runtime per connection resource id and handing out sessions that point at those
 * runtimes. Runtimes come from two paths: the resource watcher calls apply and retire for governed
 * resources (tracked in managed), while open creates unmanaged runtimes on demand that the last
 * closing session reclaims. Session and runtime maps are guarded by the connector's monitor, but
 * reconfiguring and closing runtimes always happens after the lock is released. After close() sets
 * closed, session lookups fail, so no new operation can start. Shared Netty and executor resources
 * are released last.
 */
package com.rennerio.scadaops.modbus;

import com.digitalpetri.modbus.TimeoutScheduler;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.connectors.BoundedSampleQueue;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.time.Clock;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Modbus/TCP, Modbus RTU over TCP and Modbus RTU over serial connector provider. Connection runtimes are kept
 * per resource id and shared by the sessions that use them.
 */
public final class ModbusConnector implements ConnectorProvider {
    private static final System.Logger LOG = System.getLogger(ModbusConnector.class.getName());
    private static final int MAX_SESSIONS = 1024;
    private static final UUID PLACEHOLDER = new UUID(0, 0);

    /** Polling rate of queue-backed subscriptions. */
    static final java.time.Duration SUBSCRIPTION_RATE = java.time.Duration.ofSeconds(1);

    /**
     * Shared transport resources. Closed only at provider shutdown, after every runtime closed.
     */
    static final class Resources implements AutoCloseable {
        /**
         * Two daemon I/O threads are shared by every runtime. The daemon thread factories mean
         * these pools never keep the JVM alive.
         */
        private final NioEventLoopGroup eventLoop =
                new NioEventLoopGroup(2, new DefaultThreadFactory("scadaops-modbus-io", true));
        private final ExecutorService executor = Executors.newCachedThreadPool(
                new DefaultThreadFactory("scadaops-modbus-cb", true));
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
                new DefaultThreadFactory("scadaops-modbus-timer", true));
        /**
         * Request timeouts are scheduled on the single timer thread and complete on the cached
         * callback pool, so both pools must stay up until the last runtime is closed.
         */
        private final TimeoutScheduler timeouts = TimeoutScheduler.create(executor, scheduler);

        NioEventLoopGroup eventLoop() { return eventLoop; }
        ExecutorService executor() { return executor; }
        TimeoutScheduler timeouts() { return timeouts; }

        @Override
        public void close() {
            // The quiet period is zero and the wait is capped at one second. Timer and callback
            // pools are then stopped with shutdownNow, which abandons any pending timeouts or
            // callbacks.
            eventLoop.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            scheduler.shutdownNow();
            executor.shutdownNow();
        }
    }

    private record Subscription(Monitor monitor, BoundedSampleQueue queue) {
    }

    /**
     * monitors and subscriptions are concurrent collections because they change outside the
     * connector lock, from callers and from monitor close. namespace is a random id drawn per
     * session and returned by browse.
     */
    private record Session(UUID id, ModbusConnection connection, Set<Monitor> monitors,
                           Map<UUID, Subscription> subscriptions, UUID namespace) {
    }

    private final Resources resources = new Resources();
    private final Clock clock;

    /** Runtimes keyed by resource id. Guarded by this. */
    private final Map<UUID, ModbusConnection> connections = new HashMap<>();
    /** Connections governed by watched resources. Guarded by this. */
    private final Set<UUID> managed = new HashSet<>();
    /**
     * Guarded by this. Entries are added by open and removed by close(UUID), retire and close().
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    private boolean closed;

    public ModbusConnector() {
        this(Clock.systemUTC());
    }

    ModbusConnector(Clock clock) {
        this.clock = clock;
    }

    /**
     * Live resource watch for governed {@code connection} resources. The snapshot is authoritative for the set
     * of governed ids it contains; ids that disappear and live retirements both converge on retire.
     */
    public ResourceWatcher watcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                Set<UUID> present = new HashSet<>();
                for (var head : heads) {
                    // Retired heads and heads of other types are skipped and do not count as
                    // present, so a governed id that only appears retired here is retired below as
                    // stale.
                    if (head.retired() || !head.content().typeId().equals(ModbusModule.CONNECTION_TYPE)) {
                        continue;
                    }
                    present.add(head.content().resourceId());
                    applied(head);
                }
                List<UUID> stale;
                synchronized (ModbusConnector.this) {
                    // This is computed after the applies above have added every present id, so
                    // only ids governed earlier and missing now are stale. Example: managed holds
                    // {A, B} and the snapshot carries only A, so B is retired.
                    stale = managed.stream().filter(id -> !present.contains(id)).toList();
                }
                // Retirement runs outside the lock because retire takes the lock itself and then
                // closes the runtime.
                stale.forEach(this::retired);
            }

            @Override
            public void applied(ResourceRevision revision) {
                ResourceWrite content = revision.content();
                if (!content.typeId().equals(ModbusModule.CONNECTION_TYPE)) {
                    return;
                }
                if (revision.retired()) {
                    retired(content.resourceId());
                    return;
                }
                ModbusConnector.this.apply(content.resourceId(), revision.revision(), content.bodyJson());
            }

            @Override
            public void retired(UUID resourceId) {
                ModbusConnector.this.retire(resourceId);
            }
        };
    }

    /** Idempotent for an unchanged revision and settings. */
    public void apply(UUID resourceId, Digest revision, String bodyJson) {
        ModbusSettings settings;
        try {
            // Parsing happens before locking, so an invalid body is logged and ignored while any
            // existing runtime keeps its previous settings.
            settings = ModbusSettings.parse(bodyJson);
        } catch (IllegalArgumentException e) {
            LOG.log(System.Logger.Level.WARNING, "Modbus {0}: ignoring invalid revision: {1}",
                    resourceId, e.getMessage());
            return;
        }
        ModbusConnection existing;
        synchronized (this) {
            if (closed) {
                return;
            }
            managed.add(resourceId);
            existing = connections.get(resourceId);
            if (existing == null) {
                // The runtime is created under the lock, so a concurrent open for the same id
                // finds it rather than creating a second one.
                connections.put(resourceId, new ModbusConnection(resourceId, resources, revision, settings));
                return;
            }
        }
        // no-op when revision and settings are unchanged, so a replayed head does not reconfigure the runtime
        if (!existing.revision().equals(revision) || !existing.settings().equals(settings)) {
            // A changed revision or changed settings reconfigures the existing runtime in place,
            // outside the lock. Sessions already using it see the new settings.
            existing.apply(revision, settings);
        }
    }

    public void retire(UUID resourceId) {
        ModbusConnection removed;
        synchronized (this) {
            managed.remove(resourceId);
            removed = connections.remove(resourceId);
            // Sessions bound to the retired runtime are dropped from the map so later calls on
            // them fail with NOT_FOUND.
            sessions.values().removeIf(session -> session.connection().resourceId().equals(resourceId));
        }
        if (removed != null) {
            removed.close();
        }
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        // Called only to reject connections of another type (UNSUPPORTED) or with an unparsable
        // body (INVALID_CONFIGURATION) before any capabilities are reported.
        settings(connection);
        return new Capabilities(EnumSet.allOf(Operation.class),
                Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
                        TypedValue.Kind.INT32, TypedValue.Kind.UINT32, TypedValue.Kind.INT64,
                        TypedValue.Kind.UINT64, TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64,
                        TypedValue.Kind.STRING),
                10000, 1000, 10000);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        check(invocation);
        ModbusSettings settings = settings(connection);
        UUID id = UUID.randomUUID();
        boolean reapply = false;
        ModbusConnection runtime;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Modbus provider closed");
            }
            // This quota counts sessions across every runtime.
            if (sessions.size() >= MAX_SESSIONS) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Modbus session quota exhausted");
            }
            runtime = connections.get(connection.resourceId());
            if (runtime == null) {
                runtime = new ModbusConnection(connection.resourceId(), resources,
                        connection.revision(), settings);
                connections.put(connection.resourceId(), runtime);
            } else if (!managed.contains(connection.resourceId())
                    && !runtime.revision().equals(connection.revision())) {
                // unmanaged connection re-opened at another revision
                reapply = true;
            }
            sessions.put(id, new Session(id, runtime, ConcurrentHashMap.newKeySet(),
                    new ConcurrentHashMap<>(), UUID.randomUUID()));
        }
        // reconfigure outside the lock
        if (reapply) {
            runtime.apply(connection.revision(), settings);
        }
        return id;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        check(invocation);
        return session(session).connection().health();
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        check(invocation);
        Session s = session(session);
        if (cursor != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown cursor");
        }
        return new BrowsePage(List.of(), null, s.namespace());
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        Session s = session(session);
        // The addresses are copied before they reach the runtime, and the wait is bounded by the
        // invocation deadline through await.
        return await(invocation, s.connection().read(List.copyOf(addresses)));
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int capacity) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        Session s = session(session);
        // The queue is seeded with the runtime's current epoch. The monitor then pushes each
        // poll's results into it at the fixed SUBSCRIPTION_RATE.
        BoundedSampleQueue queue = new BoundedSampleQueue(capacity, s.connection().epoch());
        Monitor monitor = s.connection().monitor(SUBSCRIPTION_RATE, List.copyOf(addresses),
                new Observer() {
                    @Override
                    public void values(List<ReadResult> results) {
                        try {
                            // If offer throws Failure, the rest of that batch is lost. The monitor
                            // keeps running until unsubscribe or session close.
                            results.forEach(queue::offer);
                        } catch (Failure closed) {
                            // the queue refused the samples; drop them
                        }
                    }

                    @Override
                    public void health(Health h) {
                        // subscriptions do not report health
                    }
                });
        UUID subscriptionId = UUID.randomUUID();
        s.subscriptions().put(subscriptionId, new Subscription(monitor, queue));
        return subscriptionId;
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        check(invocation);
        Subscription sub = session(session).subscriptions().get(subscription);
        if (sub == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        }
        // Samples are drained from the queue and are not read from the device on this call, so a
        // poll returns at most what the monitor has queued since the last poll.
        return sub.queue().poll(limit);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        Session s;
        synchronized (this) {
            // Unlike the other operations, this does not go through session(), so it also works
            // after close() and on unknown ids, where it silently does nothing.
            s = sessions.get(session);
        }
        if (s == null) {
            return;
        }
        Subscription removed = s.subscriptions().remove(subscription);
        if (removed != null) {
            removed.monitor().close();
            removed.queue().close();
        }
    }

    @Override
    public void close(UUID session) {
        ModbusConnection reclaim = null;
        Session removed;
        synchronized (this) {
            removed = sessions.remove(session);
            if (removed == null) {
                return;
            }
            // the last session of an unmanaged runtime reclaims it
            UUID rid = removed.connection().resourceId();
            // The runtime is reclaimed only when it is unmanaged and no other session still refers
            // to its resource id. A managed runtime stays open until retire or provider close.
            if (!managed.contains(rid) && sessions.values().stream()
                    .noneMatch(s -> s.connection().resourceId().equals(rid))) {
                reclaim = connections.remove(rid);
            }
        }
        // The session's monitors and subscriptions are closed before the runtime, outside the
        // lock.
        closeSession(removed);
        if (reclaim != null) {
            reclaim.close();
        }
    }

    @Override
    public void close() {
        List<ModbusConnection> all;
        List<Session> open;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Setting closed first makes apply return early and session() reject every id while
            // the teardown below runs.
            closed = true;
            all = new ArrayList<>(connections.values());
            open = new ArrayList<>(sessions.values());
            connections.clear();
            sessions.clear();
            managed.clear();
        }
        // Sessions are closed first, then runtimes, then the shared resources, which must outlive
        // every runtime.
        open.forEach(this::closeSession);
        all.forEach(ModbusConnection::close);
        resources.close();
    }

    private void closeSession(Session s) {
        s.monitors().forEach(Monitor::close);
        s.subscriptions().values().forEach(sub -> {
            sub.monitor().close();
            sub.queue().close();
        });
    }

    // ---- discovery / preflight / write / monitor ----------------------------------------------

    /**
     * The fixed Modbus data areas. The continuation {@code modbus-areas:N} is the index of the next area;
     * area ids are their short codes.
     */
    private static final List<String[]> AREAS = List.of(
            new String[] {"C", "Coils", "FC01 read, FC05/FC15 write. Example: C:1"},
            new String[] {"DI", "Discrete Inputs", "FC02 read-only. Example: DI:1"},
            new String[] {"HR", "Holding Registers", "FC03 read, FC06/FC16 write. Example: HR:1:FLOAT32"},
            new String[] {"IR", "Input Registers", "FC04 read-only. Example: IR:1:UINT16"});

    @Override
    public NodePage browseNodes(Invocation invocation, UUID session, String parentNodeId,
                                String continuation, int limit) {
        check(invocation);
        ConnectorProvider.bound(limit, 10000);
        session(session); // rejects unknown or closed sessions
        int offset = 0;
        if (continuation != null) {
            // Only indices 0 to 3 are accepted, one per entry of AREAS. An index parsed here
            // always needs just its last digit.
            if (!continuation.matches("modbus-areas:[0-3]")) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown or expired continuation");
            }
            offset = continuation.charAt(continuation.length() - 1) - '0';
        } else if (parentNodeId != null) {
            // areas are leaves: a known area has no children, any other parent is not found
            for (String[] a : AREAS) {
                if (a[0].equals(parentNodeId)) {
                    return new NodePage(List.of(), null);
                }
            }
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        }
        List<Node> nodes = new ArrayList<>();
        // Example: with limit 3 the first page returns C, DI and HR, and end is 3, giving
        // continuation "modbus-areas:3". The next call starts at offset 3 and returns IR with a
        // null continuation, since end reaches 4.
        int end = Math.min(AREAS.size(), offset + limit);
        for (String[] a : AREAS.subList(offset, end)) {
            nodes.add(new Node(a[0], a[1], NodeKind.FOLDER, null, false, false, a[2]));
        }
        return new NodePage(nodes, end < AREAS.size() ? "modbus-areas:" + end : null);
    }

    @Override
    public List<AddressCheck> validate(Invocation invocation, UUID session, List<String> addresses) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        // Settings are read once from the runtime, so the whole batch is checked against one base
        // and unit configuration.
        ModbusSettings s = session(session).connection().settings();
        List<AddressCheck> out = new ArrayList<>();
        for (String input : addresses) {
            try {
                ModbusAddress address = ModbusAddress.parse(input);
                address.wireOffset(s.addressBase()); // refuses addresses that do not fit the configured base
                int unit = address.unitOr(s.unitId());
                // Only RTU modes restrict the unit. The address's own unit is used, falling back
                // to the configured default.
                if (s.mode() != ModbusSettings.Mode.TCP && (unit < 1 || unit > 247)) {
                    throw new IllegalArgumentException("Unit must be 1..247 on RTU lines");
                }
                out.add(new AddressCheck(input,
                        new Address(address.canonical(), PLACEHOLDER, address.kind()), null, null));
            } catch (IllegalArgumentException e) {
                // On failure the echoed input is cut to 4096 characters, so an oversized address
                // does not grow the result.
                String suppliedInput = input == null ? ""
                        : input.length() > 4096
                                ? input.substring(0, 4096) : input;
                // Each bad address yields its own entry, so one invalid input never fails the
                // batch. Results keep the input order.
                out.add(new AddressCheck(suppliedInput, null, Failure.Code.INVALID_CONFIGURATION,
                        e.getMessage()));
            }
        }
        return List.copyOf(out);
    }

    @Override
    public CompletableFuture<List<WriteResult>> write(Invocation invocation, UUID session,
                                                      List<Write> writes) {
        check(invocation);
        ConnectorProvider.bound(writes.size(), 10000);
        // Unlike read, this returns the runtime's future without waiting on the invocation
        // deadline.
        return session(session).connection().write(List.copyOf(writes));
    }

    @Override
    public Monitor monitor(Invocation invocation, UUID session, java.time.Duration rate,
                           List<Address> addresses, Observer observer) {
        check(invocation);
        Objects.requireNonNull(rate);
        Objects.requireNonNull(observer);
        Session s = session(session);
        com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Monitor monitor;
        try {
            monitor = s.connection().monitor(rate, List.copyOf(addresses), observer);
        } catch (IllegalArgumentException e) {
            // A runtime rejection of the rate or addresses is reported to the caller as
            // INVALID_CONFIGURATION.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
        // The monitor is registered so that closing the session also closes it. The wrapper
        // removes it again on its own close, so session close only reaches monitors still open.
        s.monitors().add(monitor);
        return new Monitor() {
            @Override
            public void add(List<Address> more) {
                monitor.add(more);
            }

            @Override
            public void remove(List<Address> less) {
                monitor.remove(less);
            }

            @Override
            public void close() {
                s.monitors().remove(monitor);
                monitor.close();
            }
        };
    }

    /** Status of a connection runtime. */
    synchronized Map<String, String> connectionStatus(UUID resourceId) {
        // Both status lookups run under the connector lock, so the runtime cannot be removed by
        // retire or close while status is gathered.
        ModbusConnection runtime = connections.get(resourceId);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown connection");
        }
        return runtime.status();
    }

    /** Request count of a connection runtime; 0 when there is none. */
    synchronized long requestCount(UUID resourceId) {
        ModbusConnection runtime = connections.get(resourceId);
        return runtime == null ? 0 : runtime.requestCount();
    }

    private static ModbusSettings settings(Connection connection) {
        if (!connection.typeId().equals(ModbusModule.CONNECTION_TYPE)) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Connection type not supported");
        }
        try {
            return ModbusSettings.parse(connection.bodyJson());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }

    private synchronized Session session(UUID id) {
        // closed → treated as unknown: no operation may start after close() walked the sessions
        Session session = closed ? null : sessions.get(id);
        if (session == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown or closed Modbus session");
        }
        return session;
    }

    private void check(Invocation invocation) {
        invocation.check(clock);
    }

    private <T> T await(Invocation invocation, CompletableFuture<T> future) {
        // The remaining time until the invocation deadline is computed from the injected clock.
        // Example: a deadline 250 ms ahead waits 250 ms, while a deadline already past still waits
        // 1 ms before TIMEOUT.
        long millis = java.time.Duration.between(clock.instant(), invocation.deadline()).toMillis();
        try {
            return future.get(Math.max(1, millis), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, "Modbus read timed out");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException e) {
            // A Failure raised by the runtime passes through unchanged. Any other cause becomes
            // UNAVAILABLE.
            if (e.getCause() instanceof Failure failure) {
                throw failure;
            }
            throw new Failure(Failure.Code.UNAVAILABLE, "Modbus read failed");
        }
    }
}
