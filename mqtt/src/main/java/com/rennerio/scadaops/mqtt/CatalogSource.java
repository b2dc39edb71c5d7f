/*
 * Mirrors the catalog signals under the configured path into a sink, and streams their live
 * samples to it. connect opens a signal session and a catalog watch. The watch callbacks hop onto
 * the loop, where onSnapshot and onChanged update the selected map, tell the sink, and open or
 * close per-chunk bus subscriptions. Each Group takes a snapshot subscription first, then attaches
 * a streaming listener, or polls when streaming is unsupported; a resync replaces the group.
 * Failures go through problem, which schedules a single reconnect, and a per-watch epoch makes
 * callbacks from a superseded watch get dropped.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Feeds the publisher from the model catalog: the signals under the source path that the
 * source selects, keyed by signal id, with their live samples from the signal provider.
 *
 * <p>Lifetime supervision, one catalog watch per publisher:
 * <ul>
 *   <li>a snapshot replaces the whole selection; a change applies upserts, removals and
 *       type changes against the {@code selected} map;</li>
 *   <li>the watch is opened with a 24 h invocation and re-created every 12 h;</li>
 *   <li>a watch failure is a {@code problem}, not a silent stop: retry on a schedule.</li>
 * </ul>
 *
 * <p><b>Threading.</b> Everything runs on the {@link Loop}'s single thread EXCEPT
 * {@link #write}, which uses one lazily-started command worker so command round trips
 * do not block the loop.
 */
final class CatalogSource implements SignalSource {

    private static final System.Logger LOG = System.getLogger(CatalogSource.class.getName());

    /** Signals per bus subscription; one subscription never covers an unbounded set. */
    static final int GROUP = 256;

    /** Backlog capacity requested for each subscription. */
    private static final int CAPACITY = 4096;

    /** Retry schedule after a watch/session failure. */
    private static final long RETRY_MS = 5_000;

    /** Signal-bus poll fallback tick. */
    private static final long POLL_MS = 250;

    /** When a fresh watch is proactively opened before the current one expires. */
    private static final long RENEW_MS = 12L * 3_600_000;

    private final Services services;
    private final Loop loop;
    private final PublisherSettings.Source source;

    /** Facades this source needs. */
    interface Services {
        /**
         * An empty Optional means the facade is unavailable right now; connect reports that as a
         * problem and retries instead of failing.
         */
        Optional<ModelCatalog> catalog();

        Optional<SignalProvider> signals();

        Optional<SignalProvider.Provider> provider(UUID providerId);

        /** Invocation context with the given timeout. */
        Invocation invocation(Duration timeout);
    }

    /** The catalog signals currently selected, by id. */
    private final Map<UUID, SignalDescriptor> selected = new HashMap<>();

    /** One subscription + fast-path attachment (or poller) per chunk of up to {@link #GROUP}. */
    private final class Group {
        /**
         * Insertion-ordered, so a group rebuilt from these ids keeps the same signal order.
         */
        final Set<UUID> ids = new LinkedHashSet<>();
        /**
         * Set from snapshotSubscribe; closeGroup unsubscribes it only while a session is still
         * open.
         */
        UUID subscription;
        /**
         * Advanced by every streamed or polled batch and passed back to attach and poll, so
         * delivery resumes where the last batch ended.
         */
        SignalProvider.Cursor cursor;
        AutoCloseable attachment;
        Loop.Cancellable poller;
        /**
         * Set once by closeGroup; batches, poll ticks and retries already queued on the loop check
         * it and drop their work.
         */
        boolean closed;
    }

    /**
     * Every live group; emptied on teardown and on each snapshot, then refilled by subscribe.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Holds only successful lookups; cleared on every snapshot and change.
     */
    private final Map<UUID, String> typeNames = new HashMap<>();

    private SignalSource.Sink sink;
    private AutoCloseable watch;
    /**
     * Incremented on every connect; each watch listener captures its own value, so callbacks from
     * a closed or renewed watch fail the equality check and are ignored.
     */
    private long watchEpoch;

    private SignalProvider signals;
    /**
     * Non-null only from a successful open until teardown; write and open refuse to act without
     * it.
     */
    private UUID session;
    private String providerName;

