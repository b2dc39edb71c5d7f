/*
 * Keeps one shared provider subscription per signal for all HTTP sinks and pushes value changes to
 * them. subscribe sorts new signals by owning provider into groups of at most GROUP_SIZE and opens
 * each group with a snapshot subscription on a pooled provider session. Later events arrive
 * through an attached listener or, when attach is unsupported, a polling thread. Failures, resync
 * requests and backend generation changes all funnel into resyncGroup, which detaches and reopens
 * the group under the subscriptions lock and delivers only what changed. Each group's delivery
 * counter is bumped on detach, so listeners, pollers and retries left over from an earlier open
 * stop acting.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.SignalAccess;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Cancellation;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Server-owned HTTP realtime subscriptions. Browsers subscribe to signals, not
 * providers; the host owns provider subscriptions and cursors, shares them across
 * sinks, and emits only changed signals.
 */
final class LiveValueHub implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(LiveValueHub.class.getName());

    /**
     * Largest number of signals per group, and also the event limit of each poll call.
     */
    static final int GROUP_SIZE = 256;
    /**
     * Capacity passed to every snapshotSubscribe call.
     */
    static final int CAPACITY = 4096;

    /**
     * Pause between poll calls when the provider cannot attach a listener.
     */
    private static final Duration POLL = Duration.ofMillis(100);
    /**
     * Delay before reopening a group whose open or attach failed.
     */
    private static final Duration RETRY = Duration.ofSeconds(1);

    /**
     * discontinuous is true only when a resync found an epoch change or a new withdrawal somewhere
     * in the group, so the receiver should not treat the value as continuing the previous one.
     */
    interface Sink {
        void deliver(UUID signal, ObjectNode value, boolean discontinuous);
    }

    /** Backend surface the hub depends on. */
    interface Source {
        Clock clock();

        /**
         * Counter polled by the watchdog; any change triggers a resync of every group.
         */
        long generation();

        /**
         * Signals absent from the returned map get no entry and are answered NOT_FOUND by
         * subscribe.
         */
        Map<UUID, UUID> providersOf(Collection<UUID> signals);

        Invocation invocation(Instant deadline, Cancellation cancellation);

        Channel open(Invocation invocation, UUID provider);

        void close();
    }

    /**
     * One provider session shared by up to 60 groups; every call on it is made while holding its
     * calls lock, so groups sharing a session never call it concurrently.
     */
    abstract static class Channel {
        private final ReentrantLock calls = new ReentrantLock();

        abstract SignalProvider.Snapshot snapshotSubscribe(
                Invocation invocation, List<SignalProvider.SignalId> ids, int capacity);

        abstract AutoCloseable attach(
                Invocation invocation, UUID subscription, SignalProvider.Cursor after,
                SignalProvider.Listener listener);

        abstract SignalProvider.Batch poll(
                Invocation invocation, UUID subscription, SignalProvider.Cursor after, int limit);

        abstract void unsubscribe(UUID subscription);

        abstract void close();
    }

    /**
     * On resync, UNCHANGED emits nothing, CHANGED emits that one signal, and DISCONTINUOUS makes
     * the whole group re-emit with the discontinuous flag.
     */
    enum Change { UNCHANGED, CHANGED, DISCONTINUOUS }

    /**
     * Per-signal state shared by all its sinks. latest is volatile because subscribe reads it
     * while provider threads write it; epoch and withdrawn are read and written inside
     * synchronized(entry).
     */
    private static final class Entry {
        final UUID signal;
        final Set<Sink> sinks = new CopyOnWriteArraySet<>();
        volatile ObjectNode latest;
        UUID epoch;
        boolean withdrawn;
        Group group;

        Entry(UUID signal) { this.signal = signal; }
    }

    /**
     * Pool of open sessions for one provider; load counts how many opened groups currently hold
     * each session.
     */
    private static final class Provider {
        final UUID id;
        final List<Channel> sessions = new ArrayList<>();
        final Map<Channel, Integer> load = new HashMap<>();

        Provider(UUID id) { this.id = id; }
    }

    /**
     * Signals of one provider sharing a single provider subscription. live counts entries still
     * pointing at this group, and the group closes at zero. access, subscription and attachment
     * are set only while the group is open, and delivery identifies the current open so stale
     * callbacks can be told apart.
     */
    private static final class Group {
        final Provider provider;
        final List<UUID> signals;
        int live;
        Channel access;
        UUID subscription;
        volatile SignalProvider.Cursor cursor;
        AutoCloseable attachment;
        Thread poller;
        volatile long delivery;
        volatile boolean closed;

        Group(Provider provider, List<UUID> signals) {
            this.provider = provider;
            this.signals = List.copyOf(signals);
            this.live = signals.size();
        }
    }

    /**
     * Guards entry membership, providers, sessions and every open, detach and close; it is
     * reentrant because resyncGroup(group, delivery) calls resyncGroup(group) while already
     * holding it.
     */
    private final ReentrantLock subscriptions = new ReentrantLock();
    private final Source source;
    private final Clock clock;
    /**
     * Concurrent because provider callbacks and polling threads look up entries without the
     * subscriptions lock.
     */
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Only read or changed under the subscriptions lock.
     */
    private final Map<UUID, Provider> providers = new HashMap<>();
    private volatile boolean closed;
    private final Thread watchdog;

    LiveValueHub(WebBackend backend) {
        this(of(backend));
    }

    LiveValueHub(Source source) {
        this.source = source;
        this.clock = source.clock();
        // The watchdog starts at once and stops when close interrupts it or sets closed.
        this.watchdog = Thread.ofVirtual().name("scadaops-live-generation").start(this::watchGeneration);
    }

    static Source of(WebBackend backend) {
        // One host service session with signal read scope backs every invocation the hub makes;
        // Source.close closes it.
        var session = backend.hostServiceSession("live-values", java.util.Set.of("signals.read"));
        return new Source() {
            @Override public Clock clock() { return backend.clock(); }
            @Override public long generation() { return backend.coordinator().generation(); }
            @Override public Map<UUID, UUID> providersOf(Collection<UUID> signals) {
                return backend.providersOf(signals);
            }
            @Override public Invocation invocation(Instant deadline, Cancellation cancellation) {
                // Each call binds the session with a fresh random UUID and the given deadline and
                // cancellation.
                return session.bind(UUID.randomUUID(), deadline, cancellation).invocation();
            }
            @Override public Channel open(Invocation invocation, UUID provider) {
                return LiveValueHub.channel(backend.openSignals(invocation, provider));
            }
            @Override public void close() { session.close(); }
        };
    }

    /**
     * Adapts a SignalAccess to Channel by plain delegation.
     */
    private static Channel channel(SignalAccess access) {
        return new Channel() {
            @Override public SignalProvider.Snapshot snapshotSubscribe(
                    Invocation invocation, List<SignalProvider.SignalId> ids, int capacity) {
                return access.snapshotSubscribe(invocation, ids, capacity);
            }
            @Override public AutoCloseable attach(
                    Invocation invocation, UUID subscription, SignalProvider.Cursor after,
                    SignalProvider.Listener listener) {
                return access.attach(invocation, subscription, after, listener);
            }
            @Override public SignalProvider.Batch poll(
                    Invocation invocation, UUID subscription, SignalProvider.Cursor after, int limit) {
                return access.poll(invocation, subscription, after, limit);
            }
            @Override public void unsubscribe(UUID subscription) { access.unsubscribe(subscription); }
            @Override public void close() { access.close(); }
        };
    }

    /**
     * Checks the backend generation every 250 ms. When it has moved, every group that still owns
     * an entry is reopened once, even if the generation changed several times between checks.
     */
    private void watchGeneration() {
        var seen = source.generation();
        while (!closed) {
            try { Thread.sleep(250); } catch (InterruptedException ex) { return; }
            var now = source.generation();
            if (now == seen) continue;
            seen = now;
            Set<Group> groups = new HashSet<>();
            // Collected into a set because one group is reached from each of its up to 256
            // entries.
            for (var entry : entries.values()) if (entry.group != null) groups.add(entry.group);
            for (var group : groups) resyncGroup(group);
        }
    }

    /**
     * Every provider call gets a 30 second deadline and is cancelled once the hub is closed.
     */
    private Invocation invocation() {
        return source.invocation(clock.instant().plusSeconds(30), () -> closed);
    }

    int signalCount() {
        subscriptions.lock();
        try { return entries.size(); } finally { subscriptions.unlock(); }
    }

    /**
     * Returns one initial value per requested signal, in request order and including duplicates:
     * the latest known value, UNAVAILABLE if none yet, or NOT_FOUND when no provider owns it. The
     * sink is registered under the same lock that delivery-starting opens run under, so it cannot
     * miss a resync delivery that follows.
     */
    List<ObjectNode> subscribe(List<UUID> signals, Sink sink) {
        subscriptions.lock();
        try {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Live values stopped");
            // Provider IO runs under the subscription lock, so a signal is never
            // subscribed twice.
            Map<UUID, List<UUID>> missing = new LinkedHashMap<>();
            List<UUID> fresh = new ArrayList<>();
            // Duplicates are collapsed here so a repeated signal creates only one entry.
            for (var signal : new LinkedHashSet<>(signals)) {
                if (!entries.containsKey(signal)) fresh.add(signal);
            }
            // Skips the provider lookup when every requested signal already has an entry.
            var owners = fresh.isEmpty() ? Map.<UUID, UUID>of() : source.providersOf(fresh);
            for (var signal : fresh) {
                var providerId = owners.get(signal);
                // Signals without a provider get no entry and are answered NOT_FOUND below.
                if (providerId != null) missing.computeIfAbsent(providerId, k -> new ArrayList<>()).add(signal);
            }
            for (var request : missing.entrySet()) {
                var provider = providers.computeIfAbsent(request.getKey(), Provider::new);
                var batch = request.getValue();
                // Example: 600 new signals of one provider become groups of 256, 256 and 88, each
                // opened separately.
                for (var from = 0; from < batch.size(); from += GROUP_SIZE) {
                    var chunk = batch.subList(from, Math.min(batch.size(), from + GROUP_SIZE));
                    var group = new Group(provider, chunk);
                    for (var signal : chunk) {
                        var entry = new Entry(signal);
                        entry.group = group;
                        // Entries are registered before open because resnapshot only records
                        // values for entries that point at the group.
                        entries.put(signal, entry);
                    }
                    // A first open delivers nothing to sinks; it only fills latest, which the loop
                    // below returns.
                    open(group, false);
                }
            }
            List<ObjectNode> initial = new ArrayList<>();
            for (var signal : signals) {
                var entry = entries.get(signal);
                if (entry == null) {
                    initial.add(WireJson.unavailable(signal, Failure.Code.NOT_FOUND, clock.instant()));
                    continue;
                }
                entry.sinks.add(sink);
                initial.add(entry.latest == null
                        ? WireJson.unavailable(signal, Failure.Code.UNAVAILABLE, clock.instant())
                        : entry.latest);
            }
            return initial;
        } finally { subscriptions.unlock(); }
    }

    /**
     * An entry is discarded only when its last sink leaves, and a group is closed when its last
     * entry goes. Signals this sink was not subscribed to are skipped.
     */
    void unsubscribe(Collection<UUID> signals, Sink sink) {
        subscriptions.lock();
        try {
            for (var signal : signals) {
                var entry = entries.get(signal);
                if (entry == null || !entry.sinks.remove(sink) || !entry.sinks.isEmpty()) continue;
                entries.remove(signal);
                var group = entry.group;
                // Signals whose entries are gone stay in group.signals but are filtered out by
                // resnapshot and publish.
                if (group != null && --group.live == 0) closeGroup(group);
            }
        } finally { subscriptions.unlock(); }
    }

    /**
     * Picks a session, takes a snapshot subscription, records the snapshot values and starts
     * delivery from the snapshot cursor. reopen is true when called from a resync, so changes
     * reach sinks. On failure every signal is marked with the error code and a retry is scheduled.
     * Callers hold the subscriptions lock.
     */
    private void open(Group group, boolean reopen) {
        if (group.closed || closed) return;
        Channel access = null;
        try {
            var invocation = invocation();
            access = session(group.provider, invocation);
            var ids = group.signals.stream()
                    .map(signal -> new SignalProvider.SignalId(group.provider.id, signal)).toList();
            access.calls.lock();
            SignalProvider.Snapshot snapshot;
            try { snapshot = access.snapshotSubscribe(invocation, ids, CAPACITY); }
            finally { access.calls.unlock(); }
            group.access = access;
            group.subscription = snapshot.subscription();
            group.cursor = snapshot.cursor();
            // Load is counted only after the snapshot succeeds, so a failed attempt leaves the
            // session's count unchanged.
            group.provider.load.merge(access, 1, Integer::sum);
            List<Observation> observed = new ArrayList<>();
            for (var value : snapshot.values()) observed.add(Observation.of(value, clock.instant()));
            resnapshot(group, observed, reopen);
            startDelivery(group, invocation);
        } catch (Failure ex) {
            // An UNAVAILABLE failure also discards the session, so the retry picks another pooled
            // session or opens a new one.
            if (access != null && ex.code() == Failure.Code.UNAVAILABLE) dropSession(group.provider, access);
            LOG.log(System.Logger.Level.DEBUG,
                    "Live value subscription unavailable; retrying: provider=" + group.provider.id, ex);
            // Keep the subscriptions and mark every signal of the group unavailable
            // until the retry succeeds.
            List<Observation> observed = new ArrayList<>();
            // NOT_FOUND marks the signal withdrawn, which on reopen classifies as DISCONTINUOUS
            // unless it was already withdrawn.
            for (var signal : group.signals) observed.add(new Observation(signal,
                    WireJson.unavailable(signal, ex.code(), clock.instant()), null,
                    ex.code() == Failure.Code.NOT_FOUND));
            resnapshot(group, observed, reopen);
            retryLater(group);
        }
    }

    /**
     * One reading reduced to what classify and record need: the wire value, the origin epoch when
     * a sample exists, and the withdrawn flag.
     */
    record Observation(UUID signal, ObjectNode value, UUID epoch, boolean withdrawn) {
        static Observation of(SignalProvider.ReadResult result, Instant now) {
            var sample = result.sample();
            return new Observation(result.id().signalId(), WireJson.signalValue(result, now),
                    sample == null ? null : sample.origin().epoch(), LiveValueHub.withdrawn(result));
        }
    }

    /** A removed/missing signal is an authoritative lifecycle edge, not ambient stale data. */
    static boolean withdrawn(SignalProvider.ReadResult result) {
        // Without a sample, only a NOT_FOUND error counts as withdrawn; other errors are ordinary
        // unavailability.
        if (result.sample() == null) return result.error() == Failure.Code.NOT_FOUND;
        return result.sample().quality().normalized() == QualityCode.BAD_REFERENCE_NOT_FOUND;
    }

    /** Identical readings emit nothing; any semantic/lifecycle change emits once. */
    static Change classify(ObjectNode previous, UUID previousEpoch, boolean previousWithdrawn,
                           ObjectNode value, UUID epoch, boolean withdrawn) {
        // Do not infer a lifecycle boundary from an epoch merely disappearing.
        if (previousEpoch != null && epoch != null && !previousEpoch.equals(epoch))
            return Change.DISCONTINUOUS;
        // Becoming withdrawn is an edge; staying withdrawn falls through to the field comparison.
        if (withdrawn && !previousWithdrawn) return Change.DISCONTINUOUS;
        // With no earlier value, any reading counts as a change.
        if (previous == null) return Change.CHANGED;
        // Only type, value and quality count: a reading with the same three fields and any other
        // field changed gives UNCHANGED.
        for (var field : List.of("type", "value", "quality")) if (
                !Objects.equals(previous.get(field), value.get(field))) return Change.CHANGED;
        return Change.UNCHANGED;
    }

    /**
     * Records fresh readings for the entries the group still owns and, on reopen, delivers them.
     * If any entry is DISCONTINUOUS, every owned entry is delivered with the flag set so sinks
     * re-baseline the whole group; otherwise only CHANGED entries go out.
     */
    private void resnapshot(Group group, List<Observation> observed, boolean reopen) {
        List<Entry> owned = new ArrayList<>();
        List<Observation> values = new ArrayList<>();
        for (var value : observed) {
            var entry = entries.get(value.signal());
            // Skips entries removed since the group was built or re-created in another group.
            if (entry != null && entry.group == group) {
                owned.add(entry);
                values.add(value);
            }
        }
        List<Change> changes = new ArrayList<>();
        var discontinuous = false;
        for (var index = 0; index < owned.size(); index++) {
            var entry = owned.get(index);
            var observation = values.get(index);
            var change = Change.UNCHANGED;
            // classify and record run under the entry's monitor so a concurrent publish cannot
            // store a value between the comparison and the write.
            synchronized (entry) {
                change = classify(entry.latest, entry.epoch, entry.withdrawn,
                        observation.value(), observation.epoch(), observation.withdrawn());
                record(entry, observation);
            }
            changes.add(change);
            discontinuous |= change == Change.DISCONTINUOUS;
        }
        // On a first open the values are only stored, because subscribe returns them itself.
        if (!reopen) return;
        for (var index = 0; index < owned.size(); index++) {
            if (!discontinuous && changes.get(index) == Change.UNCHANGED) continue;
            var entry = owned.get(index);
            var value = values.get(index).value();
            for (var sink : entry.sinks) sink.deliver(entry.signal, value, discontinuous);
        }
    }

    /**
     * A reading without an epoch keeps the previous one, matching classify's rule that a vanished
     * epoch is not a boundary.
     */
    private static void record(Entry entry, Observation observation) {
        entry.latest = observation.value();
        if (observation.epoch() != null) entry.epoch = observation.epoch();
        entry.withdrawn = observation.withdrawn();
    }

    /**
     * Reuses the first pooled session holding fewer than 60 groups, else opens a new one. Example:
     * with session A at 60 groups, the 61st group opens session B. A new session joins the pool
     * before it carries load, so a failed snapshot leaves it pooled at zero.
     */
    private Channel session(Provider provider, Invocation invocation) {
        for (var access : provider.sessions)
            if (provider.load.getOrDefault(access, 0) < 60) return access;
        var access = source.open(invocation, provider.id);
        provider.sessions.add(access);
        return access;
    }

    /**
     * Each start bumps delivery and captures it; a listener or poller from an older start sees a
     * different number and ignores its events.
     */
    private void startDelivery(Group group, Invocation invocation) {
        var delivery = ++group.delivery;
        SignalProvider.Listener listener = new SignalProvider.Listener() {
            @Override public void batch(SignalProvider.Batch batch) {
                if (group.closed || group.delivery != delivery) return;
                group.cursor = batch.cursor();
                for (var result : batch.events()) publish(group, result, delivery);
            }

            @Override public void resync(SignalProvider.Cursor ignored) {
                if (group.closed || group.delivery != delivery) return;
                // Resync runs off the provider's callback thread.
                Thread.ofVirtual().start(() -> resyncGroup(group, delivery));
            }
        };
        try {
            var access = group.access;
            access.calls.lock();
            try { group.attachment = access.attach(invocation, group.subscription, group.cursor, listener); }
            finally { access.calls.unlock(); }
        } catch (Failure ex) {
            // Any failure other than UNSUPPORTED retries the whole open later; UNSUPPORTED falls
            // back to polling from the snapshot cursor.
            if (ex.code() != Failure.Code.UNSUPPORTED) { retryLater(group); return; }
            group.poller = Thread.ofVirtual().name("scadaops-live-poll").start(() -> poll(group, delivery));
        }
    }

    /**
     * Each round polls up to GROUP_SIZE events after the current cursor. A failed poll or a
     * RESYNC_REQUIRED batch hands the group to resyncGroup and ends this thread, since the resync
     * starts a new delivery.
     */
    private void poll(Group group, long delivery) {
        while (!group.closed && !closed && group.delivery == delivery) {
            try { Thread.sleep(POLL); } catch (InterruptedException ex) { return; }
            SignalProvider.Batch batch;
            try {
                var access = group.access;
                // access is null once the group has been detached.
                if (access == null) return;
                var invocation = invocation();
                access.calls.lock();
                try { batch = access.poll(invocation, group.subscription, group.cursor, GROUP_SIZE); }
                finally { access.calls.unlock(); }
            } catch (Failure ex) {
                if (group.closed) return;
                resyncGroup(group, delivery);
                return;
            }
            if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                resyncGroup(group, delivery);
                return;
            }
            group.cursor = batch.cursor();
            for (var result : batch.events()) publish(group, result, delivery);
        }
    }

    /**
     * Live events bypass classify: every event of the current delivery is stored and delivered to
     * each sink, never flagged discontinuous.
     */
    private void publish(Group group, SignalProvider.ReadResult result, long delivery) {
        var entry = entries.get(result.id().signalId());
        if (entry == null || entry.group != group) return;
        var observation = Observation.of(result, clock.instant());
        synchronized (entry) {
            if (group.delivery != delivery) return;
            record(entry, observation);
            for (var sink : entry.sinks) sink.deliver(entry.signal, observation.value(), false);
        }
    }

    /**
     * Drops the request when delivery has moved on, so a late retry or resync from an earlier open
     * cannot reopen the group twice.
     */
    private void resyncGroup(Group group, long delivery) {
        subscriptions.lock();
        try {
            // Only the current delivery generation owns session recovery.
            if (group.delivery != delivery) return;
            resyncGroup(group);
        } finally { subscriptions.unlock(); }
    }

    /**
     * Reopens with reopen set, so sinks receive what changed across the gap.
     */
    private void resyncGroup(Group group) {
        subscriptions.lock();
        try { if (group.closed || closed) return; detach(group, true); open(group, true); }
        finally { subscriptions.unlock(); }
    }

    /**
     * Captures delivery now, so the retry is dropped if the group was reopened or closed in the
     * meantime.
     */
    private void retryLater(Group group) {
        var delivery = group.delivery;
        Thread.ofVirtual().start(() -> {
            try { Thread.sleep(RETRY); } catch (InterruptedException ex) { return; }
            resyncGroup(group, delivery);
        });
    }

    /**
     * Bumps delivery first so in-flight callbacks stop, then stops the poller, closes the
     * attachment and unsubscribes. An unsubscribe error drops the session only during a resync;
     * the group's load on the session is released either way.
     */
    private void detach(Group group, boolean dropFailedSession) {
        group.delivery++;
        // The poller may be the very thread running this resync; it must not interrupt itself and
        // exits after resyncGroup returns.
        if (group.poller != null && group.poller != Thread.currentThread()) group.poller.interrupt();
        group.poller = null;
        if (group.attachment != null) {
            try { group.attachment.close(); } catch (Exception ignored) {}
        }
        group.attachment = null;
        var access = group.access;
        if (access != null) {
            try {
                access.calls.lock();
                try { access.unsubscribe(group.subscription); }
                finally { access.calls.unlock(); }
            } catch (RuntimeException ex) {
                if (dropFailedSession) dropSession(group.provider, access);
            }
            // Removes the key at zero, so an empty provider.load means no group holds any session.
            group.provider.load.computeIfPresent(access, (k, v) -> v <= 1 ? null : v - 1);
        }
        group.access = null;
        group.subscription = null;
    }

    /**
     * Close errors are ignored because the session is already out of the pool.
     */
    private void dropSession(Provider provider, Channel access) {
        provider.sessions.remove(access);
        provider.load.remove(access);
        try {
            access.calls.lock();
            try { access.close(); } finally { access.calls.unlock(); }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Marks the group closed before detaching so no callback reopens it. Once no group of the
     * provider holds a session, all its sessions are closed and the provider is forgotten.
     */
    private void closeGroup(Group group) {
        group.closed = true;
        detach(group, false);
        var provider = group.provider;
        if (provider.load.isEmpty()) {
            for (var access : List.copyOf(provider.sessions)) dropSession(provider, access);
            providers.remove(provider.id);
        }
    }

    /**
     * Sets closed first so open, resync and the watchdog stop; then closes every group, closes any
     * sessions still pooled including idle ones, and closes the source last. Later subscribe calls
     * fail with UNAVAILABLE.
     */
    @Override public void close() {
        subscriptions.lock();
        try {
            closed = true;
            watchdog.interrupt();
            Set<Group> groups = new HashSet<>();
            for (var entry : entries.values()) if (entry.group != null) groups.add(entry.group);
            groups.forEach(this::closeGroup);
            entries.clear();
            for (Provider provider : providers.values())
                for (var access : List.copyOf(provider.sessions)) dropSession(provider, access);
            providers.clear();
            source.close();
        } finally { subscriptions.unlock(); }
    }
}
