/*
 * Keeps one gateway node inside a single lease held by the RedundancyArbiter: winning the lease
 * leads to a promoted runtime, and losing it leads to a stopped one. A renewal loop calls tick,
 * which dispatches on role. standbyTick heartbeats, reads the lease and node list and tries to
 * acquire, then hands promotion to its own thread. activeTick renews, refreshes that snapshot and
 * may start failback. A watchdog thread reads the same volatile lastRenewal and fences on its own.
 * Role changes happen under one lock and only move forward, so a node never returns to STANDBY; a
 * runtime must be set before start, and close releases the lease.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Runs the failover tick of one gateway against the {@link RedundancyArbiter}.
 *
 * <p>Only a node that holds the lease may serve (see {@link #permits()}). A node that stops
 * renewing or loses its lease is fenced: its runtime is stopped.
 *
 * <p>Two threads run per node: a renewal thread that ticks once per renewal period, and a
 * watchdog that checks every 200 ms whether the fencing window has passed since the last
 * renewal. The watchdog fences on time even when the renewal loop stalls.
 *
 * <p>Promotion never holds up the tick: the runtime is built on its own thread while renewal
 * continues. The time from lease acquisition to a serving gateway is logged as {@code startMs}.
 *
 * <p>Failback is configured behaviour: an ACTIVE BACKUP with automatic failback steps down in
 * favour of a PRIMARY standby that has been ready for three consecutive ticks.
 */