    /**
     * At most one pending reconnect; problem checks this field so repeated failures do not stack
     * timers.
     */
    private Loop.Cancellable retry;
    private Loop.Cancellable renew;
    private boolean closed;

    /** Started lazily for command writes; see the class note. */
    private ExecutorService writer;

    CatalogSource(Services services, Loop loop, PublisherSettings.Source source) {
        this.services = services;
        this.loop = loop;
        this.source = source;
    }

    @Override
    public void start(Sink sink) {
        // Nothing is opened until start; the connect work is queued so it runs on the loop thread
        // like every other state change.
        this.sink = sink;
        loop.execute(this::connect);
    }

    // -------------------- read side -----------------------------------------

    @Override
    public String typeName(UUID typeId) {
        // A null type id returns null without touching the catalog.
        if (typeId == null) {
            return null;
        }
        if (typeNames.containsKey(typeId)) {
            return typeNames.get(typeId);
        }
        // Only reached on a miss; cached so repeated lookups of one type cost one
        // catalog call. Soft: a catalog hiccup leaves the row unnamed.
        String name = null;
        try {
            Optional<ModelCatalog> catalog = services.catalog();
            if (catalog.isPresent()) {
                name = catalog.get().type(invocation(), typeId)
                        .map(t -> t.summary().name())
                        .orElse(null);
            }
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG, "Type lookup failed", e);
        }
        // A null result is not cached, so a missing type or a failed lookup is tried again on the
        // next call.
        if (name != null) {
            typeNames.put(typeId, name);
        }
        return name;
    }

    @Override
    public String providerName() {
        return providerName;
    }

    // -------------------- write (command) side ------------------------------

    @Override
    public void write(List<SignalProvider.WriteRequest> writes, Consumer<List<SignalProvider.WriteResult>> done) {
        // The fields are read once, so the worker task below keeps using the provider and session
        // as they were when the batch was accepted.
        SignalProvider provider = signals;
        UUID open = session;
        // Example: before the first successful connect or after close, a batch of three requests
        // returns three REJECTED results with BAD_NOT_CONNECTED and UNAVAILABLE, synchronously on
        // the caller's thread.
        if (closed || provider == null || open == null) {
            done.accept(refused(writes, QualityCode.BAD_NOT_CONNECTED, Failure.Code.UNAVAILABLE));
            return;
        }
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "scadaops-mqtt-commands");
                // Daemon, so the command worker does not keep the process alive.
                t.setDaemon(true);
                return t;
            });
        }
        try {
            writer.execute(() -> {
                // A batch-level failure rejects every item of the batch.
                List<SignalProvider.WriteResult> results;
                try {
                    results = provider.write(invocation(), open, writes);
                } catch (Failure e) {
                    LOG.log(System.Logger.Level.WARNING, "Command write failed: " + describe(e));
                    // A Failure keeps its own code under BAD_NOT_CONNECTED; any other runtime
                    // exception becomes BAD_WRITE_REJECTED with INDETERMINATE.
                    results = refused(writes, QualityCode.BAD_NOT_CONNECTED, e.code());
                } catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.WARNING, "Command write failed", e);
                    results = refused(writes, QualityCode.BAD_WRITE_REJECTED, Failure.Code.INDETERMINATE);
                }
                List<SignalProvider.WriteResult> out = results;
                // The callback is handed back to the loop thread, so done never runs on the
                // worker.
                loop.execute(() -> done.accept(out));
            });
        } catch (RejectedExecutionException stopping) {
            // After close has shut the executor down, execute throws and the batch is refused at
            // once.
            done.accept(refused(writes, QualityCode.BAD_NOT_CONNECTED, Failure.Code.UNAVAILABLE));
        }
    }

    /**
     * One REJECTED result per request, in request order, all with the same quality and code; an
     * empty batch yields an empty list.
     */
    private static List<SignalProvider.WriteResult> refused(
            List<SignalProvider.WriteRequest> writes, QualityCode quality, Failure.Code code) {
        List<SignalProvider.WriteResult> out = new ArrayList<>(writes.size());
        for (SignalProvider.WriteRequest w : writes) {
            out.add(new SignalProvider.WriteResult(w.id(), SignalProvider.WriteStatus.REJECTED, quality, code));
        }
        return out;
    }

    // -------------------- lifecycle -----------------------------------------

    @Override
    public void close() {
        // Set before the queued teardown, so connect, onSnapshot, onChanged and open calls already
        // queued return early.
        closed = true;
        if (writer != null) {
            // Shutdown lets queued writes finish but rejects new ones, which write then refuses.
            writer.shutdown();
        }
        loop.execute(this::teardown);
    }

    private void connect() {
        if (closed) {
            return;
        }
        // Renewal calls connect again every 12 hours, so the previous watch, groups and session
        // are released before fresh ones are opened.
        teardown();
        // Cleared so that a failure in this attempt can schedule a new retry.
        retry = null;
        try {
            ModelCatalog catalog = services.catalog().orElse(null);
            SignalProvider provider = services.signals().orElse(null);
            SignalProvider.Provider definition = services.provider(source.providerId()).orElse(null);
            // Any missing facade is reported under its own message, and problem schedules another
            // attempt after RETRY_MS.
            if (catalog == null || provider == null || definition == null) {
                problem(catalog == null ? "Model catalog unavailable"
                        : provider == null ? "Tag signals unavailable" : "Tag provider not found");
                return;
            }
            // The provider name comes from the "name" field of the definition body; it is null if
            // the body cannot be parsed.
            providerName = name(definition.bodyJson());
            signals = provider;
            // The session is opened before the watch, because the first snapshot subscribes groups
            // and open needs the session.
            session = provider.open(invocation(), definition);

            // Incremented before the watch is created, so both listener methods capture this
            // attempt's epoch.
            long epoch = ++watchEpoch;
            // snapshot()/changed() arrive on the WATCH thread; hop to the loop so all
            // state below is single-threaded.
            watch = catalog.watch(services.invocation(Duration.ofHours(24)), source.providerId(), source.path(),
                    new ModelCatalog.Listener() {
                        @Override
                        public void snapshot(List<SignalDescriptor> all, long revision) {
                            loop.execute(() -> onSnapshot(epoch, all));
                        }

                        @Override
                        public void changed(List<SignalDescriptor> upserts, List<UUID> removed, long revision) {
                            loop.execute(() -> onChanged(epoch, upserts, removed));
                        }
                    });
            // A null problem clears whatever the sink showed from an earlier failure.
            sink.problem(null);
            renew = loop.schedule(this::connect, RENEW_MS);
        } catch (Failure | IllegalArgumentException e) {
            // Only Failure and IllegalArgumentException are caught here. A session opened before a
            // watch failure stays open until the retry's teardown closes it.
            problem("Model watch failed: " + describe(e));
        }
    }

    /**
     * Each close is best-effort, so one failing release does not stop the rest.
     */
    private void teardown() {
        if (renew != null) {
            renew.cancel();
        }
        renew = null;
        if (retry != null) {
            retry.cancel();
        }
        // Groups are closed before the session, because closeGroup needs the session to
        // unsubscribe.
        for (Group g : groups) {
            closeGroup(g);
        }
        groups.clear();
        if (watch != null) {
            try {
                watch.close();
            } catch (Exception ignored) {
                // Best-effort.
            }
        }
        watch = null;
        if (signals != null && session != null) {
            try {
                signals.close(session);
            } catch (RuntimeException ignored) {
                // Best-effort.
            }
        }
        session = null;
    }

    /**
     * Always reports to the sink; a retry is scheduled only while the source is open and none is
     * pending.
     */
    private void problem(String message) {
        sink.problem(message);
        if (!closed && retry == null) {
            retry = loop.schedule(() -> {
                // Cleared before connect so that a failure in this attempt can schedule the next
                // retry.
                retry = null;
                connect();
            }, RETRY_MS);
        }
    }

    private boolean selects(SignalDescriptor d) {
        String relative = Topics.relative(source.path(), d.path());
        // Only signals strictly below the source path pass: a null relative path (outside) or an
        // empty one (the path itself) is rejected before the source's own filter is applied.
        return relative != null && !relative.isEmpty() && source.selects(relative);
    }

    private void onSnapshot(long epoch, List<SignalDescriptor> all) {
        if (epoch != watchEpoch || closed) {
            return;
        }
        // A snapshot replaces everything: the selection and the name cache are rebuilt, every
        // group is closed, and the whole selection is subscribed again.
        selected.clear();
        typeNames.clear();
        for (SignalDescriptor d : all) {
            if (selects(d)) {
                selected.put(d.signalId(), d);
            }
        }
        // The sink gets an immutable copy, so later edits to selected do not change what it holds.
        sink.snapshot(Map.copyOf(selected));
        for (Group g : groups) {
            closeGroup(g);
        }
        groups.clear();
        // Example: 600 selected ids open groups of 256, 256 and 88.
        subscribe(new ArrayList<>(selected.keySet()));
    }

    private void onChanged(long epoch, List<SignalDescriptor> upserts, List<UUID> removed) {
        if (epoch != watchEpoch || closed) {
            return;
        }
        // Type lookups are cached, and a just-renamed type must not keep serving its old name.
        typeNames.clear();
        List<SignalDescriptor> changed = new ArrayList<>();
        List<UUID> left = new ArrayList<>();
        List<UUID> added = new ArrayList<>();
        Set<UUID> resubscribe = new LinkedHashSet<>();
        // An in-scope upsert always lands in changed. It counts as added when new, and is
        // resubscribed when its type differs. An out-of-scope upsert that was selected counts as
        // having left the path.
        for (SignalDescriptor d : upserts) {
            if (selects(d)) {
                SignalDescriptor old = selected.put(d.signalId(), d);
                changed.add(d);
                if (old == null) {
                    added.add(d.signalId());
                } else if (old.type() != d.type()) {
                    // A type change re-opens the signal's subscription.
                    resubscribe.add(d.signalId());
                }
            } else if (selected.remove(d.signalId()) != null) {
                left.add(d.signalId());
            }
        }
        // Removals are matched by id.
        for (UUID id : removed) {
            if (selected.remove(id) != null) {
                left.add(id);
            }
        }
        // Example: upserts A (new), B (type changed) and C (moved out of scope), plus a removal of
        // D, give changed=[A,B], left=[C,D], stop={C,D,B} and new subscriptions for [A,B].
        sink.changed(changed, left);
        Set<UUID> stop = new LinkedHashSet<>(left);
        stop.addAll(resubscribe);
        // Type-changed ids are stopped first, so their old group closes, and are then opened again
        // together with the added ids.
        unsubscribe(stop);
        added.addAll(resubscribe);
        subscribe(added);
    }

    // -------------------- bus subscriptions ---------------------------------

    private void subscribe(List<UUID> ids) {
        // Ids are split into consecutive chunks of at most GROUP, each opened at once; an empty
        // list opens nothing.
        for (int from = 0; from < ids.size(); from += GROUP) {
            Group g = new Group();
            g.ids.addAll(ids.subList(from, Math.min(ids.size(), from + GROUP)));
            groups.add(g);
            open(g);
        }
    }

    private void unsubscribe(Set<UUID> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // Iterates over a copy, because the loop removes from groups and subscribe adds to it.
        for (Group g : List.copyOf(groups)) {
            if (Collections.disjoint(g.ids, ids)) {
                continue;
            }
            closeGroup(g);
            // Survivors form new, possibly smaller groups; groups are never merged again.
            groups.remove(g);
            // Re-open the survivors; their cursor is gone with the old subscription,
            // so they start from a fresh snapshot.
            List<UUID> rest = new ArrayList<>(g.ids);
            rest.removeAll(ids);
            if (!rest.isEmpty()) {
                subscribe(rest);
            }
        }
    }

    private void open(Group g) {
        // Also guards the delayed retry below: a group closed or a session torn down in the
        // meantime is skipped.
        if (closed || g.closed || session == null) {
            return;
        }
        List<SignalProvider.SignalId> ids = new ArrayList<>();
        for (UUID id : g.ids) {
            ids.add(new SignalProvider.SignalId(source.providerId(), id));
        }
        try {
            SignalProvider.Snapshot snapshot =
                    signals.snapshotSubscribe(invocation(), session, ids, CAPACITY);
            g.subscription = snapshot.subscription();
            g.cursor = snapshot.cursor();
            // The snapshot values are delivered before attaching, and streaming resumes from the
            // snapshot's cursor, so no change falls between them.
            deliver(snapshot.values());
            attach(g);
        } catch (Failure | IllegalArgumentException e) {
            // The group stays in groups while its retry is pending, and the retry is not tracked
            // by teardown; only the closed checks stop it.
            sink.problem("Signal subscription failed: " + describe(e));
            if (g.subscription != null) {
                try {
                    signals.unsubscribe(session, g.subscription);
                } catch (RuntimeException ignored) {
                    // Best-effort.
                }
                g.subscription = null;
            }
            // The selection survives in {@code selected}: retry just this group.
            loop.schedule(() -> open(g), RETRY_MS);
        }
    }

    private void attach(Group g) {
        try {
            // Attach uses a 24-hour invocation like the watch; each callback is moved onto the
            // loop thread before it touches group state.
            g.attachment = signals.attach(services.invocation(Duration.ofHours(24)), session, g.subscription,
                    g.cursor, new SignalProvider.Listener() {
                        @Override
                        public void batch(SignalProvider.Batch batch) {
                            loop.execute(() -> {
                                if (g.closed) {
                                    return;
                                }
                                g.cursor = batch.cursor();
                                deliver(batch.events());
                            });
                        }

                        @Override
                        public void resync(SignalProvider.Cursor current) {
                            // A resync replaces the whole group with a fresh snapshot
                            // subscription.
                            loop.execute(() -> resubscribe(g));
                        }
                    });
        } catch (Failure e) {
            // Without streaming support, fall back to polling.
            if (e.code() != Failure.Code.UNSUPPORTED) {
                // Any other failure propagates to open, which reports it and retries the group
                // after RETRY_MS.
                throw e;
            }
            schedulePoll(g);
        }
    }

    private void schedulePoll(Group g) {
        // Each tick schedules the next only after it finishes, so polls never overlap; a tick on a
        // closed group returns without rescheduling.
        g.poller = loop.schedule(() -> {
            if (g.closed) {
                return;
            }
            try {
                SignalProvider.Batch batch =
                        signals.poll(invocation(), session, g.subscription, g.cursor, GROUP);
                if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                    // Polling does not continue here; the replacement group schedules its own
                    // polls.
                    resubscribe(g);
                    return;
                }
                g.cursor = batch.cursor();
                deliver(batch.events());
            } catch (Failure e) {
                // A failed poll is reported but polling continues from the same cursor.
                sink.problem("Signal poll failed: " + describe(e));
            }
            schedulePoll(g);
        }, POLL_MS);
    }

    /** Resync required: a fresh subscription is a fresh snapshot, never a silent gap. */
    private void resubscribe(Group g) {
        // Resyncs for an already replaced group are ignored.
        if (g.closed) {
            return;
        }
        closeGroup(g);
        groups.remove(g);
        // Same ids in the same order, so the replacement starts from a fresh snapshot.
        subscribe(new ArrayList<>(g.ids));
    }

    private void closeGroup(Group g) {
        // Marked first, so callbacks already queued for this group drop out.
        g.closed = true;
        if (g.poller != null) {
            g.poller.cancel();
        }
        if (g.attachment != null) {
            try {
                g.attachment.close();
            } catch (Exception ignored) {
                // Best-effort.
            }
        }
        if (g.subscription != null && session != null) {
            try {
                signals.unsubscribe(session, g.subscription);
            } catch (RuntimeException ignored) {
                // Best-effort.
            }
        }
    }

    /**
     * Results without a sample are skipped, and the sink is not called when nothing is left.
     */
    private void deliver(List<SignalProvider.ReadResult> results) {
        List<Sample> samples = new ArrayList<>(results.size());
        for (SignalProvider.ReadResult r : results) {
            if (r.sample() != null) {
                samples.add(r.sample());
            }
        }
        if (!samples.isEmpty()) {
            sink.samples(samples);
        }
    }

    // -------------------- helpers -------------------------------------------

    private Invocation invocation() {
        // Short calls get a 30-second invocation; only the watch and attachments use 24 hours.
        return services.invocation(Duration.ofSeconds(30));
    }

    private static String name(String body) {
        try {
            // A parse error, a body that is not an object, or a non-string name all yield null.
            Object name = ((Map<?, ?>) Json.parse(body)).get("name");
            return name instanceof String s ? s : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String describe(RuntimeException e) {
        // Failures are shown with their code in front of the message.
        return e instanceof Failure f ? f.code() + ": " + f.getMessage() : e.getMessage();
    }
}
