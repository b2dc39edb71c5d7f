/*
 * Polls a resource store's change feed on one virtual thread and fans each entry out to per-watch
 * queues. Each watch's own virtual thread first delivers a snapshot of its type, then replays its
 * queued entries in sequence order. The poller advances a shared cursor and, after any progress,
 * enqueues a marker so that watches with no matching entries still move their position forward.
 * Each callback runs on a fresh virtual thread bounded by a timeout: a timeout fails the whole
 * watch, while a thrown exception fails only that resource. The per-resource outcomes feed
 * runtimeStatus, which compares each watch's position with a caller-supplied head sequence.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/** In-order resource delivery from the store's change feed. */
public final class LiveResourceDispatcher implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(LiveResourceDispatcher.class.getName());

    /**
     * APPLIED and FAILED are recorded per resource after a callback; PENDING is only reported by
     * status, when a watch has no state for the resource or has not yet reached the requested head
     * sequence.
     */
    public enum Delivery { APPLIED, PENDING, FAILED }

    public record RuntimeStatus(String moduleId, Delivery state, Digest revision, String error, Instant updatedAt) {}

    private final ResourceStore store;
    private final Clock clock;
    private final Duration pollInterval;
    private final Duration callbackTimeout;
    /**
     * Copy-on-write lets the poller and runtimeStatus iterate without locking while watches are
     * added or removed on other threads; a removal during iteration does not disturb the current
     * pass.
     */
    private final CopyOnWriteArrayList<Watch> watches = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits; each wake() adds one and cuts the poller's wait short, and surplus
     * permits are drained so that a burst of wakes yields a single early poll.
     */
    private final Semaphore wake = new Semaphore(0);
    private final Thread poller;
    private volatile boolean closed;
    /**
     * Highest feed sequence the poller has fanned out; only the poller thread writes it, and
     * volatile lets position() read it from other threads.
     */
    private volatile long cursor;

    public LiveResourceDispatcher(
            ResourceStore store, Duration pollInterval, Duration callbackTimeout, Clock clock) {
        this.store = Objects.requireNonNull(store);
        this.pollInterval = Objects.requireNonNull(pollInterval);
        this.callbackTimeout = Objects.requireNonNull(callbackTimeout);
        this.clock = Objects.requireNonNull(clock);
        // A zero poll interval is rejected because tryAcquire would return at once and the loop
        // would poll continuously; a zero callback timeout is accepted.
        if (pollInterval.isNegative() || pollInterval.isZero() || callbackTimeout.isNegative()) {
            throw new IllegalArgumentException("Positive intervals required");
        }
        // Starting at the current feed head means entries from before construction are never
        // offered; watches see that state only through their snapshot.
        cursor = store.feedHead();
        poller = Thread.ofVirtual().name("scadaops-live-resources").start(this::poll);
    }

    public void wake() { wake.release(); }

    public long position() { return cursor; }

    public AutoCloseable watch(String moduleId, ClassLoader loader, NamespacedId type,
            ResourceWatcher watcher, BooleanSupplier live) {
        // New watches are rejected once close has begun; a null live supplier is treated as always
        // running.
        if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Live resource dispatcher closed");
        Watch watch = new Watch(Objects.requireNonNull(moduleId), loader, Objects.requireNonNull(type),
                Objects.requireNonNull(watcher), live == null ? () -> true : live);
        // The watch is registered before its worker starts, so entries queue while the snapshot is
        // taken; run later skips any entry at or below the snapshot's sequence.
        watches.add(watch);
        watch.start();
        // The returned handle closes only this watch and leaves the dispatcher running.
        return watch::close;
    }

    /** Delivery state of a resource for each watch of the given type, ordered by module. */
    public List<RuntimeStatus> runtimeStatus(UUID resourceId, NamespacedId type, long headSequence) {
        List<RuntimeStatus> result = new ArrayList<>();
        for (Watch watch : watches) {
            if (!watch.type.equals(type)) continue;
            result.add(watch.status(resourceId, headSequence));
        }
        result.sort(Comparator.comparing(RuntimeStatus::moduleId));
        return List.copyOf(result);
    }

    public int watchCount() { return watches.size(); }

    /**
     * Reads the feed in pages of 500, offering each entry to watches of its type and advancing
     * cursor past it, then waits for the poll interval or a wake.
     */
    private void poll() {
        while (!closed) {
            try {
                long before = cursor;
                List<ResourceStore.FeedEntry> entries;
                // A full page suggests more entries remain, so another page is read at once; for
                // example, 1,200 pending entries are read as pages of 500, 500 and 200, and the
                // short page ends the burst.
                do {
                    entries = store.changesAfter(cursor, 500);
                    for (ResourceStore.FeedEntry entry : entries) {
                        for (Watch watch : watches) {
                            if (watch.type.equals(entry.typeId())) watch.offer(entry);
                        }
                        // Cursor advances per entry, so if a later changesAfter call throws, the
                        // retry resumes after the last offered entry instead of offering entries
                        // twice.
                        cursor = entry.sequence();
                    }
                } while (entries.size() == 500 && !closed);
                // A marker is sent only when the cursor moved, letting watches whose type saw no
                // entries raise their position to the cursor so that status stops reporting
                // PENDING.
                if (cursor > before) {
                    for (Watch watch : watches) watch.passed(cursor);
                }
            } catch (RuntimeException ex) {
                // A failed read is logged, and the next attempt after one wait resumes from the
                // unchanged cursor.
                LOG.log(System.Logger.Level.WARNING, "Live resource feed read failed; retrying", ex);
            }
            try {
                if (wake.tryAcquire(pollInterval.toNanos(), java.util.concurrent.TimeUnit.NANOSECONDS)) {
                    wake.drainPermits();
                }
            } catch (InterruptedException ex) {
                // Close interrupts the poller; an interrupt without closed set just falls through
                // to another poll.
                if (closed) return;
            }
        }
    }

    @Override
    public void close() {
        // Setting closed first makes the poll loop and watch() see the shutdown before the
        // interrupt breaks the poller out of its wait.
        closed = true;
        poller.interrupt();
        // Each watch removes itself from the copy-on-write list, which does not affect this
        // iteration.
        for (Watch watch : watches) watch.close();
        // The wait is bounded to five seconds, so a poller blocked inside a store call may still
        // be running when close returns.
        try { poller.join(Duration.ofSeconds(5)); }
        catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }

    /**
     * Either a feed entry, or, with a null entry, a marker carrying the sequence the poller has
     * reached.
     */
    private record Item(ResourceStore.FeedEntry entry, long passed) {
        Item(ResourceStore.FeedEntry entry) { this(entry, entry.sequence()); }
    }

    /**
     * The last outcome recorded for one resource: its state, revision, error text and the clock
     * time.
     */
    private record ResourceState(Delivery state, Digest revision, String error, Instant at) {}

    private final class Watch {
        final String moduleId;
        final ClassLoader loader;
        final NamespacedId type;
        final ResourceWatcher watcher;
        final BooleanSupplier live;
        final LinkedBlockingQueue<Item> queue = new LinkedBlockingQueue<>();
        /**
         * Keyed by resource id; the worker writes it and status reads it from other threads.
         */
        final ConcurrentHashMap<UUID, ResourceState> states = new ConcurrentHashMap<>();
        /**
         * Stays -1 until the snapshot is recorded, so status reports PENDING for any non-negative
         * head sequence.
         */
        volatile long position = -1;
        /**
         * failed is set only by a callback timeout, and stopped by close or by an interrupted
         * delivery; either one makes offer and passed drop new items and ends the worker loop.
         */
        volatile boolean failed, stopped;
        volatile String failure;
        /**
         * Null until start runs, which is why close checks it.
         */
        Thread worker;

        Watch(String moduleId, ClassLoader loader, NamespacedId type,
                ResourceWatcher watcher, BooleanSupplier live) {
            this.moduleId = moduleId;
            this.loader = loader;
            this.type = type;
            this.watcher = watcher;
            this.live = live;
        }

        void start() {
            worker = Thread.ofVirtual().name("scadaops-watch-" + moduleId + "-" + type).start(this::run);
        }

        void offer(ResourceStore.FeedEntry entry) {
            // After a stop or failure, entries are dropped instead of queued, so the unbounded
            // queue stops growing.
            if (!stopped && !failed) queue.add(new Item(entry));
        }

        void passed(long sequence) {
            if (!stopped && !failed) queue.add(new Item(null, sequence));
        }

        void close() {
            // stopped is set before the interrupt so that pause returns false and the worker
            // cannot resume its loop.
            stopped = true;
            watches.remove(this);
            if (worker != null) worker.interrupt();
        }

        RuntimeStatus status(UUID resource, long headSequence) {
            // A failed watch reports FAILED with the timeout message for every resource, whatever
            // is stored.
            if (failed) {
                return new RuntimeStatus(moduleId, Delivery.FAILED, null, failure, clock.instant());
            }
            ResourceState state = states.get(resource);
            // Example: with position 40 and headSequence 42, a resource applied at sequence 30
            // still reports PENDING, or FAILED if its last delivery failed, keeping its recorded
            // revision and time; once position reaches 42, its stored state is returned unchanged.
            if (state == null || position < headSequence) {
                Delivery delivery = state != null && state.state() == Delivery.FAILED
                        ? Delivery.FAILED : Delivery.PENDING;
                return new RuntimeStatus(moduleId, delivery, state == null ? null : state.revision(),
                        state == null ? null : state.error(), state == null ? clock.instant() : state.at());
            }
            return new RuntimeStatus(moduleId, state.state(), state.revision(), state.error(), state.at());
        }

        private void run() {
            ResourceStore.Snapshot snapshot = null;
            // The snapshot is retried every poll interval until it succeeds or the watch stops.
            while (snapshot == null && !stopped) {
                try { snapshot = store.snapshot(type); }
                catch (RuntimeException ex) {
                    LOG.log(System.Logger.Level.WARNING, "Live resource snapshot failed; retrying: module=" + moduleId + " type=" + type, ex);
                    if (!pause()) return;
                }
            }
            if (snapshot == null) return;
            List<ResourceRevision> heads = snapshot.heads();
            // A single snapshot callback covers all heads, so its one outcome is recorded for
            // every resource in the snapshot.
            String error = deliver("snapshot", () -> watcher.snapshot(heads));
            Instant now = clock.instant();
            for (ResourceRevision head : heads) {
                states.put(head.content().resourceId(), new ResourceState(
                        error == null ? Delivery.APPLIED : Delivery.FAILED,
                        head.revision(), error, now));
            }
            // Position is set only after the states are recorded; queued entries at or below this
            // sequence are then skipped.
            position = snapshot.sequence();
            while (!stopped && !failed) {
                Item item;
                // The interrupt sent by close ends the worker here.
                try { item = queue.take(); } catch (InterruptedException ex) { return; }
                ResourceStore.FeedEntry entry = item.entry();
                if (entry == null) {
                    // Markers only raise position: at position 40, a marker of 45 moves it to 45,
                    // and a marker of 38 is ignored.
                    if (item.passed() > position) position = item.passed();
                    continue;
                }
                // Skips entries already covered by the snapshot or by an earlier item.
                if (entry.sequence() <= position) continue;
                if (entry.retired()) {
                    String outcome = deliver("retired", () -> watcher.retired(entry.id()));
                    // A successful retire removes the state, so status reports PENDING for that id
                    // afterwards; a failed retire records FAILED with the entry's revision.
                    if (outcome == null) states.remove(entry.id());
                    else states.put(entry.id(), new ResourceState(
                            Delivery.FAILED, entry.revision(), outcome, clock.instant()));
                } else {
                    ResourceRevision revision = null;
                    boolean read = false;
                    // The store read is retried until it succeeds or the watch stops, without
                    // advancing position, so the entry is never skipped over.
                    while (!read) {
                        try {
                            revision = store.revision(entry.id(), entry.revision()).orElse(null);
                            read = true;
                        } catch (RuntimeException ex) {
                            LOG.log(System.Logger.Level.WARNING, "Live resource read failed; retrying: resource=" + entry.id(), ex);
                            if (!pause()) return;
                        }
                    }
                    // When the revision no longer exists, position moves past the entry without a
                    // callback and without touching the resource's state.
                    if (revision == null) { position = entry.sequence(); continue; }
                    ResourceRevision found = revision;
                    String outcome = deliver("applied", () -> watcher.applied(found));
                    states.put(entry.id(), new ResourceState(
                            outcome == null ? Delivery.APPLIED : Delivery.FAILED,
                            entry.revision(), outcome, clock.instant()));
                }
                // Position advances even after a failed callback, so a failed resource is not
                // delivered again until a newer entry for it arrives.
                position = entry.sequence();
            }
        }

        /**
         * Returns false when the watch was stopped or interrupted during the sleep, which tells
         * run to exit.
         */
        private boolean pause() {
            try {
                Thread.sleep(pollInterval);
                return !stopped;
            } catch (InterruptedException ex) { return false; }
        }

        /**
         * Returns null when the callback completed, otherwise the error text that run records for
         * the resource.
         */
        private String deliver(String phase, Runnable callback) {
            // When the module is not live, no callback runs and the resource is marked FAILED, but
            // the watch keeps processing entries.
            if (!live.getAsBoolean()) return "Module is not running";
            // FutureTask captures anything the callback throws and rethrows it from get as an
            // ExecutionException.
            FutureTask<Void> task = new FutureTask<>(() -> { callback.run(); return null; });
            Thread thread = Thread.ofVirtual()
                    .name("scadaops-watch-callback-" + moduleId).unstarted(task);
            // The module's class loader becomes the callback thread's context loader, so code
            // resolving classes through it sees the module's classes.
            if (loader != null) thread.setContextClassLoader(loader);
            thread.start();
            try {
                task.get(callbackTimeout.toNanos(), TimeUnit.NANOSECONDS);
                return null;
            } catch (TimeoutException ex) {
                // A timeout fails the whole watch: run's loop ends after this item, and offer and
                // passed drop everything afterwards.
                failed = true;
                failure = "Watcher " + phase + " callback timed out";
                LOG.log(System.Logger.Level.ERROR,
                        "Resource watcher timed out; watch failed: module=" + moduleId
                                + " type=" + type + " phase=" + phase
                                + " timeout=" + callbackTimeout);
                // The interrupt is only a request, so a callback that ignores it keeps running on
                // its own thread.
                thread.interrupt();
                return failure;
            } catch (InterruptedException ex) {
                // Being interrupted while waiting is treated as the watch closing.
                stopped = true;
                thread.interrupt();
                return "Watch closed";
            } catch (ExecutionException ex) {
                LOG.log(System.Logger.Level.WARNING,
                        "Resource watcher failed: module=" + moduleId + " type=" + type
                                + " phase=" + phase, ex.getCause());
                // A Failure is reported by its code name, and any other exception by its simple
                // class name, such as IllegalStateException.
                return ex.getCause() instanceof Failure f
                        ? f.code().name() : ex.getCause().getClass().getSimpleName();
            }
        }
    }
}