public final class RedundancyNode implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(RedundancyNode.class.getName());

    /** Lease roles of this service. */
    public enum Role {
        /** Waiting for the lease. */
        STANDBY,
        /** Lease held, runtime under construction. */
        PROMOTING,
        /** The one serving gateway. */
        ACTIVE,
        /** Renewal was lost. Stopping. */
        FENCED,
        /** Stepping down, e.g. for a switchover or failback handover. */
        STOPPING
    }

    /** What the node asks of its gateway. */
    public interface Runtime {

        /**
         * Start serving under {@code epoch}. When this throws, the node steps down instead of
         * holding a lease it cannot use.
         */
        void promote(long epoch) throws Exception;

        /** Stop serving. */
        void stop(String reason);
    }

    /** Status snapshot of this node and of the arbiter's view. */
    public record Status(
            RedundancyConfig config,
            UUID nodeId,
            Role role,
            Instant since,
            String url,
            long epoch,
            RedundancyArbiter.Lease lease,
            List<RedundancyArbiter.NodeRow> nodes,
            boolean arbiterReachable) {

        /** The lease holder's row, if the lease is live and the holder is fresh. */
        public Optional<RedundancyArbiter.NodeRow> active() {
            // A live lease that names a holder is still reported as empty when that holder's row
            // is missing or stale.
            if (lease == null || !lease.live() || lease.holder() == null) {
                return Optional.empty();
            }
            return nodes.stream().filter(n -> n.id().equals(lease.holder()) && !n.stale()).findFirst();
        }
    }

    private final RedundancyConfig config;
    private final RedundancyArbiter arbiter;
    private final UUID id;
    private final String version;
    private final Supplier<String> url;
    private final Clock clock;
    private final LongSupplier nanos;
    /**
     * Compared only with differences of nanos readings, never with the clock, so wall-clock jumps
     * do not move the fencing deadline.
     */
    private final long fenceAfterNanos;
    /**
     * Guards every role transition together with its epoch, since and lastRenewal updates, and the
     * switchover check; other readers rely on the volatile fields alone.
     */
    private final Object lock = new Object();

    private volatile Runtime runtime;
    private volatile Role role = Role.STANDBY;
    private volatile Instant since;
    private volatile long epoch;
    // Monotonic time of the last successful renewal, or of the lease acquisition when none happened yet.
    private volatile long lastRenewal = Long.MIN_VALUE;
    private volatile RedundancyArbiter.Lease lastLease;
    private volatile List<RedundancyArbiter.NodeRow> lastNodes = List.of();
    private volatile boolean reachable;
    private volatile boolean closed;
    /**
     * Counts standby ticks that saw a free lease and resets on a busy one; it is touched only from
     * tick, so it is not volatile.
     */
    private int freeTicks;
    /**
     * Consecutive active ticks that saw a ready PRIMARY standby; a tick without one resets it to
     * 0.
     */
    private int primaryReadyTicks;
    /**
     * Target chosen by switchover or failback; close passes it to release only when the role is
     * STOPPING.
     */
    private volatile UUID handover;
    private Thread loop;
    private Thread watchdog;

    /** Reads the node id stored in {@code home}, creating and storing a new one when missing. */
    static UUID nodeId(Path home) throws IOException {
        // Whitespace such as a trailing newline is trimmed before parsing; content that is not a
        // UUID makes fromString throw IllegalArgumentException.
        var file = home.resolve("redundancy-node");
        if (Files.exists(file)) {
            return UUID.fromString(InstallationFiles.read(file, 64).trim());
        }
        // The new id is stored so that later runs present the same identity to the arbiter.
        var created = UUID.randomUUID();
        InstallationFiles.write(file, created.toString().getBytes(StandardCharsets.UTF_8));
        return created;
    }

    /**
     * The runtime may be null here and supplied later through runtime(Runtime), but start refuses
     * to run without one.
     */
    public RedundancyNode(
            RedundancyConfig config,
            RedundancyArbiter arbiter,
            UUID id,
            String version,
            Supplier<String> url,
            Runtime runtime,
            Clock clock,
            LongSupplier nanos) {
        if (!config.enabled()) {
            throw new IllegalArgumentException("Redundancy is not configured");
        }
        this.config = config;
        this.arbiter = Objects.requireNonNull(arbiter);
        this.id = Objects.requireNonNull(id);
        this.version = Objects.requireNonNull(version);
        this.url = Objects.requireNonNull(url);
        this.runtime = runtime;
        this.clock = Objects.requireNonNull(clock);
        this.nanos = Objects.requireNonNull(nanos);
        this.fenceAfterNanos = config.fenceAfter().toNanos();
        this.since = clock.instant();
    }

    public void runtime(Runtime value) {
        runtime = Objects.requireNonNull(value);
    }

    /** Starts the renewal and fencing threads. The node is a standby until the lease is acquired. */
    public void start() {
        if (runtime == null) {
            throw new IllegalStateException("No runtime to promote");
        }
        // Runs on the caller's thread before any thread starts, so an exception here leaves start
        // with no loop or watchdog running.
        arbiter.migrate();
        event("STARTED", "node started as standby, preferred role " + config.preferredRole());
        // Both threads are daemons; close stops them by setting closed and interrupting their
        // sleeps.
        loop = Thread.ofPlatform().daemon().name("scadaops-redundancy").start(this::run);
        watchdog = Thread.ofPlatform().daemon().name("scadaops-redundancy-fence").start(this::watch);
    }

    public RedundancyConfig config() {
        return config;
    }

    public UUID id() {
        return id;
    }

    public Role role() {
        return role;
    }

    public long epoch() {
        return epoch;
    }

    /**
     * May the gateway serve now: the lease is held and the fencing deadline has not passed.
     * Fails as soon as the machine stalled longer than the fencing window.
     */
    public boolean permits() {
        // Role is read once so both tests use the same value. With a 10 s window and lastRenewal
        // at 100 s, a call at 109.9 s permits and one at 110 s does not, even before the watchdog
        // fences.
        var current = role;
        return (current == Role.ACTIVE || current == Role.PROMOTING)
                && (nanos.getAsLong() - lastRenewal) < fenceAfterNanos;
    }

    /** {@code true} while the gateway serves. */
    public boolean active() {
        return role == Role.ACTIVE && permits();
    }

    public Status status() {
        // Fields are read one by one, so role, epoch and the last lease may come from different
        // moments; url is fetched on every call.
        return new Status(config, id, role, since, url.get(), epoch, lastLease, lastNodes, reachable);
    }

    public List<RedundancyArbiter.Event> events(int limit) {
        return arbiter.events(limit);
    }

    /** Hands the active role to the first ready standby. Returns its name. */
    public String switchover() {
        // Holding the lock keeps the ACTIVE check and the STOPPING transition together, so a
        // concurrent fence cannot slip between them. Targets come from the last refreshed node
        // list.
        synchronized (lock) {
            if (role != Role.ACTIVE) {
                throw new Failure(Failure.Code.CONFLICT, "Only the active gateway can switch over");
            }
            var target = lastNodes.stream()
                    .filter(n -> !n.id().equals(id) && !n.stale() && Role.STANDBY.name().equals(n.role()))
                    .findFirst()
                    .orElseThrow(() -> new Failure(Failure.Code.CONFLICT, "No standby gateway is ready"));
            event("SWITCHOVER", "active role handed to " + target.name());
            // Set before stepDown so close can hand the lease to this target on release.
            handover = target.id();
            stepDown("switchover to " + target.name());
            return target.name();
        }
    }

    private void run() {
        // Each pass sleeps only the rest of the interval: with a 5 s interval, a 2 s tick sleeps 3
        // s, and a tick longer than the interval loops again at once.
        var interval = Duration.ofSeconds(config.renewSeconds()).toNanos();
        while (!closed) {
            var started = nanos.getAsLong();
            try {
                tick(started);
            } catch (RuntimeException ex) {
                // The arbiter being down must never kill the loop; the watchdog fences on time.
                LOG.log(System.Logger.Level.WARNING,
                        "Redundancy tick failed: node=" + config.nodeName(), ex);
            }
            var wait = interval - (nanos.getAsLong() - started);
            if (wait > 0) {
                try {
                    Thread.sleep(Duration.ofNanos(wait));
                } catch (InterruptedException ex) {
                    // The interrupt comes from close; returning ends the loop without another
                    // tick.
                    return;
                }
            }
        }
    }

    /** One tick of the standby and active loops. */
    void tick(long started) {
        // started is taken before the arbiter calls and becomes lastRenewal on success, so time
        // spent waiting on the arbiter counts against the fence window.
        switch (role) {
            case STANDBY -> standbyTick(started);
            case PROMOTING, ACTIVE -> activeTick(started);
            default -> {
                // FENCED and STOPPING do nothing.
            }
        }
    }

    private void standbyTick(long started) {
        RedundancyArbiter.Lease lease;
        try {
            // A Failure from any of these three calls marks the arbiter unreachable and skips
            // acquisition for this tick.
            heartbeat();
            lease = arbiter.lease();
            lastLease = lease;
            lastNodes = arbiter.nodes(staleSeconds());
            reachable(true);
        } catch (Failure ex) {
            reachable(false);
            return;
        }
        // The lease also counts as free when it is still held under this node's own id, such as
        // one this id held before.
        var free = !lease.live() || id.equals(lease.holder());
        if (!free) {
            freeTicks = 0;
            return;
        }
        // BACKUP yields one tick to a live PRIMARY standby after the lease frees up,
        // unless the lease was its own or was handed over to it.
        if (config.preferredRole() == RedundancyConfig.PreferredRole.BACKUP
                && !id.equals(lease.holder())
                && !id.equals(lease.handover())
                && freeTicks++ < 1
                && primaryAlive()) {
            // freeTicks++ < 1 holds only on the first free tick after a busy one. With freeTicks 0
            // the node yields and the counter becomes 1; on the next tick the test fails and it
            // acquires.
            return;
        }
        OptionalLong acquired;
        try {
            acquired = arbiter.acquire(id, config.leaseSeconds());
        } catch (Failure ex) {
            reachable(false);
            return;
        }
        // The lease was not obtained; the tick ends and the node tries again next period.
        if (acquired.isEmpty()) {
            return;
        }
        // closed is checked under the lock so a closing node does not enter PROMOTING. Setting
        // lastRenewal to started begins the fence window at this tick.
        synchronized (lock) {
            if (closed) {
                return;
            }
            epoch = acquired.getAsLong();
            lastRenewal = started;
            role = Role.PROMOTING;
            since = clock.instant();
        }
        // Names the previous holder from the last node list, falling back to its UUID text.
        var previous = lease.holder() == null || id.equals(lease.holder())
                ? "free"
                : name(lease.holder()) + "'s expired";
        LOG.log(System.Logger.Level.WARNING, "Redundancy lease acquired: node=" + config.nodeName()
                + " epoch=" + epoch + " previous=" + previous);
        event("PROMOTED", "lease acquired (" + previous + "); starting the runtime");
        // Promotion runs on its own thread so renewal keeps ticking; the watchdog still fences if
        // renewals stop during a slow promote.
        Thread.ofPlatform().name("scadaops-redundancy-promote").start(this::promote);
    }

    private void promote() {
        var begun = nanos.getAsLong();
        try {
            // Reads the epoch written under the lock before this thread was started.
            runtime.promote(epoch);
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.ERROR,
                    "Promotion failed: node=" + config.nodeName(), ex);
            event("FENCED", "promotion failed: " + ex.getClass().getSimpleName());
            // Moves to STOPPING rather than FENCED; the tick then does nothing, so the lease
            // lapses unless close releases it.
            stepDown("promotion failed");
            return;
        }
        synchronized (lock) {
            if (role != Role.PROMOTING) {
                // Fenced while promoting: the fence's stop may have run before promote finished,
                // so the runtime that promote just started is stopped again.
                runtime.stop("fenced while promoting");
                return;
            }
            role = Role.ACTIVE;
        }
        // Covers the promote call and the lock wait: begun at 1,000,000,000 ns and ending at
        // 1,250,000,000 ns logs startMs=250.
        var millis = Duration.ofNanos(nanos.getAsLong() - begun).toMillis();
        LOG.log(System.Logger.Level.WARNING, "Gateway active: node=" + config.nodeName()
                + " epoch=" + epoch + " startMs=" + millis);
        event("ACTIVE", "runtime started in " + millis + " ms");
    }

    private void activeTick(long started) {
        boolean renewed;
        try {
            renewed = arbiter.renew(id, epoch, config.leaseSeconds());
            reachable(true);
        } catch (Failure ex) {
            reachable(false);
            // Fence once the arbiter has been unreachable for the whole fencing window.
            if (nanos.getAsLong() - lastRenewal >= fenceAfterNanos) {
                fence("the arbiter was unreachable for " + config.fenceAfter().toSeconds() + " s");
            }
            // lastRenewal is left unchanged, so the window keeps running from the last successful
            // renewal.
            return;
        }
        // False means the lease is no longer this node's under epoch, and the node fences at once.
        if (!renewed) {
            fence("the lease was taken by another node");
            return;
        }
        // Set only after a successful renew, to the tick's start time.
        lastRenewal = started;
        try {
            heartbeat();
            lastLease = arbiter.lease();
            lastNodes = arbiter.nodes(staleSeconds());
        } catch (Failure ex) {
            // A refresh failure after a good renewal only skips failback this tick; reachable
            // stays true.
            return;
        }
        failback();
    }

    private void failback() {
        // Only an ACTIVE node that prefers BACKUP with AUTOMATIC failback ever hands back; a
        // PROMOTING node waits until it is active.
        if (role != Role.ACTIVE
                || config.preferredRole() != RedundancyConfig.PreferredRole.BACKUP
                || config.failback() != RedundancyConfig.Failback.AUTOMATIC) {
            return;
        }
        var primary = lastNodes.stream()
                .filter(n -> !n.id().equals(id) && !n.stale()
                        && "PRIMARY".equals(n.preferredRole()) && Role.STANDBY.name().equals(n.role()))
                .findFirst();
        if (primary.isEmpty()) {
            primaryReadyTicks = 0;
            return;
        }
        // Require consecutive ticks of a ready primary: a restarting one must not bounce the role.
        if (++primaryReadyTicks < 3) {
            return;
        }
        event("FAILBACK", "active role returned to " + primary.get().name());
        handover = primary.get().id();
        stepDown("failback to " + primary.get().name());
    }

    private void watch() {
        while (!closed) {
            try {
                // The 200 ms sleep bounds how late the watchdog notices a passed deadline.
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
            var current = role;
            // Same test as permits, so once permits turns false, fencing follows within about one
            // watchdog period.
            if ((current == Role.ACTIVE || current == Role.PROMOTING)
                    && nanos.getAsLong() - lastRenewal >= fenceAfterNanos) {
                fence("no lease renewal within " + config.fenceAfter().toMillis() + " ms");
            }
        }
    }

    void fence(String reason) {
        synchronized (lock) {
            // Loop and watchdog can race to fence; only the first changes the role, and the second
            // returns here.
            if (role != Role.ACTIVE && role != Role.PROMOTING) {
                return;
            }
            role = Role.FENCED;
            since = clock.instant();
        }
        LOG.log(System.Logger.Level.ERROR,
                "Gateway fenced: node=" + config.nodeName() + " epoch=" + epoch + " reason=" + reason);
        // Record the event off this thread so a slow arbiter cannot delay the stop.
        Thread.ofVirtual().start(() -> event("FENCED", reason));
        // Called outside the lock on whichever thread fenced, which may be the watchdog, the loop
        // or the promote thread.
        runtime.stop("fenced: " + reason);
    }

    private void stepDown(String reason) {
        synchronized (lock) {
            // Roles never leave FENCED or STOPPING, so across fence and stepDown the runtime is
            // stopped at most once, apart from the second stop promote gives a runtime fenced
            // while it started.
            if (role == Role.FENCED || role == Role.STOPPING) {
                return;
            }
            role = Role.STOPPING;
            since = clock.instant();
        }
        LOG.log(System.Logger.Level.WARNING,
                "Gateway stepping down: node=" + config.nodeName() + " reason=" + reason);
        runtime.stop(reason);
    }

    @Override
    public void close() {
        // Set first so both loops end and a pending acquisition in standbyTick does not promote;
        // the interrupts then wake their sleeps.
        closed = true;
        if (loop != null) {
            loop.interrupt();
        }
        if (watchdog != null) {
            watchdog.interrupt();
        }
        // epoch stays 0 until an acquisition, so a node that never acquired skips release.
        if (epoch == 0) {
            return;
        }
        try {
            // Only a node that stepped down names a handover target.
            arbiter.release(id, epoch, role == Role.STOPPING ? handover : null);
            event("RELEASED", "lease released as the node stopped (" + role + ")");
        } catch (Failure ex) {
            // The lease then expires on its own.
            LOG.log(System.Logger.Level.WARNING,
                    "Redundancy lease not released: node=" + config.nodeName() + " epoch=" + epoch, ex);
        }
    }

    private int staleSeconds() {
        // Staleness threshold is three renewal periods: 15 for a 5 s renewal.
        return config.renewSeconds() * 3;
    }

    private boolean primaryAlive() {
        // Same filter as failback's search for a primary, applied to the last snapshot, which
        // standbyTick refreshed just before calling this.
        return lastNodes.stream().anyMatch(
                n -> !n.id().equals(id) && !n.stale() && "PRIMARY".equals(n.preferredRole())
                        && Role.STANDBY.name().equals(n.role()));
    }

    private String name(UUID node) {
        // A node absent from the last snapshot is named by its UUID text.
        return lastNodes.stream()
                .filter(n -> n.id().equals(node))
                .map(RedundancyArbiter.NodeRow::name)
                .findFirst()
                .orElse(node.toString());
    }

    private void heartbeat() {
        // Reports the current role, since and url on every heartbeat, so the arbiter's view
        // follows role changes within one tick.
        arbiter.heartbeat(new RedundancyArbiter.NodeRow(
                id, config.nodeName(), config.preferredRole().name(), role.name(), url.get(), version, since,
                null, false));
    }

    private void reachable(boolean value) {
        // Logs only on a change, so a long outage logs once at WARNING and recovery once at INFO.
        if (value == reachable) {
            return;
        }
        reachable = value;
        LOG.log(value ? System.Logger.Level.INFO : System.Logger.Level.WARNING,
                "Redundancy arbiter " + (value ? "reachable" : "unreachable") + ": node=" + config.nodeName());
    }

    private void event(String name, String detail) {
        try {
            // Events carry the current epoch, which is 0 before the first acquisition.
            arbiter.event(config.nodeName(), name, epoch, detail);
        } catch (Failure ex) {
            // Recording events is best effort.
            LOG.log(System.Logger.Level.DEBUG,
                    "Redundancy event not recorded: node=" + config.nodeName() + " event=" + name);
        }
    }
}
