/*
 * Drives migration groups of connections through shadow comparison, cutover, rollback and
 * rehearsal, keeping the group records in a store and rebuilding the authority registry after
 * every change. Public operations authorize first, change the in-memory group map under this
 * object's monitor, save through save() and then call refreshAuthority(), which hands every
 * connection of a group whose state does not own commands to the reference system. A ticker thread
 * calls tick() to sample comparison pairs on each group's own interval, refresh the registry and
 * audit refused writes. Refusal and alarm counters arrive from the authority through Counting
 * without locking, and live() merges them into each group before it is returned or saved.
 */
package com.rennerio.scadaops.kernel.migration.cutover;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.alarms.AlarmRouting;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The cutover state machine of migration groups: the shadow comparison against the reference
 * system, the cutover, the rollback and the rehearsal, each with its evidence, history and audit.
 */
public final class MigrationCutover implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(MigrationCutover.class.getName());

    /**
     * Operation required by every call that changes a group, and by the in-flight listing.
     */
    public static final NamespacedId CUTOVER = new NamespacedId("com.rennerio.scadaops/migration.cutover");
    /**
     * Operation required by the read-only calls: list, get, comparison and history.
     */
    public static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/service.read");

    /**
     * Resource type written into every audit record of a group, for both transitions and refused
     * writes.
     */
    public static final String RESOURCE_TYPE = "com.rennerio.scadaops.migration/cutoverGroup";

    /** The comparison oracle, stated in every comparison report. */
    public static final String ORACLE =
            "the reference signal of each pair: values of the reference system as read by this gateway";

    /**
     * Bounds on input: a trimmed name up to 128 characters, free text and each checklist item up
     * to 1024, and at most 20 checklist items.
     */
    static final int MAX_NAME = 128;
    static final int MAX_TEXT = 1024;
    static final int MAX_CHECKLIST = 20;

    /** Refused writes are audited once every this many. */
    static final int REFUSAL_AUDIT_EVERY = 100;

    /** How often the tick refreshes the authority registry. */
    static final Duration REFRESH_EVERY = Duration.ofSeconds(15);

    /** Reads the signals of a comparison in one batch. */
    @FunctionalInterface
    public interface Reader {
        /**
         * Returns readings keyed by signal id; a signal absent from the map is treated as an
         * unusable reading by reading().
         */
        Map<UUID, ComparisonStats.Reading> read(Collection<UUID> signals);
    }

    /** Tag to connection of each bound device. */
    @FunctionalInterface
    public interface Bindings {
        /**
         * Keys are tags (signals) and values are the connections they are bound to; used both to
         * find a group's signals and to route alarms of shadowed connections.
         */
        Map<UUID, UUID> deviceTags();
    }

    /** Checks that the invocation may perform the operation. */
    @FunctionalInterface
    public interface Authorizer {
        /**
         * Every public entry point calls this before taking the lock or touching any state.
         */
        void authorize(Invocation invocation, NamespacedId operation);
    }

    @FunctionalInterface
    public interface Recorder {
        /**
         * Audit sink; audit() and auditRefusal() build the details map for every record.
         */
        void record(Invocation invocation, NamespacedId operation,
                String outcome, Map<String, String> details);
    }

    /**
     * What a dispatcher confirms before a transition. The confirmations cannot be checked by
     * this gateway, so they are put into the evidence of who confirmed what and when.
     */
    public record TransitionRequest(boolean confirmed, List<String> checklist,
                                    Map<InFlight.Kind, InFlight.Resolution> resolutions,
                                    String overrideReason) {
        /**
         * Null arguments become empty collections; List.copyOf and Map.copyOf also reject null
         * items, keys and values with a NullPointerException.
         */
        public TransitionRequest {
            checklist = checklist == null ? List.of() : List.copyOf(checklist);
            resolutions = resolutions == null ? Map.of() : Map.copyOf(resolutions);
        }
    }

    /**
     * What a transition did - {@code passed} is the rehearsal's verdict, or for a cutover and
     * a rollback the one-owner check.
     */
    public record Transition(CutoverGroup group, boolean passed, ObjectNode evidence) {
    }

    /** The comparison as an operator reads it: per pair, and the tally that gates acceptance. */
    public record ComparisonReport(UUID groupId, String oracle, ComparisonConfig config,
                                   List<ComparisonStats.Report> pairs,
                                   int acceptedPairs, int openPairs,
                                   boolean accepted, Instant at) {
    }

    /**
     * Durable group records and history; every saved group goes through save() so the kept
     * counters stay current.
     */
    private final CutoverRecords.Store store;
    /**
     * The registry that gates writes; fed by refreshAuthority() and reporting back through
     * Counting.
     */
    private final CutoverAuthority authority;
    private final Reader reader;
    private final Bindings bindings;
    private final InFlight inFlight;
    private final Authorizer authorizer;
    private final Recorder recorder;
    /**
     * Supplies the invocation used for background work such as in-flight listing, discards and
     * refusal audits, as opposed to the caller's invocation.
     */
    private final Supplier<Invocation> worker;
    private final Clock clock;

    /**
     * Guarded by this object's monitor; insertion order is kept so lists and snapshots come out in
     * creation order.
     */
    private final Map<UUID, CutoverGroup> groups = new LinkedHashMap<>();
    /**
     * Refused writes per group, updated by the authority callbacks without the monitor; live()
     * copies the current value into each returned group.
     */
    private final Map<UUID, AtomicLong> refused = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> shadowAlarms = new ConcurrentHashMap<>();
    /**
     * The refused count last looked at by auditRefusals(), so a group is only revisited when its
     * count has moved.
     */
    private final Map<UUID, Long> refusalsAudited = new ConcurrentHashMap<>();
    /**
     * Comparison statistics per group, then per pair keyed by the pair's signal; lost on restart
     * and rebuilt lazily from the configuration.
     */
    private final Map<UUID, Map<UUID, ComparisonStats>> stats = new ConcurrentHashMap<>();
    /**
     * When each group was last sampled; removing an entry makes the next tick sample that group at
     * once.
     */
    private final Map<UUID, Instant> sampledAt = new ConcurrentHashMap<>();
    /**
     * Starts at the epoch so the first tick always refreshes the registry.
     */
    private volatile Instant refreshedAt = Instant.EPOCH;

    /**
     * Guarded by the monitor; non-null once started, which keeps start() idempotent.
     */
    private Thread ticker;
    private volatile boolean closed;

    public MigrationCutover(CutoverRecords.Store store, CutoverAuthority authority, Reader reader,
                            Bindings bindings, InFlight inFlight, Authorizer authorizer,
                            Recorder recorder, Supplier<Invocation> worker, Clock clock) {
        this.store = Objects.requireNonNull(store);
        this.authority = Objects.requireNonNull(authority);
        this.reader = Objects.requireNonNull(reader);
        this.bindings = Objects.requireNonNull(bindings);
        this.inFlight = Objects.requireNonNull(inFlight);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.recorder = Objects.requireNonNull(recorder);
        this.worker = Objects.requireNonNull(worker);
        this.clock = Objects.requireNonNull(clock);
        // Counting is registered before load() so refusals and alarm routes counted by the
        // authority land in the maps from the start.
        authority.counters(new Counting());
        load();
    }

    /** Loads the kept groups; if they cannot be read, none are loaded. */
    private void load() {
        List<CutoverGroup> kept;
        try {
            // A store failure leaves the service running with no groups rather than failing
            // construction.
            kept = store.groups();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Kept cutover groups could not be read", e);
            return;
        }
        synchronized (this) {
            for (CutoverGroup group : kept) {
                groups.put(group.id(), group);
                // Counters resume from the kept values, and refusalsAudited is set to the same
                // value so no refusal audit fires until the count grows after the restart.
                refused.put(group.id(), new AtomicLong(group.refusedWrites()));
                shadowAlarms.put(group.id(), new AtomicLong(group.shadowAlarms()));
                refusalsAudited.put(group.id(), group.refusedWrites());
            }
        }
        // Called outside the monitor; refreshAuthority() takes its own snapshot of the groups.
        refreshAuthority();
    }

    /** Starts the sampling ticker - idempotent, and a closed service never starts. */
    public synchronized void start(Duration every) {
        if (ticker != null || closed) {
            return;
        }
        // A virtual thread running loop(); close() stops it by interrupting it.
        ticker = Thread.ofVirtual().name("scadaops-migration-cutover").start(() -> loop(every));
    }

    /**
     * A failing tick is logged and the loop goes on; an interrupt during sleep ends the thread,
     * and closed is checked before every pass.
     */
    private void loop(Duration every) {
        while (!closed) {
            try {
                tick();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Cutover tick failed", e);
            }
            try {
                Thread.sleep(every.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * One pass: groups are sampled only when their own {@link ComparisonConfig#sampleSeconds()}
     * is due, the authority is refreshed once {@link #REFRESH_EVERY} has passed, and refused
     * writes are audited.
     */
    public void tick() {
        // One instant serves the whole pass, so every group in it is judged against the same time.
        Instant now = clock.instant();
        for (CutoverGroup group : snapshot()) {
            sampleIfDue(group, now);
        }
        // For example, with refreshedAt 10 s ago nothing is refreshed here; at 15 s or more it is,
        // on top of the refreshes done by each operation.
        if (Duration.between(refreshedAt, now).compareTo(REFRESH_EVERY) >= 0) {
            refreshAuthority();
        }
        auditRefusals();
    }

    @Override
    public void close() {
        // Set before interrupting: if the interrupt lands during tick(), the flag stays set, the
        // next Thread.sleep throws at once and the loop returns.
        closed = true;
        Thread current;
        synchronized (this) {
            current = ticker;
        }
        if (current != null) {
            current.interrupt();
        }
    }

    // --- the groups ---

    public List<CutoverGroup> list(Invocation invocation) {
        authorizer.authorize(invocation, READ);
        // live() adds the current refusal and alarm counters to each group, which the stored copy
        // may lag behind.
        return snapshot().stream().map(this::live).toList();
    }

    public CutoverGroup get(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, READ);
        return live(find(id));
    }

    public CutoverGroup create(Invocation invocation, String actor, String name, String description,
                               List<UUID> members) {
        authorizer.authorize(invocation, CUTOVER);
        CutoverGroup created;
        // Validation, the one-group-per-connection check and the insert share one lock, so two
        // concurrent creates cannot both claim a connection.
        synchronized (this) {
            String checkedName = name(name);
            List<UUID> connections = connections(members, null);
            Instant now = clock.instant();
            created = new CutoverGroup(UUID.randomUUID(), checkedName, text(description, "description"),
                    connections, AuthorityState.SHADOW, null, 0, null, 0L, 0L, actor, now, now);
            // Saved to the store before the map is changed, so a store failure leaves the
            // in-memory groups as they were.
            store.save(created);
            groups.put(created.id(), created);
            refused.put(created.id(), new AtomicLong());
            shadowAlarms.put(created.id(), new AtomicLong());
            refusalsAudited.put(created.id(), 0L);
        }
        // The new group is in SHADOW, so this refresh hands its connections to the reference
        // system.
        refreshAuthority();
        history(created, "CREATED", actor, "Created in SHADOW", members(created));
        audit(invocation, "create", created, "succeeded", null);
        return live(created);
    }

    public CutoverGroup update(Invocation invocation, String actor, UUID id, String name,
                               String description, List<UUID> members) {
        authorizer.authorize(invocation, CUTOVER);
        CutoverGroup updated;
        synchronized (this) {
            CutoverGroup group = find(id);
            // The group's own id is passed so its current connections do not count as a conflict
            // with itself.
            List<UUID> connections = connections(members, id);
            // Compared as sets, so a reordered list such as [A, B] against [B, A] is not a
            // membership change.
            boolean membershipChanged = !new HashSet<>(connections).equals(Set.copyOf(group.connections()));
            if (membershipChanged && group.state() != AuthorityState.SHADOW) {
                // the connections are fixed once the group has left SHADOW
                throw conflict("Connections change only while the group is in SHADOW");
            }
            // Name and description may change in any state; only the connections are fixed outside
            // SHADOW.
            updated = group.withDefinition(name(name), text(description, "description"),
                    connections, clock.instant());
            save(updated);
        }
        refreshAuthority();
        history(updated, "UPDATED", actor, "Definition changed", members(updated));
        audit(invocation, "update", updated, "succeeded", null);
        return live(updated);
    }

    public void delete(Invocation invocation, String actor, UUID id) {
        authorizer.authorize(invocation, CUTOVER);
        CutoverGroup group;
        synchronized (this) {
            group = find(id);
            // Deletion is refused only mid-transition; a SHADOW or ACTIVE group can be deleted.
            if (group.state() == AuthorityState.CUTTING_OVER || group.state() == AuthorityState.ROLLING_BACK) {
                throw conflict("The group is " + group.state() + "; finish or roll back first");
            }
            store.delete(id);
            groups.remove(id);
            stats.remove(id);
            sampledAt.remove(id);
        }
        // Drops the deleted group's connections from the registry.
        refreshAuthority();
        audit(invocation, "delete", group, "succeeded", null);
    }

    // --- the comparison ---

    /**
     * Sets the pairs that make the comparison. A new configuration starts the statistics of
     * every pair afresh.
     */
    public CutoverGroup configureComparison(Invocation invocation, String actor, UUID id,
                                            ComparisonConfig config) {
        authorizer.authorize(invocation, CUTOVER);
        Objects.requireNonNull(config);
        CutoverGroup updated;
        synchronized (this) {
            // withComparison() is applied to the current group under the lock, so the saved record
            // and the fresh statistics match.
            updated = find(id).withComparison(config, clock.instant());
            save(updated);
            stats.put(id, newStats(config));
            // Clearing the sample time makes the next tick sample the new pairs immediately
            // instead of waiting out the old interval.
            sampledAt.remove(id);
        }
        ObjectNode evidence = WireJson.object();
        evidence.set("comparison", CutoverRecords.comparison(config));
        history(updated, "COMPARISON_SET", actor, config.pairs().size() + " pairs compared", evidence);
        audit(invocation, "compare", updated, "succeeded", null);
        return live(updated);
    }

    /**
     * One statistics object per pair, keyed by the pair's signal; if two pairs share a signal, the
     * later one replaces the earlier. Report order comes from the configuration, not from this
     * map.
     */
    private static Map<UUID, ComparisonStats> newStats(ComparisonConfig config) {
        Map<UUID, ComparisonStats> pairs = new LinkedHashMap<>();
        for (ComparisonConfig.Pair pair : config.pairs()) {
            pairs.put(pair.signal(), new ComparisonStats(pair));
        }
        return new ConcurrentHashMap<>(pairs);
    }

    public ComparisonReport comparison(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, READ);
        return report(find(id));
    }

    private ComparisonReport report(CutoverGroup group) {
        ComparisonConfig config = group.comparison();
        if (config == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No comparison is configured");
        }
        // Statistics missing, for example after a restart, are created empty, so a report is
        // always available once a comparison is configured.
        Map<UUID, ComparisonStats> pairs = stats.computeIfAbsent(group.id(), k -> newStats(config));
        Instant now = clock.instant();
        List<ComparisonStats.Report> reports = new ArrayList<>();
        int accepted = 0;
        for (ComparisonConfig.Pair pair : config.pairs()) {
            ComparisonStats pairStats = pairs.computeIfAbsent(pair.signal(), k -> new ComparisonStats(pair));
            // Each pair is judged against the configuration's minimum agreement window at the
            // report time.
            ComparisonStats.Report report = pairStats.report(now, config.minWindowSeconds());
            reports.add(report);
            if (report.accepted()) {
                accepted++;
            }
        }
        int open = reports.size() - accepted;
        // Accepted only when no pair is open: with 5 pairs of which 3 are accepted, open is 2 and
        // accepted is false; a configuration with no pairs yields open 0 and is accepted.
        return new ComparisonReport(group.id(), ORACLE, config, reports, accepted, open, open == 0, now);
    }

    /**
     * Accepts the comparison. Refused while any pair is open unless an override reason is
     * given; the override is written into the evidence next to the pairs that were open.
     */
    public CutoverGroup acceptComparison(Invocation invocation, String actor, UUID id, String overrideReason) {
        authorizer.authorize(invocation, CUTOVER);
        // A blank reason becomes null and counts as no override.
        String override = text(overrideReason, "overrideReason");
        ComparisonReport report;
        CutoverGroup updated;
        synchronized (this) {
            CutoverGroup group = find(id);
            if (group.comparison() == null) {
                throw conflict("No comparison is configured");
            }
            // Computed under the lock so the acceptance records the same comparison revision the
            // report was built from.
            report = report(group);
            if (!report.accepted() && override == null) {
                // The denial is audited before the conflict is thrown.
                audit(invocation, "accept", group, "denied", report.openPairs() + " pairs open");
                throw conflict(report.openPairs() + " of " + report.pairs().size() + " pairs have not "
                        + "agreed for " + group.comparison().minWindowSeconds() + " s; give an "
                        + "override reason to accept them anyway");
            }
            // The override flag is set only when pairs are open, and the reason is kept only then;
            // a reason sent with a fully agreed comparison is dropped.
            CutoverGroup.Acceptance acceptance = new CutoverGroup.Acceptance(group.comparisonRevision(),
                    actor, clock.instant(), !report.accepted(), report.accepted() ? null : override,
                    report.pairs().size(), report.acceptedPairs());
            updated = group.withAcceptance(acceptance, clock.instant());
            save(updated);
        }
        ObjectNode evidence = comparisonEvidence(report);
        evidence.put("override", !report.accepted());
        evidence.put("reason", report.accepted() ? null : override);
        String summary = report.accepted()
                ? "Comparison accepted: " + report.acceptedPairs() + " pairs agreed"
                : "Comparison accepted by override with " + report.openPairs() + " open pairs: " + override;
        history(updated, "COMPARISON_ACCEPTED", actor, summary, evidence);
        audit(invocation, "accept", updated, "succeeded", report.accepted() ? null : override);
        return live(updated);
    }

    private void sampleIfDue(CutoverGroup group, Instant now) {
        ComparisonConfig config = group.comparison();
        if (config == null) {
            return;
        }
        Instant last = sampledAt.get(group.id());
        // toSeconds() truncates: with sampleSeconds 5, a last sample 4.9 s ago gives 4 and is
        // skipped; a group never sampled is always due.
        if (last != null && Duration.between(last, now).toSeconds() < config.sampleSeconds()) {
            return;
        }
        // Stamped before sampling, so a failing read is retried only after the full interval, not
        // on every tick.
        sampledAt.put(group.id(), now);
        sample(group, config, now);
    }

    /** Reads both sides of the pairs in one batch and folds the readings into the statistics. */
    void sample(CutoverGroup group, ComparisonConfig config, Instant now) {
        // A set, so a signal used by several pairs, or as both a signal and a reference, is read
        // once in the single batch.
        Set<UUID> signals = new LinkedHashSet<>();
        for (ComparisonConfig.Pair pair : config.pairs()) {
            signals.add(pair.signal());
            signals.add(pair.reference());
        }
        Map<UUID, ComparisonStats.Reading> values;
        try {
            values = reader.read(signals);
        } catch (RuntimeException e) {
            // every signal then counts as an unusable reading
            LOG.log(System.Logger.Level.WARNING, "Comparison of group " + group.id() + " not read", e);
            // An empty map makes reading() return an unusable reading for every signal, so a
            // failed read still counts in the statistics.
            values = Map.of();
        }
        Map<UUID, ComparisonStats> pairs = stats.computeIfAbsent(group.id(), k -> newStats(config));
        for (ComparisonConfig.Pair pair : config.pairs()) {
            ComparisonStats pairStats = pairs.computeIfAbsent(pair.signal(), k -> new ComparisonStats(pair));
            // Each pair folds the group's signal against the reference reading, using the
            // configured tolerance and staleness limit.
            pairStats.observe(now, reading(values, pair.signal()), reading(values, pair.reference()),
                    config.tolerance(), config.maxStaleSeconds());
        }
    }

    /**
     * Maps a missing reading to Reading.unusable(), so the statistics never receive null.
     */
    private static ComparisonStats.Reading reading(Map<UUID, ComparisonStats.Reading> values, UUID signal) {
        ComparisonStats.Reading reading = values.get(signal);
        return reading == null ? ComparisonStats.Reading.unusable() : reading;
    }

    // --- the in-flight effects ---

    /** The in-flight effects on the signals of the group, listed before anything moves. */
    public List<InFlight.Item> inFlight(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, CUTOVER);
        // Listed with the worker invocation; the caller only needs CUTOVER to see the list.
        return inFlight.list(worker.get(), signals(find(id)));
    }

    /**
     * A group's signals are the tags whose bound connection is a member; a group with no bound
     * tags yields an empty set and so no in-flight items.
     */
    private Set<UUID> signals(CutoverGroup group) {
        Set<UUID> members = Set.copyOf(group.connections());
        Set<UUID> signals = new HashSet<>();
        for (Map.Entry<UUID, UUID> binding : bindings.deviceTags().entrySet()) {
            if (members.contains(binding.getValue())) {
                signals.add(binding.getKey());
            }
        }
        return signals;
    }

    // --- the cutover and the rollback ---

    /**
     * The cutover: SHADOW -> CUTTING_OVER -> ACTIVE. The in-flight effects are resolved while
     * cutting over, and the deferred replays run once the group is ACTIVE.
     */
    public Transition cutover(Invocation invocation, String actor, UUID id, TransitionRequest request) {
        authorizer.authorize(invocation, CUTOVER);
        synchronized (this) {
            CutoverGroup group = find(id);
            // CUTTING_OVER is accepted as well, so a cutover that stopped after its first move can
            // be run again.
            if (group.state() != AuthorityState.SHADOW && group.state() != AuthorityState.CUTTING_OVER) {
                throw refused(invocation, "cutover", group,
                        "The group is " + group.state());
            }
            // Returns null when the comparison is accepted, or the override reason when it is not.
            String override = preconditions(invocation, "cutover", group, request);
            List<InFlight.Item> items = inFlight.list(worker.get(), signals(group));
            // Checked before any move, so a missing resolution leaves the group in its state with
            // nothing saved.
            requireResolutions(invocation, "cutover", group, items, request, true);

            // The evidence records the in-flight listing and resolutions as they were before
            // anything changed.
            ObjectNode evidence = transitionEvidence(actor, request, override, items);
            // Saved and the registry refreshed in CUTTING_OVER before the effects are treated;
            // discards and pending-approval replays happen in this state.
            group = move(group, AuthorityState.CUTTING_OVER);
            List<InFlight.Item> deferred = resolve(invocation, group, items, request, evidence, true);
            // ACTIVE is saved and refreshed before the deferred replays, so the replayed commands
            // run while this gateway owns the connections.
            group = move(group, AuthorityState.ACTIVE);
            replay(invocation, group, deferred, evidence);

            // Passes only if this gateway owns every connection and each connection sits in
            // exactly one group.
            boolean oneOwner = verifyOwner(group, true, evidence.putArray("owners"));
            evidence.put("oneOwner", oneOwner);
            history(group, "CUTOVER", actor, "Commands owned by this gateway", evidence);
            audit(invocation, "cutover", group, "succeeded", override);
            return new Transition(live(group), oneOwner, evidence);
        }
    }

    /** The rollback: any state but SHADOW -> ROLLING_BACK -> SHADOW. */
    public Transition rollback(Invocation invocation, String actor, UUID id, TransitionRequest request) {
        authorizer.authorize(invocation, CUTOVER);
        synchronized (this) {
            CutoverGroup group = find(id);
            // Rollback starts from ACTIVE, CUTTING_OVER or ROLLING_BACK, and needs a confirmed
            // checklist but not an accepted comparison.
            if (group.state() == AuthorityState.SHADOW) {
                throw refused(invocation, "rollback", group, "The group is already in SHADOW");
            }
            requireConfirmation(invocation, "rollback", group, request);
            List<InFlight.Item> items = inFlight.list(worker.get(), signals(group));
            // toActive false forbids replaying unreconciled commands, which the checks below
            // enforce.
            requireResolutions(invocation, "rollback", group, items, request, false);

            ObjectNode evidence = transitionEvidence(actor, request, null, items);
            // In ROLLING_BACK the connections are already back with the reference system when the
            // effects are treated.
            group = move(group, AuthorityState.ROLLING_BACK);
            resolve(invocation, group, items, request, evidence, false);
            group = move(group, AuthorityState.SHADOW);

            // After rollback the reference system must own every connection, each in exactly one
            // group.
            boolean oneOwner = verifyOwner(group, false, evidence.putArray("owners"));
            evidence.put("oneOwner", oneOwner);
            history(group, "ROLLBACK", actor, "Commands owned by the reference system again", evidence);
            audit(invocation, "rollback", group, "succeeded", null);
            return new Transition(live(group), oneOwner, evidence);
        }
    }

    /**
     * The rehearsal: cut over, verify, roll back, verify - and a group that ends in SHADOW
     * either way. The in-flight treatments are listed, not applied.
     */
    public Transition rehearse(Invocation invocation, String actor, UUID id, TransitionRequest request) {
        authorizer.authorize(invocation, CUTOVER);
        synchronized (this) {
            CutoverGroup group = find(id);
            // A rehearsal only starts in SHADOW, so the state it returns to is always SHADOW.
            if (group.state() != AuthorityState.SHADOW) {
                throw refused(invocation, "rehearse", group, "A rehearsal starts in SHADOW");
            }
            String override = preconditions(invocation, "rehearse", group, request);
            List<InFlight.Item> items = inFlight.list(worker.get(), signals(group));
            // Checked as for a cutover, so the request a rehearsal passes is one a real cutover
            // would also accept.
            requireResolutions(invocation, "rehearse", group, items, request, true);

            ObjectNode evidence = transitionEvidence(actor, request, override, items);
            ArrayNode steps = evidence.putArray("steps");
            step(steps, "preconditions", true, preconditionText(group, override));
            step(steps, "in-flight", true, items.size() + " items; treatments listed, not applied");

            boolean passed;
            try {
                // The rehearsal moves straight to ACTIVE, with no CUTTING_OVER and no resolve or
                // replay, so in-flight effects stay as they are.
                group = move(group, AuthorityState.ACTIVE);
                step(steps, "cutover", true, "ACTIVE");
                boolean owner = verifyOwner(group, true, evidence.putArray("ownersActive"));
                step(steps, "one-owner", owner, owner ? "this gateway owns every device"
                        : "not one owner");
                passed = owner;
            } finally {
                // whatever happens, the group ends where it started
                group = move(group, AuthorityState.SHADOW);
            }
            // After the return to SHADOW the reference system must own every connection again.
            boolean restored = verifyOwner(group, false, evidence.putArray("ownersShadow"));
            step(steps, "rollback", true, "SHADOW");
            step(steps, "shadow-restored", restored, restored ? "writes refused again"
                    : "not restored");
            // The rehearsal passes only when both owner checks pass.
            passed = passed && restored;

            evidence.put("passed", passed);
            history(group, "REHEARSAL", actor, passed ? "Rehearsal passed" : "Rehearsal failed", evidence);
            audit(invocation, "rehearse", group, passed ? "succeeded" : "failed", override);
            return new Transition(live(group), passed, evidence);
        }
    }

    /** Accepted comparison or a written override, and a confirmed checklist, always. */
    private String preconditions(Invocation invocation, String verb, CutoverGroup group,
                                 TransitionRequest request) {
        String override = text(request.overrideReason(), "overrideReason");
        // A blank override is null here, so the comparison's acceptance or a written reason is
        // required.
        if (!group.accepted() && override == null) {
            throw refused(invocation, verb, group,
                    "The comparison is not accepted; accept it or give an override reason");
        }
        requireConfirmation(invocation, verb, group, request);
        // When the comparison is accepted, any override reason sent anyway is neither returned nor
        // recorded.
        return group.accepted() ? null : override;
    }

    private void requireConfirmation(Invocation invocation, String verb, CutoverGroup group,
                                     TransitionRequest request) {
        // Both the confirmed flag and at least one checklist item are needed; an empty checklist
        // counts as unconfirmed and is audited as denied.
        if (!request.confirmed() || request.checklist().isEmpty()) {
            throw refused(invocation, verb, group,
                    "Confirm the checklist: this gateway cannot verify the reference system's side");
        }
        // Size and item checks fail as invalid configuration without an audit record, unlike the
        // confirmation check above.
        if (request.checklist().size() > MAX_CHECKLIST) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_CHECKLIST + " checklist items");
        }
        for (String item : request.checklist()) {
            if (item == null || item.isBlank() || item.length() > MAX_TEXT) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Checklist items must be 1 to "
                        + MAX_TEXT + " characters");
            }
        }
    }

    /** Every kind present must have an explicit resolution. */
    private void requireResolutions(Invocation invocation, String verb, CutoverGroup group,
                                    List<InFlight.Item> items, TransitionRequest request, boolean toActive) {
        // Only kinds that actually occur need a resolution; resolutions for absent kinds are
        // allowed and left unused.
        Set<InFlight.Kind> present = new LinkedHashSet<>();
        for (InFlight.Item item : items) {
            present.add(item.kind());
        }
        List<String> missing = new ArrayList<>();
        for (InFlight.Kind kind : present) {
            if (!request.resolutions().containsKey(kind)) {
                missing.add(kind.name());
            }
        }
        if (!missing.isEmpty()) {
            throw refused(invocation, verb, group, "In-flight effects need an explicit resolution (DISCARD or REPLAY): "
                    + String.join(", ", missing));
        }
        // Rejected only when unreconciled items are present; a REPLAY for that kind with no such
        // items passes.
        if (!toActive && request.resolutions().get(InFlight.Kind.UNRECONCILED) == InFlight.Resolution.REPLAY
                && present.contains(InFlight.Kind.UNRECONCILED)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Unreconciled commands cannot be replayed on rollback: the reference system owns the commands");
        }
    }

    /** Discards and pending approvals are acted on; other replays are returned for later. */
    private List<InFlight.Item> resolve(Invocation invocation, CutoverGroup group, List<InFlight.Item> items,
                                        TransitionRequest request, ObjectNode evidence,
                                        boolean toActive) {
        // Every item is written into the evidence with its resolution, whatever happens to it
        // next.
        ArrayNode treated = evidence.putArray("treated");
        List<InFlight.Item> deferred = new ArrayList<>();
        String reason = (toActive ? "Cutover" : "Rollback") + " of " + group.name();
        for (InFlight.Item item : items) {
            // Never null here: requireResolutions() has ensured every present kind has a
            // resolution.
            InFlight.Resolution resolution = request.resolutions().get(item.kind());
            ObjectNode node = itemNode(item);
            node.put("resolution", resolution.name());
            treated.add(node);
            // Discards use the worker invocation; a replayed pending approval uses the caller's
            // invocation and is handled at once, while other replays are returned for the caller
            // to run later.
            if (resolution == InFlight.Resolution.DISCARD) {
                inFlight.discard(worker.get(), item, reason + ": discarded, not replayed");
            } else if (item.kind() == InFlight.Kind.PENDING_APPROVAL) {
                inFlight.replay(invocation, item, reason + ": kept for approval");
            } else {
                deferred.add(item);
            }
        }
        return deferred;
    }

    /** Replays the deferred items once the group is ACTIVE. */
    private void replay(Invocation invocation, CutoverGroup group, List<InFlight.Item> items,
                        ObjectNode evidence) {
        ArrayNode replayed = evidence.putArray("replayed");
        for (InFlight.Item item : items) {
            // The new command id may be null and is then recorded as null in the evidence.
            UUID command = inFlight.replay(invocation, item, "Replayed at the cutover of " + group.name());
            ObjectNode node = itemNode(item);
            node.put("newCommandId", command == null ? null : command.toString());
            replayed.add(node);
        }
    }

    /**
     * Passes only when every connection of the group has the expected owner and belongs to
     * exactly one group.
     */
    private boolean verifyOwner(CutoverGroup group, boolean gatewayOwns, ArrayNode owners) {
        // Every connection is checked even after one fails, so the evidence lists all of them.
        boolean ok = true;
        for (UUID connection : group.connections()) {
            CutoverAuthority.Owner owner = authority.owner(connection);
            int holders = holders(connection);
            // The registry holds an owner only for connections given to the reference system, so
            // null means this gateway owns the connection.
            boolean expected = gatewayOwns ? owner == null : owner != null;
            boolean pass = expected && holders == 1;
            ObjectNode node = owners.addObject();
            node.put("connection", connection.toString());
            node.put("owner", owner == null ? "THIS_GATEWAY" : "REFERENCE_SYSTEM");
            node.put("groups", holders);
            node.put("passed", pass);
            ok &= pass;
        }
        return ok;
    }

    /**
     * Counts the groups in memory that contain the connection; connections() keeps this at 1 for
     * members.
     */
    private int holders(UUID connection) {
        int count = 0;
        for (CutoverGroup group : groups.values()) {
            if (group.connections().contains(connection)) {
                count++;
            }
        }
        return count;
    }

    /** The state is saved before the authority registry is refreshed. */
    private CutoverGroup move(CutoverGroup group, AuthorityState next) {
        // Saved first, so the refresh below, which reads the map save() has just updated, sees the
        // new state.
        CutoverGroup moved = group.withState(next, clock.instant());
        save(moved);
        refreshAuthority();
        return moved;
    }

    private ObjectNode transitionEvidence(String actor, TransitionRequest request, String override,
                                          List<InFlight.Item> items) {
        // Collects who confirmed and when, the checklist, the override, the in-flight listing and
        // the resolutions; later steps add their own arrays to it.
        ObjectNode evidence = WireJson.object();
        evidence.put("confirmedBy", actor);
        evidence.put("confirmedAt", clock.instant().toString());
        ArrayNode checklist = evidence.putArray("checklist");
        request.checklist().forEach(checklist::add);
        evidence.put("override", override != null);
        evidence.put("overrideReason", override);
        ArrayNode listed = evidence.putArray("inFlight");
        for (InFlight.Item item : items) {
            listed.add(itemNode(item));
        }
        ObjectNode resolutions = evidence.putObject("resolutions");
        // Walks the enum so the resolutions appear in a fixed order and absent kinds are left out.
        for (InFlight.Kind kind : InFlight.Kind.values()) {
            InFlight.Resolution resolution = request.resolutions().get(kind);
            if (resolution != null) {
                resolutions.put(kind.name(), resolution.name());
            }
        }
        return evidence;
    }

    /**
     * Optional fields such as signal and time are written as JSON null when absent.
     */
    private static ObjectNode itemNode(InFlight.Item item) {
        ObjectNode node = WireJson.object();
        node.put("kind", item.kind().name());
        node.put("commandId", item.commandId().toString());
        node.put("signal", item.signal() == null ? null : item.signal().toString());
        node.put("path", item.path());
        node.put("state", item.state());
        node.put("at", item.at() == null ? null : item.at().toString());
        return node;
    }

    private static void step(ArrayNode steps, String name, boolean passed, String detail) {
        ObjectNode node = steps.addObject();
        node.put("step", name);
        node.put("outcome", passed ? "PASSED" : "FAILED");
        node.put("detail", detail);
    }

    /**
     * The group parameter is not read; the text depends only on whether an override was used.
     */
    private static String preconditionText(CutoverGroup group, String override) {
        return override == null ? "comparison accepted; reference release confirmed"
                : "comparison overridden (" + override + "); reference release confirmed";
    }

    /**
     * The open array names each pair that was not accepted by its signal and status, next to the
     * tallies.
     */
    private ObjectNode comparisonEvidence(ComparisonReport report) {
        ObjectNode evidence = WireJson.object();
        evidence.put("oracle", report.oracle());
        evidence.put("pairs", report.pairs().size());
        evidence.put("acceptedPairs", report.acceptedPairs());
        evidence.put("openPairs", report.openPairs());
        ArrayNode open = evidence.putArray("open");
        for (ComparisonStats.Report pair : report.pairs()) {
            if (!pair.accepted()) {
                open.add(pair.pair().signal() + " " + pair.status());
            }
        }
        return evidence;
    }

    // --- history ---

    public List<CutoverRecords.Entry> history(Invocation invocation, UUID id, int limit) {
        authorizer.authorize(invocation, READ);
        // Called for its NOT_FOUND failure, so the history of a deleted or unknown group is not
        // read.
        find(id);
        // Clamped to 1..500: a limit of 0 asks for 1 entry, and 10000 asks for 500.
        int bounded = Math.max(1, Math.min(limit, 500));
        return store.history(id, bounded);
    }

    /**
     * A failed append is logged and swallowed, so a transition that has already moved is not
     * failed by its history.
     */
    private void history(CutoverGroup group, String kind, String actor, String summary, ObjectNode evidence) {
        try {
            store.append(new CutoverRecords.Entry(UUID.randomUUID(), group.id(), clock.instant(),
                    kind, actor, summary, evidence));
        } catch (RuntimeException e) {
            // the history is kept on a best-effort basis
            LOG.log(System.Logger.Level.WARNING, "Cutover history of " + group.id() + " not kept", e);
        }
    }

    private static ObjectNode members(CutoverGroup group) {
        ObjectNode evidence = WireJson.object();
        ArrayNode connections = evidence.putArray("connections");
        for (UUID id : group.connections()) {
            connections.add(id.toString());
        }
        return evidence;
    }

    // --- the registry behind the gate and the reads ---

    /**
     * Rebuilds the authority registry: the connections of groups whose state does not own
     * the commands are given to the reference system, with alarm routes for their tags.
     */
    public synchronized void refreshAuthority() {
        // Stamped before the rebuild, so the tick waits a full REFRESH_EVERY even if the update
        // below fails.
        refreshedAt = clock.instant();
        Map<UUID, CutoverAuthority.Owner> owners = new HashMap<>();
        for (CutoverGroup group : snapshot()) {
            // States that own the commands leave their connections out of the map; such
            // connections count as owned by this gateway.
            if (group.state().owns()) {
                continue;
            }
            for (UUID connection : group.connections()) {
                owners.put(connection, new CutoverAuthority.Owner(group.id(), group.name()));
            }
        }
        Map<UUID, AlarmRouting.Route> routes = new HashMap<>();
        // The bindings are not read when no connection is shadowed, and the registry then gets
        // empty routes.
        if (!owners.isEmpty()) {
            // the tags are only read when some connection is shadowed
            routes = routes(owners);
        }
        authority.update(owners, routes);
    }

    private Map<UUID, AlarmRouting.Route> routes(Map<UUID, CutoverAuthority.Owner> owners) {
        Map<UUID, AlarmRouting.Route> routes = new HashMap<>();
        Map<UUID, UUID> tags;
        try {
            tags = bindings.deviceTags();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Tags of shadow connections not read", e);
            return routes;
        }
        for (Map.Entry<UUID, UUID> tag : tags.entrySet()) {
            CutoverAuthority.Owner owner = owners.get(tag.getValue());
            if (owner != null) {
                // Alarms from a shadowed connection's tags are routed under the owning group's id
                // and name.
                routes.put(tag.getKey(), new AlarmRouting.Route(owner.groupId().toString(), owner.groupName()));
            }
        }
        return routes;
    }

    /** Not synchronized: each update is a single atomic map operation. */
    private final class Counting implements CutoverAuthority.Counters {
        @Override
        public void refused(UUID groupId, int count) {
            MigrationCutover.this.refused.computeIfAbsent(groupId, k -> new AtomicLong()).addAndGet(count);
        }

        @Override
        public void routed(UUID groupId) {
            MigrationCutover.this.shadowAlarms.computeIfAbsent(groupId, k -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * Keeps the counters of groups whose refused writes grew, and audits the refusals the
     * first time and whenever the count crosses another {@link #REFUSAL_AUDIT_EVERY}.
     */
    void auditRefusals() {
        // Example: audited 150 and count 230 give buckets 1 and 2, so an audit is due; audited 230
        // and count 260 share bucket 2, so nothing is audited but the new count is kept.
        for (CutoverGroup group : snapshot()) {
            long count = refusedOf(group.id());
            long audited = refusalsAudited.getOrDefault(group.id(), 0L);
            if (count == audited) {
                continue;
            }
            // audited == 0 makes the first refusal of a group audited, whatever its count.
            boolean due = audited == 0 || count / REFUSAL_AUDIT_EVERY != audited / REFUSAL_AUDIT_EVERY;
            refusalsAudited.put(group.id(), count);
            // Saved even when no audit is due, so the stored counters follow the live ones.
            persistCounters(group.id());
            if (due) {
                auditRefusal(group, count);
            }
        }
    }

    private void auditRefusal(CutoverGroup group, long count) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("resourceId", group.id().toString());
        details.put("resourceType", RESOURCE_TYPE);
        details.put("state", group.state().name());
        details.put("reason", CutoverAuthority.reason(group.name()));
        details.put("signalCount", Long.toString(count));
        try {
            // Recorded under the worker invocation; a recorder failure is logged and the history
            // entry below is still written.
            recorder.record(worker.get(), new NamespacedId(
                    "com.rennerio.scadaops/migration.refuse"), "denied", details);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Refused writes of " + group.id() + " not audited", e);
        }
        ObjectNode evidence = WireJson.object();
        evidence.put("refusedWrites", count);
        // No actor: the refusals come from the gate, not from an operator.
        history(group, "WRITES_REFUSED", null, count + " writes refused (sampled)", evidence);
    }

    private synchronized void persistCounters(UUID id) {
        CutoverGroup group = groups.get(id);
        // The group may have been deleted since the snapshot was taken.
        if (group == null) {
            return;
        }
        save(group); // live() brings the counters in, the store keeps them
    }

    private long refusedOf(UUID id) {
        AtomicLong count = refused.get(id);
        return count == null ? 0 : count.get();
    }

    private long alarmsOf(UUID id) {
        AtomicLong count = shadowAlarms.get(id);
        return count == null ? 0 : count.get();
    }

    /**
     * A copy taken under the lock, so callers may iterate it without holding the monitor.
     */
    private synchronized List<CutoverGroup> snapshot() {
        return List.copyOf(groups.values());
    }

    private synchronized CutoverGroup find(UUID id) {
        CutoverGroup group = groups.get(id);
        if (group == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Cutover group not found");
        }
        return group;
    }

    /**
     * Counters from the atomic maps replace those in the group record; a group without counters
     * gets 0.
     */
    private CutoverGroup live(CutoverGroup group) {
        return group.withCounters(refusedOf(group.id()), alarmsOf(group.id()));
    }

    private synchronized void save(CutoverGroup group) {
        // The counters are merged in before saving, so every save also keeps the current refusal
        // and alarm counts.
        CutoverGroup withCounters = live(group);
        store.save(withCounters);
        groups.put(group.id(), withCounters);
    }

    private List<UUID> connections(List<UUID> members, UUID self) {
        // Null or empty membership is rejected; a group always has at least one connection.
        if (members == null || members.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "connections must not be empty");
        }
        // Duplicates are dropped keeping first order, for example [A, B, A] becomes [A, B], and
        // the 1000 limit is counted after that.
        List<UUID> unique = List.copyOf(new LinkedHashSet<>(members));
        if (unique.size() > 1_000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 1000 connections");
        }
        // a connection belongs to at most one group
        for (UUID connection : unique) {
            for (CutoverGroup other : groups.values()) {
                // With self null, as on create, every existing group is checked.
                if (!other.id().equals(self) && other.connections().contains(connection)) {
                    throw conflict("Connection " + connection + " already belongs to group '" + other.name() + "'");
                }
            }
        }
        return unique;
    }

    /**
     * Required and trimmed before the length check, so "  Pump  " is stored as "Pump".
     */
    private static String name(String name) {
        if (name == null || name.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name is required");
        }
        String trimmed = name.trim();
        if (trimmed.length() > MAX_NAME) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name is at most " + MAX_NAME + " characters");
        }
        return trimmed;
    }

    /**
     * Optional text: null or blank becomes null, anything else is trimmed and limited to MAX_TEXT.
     */
    private static String text(String value, String field) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() > MAX_TEXT) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " is at most " + MAX_TEXT + " characters");
        }
        return trimmed;
    }

    private static Failure conflict(String message) {
        return new Failure(Failure.Code.CONFLICT, message);
    }

    /**
     * Audits the denial and returns the failure for the caller to throw.
     */
    private Failure refused(Invocation invocation, String verb, CutoverGroup group, String reason) {
        audit(invocation, verb, group, "denied", reason);
        return conflict(reason);
    }

    /**
     * The reason is cut to MAX_TEXT characters; unlike auditRefusal(), a recorder failure here is
     * not caught and reaches the caller.
     */
    private void audit(Invocation invocation, String verb, CutoverGroup group, String outcome, String reason) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("resourceId", group.id().toString());
        details.put("resourceType", RESOURCE_TYPE);
        details.put("state", group.state().name());
        details.put("resourceCount", Integer.toString(group.connections().size()));
        if (reason != null) {
            details.put("reason", reason.length() > MAX_TEXT ? reason.substring(0, MAX_TEXT) : reason);
        }
        recorder.record(invocation, new NamespacedId(
                "com.rennerio.scadaops/migration." + verb), outcome, details);
    }
}
