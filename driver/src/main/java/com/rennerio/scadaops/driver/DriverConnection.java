/*
 * Runs one device connection on a private single-thread scheduler, so connecting, polling, writing
 * and reconfiguration never overlap. Callers submit work through execute, monitor schedules each
 * PollGroup at its own fixed rate, and a separate maintenance task keeps the link up when no group
 * is polling. Each poll cycle decides per group whether to report disabled, report disconnected or
 * call the subclass poll. Every emit feeds both the observer batch and the shared failure counters
 * that updateHealth folds into one report. Subclasses must call startLinkMaintenance themselves,
 * since the constructor does not.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The lifecycle and polling backbone of connectors over one dedicated worker thread.
 *
 * <p>A connection drives ONE device over one live session: it connects, polls every watch group on its
 * rate, retries the connect after a cooldown while failing, keeps a health report current
 * ({@code DISCONNECTED, CONNECTED, DEGRADED}), and runs writes on the worker. A connection type plugs in
 * the protocol: {@link #connect}, {@link #disconnect}, the per-group {@link #poll}, the actual value
 * write {@link #writeNow}, and the verdicts for an invalid address, a disabled resource, and a
 * disconnected device.
 *
 * @param <S> connection settings type
 * @param <A> parsed address type
 */
public abstract class DriverConnection<S, A> implements AutoCloseable {

    /** Cooldown between connection attempts of one resource after a failed connect. */
    public static final Duration RECONNECT_BACKOFF = Duration.ofSeconds(1);

    protected final System.Logger log;

    /** Name of the connection type for diagnostics and the worker thread name. */
    protected final String label;

    /** The resource this connection serves. */
    protected final UUID resourceId;

    /**
     * Single thread, so every task below runs serially; the PollGroup poll state and
     * nextConnectNanos rely on this and use no locks. Its daemon thread does not keep the JVM
     * alive.
     */
    private final ScheduledThreadPoolExecutor worker;
    /**
     * Random per instance and stamped into every Sample.Origin together with sequence, so samples
     * of this instance are told apart from those of any other instance serving the same resource.
     */
    private final UUID epoch = UUID.randomUUID();
    /**
     * Incremented only when emit actually delivers a sample, so suppressed repeats consume no
     * numbers.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Only countRequest increments this; subclasses decide what counts as a request.
     */
    private final AtomicLong requests = new AtomicLong();

    /**
     * Concurrent because monitor and close add and remove groups from caller threads while the
     * worker iterates it in updateHealth and apply.
     */
    private final Set<PollGroup> groups = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because apply writes it on the worker while status, settings() and monitor read it
     * from other threads.
     */
    private volatile S settings;
    private volatile Digest revision;

    private volatile ConnectorProvider.Health health = ConnectorProvider.Health.DISCONNECTED;
    private volatile Instant healthSince = Instant.now();

    /** The ONLY writer of health — timestamps the state change the status read reports. */
    private void health(ConnectorProvider.Health next) {
        // healthSince moves only on a real transition; a CONNECTED to CONNECTED update keeps the
        // old timestamp, so since tells how long the current state has lasted.
        if (this.health != next) {
            healthSince = Instant.now();
        }
        this.health = next;
    }
    /**
     * Set by close and checked by ensureConnected and cycleSafely, so a connect attempt or cycle
     * starting after close does nothing.
     */
    private volatile boolean closed;
    /** Why the last connect failed, as the status message; null after a success. */
    private volatile String connectFailure;
    /** Health detail: the first failing point (signal plus error) and the count, for the status read. */
    private volatile String failingPoint;
    /**
     * Sum of badCount over all registered groups at the last updateHealth.
     */
    private volatile int failingPoints;
    /**
     * Earliest System.nanoTime at which ensureConnected may try again; touched only on the worker,
     * hence not volatile.
     */
    private long nextConnectNanos;

