/*
 * Keeps connector sessions and per-rate monitors in line with the map of connection specs last
 * passed to sync. sync stores that map, tears down links no longer wanted, then does one of two
 * things: while the refusal supplier gives a reason it only marks connections down, otherwise bind
 * opens sessions and diffs each rate's addresses. A failed bind goes through fail, and one shared
 * backoff retry replays sync with the stored map. refresh, readOnce and write use the handle and
 * session that bind publishes and closeLink clears, and pushed values arrive through MonitorLink
 * observers. After close, sync, retries and runtime checks do nothing.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * One connection's live binding: an open connector session plus, per configured polling rate, the
 * provider's {@linkplain ConnectorProvider.Monitor monitors}. The platform decides <em>what</em> is
 * subscribed, at which rate, and routes the provider's pushed values and
 * {@linkplain ConnectorProvider.Health health} to the sink.
 *
 * <p>A bind failure reports the connection down and schedules a retry with backoff. Closing a
 * connection cancels its monitors and closes its session on the provider.
 */
final class DeviceLinks implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(DeviceLinks.class.getName());

    /**
     * Lower bound of the retry backoff and also the period of the runtime-refusal checks.
     */
    static final Duration MIN_RETRY = Duration.ofSeconds(1);
    /**
     * Upper bound of the retry delay: the doubling in scheduleRetry reaches 32 s at its shift cap,
     * and this clamps it to 30 s.
     */
    static final Duration MAX_RETRY = Duration.ofSeconds(30);

    /** Receives values, health and up/down transitions of the links. */
    interface Sink {
        void values(UUID connectionId, Duration rate, List<ConnectorProvider.ReadResult> results);

        void health(UUID connectionId, Duration rate, ConnectorProvider.Health health);

        /**
         * The reason is either the refusal text or the failure reason from fail, which is cut to
         * 512 characters.
         */
        void down(UUID connectionId, String reason);

        /**
         * Called only when a bind succeeds for a link that had failures or was marked down, so a
         * link that binds on its first attempt never gets an up call.
         */
        void up(UUID connectionId);
    }

    /** What a connection must be bound to: its config and the addresses to monitor per rate. */
    record LinkSpec(ConnectorProvider.Connection connection, Map<Duration, Set<ConnectorProvider.Address>> monitors) {
        LinkSpec {
            // Map.copyOf copies only the outer map, so the address sets are still shared; it also
            // rejects null keys or values.
            monitors = Map.copyOf(monitors);
        }
    }

    /**
     * Looks up the provider by connection type id; an empty result makes bind throw UNAVAILABLE.
     */
    private final Function<NamespacedId, Optional<ServiceHandle<ConnectorProvider>>> finder;
    /**
     * Supplies a fresh Invocation for every provider call: open, monitor, read, write and close.
     */
    private final Supplier<Invocation> invocations;
    /**
     * Runs the periodic runtime check and the backoff retry.
     */
    private final Scheduler scheduler;
    private final Sink sink;
    /**
     * A concurrent map, so lookups by refresh, readOnce and write can run while sync adds and
     * removes links.
     */
    private final Map<UUID, Link> links = new ConcurrentHashMap<>();
    /**
     * The last map given to sync; retries and runtime checks replay it rather than a caller's map.
     */
    private Map<UUID, LinkSpec> desired = Map.of();
    /**
     * Keeps at most one retry pending; the scheduled task clears it before re-running sync, so
     * that sync can schedule the next one.
     */
    private boolean retryScheduled;
    /**
     * Checked at the start of every entry point so that work after close is dropped.
     */
    private volatile boolean closed;

    DeviceLinks(Function<NamespacedId, Optional<ServiceHandle<ConnectorProvider>>> finder,
                Supplier<Invocation> invocations, Scheduler scheduler, Sink sink) {
        this.finder = finder;
        this.invocations = invocations;
        this.scheduler = scheduler;
        this.sink = sink;
    }

    /**
     * Reason the runtime currently refuses service, or null when it may run. While refused, sessions are
     * closed and connections reported down; a change of the refusal state re-syncs the desired bindings.
     */
    private Supplier<String> runtimeRefusal = () -> null;
    /**
     * Whether the last sync saw a refusal; checkRuntime compares the supplier's current answer
     * against it to detect a change.
     */
    private boolean runtimeRestricted;
    /**
     * Until runtimeRefusal(...) is called, sync treats the runtime as never refusing.
     */
    private boolean checkRuntime;

    /** Starts consulting {@code refusal} and re-checks it every {@link #MIN_RETRY}. */
    void runtimeRefusal(Supplier<String> refusal) {
        this.runtimeRefusal = refusal;
        this.checkRuntime = true;
        // The first check runs one MIN_RETRY after installation, and each check schedules the
        // next.
        scheduler.schedule(this::checkRuntime, MIN_RETRY);
    }

    private void checkRuntime() {
        if (closed) {
            return;
        }
        // Re-syncs only on a flip. For example, if runtimeRestricted is false and the supplier now
        // returns a reason, sync closes the sessions and reports every desired connection down;
        // nothing happens while there is nothing desired.
        if (!desired.isEmpty() && (runtimeRefusal.get() != null) != runtimeRestricted) {
            sync(desired);
        }
        scheduler.schedule(this::checkRuntime, MIN_RETRY);
    }

    /** Reconciles bindings to the desired set. */
    void sync(Map<UUID, LinkSpec> next) {
        if (closed) {
            return;
        }
        // A copy, so later changes to the caller's map cannot change what retries replay.
        desired = Map.copyOf(next);
        // Iterates over a snapshot because links are removed inside the loop.
        for (Link link : List.copyOf(links.values())) {
            if (!desired.containsKey(link.id)) {
                closeLink(link);
                links.remove(link.id);
            }
        }
        // While the runtime refuses service, no sessions are opened and every desired connection is down.
        String refusal = checkRuntime ? runtimeRefusal.get() : null;
        runtimeRestricted = refusal != null;
        if (runtimeRestricted) {
            for (UUID id : desired.keySet()) {
                // Links are created even while refused so that down is recorded; when service
                // returns, a successful bind then sends up.
                Link link = links.computeIfAbsent(id, Link::new);
                if (link.handle != null) {
                    closeLink(link);
                }
                // The down flag makes each connection report down once per transition instead of
                // on every sync.
                if (!link.down) {
                    link.down = true;
                    sink.down(link.id, refusal);
                }
            }
            return;
        }
        boolean retry = false;
        for (LinkSpec spec : desired.values()) {
            // The link is keyed by the connection's resourceId, and the removal loop above matches
            // link.id against the keys of desired.
            Link link = links.computeIfAbsent(spec.connection.resourceId(), Link::new);
            if (link.connection != null && !link.connection.typeId().equals(spec.connection.typeId())) {
                closeLink(link); // the kind changed under the same id — reopen on the new provider
            }
            // The new connection is set before bind, so a reopen after a type change looks up the
            // new type's provider.
            link.connection = spec.connection;
            try {
                bind(link, spec);
                // A successful bind resets the failure count, which restarts the backoff at 1 s
                // for that link.
                if (link.failures > 0 || link.down) {
                    link.failures = 0;
                    link.down = false;
                    sink.up(link.id); // only after the whole binding realised all configured monitors
                }
            } catch (RuntimeException e) {
                // Failures from all links are gathered so that only one retry is scheduled after
                // the loop.
                retry = true;
                fail(link, e);
            }
        }
        if (retry) {
            scheduleRetry();
        }
    }

    /** Opens the session and (re)realises monitoring so it matches the desired rates/addresses. */
    private void bind(Link link, LinkSpec spec) {
        // A session is opened only for an unbound link; later syncs reuse it and only adjust
        // monitors.
        if (link.handle == null) {
            ServiceHandle<ConnectorProvider> handle = finder.apply(link.connection.typeId())
                    .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE,
                            "No connector for " + link.connection.typeId() + " is active"));
            Invocation open = invocations.get();
            ConnectorProvider.Connection connection = link.connection;
            link.session = handle.call(open, provider -> provider.open(open, connection));
            link.handle = handle; // publish last: writers treat non-null + session as bound
        }
        for (Duration rate : List.copyOf(link.monitors.keySet())) { // stop polling rates no longer configured
            if (!spec.monitors().containsKey(rate)) {
                closeMonitor(link.monitors.remove(rate));
            }
        }
        for (Map.Entry<Duration, Set<ConnectorProvider.Address>> entry : spec.monitors().entrySet()) {
            Duration rate = entry.getKey();
            Set<ConnectorProvider.Address> addresses = entry.getValue();
            MonitorLink monitor = link.monitors.get(rate);
            // The MonitorLink is itself the observer given to the provider. Addresses are recorded
            // and the rate is registered only after monitor() returns, so a throw leaves no local
            // entry and fail then closes the link.
            if (monitor == null) {
                MonitorLink created = new MonitorLink(link.id, rate);
                Invocation start = invocations.get();
                UUID session = link.session;
                List<ConnectorProvider.Address> initial = List.copyOf(addresses);
                created.monitor = link.handle.call(start,
                        provider -> provider.monitor(start, session, rate, initial, created));
                created.addresses.addAll(addresses);
                link.monitors.put(rate, created);
                continue;
            }
            // Diff against the last accepted set. For example, current {A,B} and desired {B,C}
            // give removed [A] and added [C]; removals are sent first.
            List<ConnectorProvider.Address> removed = new ArrayList<>();
            for (ConnectorProvider.Address existing : monitor.addresses) {
                if (!addresses.contains(existing)) {
                    removed.add(existing);
                }
            }
            List<ConnectorProvider.Address> added = new ArrayList<>();
            for (ConnectorProvider.Address address : addresses) {
                if (!monitor.addresses.contains(address)) {
                    added.add(address);
                }
            }
            if (!removed.isEmpty()) {
                // The local address set changes only after the provider call returns, so a throw
                // leaves it as it was before that call.
                monitor.monitor.remove(removed);
                removed.forEach(monitor.addresses::remove);
            }
            if (!added.isEmpty()) {
                monitor.monitor.add(added);
                monitor.addresses.addAll(added);
            }
        }
    }

    private void fail(Link link, RuntimeException e) {
        // A Failure gives its code and message as the reason and is logged without a stack trace;
        // any other exception gives a generic reason and is logged with its stack.
        String reason = e instanceof Failure f ? f.code() + ": " + f.getMessage() : "Connector binding failed";
        LOG.log(System.Logger.Level.WARNING,
                "Connection " + link.id + " binding failed; retrying (" + reason + ")",
                e instanceof Failure ? null : e);
        // Tears the link down fully, so the retry reopens the session from scratch.
        closeLink(link);
        link.failures++;
        link.down = true;
        sink.down(link.id, reason.length() > 512 ? reason.substring(0, 512) : reason); // report only once bindings are gone
    }

    private void scheduleRetry() {
        if (retryScheduled || closed) {
            return;
        }
        // The smallest failure count among down links drives the delay. A link that is down only
        // through refusal has 0 failures and gives the shortest wait.
        int attempt = Integer.MAX_VALUE;
        for (Link link : links.values()) {
            if (link.down) {
                attempt = Math.min(attempt, link.failures);
            }
        }
        // No down link means nothing to retry, so no task is scheduled.
        if (attempt == Integer.MAX_VALUE) {
            return;
        }
        // The shift is max(attempt,1)-1, capped at 5. Attempt 0 or 1 gives 1000 ms, 3 gives 4000
        // ms, 5 gives 16000 ms, and 6 or more gives 32000 ms clamped to 30000 ms.
        long delay = Math.min(MAX_RETRY.toMillis(), MIN_RETRY.toMillis() << Math.min(Math.max(attempt, 1) - 1, 5));
        retryScheduled = true;
        scheduler.schedule(() -> {
            retryScheduled = false;
            sync(desired);
        }, Duration.ofMillis(delay));
    }

    /**
     * Reads all addresses monitored at one rate and delivers the results. A failed read is logged and
     * ends the round. No-op when nothing is monitored at that rate or the connection is not bound.
     */
    void refresh(UUID connectionId, Duration rate) {
        Link link = links.get(connectionId);
        ServiceHandle<ConnectorProvider> handle = link == null ? null : link.handle;
        MonitorLink monitor = link == null ? null : link.monitors.get(rate);
        // Handle and monitor are read before the closed check; any of the three missing makes this
        // a silent no-op.
        if (closed || handle == null || monitor == null) {
            return;
        }
        // Liveness is tied to this rate's monitor, so a read that races with the rate's removal
        // delivers nothing.
        read(link, rate, List.copyOf(monitor.addresses), () -> !monitor.closed);
    }

    /** A one-shot read of explicit addresses, delivered under the given rate. No-op when not bound. */
    void readOnce(UUID connectionId, Duration rate, List<ConnectorProvider.Address> addresses) {
        Link link = links.get(connectionId);
        ServiceHandle<ConnectorProvider> handle = link == null ? null : link.handle;
        if (closed || handle == null) {
            return;
        }
        // Liveness depends only on the whole object being closed, because no monitor is involved.
        read(link, rate, List.copyOf(addresses), () -> !closed);
    }

    /** Maximum addresses per provider read call. */
    static final int READ_CHUNK = 256;

    private void read(Link link, Duration rate, List<ConnectorProvider.Address> addresses, BooleanSupplier live) {
        // Handle and session are captured once, so a concurrent closeLink cannot switch them
        // between chunks.
        ServiceHandle<ConnectorProvider> handle = link.handle;
        UUID session = link.session;
        // For example, 600 addresses give three provider calls covering 0–255, 256–511 and
        // 512–599.
        for (int from = 0; from < addresses.size(); from += READ_CHUNK) {
            List<ConnectorProvider.Address> chunk = addresses.subList(from,
                    Math.min(addresses.size(), from + READ_CHUNK));
            try {
                Invocation read = invocations.get();
                List<ConnectorProvider.ReadResult> results = handle.call(read, provider -> provider.read(read, session, chunk));
                // Results go to the sink only if the reader is still live and the runtime is not
                // refusing at delivery time.
                if (live.getAsBoolean() && runtimeRefusal.get() == null) {
                    sink.values(link.id, rate, results);
                }
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Read failed for " + link.id, e);
                // A failing chunk stops the remaining chunks; chunks already delivered stay
                // delivered.
                return;
            }
        }
    }

    /**
     * Writes through the connector under a fresh invocation.
     *
     * @throws Failure (UNAVAILABLE) when the connection is not bound
     */
    CompletableFuture<List<ConnectorProvider.WriteResult>> write(UUID connectionId, Invocation actor,
                                                                 List<ConnectorProvider.Write> writes) {
        Link link = links.get(connectionId);
        ServiceHandle<ConnectorProvider> handle = link == null ? null : link.handle;
        UUID session = link == null ? null : link.session;
        // An unbound connection throws at once instead of returning a failed future.
        if (closed || handle == null || session == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connection is not bound");
        }
        Invocation write = invocations.get();
        return handle.call(write, provider -> provider.write(write, session, writes));
    }

    /** Bound monitors (observability/tests). */
    int monitorCount() {
        // Sums the rate monitors of every link, including links that are down and therefore have
        // none.
        int count = 0;
        for (Link link : links.values()) {
            count += link.monitors.size();
        }
        return count;
    }

    /**
     * Closes the monitors first, then the session; the link stays in links unless the caller
     * removes it.
     */
    private void closeLink(Link link) {
        for (MonitorLink monitor : link.monitors.values()) {
            closeMonitor(monitor);
        }
        link.monitors.clear();
        ServiceHandle<ConnectorProvider> handle = link.handle;
        UUID session = link.session;
        link.handle = null; // unpublish first: concurrent writers see "not bound"
        link.session = null;
        // A close error is logged at DEBUG and swallowed, so teardown and the callers that follow
        // it still run.
        if (handle != null && session != null) {
            try {
                Invocation close = invocations.get();
                handle.call(close, provider -> {
                    provider.close(session);
                    return null;
                });
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Closing connector session failed", e);
            }
        }
    }

    private static void closeMonitor(MonitorLink monitor) {
        // Accepts null so callers can pass the result of a map remove directly.
        if (monitor == null) {
            return;
        }
        monitor.closed = true; // stale listener calls (concurrent with unregistration) are dropped
        try {
            if (monitor.monitor != null) {
                monitor.monitor.close();
            }
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG, "Closing connector monitor failed", e);
        }
    }

    @Override
    public void close() {
        // Set before teardown so that pending scheduled tasks and reads become no-ops.
        closed = true;
        for (Link link : links.values()) {
            closeLink(link);
        }
        links.clear();
    }

    /**
     * Per-connection state. {@code handle}/{@code session} are volatile because writes and reads use
     * them while bindings may change.
     */
    private static final class Link {
        /**
         * Link fields: failures counts failed binds since the last success, and down records
         * whether the sink was last told down.
         */
        final UUID id;
        ConnectorProvider.Connection connection;
        volatile ServiceHandle<ConnectorProvider> handle;
        volatile UUID session;
        /**
         * One monitor per polling rate; it is emptied by closeLink and diffed by bind.
         */
        final Map<Duration, MonitorLink> monitors = new HashMap<>();
        int failures;
        boolean down;

        Link(UUID id) {
            this.id = id;
        }
    }

    /** One rate's native monitor, receiving the provider's pushed values and health. */
    private final class MonitorLink implements ConnectorProvider.Observer {
        final UUID connectionId;
        final Duration rate;
        /**
         * Insertion-ordered, so refresh reads addresses in the order they were added.
         */
        final Set<ConnectorProvider.Address> addresses = new LinkedHashSet<>();
        ConnectorProvider.Monitor monitor;
        /**
         * Set by closeMonitor and read by the observer callbacks and by refresh's liveness check.
         */
        volatile boolean closed;

        MonitorLink(UUID connectionId, Duration rate) {
            this.connectionId = connectionId;
            this.rate = rate;
        }

        @Override
        public void values(List<ConnectorProvider.ReadResult> results) {
            if (!closed) {
                sink.values(connectionId, rate, results);
            }
        }

        @Override
        public void health(ConnectorProvider.Health health) {
            if (!closed) {
                sink.health(connectionId, rate, health);
            }
        }
    }
}