    protected DriverConnection(String label, UUID resourceId, Digest revision, S settings) {
        this.label = label;
        this.resourceId = resourceId;
        this.revision = revision;
        this.settings = settings;
        this.log = System.getLogger(getClass().getName());
        // E.g. label Modbus and a resource id starting 1234abcd give the thread name
        // scadaops-modbus-1234abcd.
        String name = "scadaops-" + label.toLowerCase(Locale.ROOT)
                + "-" + resourceId.toString().substring(0, 8);
        this.worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        // Cancelled group tasks leave the queue at once instead of lingering until their next due
        // time.
        this.worker.setRemoveOnCancelPolicy(true);
        // After shutdown, delayed tasks still queued are not executed.
        this.worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * Starts the link maintenance: every {@link #RECONNECT_BACKOFF} it connects or reconnects a device
     * that has NO poll group, disconnects it when the resource is disabled, and updates the health
     * report.
     */
    protected final void startLinkMaintenance() {
        // The first check runs as soon as the worker is free; a fixed delay means a slow connect
        // pushes the next check back instead of piling up runs.
        worker.scheduleWithFixedDelay(this::maintainLink, 0,
                RECONNECT_BACKOFF.toNanos(), TimeUnit.NANOSECONDS);
    }

    // --- the extension points ---

    /** Parses an address; throws {@link IllegalArgumentException} with the reason when it is invalid. */
    protected abstract A parseAddress(String specification, S settings);

    /** Whether the resource is enabled at all. */
    protected abstract boolean enabled(S settings);

    /** Whether the change requires a reconnect (transport parameters). */
    protected abstract boolean transportChanged(S before, S after);

    /** Whether there is a live transport right now. */
    protected abstract boolean connected();

    /**
     * Opens the transport; any exception is a failed attempt. ensureConnected calls it right after
     * disconnect, and a failure is followed by another disconnect and the one-second cooldown.
     */
    protected abstract void connect(S settings) throws Exception;

    /** Closes whatever live transport is there. */
    protected abstract void disconnect();

    /** Polls one group; calls {@link PollGroup#emit} for its watched addresses. */
    protected abstract void poll(PollGroup group, S settings);

    /** The actual value write. Exactly one result per write. */
    protected abstract List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes, S settings);

    /**
     * Verdict emitted each cycle for an entry whose address did not parse; it receives the parse
     * message, which is null if parseAddress returned null without throwing.
     */
    protected abstract DriverStatus invalidAddress(String diagnostic);

    /**
     * Verdict for every valid entry while enabled(settings) is false; the device is then not
     * contacted.
     */
    protected abstract DriverStatus disabledStatus();

    /**
     * Verdict for every valid entry when ensureConnected reports no link, including during the
     * reconnect cooldown.
     */
    protected abstract DriverStatus disconnectedStatus();

    /** Hook after an in-place reconfiguration (a transport change already disconnected). */
    protected void reconfigured(S settings) {
    }

    // --- accessors ---

    /** What the connection identified the device behind it as; empty until it is set. */
    private volatile Map<String, String> identity = Map.of();

    /** Replaces the identity, dropping null keys and values and stamping {@code readAt}. */
    protected final void identity(Map<String, String> values) {
        // Nulls are filtered here because Map.copyOf below rejects null keys and values.
        Map<String, String> copy = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (k != null && v != null) copy.put(k, v);
        });
        // Written after copying, so an incoming readAt key is always replaced by the time of this
        // call.
        copy.put("readAt", Instant.now().toString());
        // Immutable and published through the volatile field, so readers on any thread see a
        // complete map.
        this.identity = Map.copyOf(copy);
    }

    /**
     * Returns the last published map; it is the empty Map.of() until identity(Map) is first
     * called.
     */
    public final Map<String, String> identity() {
        return identity;
    }

    public final UUID resourceId() {
        return resourceId;
    }

    public final UUID epoch() {
        return epoch;
    }

    public final S settings() {
        return settings;
    }

    public final Digest revision() {
        return revision;
    }

    public final ConnectorProvider.Health health() {
        return health;
    }

    /** Requests against the device counted via {@link #countRequest}. */
    public final long requestCount() {
        return requests.get();
    }

    protected final void countRequest() {
        requests.incrementAndGet();
    }

    protected final boolean isClosed() {
        return closed;
    }

    /** Link maintenance task body — see {@link #startLinkMaintenance}. Errors are contained. */
    private void maintainLink() {
        // Only RuntimeException is caught; with scheduleWithFixedDelay an escaping exception would
        // suppress all later runs and end link maintenance.
        try {
            S s = settings;
            // With at least one group the poll cycles call ensureConnected themselves, so this
            // branch covers only the idle case.
            if (enabled(s) && groups.isEmpty()) {
                ensureConnected(s); // no watches: keep the link warm and the report true
            } else if (!enabled(s) && connected()) {
                disconnect(); // disabled while connected: tear the link down
            }
            // Runs in every branch, so the report also follows a link loss seen while nothing is
            // polling.
            updateHealth();
        } catch (RuntimeException e) {
            log.log(System.Logger.Level.WARNING, label + " " + resourceId
                    + ": link maintenance failed", e);
        }
    }

    // --- lifecycle ---

    /**
     * Applies a new revision of settings. A transport change disconnects; the poll groups re-parse
     * their addresses. Runs on the worker thread.
     */
    public final void apply(Digest newRevision, S newSettings) {
        // Queued on the worker, so the swap cannot interleave with a running poll or write; the
        // method returns before the change takes effect.
        execute(() -> {
            S old = settings;
            this.revision = newRevision;
            this.settings = newSettings;
            // transportChanged gets the previous settings, so the subclass compares before and
            // after.
            if (transportChanged(old, newSettings)) {
                disconnect();
                // Resets the cooldown mark, since this disconnect was forced by new settings and
                // was not a failed connect.
                nextConnectNanos = 0L;
            }
            // Every entry is rebuilt against the new settings, which also drops each entry's last
            // value and last result.
            for (PollGroup group : groups) {
                group.reconfigure(newSettings);
            }
            reconfigured(newSettings);
            updateHealth();
        });
    }

    /**
     * Ensures a live connection, with cooldown after a failed connect. Returns whether the link is
     * up. Worker thread.
     */
    protected final boolean ensureConnected(S s) {
        if (connected()) {
            return true;
        }
        // The subtraction compares nanoTime values in the overflow-tolerant way: after a failure
        // at time t the mark is t plus one second, so a call at t plus 0.4 s gets a negative
        // difference and returns false without touching the device.
        if (closed || !enabled(s) || System.nanoTime() - nextConnectNanos < 0) {
            return false;
        }
        // Clears any half-open transport left by an earlier attempt before a fresh connect.
        disconnect();
        try {
            connect(s);
            connectFailure = null; // clears the DISCONNECTED health message
            log.log(System.Logger.Level.DEBUG, "{0} {1}: connected", label, resourceId);
            return true;
        } catch (InterruptedException e) {
            // On interruption the flag is restored and connectFailure is left as it was, so the
            // previous failure message stays; the cooldown still applies.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            connectFailure = describe(e);
            log.log(System.Logger.Level.DEBUG,
                    label + " " + resourceId + ": connect failed", e);
        }
        // Tears down whatever connect left partly open, then starts the one-second cooldown.
        disconnect();
        nextConnectNanos = System.nanoTime() + RECONNECT_BACKOFF.toNanos();
        return false;
    }

    /** Marks the link as lost — the next poll reconnects. Worker thread. */
    protected final void linkLost(Throwable cause) {
        log.log(System.Logger.Level.INFO, "{0} {1}: link lost ({2})",
                label, resourceId, cause == null ? "unknown" : cause.toString());
        // Only disconnects; the next ensureConnected finds no link and reconnects, subject to any
        // cooldown still pending.
        disconnect();
    }

    /**
     * Current health from ALL poll groups: CONNECTED = up and every point good; DEGRADED = up but
     * points read with an error (any group counts); DISCONNECTED = the resource is disabled or
     * there is no link.
     */
    private void updateHealth() {
        // A disabled resource counts as down even while a transport is live.
        boolean up = enabled(settings) && connected();
        boolean degraded = false;
        int failing = 0;
        String first = null;
        for (PollGroup group : groups) {
            // The set has no fixed order, so with several failing groups the first point reported
            // may come from any of them.
            degraded |= group.anyBad;
            failing += group.badCount;
            // Takes the first non-null firstBad, skipping groups without a failure.
            if (first == null) {
                first = group.firstBad;
            }
        }
        this.failingPoints = failing;
        this.failingPoint = first;
        // Example: link up and one group with anyBad gives DEGRADED; link down gives DISCONNECTED
        // whatever the groups observed.
        health(!up
                ? ConnectorProvider.Health.DISCONNECTED
                : degraded ? ConnectorProvider.Health.DEGRADED : ConnectorProvider.Health.CONNECTED);
    }

    /**
     * The health report as the generic read: {@code health} (CONNECTED, DEGRADED, DISCONNECTED),
     * {@code since} (when that health started), plus {@code message} — present only when there is
     * something to tell: the connection is disabled, why it cannot connect, or how many points fail
     * and the first one.
     */
    public final Map<String, String> status() {
        ConnectorProvider.Health h = health;
        Map<String, String> out = new LinkedHashMap<>();
        out.put("health", h.name());
        out.put("since", healthSince.toString());
        String message = null;
        // Disabled wins over the health value, so a disabled resource always reports this message.
        if (!enabled(settings)) {
            message = "The connection is disabled";
        } else if (h == ConnectorProvider.Health.DISCONNECTED) {
            String failure = connectFailure;
            message = failure == null ? "Not connected to the device yet"
                    : "Cannot connect to the device: " + failure;
        } else if (h == ConnectorProvider.Health.DEGRADED && failingPoint != null) {
            // Reached only for DEGRADED with a recorded point; CONNECTED never gets a message.
            int n = failingPoints;
            // Example: n = 3 and failingPoint "p7 (timeout)" give "3 points fail, the first: p7
            // (timeout)".
            message = (n == 1 ? "1 point fails: " : n + " points fail, the first: ") + failingPoint;
        }
        if (message != null) {
            out.put("message", message);
        }
        return out;
    }

    /**
     * Shortens a connect failure for the status text: the root cause's message (or its simple class
     * name when it has none), whitespace collapsed, cut at 200 characters.
     */
    private static String describe(Throwable e) {
        Throwable root = e;
        // Walks to the innermost cause; the self-reference check stops at an exception that names
        // itself as its cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String text = root.getMessage();
        if (text == null || text.isBlank()) {
            text = root.getClass().getSimpleName();
        }
        // Example: a root message "Connection\n  refused" becomes "Connection refused"; a
        // 250-character text keeps its first 200 characters plus an ellipsis.
        text = text.replaceAll("\\s+", " ").strip();
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }

    protected final void execute(Runnable task) {
        try {
            // Task exceptions are logged here rather than lost inside the executor; throwables
            // other than RuntimeException are not caught.
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log.log(System.Logger.Level.WARNING,
                            label + " " + resourceId + ": task failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor rejects once close has shut it down, so callers get an UNAVAILABLE
            // failure instead of a dropped task.
            throw new Failure(Failure.Code.UNAVAILABLE, label + " connection closed");
        }
    }

    @Override
    public void close() {
        // A repeated call returns at once without touching the worker or the transport again.
        if (closed) {
            return;
        }
        closed = true;
        // Groups are closed first, so their periodic tasks are cancelled and any queued cycle
        // returns early.
        for (PollGroup group : groups) {
            group.closeQuietly();
        }
        groups.clear();
        // Interrupts a running task and discards queued ones.
        worker.shutdownNow();
        try {
            // Waits up to five seconds for a running task to end before disconnecting from this
            // thread.
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Runs on the closing thread, since the worker no longer accepts tasks; a failure is
            // logged at debug level and does not skip the health update.
            disconnect();
        } catch (RuntimeException e) {
            log.log(System.Logger.Level.DEBUG,
                    label + " " + resourceId + ": close failed", e);
        }
        // Forces the report to DISCONNECTED and stamps since with the close time, unless it
        // already was DISCONNECTED.
        health(ConnectorProvider.Health.DISCONNECTED);
    }

    // --- monitors ---

    /**
     * Opens a poll group driven on the rate. Parse errors of individual addresses are signaled on the
     * monitor instead of aborting the call.
     */
    public final ConnectorProvider.Monitor monitor(Duration rate, List<ConnectorProvider.Address> addresses,
                                                   ConnectorProvider.Observer observer) {
        // toMillis truncates, so a rate of 10.9 ms passes; exactly 1 h (3,600,000 ms) is allowed,
        // 9 ms is rejected.
        if (rate.toMillis() < 10 || rate.toMillis() > 3_600_000) {
            throw new IllegalArgumentException("Rate must be 10 ms .. 1 h");
        }
        PollGroup group = new PollGroup(observer);
        // Registered before the first cycle, so updateHealth counts the group from the start.
        groups.add(group);
        // Submitted before the periodic task; on the single worker the entries are in place by the
        // first cycle.
        execute(() -> group.addNow(addresses, settings));
        // No initial delay; if a cycle overruns the rate, the next one starts right after it
        // instead of running concurrently.
        group.task = worker.scheduleAtFixedRate(group::cycleSafely, 0,
                rate.toNanos(), TimeUnit.NANOSECONDS);
        return group;
    }

    /** One-shot read: one poll cycle over the addresses, completed with one result per address. */
    public final CompletableFuture<List<ConnectorProvider.ReadResult>> read(List<ConnectorProvider.Address> addresses) {
        CompletableFuture<List<ConnectorProvider.ReadResult>> result = new CompletableFuture<>();
        execute(() -> {
            try {
                // A detached group with no observer: it is never added to groups, gets no periodic
                // task, and its failures do not count toward health.
                PollGroup once = new PollGroup(null);
                once.addNow(addresses, settings);
                once.cycle();
                List<ConnectorProvider.ReadResult> out = new ArrayList<>();
                // Results follow the caller's order; a repeated address maps to the same entry and
                // so yields the same result twice.
                for (ConnectorProvider.Address a : addresses) {
                    out.add(once.entries.get(a).lastResult);
                }
                result.complete(List.copyOf(out));
            } catch (RuntimeException e) {
                // Any failure, including one thrown by poll, completes the future exceptionally
                // instead of reaching execute's logger.
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /** Write: the connection type's synchronous write on the worker, the health report refreshed. */
    public final CompletableFuture<List<ConnectorProvider.WriteResult>> write(List<ConnectorProvider.Write> writes) {
        CompletableFuture<List<ConnectorProvider.WriteResult>> result = new CompletableFuture<>();
        execute(() -> {
            try {
                S s = settings;
                List<ConnectorProvider.WriteResult> results = writeNow(writes, s);
                // Enforces one result per write; a mismatch fails the whole future rather than
                // pairing results with the wrong writes.
                if (results.size() != writes.size()) {
                    throw new IllegalStateException("One result per write required");
                }
                // A write may have lost or restored the link, so the report is refreshed before
                // completing.
                updateHealth();
                result.complete(List.copyOf(results));
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /** The write verdict from a device status (one place for the translation). */
    protected static ConnectorProvider.WriteResult writeResult(ConnectorProvider.Write w, DriverStatus status) {
        // Carries the write's own address, so each result can be matched to its write.
        return new ConnectorProvider.WriteResult(w.address(), status.writeStatus(),
                status.writeQuality(), status.providerStatus());
    }

    /**
     * One point's cycle record: the address parsed by the connection type, the last good value
     * (delta suppression and fallback for failed reads) and the last delivered result.
     */
    public final class Entry {
        public final ConnectorProvider.Address address;
        public final A parsed;
        /** The parse error, null when the address parsed. */
        public final String error;

        /**
         * Last good value only; emit falls back to it for failed reads.
         */
        private TypedValue last;
        private ConnectorProvider.ReadResult lastResult;

        /**
         * Parsing happens once per entry and settings revision; only IllegalArgumentException
         * becomes an error, any other exception from parseAddress propagates to the caller of
         * addNow or reconfigure.
         */
        Entry(ConnectorProvider.Address address, S s) {
            this.address = address;
            A p = null;
            String err = null;
            try {
                p = parseAddress(address.id(), s);
            } catch (IllegalArgumentException e) {
                err = e.getMessage();
            }
            this.parsed = p;
            this.error = err;
        }

        public TypedValue last() {
            return last;
        }
    }

    /** The watch group: a monitor on the outside, a poll state on the worker inside. */
    public final class PollGroup implements ConnectorProvider.Monitor {

        private final ConnectorProvider.Observer observer;
        /**
         * Keyed by address in insertion order and touched only on the worker; addNow keeps the
         * existing entry for a repeated address.
         */
        final Map<ConnectorProvider.Address, Entry> entries = new LinkedHashMap<>();

        /** Emissions within an open cycle — the observer sees them as ONE batch change. */
        private final List<ConnectorProvider.ReadResult> changed = new ArrayList<>();

        /** Settings or watch membership changed — a connection type may recompute its plan. */
        public boolean dirty = true;

        /** The connection type's poll plan, cached between cycles. */
        public Object plan;

        /** Health observation of one cycle: any point read with an error, the count, the first one. */
        boolean anyBad;
        /**
         * Reset at the start of each cycle, so badCount and firstBad describe the latest cycle
         * only; updateHealth reads them on the worker.
         */
        int badCount;
        String firstBad;

        /** The last reported group health — the observer is told about CHANGES, not every cycle. */
        private ConnectorProvider.Health reported;

        /**
         * Volatile because monitor sets it on its caller's thread while close may read it from
         * another.
         */
        private volatile ScheduledFuture<?> task;
        /**
         * Checked by cycleSafely, so a cycle already queued when the group closes does nothing.
         */
        private volatile boolean groupClosed;

        PollGroup(ConnectorProvider.Observer observer) {
            this.observer = observer;
        }

        // --- how it looks from the connection type during the poll ---

        public Collection<Entry> entries() {
            // Live view of the map, to be used on the worker during poll; values come in insertion
            // order.
            return entries.values();
        }

        // --- lifecycle ---

        @Override
        public void add(List<ConnectorProvider.Address> addresses) {
            // Copied on the caller's thread, so later changes to the caller's list do not reach
            // the worker.
            List<ConnectorProvider.Address> copy = List.copyOf(addresses);
            execute(() -> {
                addNow(copy, settings);
                // Polls the whole group, not only the new addresses; unchanged known points are
                // suppressed by emit.
                cycleSafely(); // new watches get an initial value right away
            });
        }

        @Override
        public void remove(List<ConnectorProvider.Address> addresses) {
            List<ConnectorProvider.Address> copy = List.copyOf(addresses);
            execute(() -> {
                // Removed entries lose their last value; adding the address again starts with no
                // fallback.
                copy.forEach(entries::remove);
                dirty = true;
            });
        }

        @Override
        public void close() {
            closeQuietly();
        }

        void closeQuietly() {
            groupClosed = true;
            ScheduledFuture<?> t = task;
            if (t != null) {
                // cancel(false) lets a running cycle finish; groupClosed covers cycles not yet
                // started.
                t.cancel(false);
            }
            // After removal the group no longer counts toward the connection's health.
            groups.remove(this);
        }

        // --- poll machine (worker thread) ---

        void addNow(List<ConnectorProvider.Address> addresses, S s) {
            for (ConnectorProvider.Address a : addresses) {
                // Existing entries are kept, so re-adding an address preserves its last value and
                // suppression state.
                if (!entries.containsKey(a)) {
                    entries.put(a, new Entry(a, s));
                }
            }
            dirty = true;
        }

        void reconfigure(S s) {
            // Keys and order stay, but each entry is parsed again and loses its last value and
            // last result, so the next emit for every point is always delivered.
            entries.replaceAll((a, e) -> new Entry(a, s));
            dirty = true;
        }

        void cycleSafely() {
            // A cycle queued before close returns without touching the device.
            if (groupClosed || closed) {
                return;
            }
            // Exceptions are caught around the cycle so the fixed-rate task keeps running; one
            // escaping exception would cancel it for good.
            try {
                cycle();
            } catch (RuntimeException e) {
                log.log(System.Logger.Level.WARNING,
                        label + " " + resourceId + ": poll cycle failed", e);
            }
        }

        /** The poll decision per group and cycle, then the connection type's poll. */
        void cycle() {
            S s = settings;
            changed.clear();
            // Counters reset first, so health reflects only this cycle's emits.
            anyBad = false;
            badCount = 0;
            firstBad = null;

            // Invalid addresses are verdicts, not poll targets — never touch the device:
            for (Entry e : entries.values()) {
                // Emitted every cycle, but repeats with the same verdict are suppressed by emit.
                if (e.parsed == null) {
                    emit(e, null, invalidAddress(e.error));
                }
            }

            // Disabled is checked before connecting, so a disabled resource never contacts the
            // device.
            if (!enabled(s)) {
                emitAll(disabledStatus());
            } else if (!ensureConnected(s)) {
                // Also reached during the reconnect cooldown, so every valid entry gets the
                // disconnected verdict then.
                emitAll(disconnectedStatus());
            } else {
                DriverConnection.this.poll(this, s);
            }

            // The health report (no group alone decides: all groups count):
            updateHealth();

            // The one-shot read group has no observer and stops here.
            if (observer == null) {
                return;
            }
            if (!changed.isEmpty()) {
                // All changes of one cycle go out as one immutable batch; a cycle without changes
                // sends nothing.
                observer.values(List.copyOf(changed));
            }
            // Health changes are reported to the observer; the detailed status is available via status().
            ConnectorProvider.Health h = enabled(s) && connected()
                    ? (anyBad ? ConnectorProvider.Health.DEGRADED : ConnectorProvider.Health.CONNECTED)
                    : ConnectorProvider.Health.DISCONNECTED;
            // h is computed like updateHealth but from this group's failures only; reported starts
            // null, so the first cycle always reports a health.
            if (h != reported) {
                reported = h;
                observer.health(h);
            }
        }

        /** Applies one status to all valid watches (e.g. device disconnected / disabled). */
        public void emitAll(DriverStatus status) {
            // Entries with parse errors are skipped; they already got their invalid-address
            // verdict in this cycle.
            for (Entry e : entries.values()) {
                if (e.parsed != null) {
                    emit(e, null, status);
                }
            }
        }

        /** Receives a point: only changes (value, quality, source time) come to the observer. */
        public void emit(Entry e, TypedValue value, DriverStatus status) {
            emit(e, value, status, null);
        }

        /**
         * Like {@link #emit(Entry, TypedValue, DriverStatus)} with the device's OWN timestamp, kept on
         * good readings only.
         */
        public void emit(Entry e, TypedValue value, DriverStatus status, Instant sourceTime) {
            // The failure is counted even when the result below turns out unchanged, so health
            // sees every failing point of the cycle.
            boolean good = status.ok();
            if (!good) {
                anyBad = true;
                badCount++;
                if (firstBad == null) {
                    firstBad = e.address.id()
                            + (status.diagnostic() == null ? "" : " (" + status.diagnostic() + ")");
                }
            }
            // A failed read repeats the last good value, or a MISSING value if the point never
            // read well, with the failing quality attached.
            TypedValue v = good ? value
                    : (e.last != null ? e.last : new TypedValue(TypedValue.Kind.MISSING, null));
            Quality q = Quality.of(status.readQuality(), status.diagnostic(), status.providerStatus());

            ConnectorProvider.ReadResult previous = e.lastResult;
            // Example: a point reads 42 good, then fails: 42 repeats but the quality differs, so
            // one STALE result goes out; the next identical failure is suppressed.
            if (previous != null
                    && previous.sample().value().equals(v)
                    && previous.sample().quality().equals(q)
                    && Objects.equals(previous.sample().sourceTime(),
                            good ? sourceTime : null)) {
                return; // unchanged — no event
            }
            if (good) {
                e.last = v; // only good values become the fallback
            }
            // Source time is kept only for good readings; the receive time is now, the origin
            // pairs this instance's epoch with the next sequence number, and the settings revision
            // travels as its hex form.
            Sample sample = new Sample(e.address.signalId(), v, q, good ? sourceTime : null, Instant.now(),
                    new Sample.Origin(resourceId, epoch, BigInteger.valueOf(sequence.getAndIncrement())),
                    revision.hex());
            // Good readings are FRESH, failed ones STALE.
            ConnectorProvider.ReadResult r = new ConnectorProvider.ReadResult(e.address, sample,
                    good ? ConnectorProvider.Freshness.FRESH : ConnectorProvider.Freshness.STALE, null);
            // Stored before batching, so the next emit compares against what was actually
            // delivered.
            e.lastResult = r;
            changed.add(r);
        }

    }
}
