/*
 * Drives staged updates of one project version across fleet targets, keeping every rollout in an
 * in-memory map guarded by this object's monitor and mirroring it to a Store after each change.
 * Commands authorize, change the map under the lock, save, audit, and only then hand remote work
 * to the executor. The ticker thread calls tick, which for each rollout starts it when due, turns
 * health reports into verdicts for applied targets, and then pauses, completes, opens the next
 * batch or collects jobs. Jobs run on the executor through run, and every outcome returns through
 * settle under the lock. Calls to the fleet distribution and FleetJobs are made outside the lock.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Staged rollout of a project version across fleet targets, batch by batch.
 *
 * <p>Creation resolves the plan's targets and saves the rollout; the ticker then
 * starts scheduled rollouts when due, judges the health of applied targets and
 * starts the pending targets of the current batch up to the plan's concurrency.
 * When a batch is settled the rollout moves to the next one or completes; when
 * more targets failed than {@code failureThreshold}, it pauses. Retry and roll
 * back put a single target back into the flow.
 */
public final class Rollouts implements AutoCloseable {

    /**
     * Platform logger; failures that the rollout state can absorb are logged here rather than
     * thrown.
     */
    private static final System.Logger LOG = System.getLogger(Rollouts.class.getName());

    /** Create, pause, resume, cancel, retry and roll target back. */
    public static final NamespacedId ROLLOUT =
            new NamespacedId("com.rennerio.scadaops/fleet.rollout");
    /** Also needed to create a rollout. */
    public static final NamespacedId EDIT =
            new NamespacedId("com.rennerio.scadaops/resources.edit");
    /** Reading rollouts and their status. */
    public static final NamespacedId READ =
            new NamespacedId("com.rennerio.scadaops/service.read");

    /** Resource type stamped on every rollout audit record. */
    public static final String RESOURCE_TYPE = "com.rennerio.scadaops.fleet/rollout";

    /**
     * Message of every UNAVAILABLE failure raised when the distribution supplier yields null or
     * throws UnsupportedOperationException.
     */
    public static final String NOT_AVAILABLE = "fleet distribution is not available";

    /**
     * Asked afresh on every use, so the fleet may be missing at one call and present at the next;
     * distribution() and distributionOrNull() wrap it.
     */
    private final Supplier<FleetDistribution> distribution;
    /**
     * Used only for the pre-apply backup in backedUp.
     */
    private final FleetJobs jobs;
    private final Releases releases;
    private final Store store;
    private final Authorizer authorizer;
    private final Recorder recorder;
    /**
     * Supplies the invocation that background work acts under: fleet applies, backups and the
     * ticker's own audit records.
     */
    private final Supplier<Invocation> worker;
    private final Clock clock;
    private final Executor executor;

    /**
     * Guarded by this object's monitor; every read and replacement of a rollout goes through it.
     * Entries are replaced with put after each with-style transition, which lets settleHealth
     * detect a change by equality. Insertion order is the order in which tick visits rollouts.
     */
    private final Map<UUID, Rollout> rollouts = new LinkedHashMap<>();
    /**
     * Non-null while the loop thread runs; start and close set it under the monitor.
     */
    private Thread ticker;

    /** Holds a rollout across restarts. */
    public interface Store {
        /**
         * Called after every change to a rollout, sometimes while the rollout lock is held; a
         * thrown exception is logged by save and otherwise ignored.
         */
        void save(Rollout rollout);

        /**
         * Read once, at construction; a failure leaves the service with no rollouts.
         */
        List<Rollout> all();
    }

    /** Whether a version of a project is released. */
    @FunctionalInterface
    public interface Releases {
        /**
         * Checked while building a rollout, after its targets are resolved; false refuses creation
         * with INVALID_CONFIGURATION.
         */
        boolean released(Invocation invocation, UUID projectId, String version);
    }

    /** The caller's own authority to act on the resource. */
    @FunctionalInterface
    public interface Authorizer {
        /**
         * Returns normally to allow; a refusal can only be signalled by throwing, which reaches
         * the caller before anything is read or changed.
         */
        void authorize(Invocation invocation, NamespacedId permission);
    }

    /** Where every change of a rollout is remembered. */
    @FunctionalInterface
    public interface Recorder {
        /**
         * Outcome is either "succeeded" or "failed" here; an exception from it is logged and does
         * not undo the change.
         */
        void record(Invocation invocation, NamespacedId operation, String outcome,
                    Map<String, String> details);
    }

    /** One remote apply on the worker. */
    private record Job(UUID rolloutId, UUID targetId, DesiredRevision desired,
                       boolean backupFirst, boolean rollback) {
    }

    /**
     * Construction already reads the store through recover, so the Store must be usable before
     * this call; ticking starts only with start(Duration).
     */
    public Rollouts(Supplier<FleetDistribution> distribution,
                    FleetJobs jobs,
                    Releases releases,
                    Store store,
                    Authorizer authorizer,
                    Recorder recorder,
                    Supplier<Invocation> worker,
                    Clock clock,
                    Executor executor) {
        // Every collaborator is required; a null one fails here with NullPointerException before
        // recover runs.
        this.distribution = Objects.requireNonNull(distribution);
        this.jobs = Objects.requireNonNull(jobs);
        this.releases = Objects.requireNonNull(releases);
        this.store = Objects.requireNonNull(store);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.recorder = Objects.requireNonNull(recorder);
        this.worker = Objects.requireNonNull(worker);
        this.clock = Objects.requireNonNull(clock);
        this.executor = Objects.requireNonNull(executor);
        recover();
    }

    /**
     * Loads the stored rollouts and heals what the last stop interrupted:
     * in-flight targets whose worker never returned cannot be finished from
     * here, so they carry a failure; a rollout that was running is paused until
     * someone decides. Scheduled rollouts resume their wait on their own.
     */
    private void recover() {
        List<Rollout> kept;
        try {
            // A store that cannot be read leaves the map empty; the service still starts, with no
            // earlier rollouts.
            kept = store.all();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Kept rollouts could not be read", ex);
            return;
        }
        // One instant for the whole recovery, so every interrupted target carries the same failure
        // time.
        Instant now = clock.instant();
        for (Rollout rollout : kept) {
            Rollout recovered = recovered(rollout, now);
            rollouts.put(recovered.id(), recovered);
            // Only rollouts that recovery changed are written back; for example, a running rollout
            // with one APPLYING target is saved as PAUSED with that target FAILED, while an
            // untouched COMPLETED one is not saved again.
            if (!recovered.equals(rollout)) {
                save(recovered);
            }
        }
    }

    /** A rollout as it goes back to work after a restart. */
    static Rollout recovered(Rollout rollout, Instant now) {
        // Only the two in-flight states are failed; PENDING, APPLIED and settled targets keep
        // their state, and APPLIED ones are still judged by the ticker, since checkHealth ignores
        // the rollout state.
        Rollout next = rollout.withTargets(target ->
                        target.state() == TargetState.APPLYING || target.state() == TargetState.BACKING_UP
                                ? target.with(TargetState.FAILED, "interrupted", now)
                                : target);
        // SCHEDULED and PAUSED rollouts pass through unchanged; only RUNNING is stopped, so no new
        // work starts until resume.
        if (rollout.state() == RolloutState.RUNNING) {
            next = next.withState(RolloutState.PAUSED, "gateway restarted");
        }
        return next;
    }

    // ~ queries ~

    /** All rollouts, newest first. */
    public List<Rollout> list(Invocation invocation) {
        authorizer.authorize(invocation, READ);
        List<Rollout> all;
        // The copy is taken and sorted under the lock, so callers get a snapshot that later
        // changes do not touch.
        synchronized (this) {
            all = new ArrayList<>(rollouts.values());
            all.sort((a, b) -> b.createdAt().compareTo(a.createdAt()));
        }
        return all;
    }

    /**
     * Authorizes before looking up, so an unauthorized caller gets the authorization refusal
     * rather than NOT_FOUND.
     */
    public Rollout get(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, READ);
        return require(id);
    }

    /**
     * Synchronized so it can be called alone and from inside the commands' synchronized blocks;
     * the monitor is reentrant.
     */
    private synchronized Rollout require(UUID rolloutId) {
        Rollout rollout = rollouts.get(rolloutId);
        if (rollout == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Rollout not found");
        }
        return rollout;
    }

    // ~ commands ~

    /**
     * Creates a rollout, running at once or scheduled for its start instant.
     * Every refusal is audited and rethrown; nothing is saved before the
     * rollout has been built and checked against overlapping rollouts.
     */
    public Rollout create(Invocation invocation, RolloutPlan plan, String actor) {
        // Both permissions are checked before the try, so an authorization refusal is thrown
        // without a REFUSED audit record.
        authorizer.authorize(invocation, ROLLOUT);
        authorizer.authorize(invocation, EDIT);
        // The id exists before building, so a refused creation can still be audited under it.
        UUID rolloutId = UUID.randomUUID();
        try {
            // Built outside the lock, because resolving targets, reading applied versions and
            // checking the release all call out to the fleet and Releases.
            Rollout rollout = build(invocation, rolloutId, plan, actor);
            // The overlap check and the insertion share one lock hold, so two concurrent creates
            // for the same target cannot both pass the check.
            synchronized (this) {
                refuseOverlap(rollout);
                rollouts.put(rolloutId, rollout);
            }
            save(rollout);
            audit(invocation, "succeeded", rollout, "create " + describe(rollout.plan()));
            return rollout;
        } catch (Failure failure) {
            audit(invocation, rolloutId, "failed", "REFUSED", "create: " + failure.getMessage());
            throw failure;
        }
    }

    private Rollout build(Invocation invocation, UUID rolloutId, RolloutPlan requested, String actor) {
        // The requested plan is validated before resolution and the frozen plan again after it,
        // since freezing can change its target list and canary width.
        requested.validate();
        FleetDistribution fleet = distribution();
        // Targets are captured by id first; the selector is resolved against the
        // current inventory, and the result union-ed in before anything is saved.
        Map<UUID, FleetTarget> chosen = new LinkedHashMap<>();
        // Keyed by id so that the frozen plan's ids can be mapped back to their FleetTarget below;
        // resolve has already removed duplicates.
        for (FleetTarget target : resolve(fleet, requested)) {
            chosen.put(target.id(), target);
        }
        RolloutPlan plan = frozen(requested, List.copyOf(chosen.values()));
        plan.validate();
        List<RolloutTarget> targets = new ArrayList<>();
        // Each target's batch is plan.batchOf of its position in the frozen order, which for
        // selector plans puts the canaries first.
        for (int i = 0; i < plan.targetIds().size(); i++) {
            UUID targetId = plan.targetIds().get(i);
            FleetTarget target = chosen.get(targetId);
            // The version the target runs now, if the fleet knows it.
            String running = fleet.appliedVersion(targetId, plan.projectId()).orElse(null);
            // Every target starts PENDING and carries the version the fleet reports it runs now,
            // or null if none is known.
            targets.add(new RolloutTarget(targetId, target.name(), plan.batchOf(i),
                    TargetState.PENDING, running, null, "", 0, null));
        }
        // The release check comes after target resolution, so an unknown target or an empty
        // selector is reported before an unreleased version.
        if (!releases.released(invocation, plan.projectId(), plan.version())) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Version " + plan.version() + " of the project is not released");
        }
        Instant now = clock.instant();
        // Only a start instant strictly in the future schedules the rollout; a start instant equal
        // to now, in the past or absent makes it RUNNING with its start time set to now.
        boolean later = plan.startAt() != null && plan.startAt().isAfter(now);
        return new Rollout(rolloutId, plan,
                later ? RolloutState.SCHEDULED : RolloutState.RUNNING,
                null, 0, actor == null ? "" : actor, now, later ? null : now, null, targets);
    }

    /**
     * The targets of a plan against the fleet's current inventory: the explicit
     * ids as they are, plus every target the selector matches. A selector
     * nothing matches and an id the fleet does not have are plain request errors.
     */
    static List<FleetTarget> resolve(FleetDistribution fleet, RolloutPlan plan) {
        Map<UUID, FleetTarget> chosen = new LinkedHashMap<>();
        for (UUID targetId : plan.targetIds()) {
            // Explicit ids keep their request order, and the first one the fleet lacks fails the
            // whole creation.
            FleetTarget target = fleet.target(targetId).orElseThrow(() ->
                    new Failure(Failure.Code.INVALID_CONFIGURATION, "Target " + targetId + " does not exist"));
            chosen.put(targetId, target);
        }
        if (plan.selector() != null) {
            // Selector matches are appended after the explicit ids; for selector plans, frozen
            // reorders them later.
            addMatching(fleet, plan.selector(), chosen);
        }
        return new ArrayList<>(chosen.values());
    }

    private static void addMatching(FleetDistribution fleet, Map<String, String> selector,
                                    Map<UUID, FleetTarget> chosen) {
        int matched = 0;
        for (FleetTarget target : fleet.targets()) {
            if (!matches(selector, target.labels())) {
                continue;
            }
            // putIfAbsent keeps the entry of a target already named by id, yet it still counts as
            // matched, so a selector whose only matches are explicit ids is not an error.
            chosen.putIfAbsent(target.id(), target);
            matched++;
        }
        if (matched == 0) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The selector " + FleetLabels.text(selector) + " matches no target");
        }
    }

    /** Every pair of the selector present in the labels. */
    static boolean matches(Map<String, String> selector, Map<String, String> labels) {
        // An empty selector has no pairs and matches every target. A missing label reads as null
        // and fails its pair; for example, {site=north} matches labels {site=north, role=plc} but
        // not {role=plc}.
        for (Map.Entry<String, String> pair : selector.entrySet()) {
            if (!pair.getValue().equals(labels.get(pair.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The frozen form of a selector-based plan: the targets in the order they
     * must be updated — the canary group, when it has a selector, ordered by
     * (name, id), then the rest ordered by (name, id) — and the canary width
     * recomputed from the realised group. Explicit-id plans come back unchanged.
     */
    static RolloutPlan frozen(RolloutPlan plan, List<FleetTarget> chosen) {
        // Explicit-id plans keep the caller's order and canary width.
        if (!plan.bySelector()) {
            return plan;
        }
        // Names compare case-insensitively, with the id's string form breaking ties, so the
        // resulting order does not depend on the inventory's order.
        Comparator<FleetTarget> byName = Comparator.comparing(FleetTarget::name,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(target -> target.id().toString());
        List<FleetTarget> canaries = new ArrayList<>();
        List<FleetTarget> rest = new ArrayList<>();
        for (FleetTarget target : chosen) {
            // Without a canary selector every target goes to rest, and the plan's own canary width
            // is kept.
            boolean canary = plan.canarySelector() != null
                    && matches(plan.canarySelector(), target.labels());
            (canary ? canaries : rest).add(target);
        }
        // A canary selector that matches only targets outside the rollout is refused rather than
        // producing a canary group of zero.
        if (plan.canarySelector() != null && canaries.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The canary selector " + FleetLabels.text(plan.canarySelector())
                            + " matches none of the rollout's targets");
        }
        canaries.sort(byName);
        rest.sort(byName);
        List<UUID> ids = new ArrayList<>();
        for (FleetTarget target : canaries) {
            ids.add(target.id());
        }
        for (FleetTarget target : rest) {
            ids.add(target.id());
        }
        // For example, five chosen targets of which two match the canary selector give the two
        // canaries by name, then the other three by name, and a canary width of 2.
        int canary = plan.canarySelector() != null ? canaries.size() : plan.canary();
        return plan.resolved(ids, canary);
    }

    /**
     * A target already rolling out of this project is owned by that rollout; it
     * cannot be pulled into a second one until the first is finished or
     * cancelled.
     */
    private void refuseOverlap(Rollout candidate) {
        // Called only under the lock from create, after the candidate is built but before it is
        // stored, so it never meets itself in the map.
        Set<UUID> ids = new LinkedHashSet<>(candidate.plan().targetIds());
        for (Rollout other : rollouts.values()) {
            // Only unfinished rollouts of the same project own targets; a target may sit in any
            // number of finished rollouts or in rollouts of other projects.
            if (other.state().finished() || !other.plan().projectId().equals(candidate.plan().projectId())) {
                continue;
            }
            // Every target of the other rollout counts, whatever its own state, so a SKIPPED or
            // HEALTHY target still blocks.
            for (RolloutTarget target : other.targets()) {
                if (ids.contains(target.targetId())) {
                    throw new Failure(Failure.Code.CONFLICT, "Target " + target.targetName()
                            + " is already in rollout \"" + other.plan().name() + "\" (" + other.state()
                            + ") of this project; finish or cancel it first");
                }
            }
        }
    }

    /** Stops handing out new work; applies already in flight finish. */
    public Rollout pause(Invocation invocation, UUID id, String actor) {
        authorizer.authorize(invocation, ROLLOUT);
        Rollout next;
        synchronized (this) {
            Rollout rollout = require(id);
            // A scheduled rollout can be paused before it starts; once paused, only resume moves
            // it on, since startIfDue looks only at SCHEDULED rollouts.
            if (rollout.state() != RolloutState.RUNNING && rollout.state() != RolloutState.SCHEDULED) {
                throw refused(invocation, rollout, "pause: the rollout is " + rollout.state());
            }
            // In-flight targets are not touched; their outcomes still arrive through settle, which
            // does not look at the rollout state.
            next = rollout.withState(RolloutState.PAUSED, "Paused by " + who(actor));
            rollouts.put(id, next);
        }
        // Saving and auditing happen after the lock is released; the map already holds the paused
        // rollout.
        save(next);
        audit(invocation, "succeeded", next, "pause");
        return next;
    }

    /** Carries on, unless more targets failed than the threshold allows. */
    public Rollout resume(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, ROLLOUT);
        Rollout next;
        synchronized (this) {
            Rollout rollout = require(id);
            if (rollout.state() != RolloutState.PAUSED) {
                throw refused(invocation, rollout, "resume: the rollout is " + rollout.state());
            }
            // Uses the same strict comparison as progress: with a threshold of 2, two failures
            // allow resuming and three refuse it, because progress would pause the rollout again
            // at once.
            int failures = rollout.failures();
            if (failures > rollout.plan().failureThreshold()) {
                throw refused(invocation, rollout, "resume: " + failures + " targets failed, more than"
                        + " the threshold of " + rollout.plan().failureThreshold()
                        + "; retry or roll them back first");
            }
            // Goes through the same started transition that startIfDue uses, with the current
            // instant, and the next tick's progress picks the rollout up.
            next = rollout.started(clock.instant());
            rollouts.put(id, next);
        }
        save(next);
        audit(invocation, "succeeded", next, "resume");
        return next;
    }

    /**
     * Ends the rollout; targets still pending are skipped, those in flight keep
     * going to a settled state.
     */
    public Rollout cancel(Invocation invocation, UUID id, String actor) {
        authorizer.authorize(invocation, ROLLOUT);
        Rollout next;
        synchronized (this) {
            Rollout rollout = require(id);
            // Finished rollouts cannot be cancelled; paused and scheduled ones can.
            if (rollout.state().finished()) {
                throw refused(invocation, rollout, "cancel: the rollout is " + rollout.state());
            }
            Instant now = clock.instant();
            // Pending targets become SKIPPED at the same instant the rollout finishes; jobs
            // already submitted still settle their targets afterwards.
            next = rollout.withTargets(target ->
                            target.state() == TargetState.PENDING
                                    ? target.with(TargetState.SKIPPED, "Rollout cancelled", now)
                                    : target)
                    .finished(RolloutState.CANCELLED, "Cancelled by " + who(actor), now);
            rollouts.put(id, next);
        }
        save(next);
        audit(invocation, "succeeded", next, "cancel");
        return next;
    }

    /** Puts a failed or rolled-back target back on the desired version, now. */
    public Rollout retry(Invocation invocation, UUID id, UUID targetId) {
        authorizer.authorize(invocation, ROLLOUT);
        Job job;
        Rollout next;
        synchronized (this) {
            Rollout rollout = require(id);
            RolloutTarget target = requireTarget(rollout, targetId);
            // Only scheduled and cancelled rollouts refuse; a running, paused, failed or completed
            // rollout can still retry a target.
            if (rollout.state() == RolloutState.SCHEDULED || rollout.state() == RolloutState.CANCELLED) {
                throw refused(invocation, rollout,
                        "retry " + targetId + ": the rollout is " + rollout.state());
            }
            // Only targets that report failed(), or ROLLED_BACK ones, can be retried; any other
            // target state is refused.
            if (!target.failed() && target.state() != TargetState.ROLLED_BACK) {
                throw refused(invocation, rollout,
                        "retry " + targetId + ": the target is " + target.state());
            }
            // The retry follows the plan's backup setting and version, and ignores batch order and
            // maxConcurrency.
            boolean backup = rollout.plan().backupFirst();
            job = new Job(id, targetId,
                    new DesiredRevision(rollout.plan().projectId(), rollout.plan().version()), backup, false);
            // The target enters BACKING_UP or APPLYING under the lock before the job exists, so
            // while the job runs a second retry finds an in-flight target.
            next = rollout.withTarget(targetId, t -> start(t, backup, "Retrying"));
            rollouts.put(id, next);
        }
        save(next);
        audit(invocation, "succeeded", next, "retry target " + targetId);
        // The job is submitted last, after the lock is released, so the remote work never runs
        // while holding it.
        submit(job);
        return next;
    }

    /** Returns one target to its previous version, out of band. */
    public Rollout rollback(Invocation invocation, UUID id, UUID targetId) {
        authorizer.authorize(invocation, ROLLOUT);
        Job job;
        Rollout next;
        synchronized (this) {
            Rollout rollout = require(id);
            RolloutTarget target = requireTarget(rollout, targetId);
            // Rollback is allowed in any rollout state, as long as the target stands at HEALTHY,
            // UNHEALTHY or FAILED.
            boolean allowed = target.state() == TargetState.HEALTHY || target.state() == TargetState.UNHEALTHY
                    || target.state() == TargetState.FAILED;
            if (!allowed) {
                throw refused(invocation, rollout,
                        "roll back " + targetId + ": the target is " + target.state());
            }
            // Without a known earlier version there is nothing to apply, so the request is refused
            // before any state changes.
            if (target.previousVersion() == null) {
                throw refused(invocation, rollout,
                        "roll back " + targetId + ": no earlier version is known for this target");
            }
            // Rollbacks never take a backup and are flagged so that applied and settle treat the
            // outcome as a rollback.
            job = new Job(id, targetId,
                    new DesiredRevision(rollout.plan().projectId(), target.previousVersion()), false, true);
            next = rollout.withTarget(targetId, t -> start(t, false, "Rolling back to " + target.previousVersion()));
            rollouts.put(id, next);
        }
        save(next);
        audit(invocation, "succeeded", next, "roll back target " + targetId);
        submit(job);
        return next;
    }

    private static RolloutTarget requireTarget(Rollout rollout, UUID targetId) {
        Optional<RolloutTarget> target = rollout.target(targetId);
        if (target.isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "The rollout has no target " + targetId);
        }
        return target.get();
    }

    /** The transition of a target into the flow; the apply runs off the lock. */
    private RolloutTarget start(RolloutTarget target, boolean backup, String what) {
        // Called from the commands and from progress under the lock; it changes only the target's
        // record, and the remote work comes later through submit.
        Instant now = clock.instant();
        if (backup) {
            return target.started(TargetState.BACKING_UP, what + ": taking a backup", now);
        }
        return target.started(TargetState.APPLYING, what, now);
    }

    // ~ worker ~

    /**
     * Advances every rollout — fires a scheduled one when due, judges reported
     * health, opens the next batch, completes the rollout — and runs whatever
     * the advance starts, each rollout isolated so one bad rollout never holds
     * up the others.
     */
    public void tick() {
        // Ids are copied under the lock and each rollout is then advanced on its own, so commands
        // can interleave between rollouts; each step tolerates a rollout missing from the map.
        List<UUID> ids;
        synchronized (this) {
            ids = new ArrayList<>(rollouts.keySet());
        }
        for (UUID id : ids) {
            try {
                advance(id);
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Rollout " + id + " could not go on", ex);
                // Any unexpected exception finishes that rollout as FAILED, while the remaining
                // ids still get their turn.
                fail(id);
            }
        }
    }

    private void advance(UUID id) {
        // Order matters within one tick: a rollout that becomes due is running by the time
        // progress looks at it, and health verdicts land before progress checks the batch, so a
        // batch can advance in the tick its last target turns healthy.
        startIfDue(id);
        checkHealth(id);
        // Jobs are submitted after progress has released the lock.
        for (Job job : progress(id)) {
            submit(job);
        }
    }

    /** A scheduled rollout whose start instant has come moves under way. */
    private synchronized void startIfDue(UUID id) {
        Rollout rollout = rollouts.get(id);
        if (rollout == null || rollout.state() != RolloutState.SCHEDULED) {
            return;
        }
        Instant now = clock.instant();
        // A null start instant means due at once, and an instant equal to now also counts as due.
        if (rollout.plan().startAt() != null && now.isBefore(rollout.plan().startAt())) {
            return;
        }
        Rollout next = rollout.started(now);
        rollouts.put(id, next);
        // Only the state changes here; the first jobs are collected by progress later in the same
        // tick.
        save(next);
    }

    /**
     * Judges the targets waiting for a healthy report against the latest health
     * the gateway has of them, outside the rollout lock; the verdict is then
     * settled under it. No healthy report within the health gate marks the
     * target unhealthy.
     */
    private void checkHealth(UUID id) {
        Rollout rollout;
        synchronized (this) {
            // Only the reference is taken under the lock; its targets are then read without it.
            rollout = rollouts.get(id);
        }
        if (rollout == null) {
            return;
        }
        List<RolloutTarget> applied = new ArrayList<>();
        for (RolloutTarget target : rollout.targets()) {
            if (target.state() == TargetState.APPLIED) {
                applied.add(target);
            }
        }
        if (applied.isEmpty()) {
            return;
        }
        // Fetched once for all applied targets; when the fleet is unavailable each target is
        // judged with no report, which can still time it out as UNHEALTHY.
        FleetDistribution fleet = distributionOrNull();
        for (RolloutTarget target : applied) {
            FleetDistribution.Health health = health(fleet, target.targetId());
            settleHealth(id, target, health);
        }
    }

    /** The health of one target, null when it cannot be read right now. */
    private FleetDistribution.Health health(FleetDistribution fleet, UUID targetId) {
        if (fleet == null) {
            return null;
        }
        try {
            // A target the fleet no longer knows yields no report, the same as a read error.
            return fleet.target(targetId).map(fleet::health).orElse(null);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Health of fleet target " + targetId + " not read", ex);
            return null;
        }
    }

    /** Applies one judged verdict, but only over the state it was judged on. */
    private synchronized void settleHealth(UUID id, RolloutTarget seen, FleetDistribution.Health health) {
        Rollout rollout = rollouts.get(id);
        if (rollout == null) {
            return;
        }
        RolloutTarget target = rollout.target(seen.targetId()).orElse(null);
        // If the target changed since it was read, for instance through a retry, a rollback or
        // another verdict, this verdict is dropped and the next tick judges again.
        if (target == null || !target.equals(seen)) {
            return;
        }
        Instant now = clock.instant();
        // The gate is counted from the target's updatedAt, or from now when it has none.
        Instant appliedAt = target.updatedAt() == null ? now : target.updatedAt();
        int gate = rollout.plan().healthGateSeconds();
        TargetState state;
        String reason;
        if (healthy(health, appliedAt)) {
            state = TargetState.HEALTHY;
            reason = "Healthy" + summary(health);
        } else if (!now.isBefore(appliedAt.plusSeconds(gate))) {
            state = TargetState.UNHEALTHY;
            reason = "No healthy report within " + gate + " s" + describe(health);
        } else {
            // Still inside the gate without a healthy report, so nothing is written.
            return;
        }
        Rollout next = rollout.withTarget(target.targetId(), t -> t.with(state, reason, now));
        rollouts.put(id, next);
        save(next);
    }

    /** A report that is live and ready and not older than the apply it vouches for. */
    static boolean healthy(FleetDistribution.Health health, Instant appliedAt) {
        // A missing report, or one that is not LIVE, never counts as healthy.
        if (health == null || health.freshness() != FleetInventory.Freshness.LIVE) {
            return false;
        }
        if (!health.ready()) {
            return false;
        }
        // A report stamped before the apply describes the earlier state and is ignored; one with
        // no timestamp, or stamped exactly at appliedAt, is accepted.
        return health.reportedAt() == null || !health.reportedAt().isBefore(appliedAt);
    }

    private static String summary(FleetDistribution.Health health) {
        // A blank summary adds nothing, so the reason reads "Healthy" rather than "Healthy: ".
        return health.summary() == null || health.summary().isBlank() ? "" : ": " + health.summary();
    }

    private static String describe(FleetDistribution.Health health) {
        if (health == null) {
            return " (no health report)";
        }
        String ready = health.ready() ? "ready" : "not ready";
        return " (" + health.freshness() + ", " + ready + summary(health) + ")";
    }

    /**
     * Advances one running rollout and returns the jobs to start, or nothing
     * when it is not running, pauses over its failures or completes.
     */
    private synchronized List<Job> progress(UUID id) {
        Rollout rollout = rollouts.get(id);
        if (rollout == null || rollout.state() != RolloutState.RUNNING) {
            return List.of();
        }
        Instant now = clock.instant();
        // The threshold is checked before any new work is started.
        int failures = rollout.failures();
        int threshold = rollout.plan().failureThreshold();
        // Strictly more than the threshold pauses: a threshold of 0 pauses on the first failure,
        // and a rollout with exactly threshold failures goes on.
        if (failures > threshold) {
            String reason = failures + " targets failed, more than the threshold of "
                    + threshold + "; paused";
            Rollout paused = rollout.withState(RolloutState.PAUSED, reason);
            rollouts.put(id, paused);
            save(paused);
            // The pause is audited as failed under the worker invocation, since no caller
            // triggered it.
            audit(worker(), "failed", paused, "paused: " + reason);
            return List.of();
        }
        // A batch is settled once every target of it is settled; the rollout
        // moves on to the next batch, or completes.
        Rollout current = rollout;
        // Only the current batch decides; targets of earlier batches that are retried later do not
        // hold the rollout back.
        if (settled(current.batch(current.currentBatch()))) {
            // With three batches the indices run from 0 to 2: once batch 2 is settled, 2 + 1 >= 3
            // and the rollout completes instead of moving on.
            if (current.currentBatch() + 1 >= current.plan().batches()) {
                // Failures within the threshold still complete the rollout; only the reason
                // records them.
                String reason = failures == 0 ? null : failures + " targets failed within the threshold";
                Rollout done = current.finished(RolloutState.COMPLETED, reason, now);
                rollouts.put(id, done);
                save(done);
                audit(worker(), "succeeded", done, "completed");
                return List.of();
            }
            // The pending targets of the new batch are started below, in the same tick.
            current = current.nextBatch();
        }
        List<Job> started = new ArrayList<>();
        current = startTargets(current, started);
        // Nothing is saved when no target started and no batch changed.
        if (!current.equals(rollout)) {
            rollouts.put(id, current);
            save(current);
        }
        return started;
    }

    /**
     * An empty batch counts as settled.
     */
    private static boolean settled(List<RolloutTarget> batch) {
        for (RolloutTarget target : batch) {
            if (!target.state().settled()) {
                return false;
            }
        }
        return true;
    }

    /** Starts pending targets of the current batch up to the plan's concurrency. */
    private Rollout startTargets(Rollout rollout, List<Job> started) {
        List<RolloutTarget> batch = rollout.batch(rollout.currentBatch());
        // Only targets of the current batch count toward concurrency; retried or rolled-back
        // targets in other batches are not limited.
        int inProgress = 0;
        for (RolloutTarget target : batch) {
            if (target.inProgress()) {
                inProgress++;
            }
        }
        RolloutPlan plan = rollout.plan();
        DesiredRevision desired = new DesiredRevision(plan.projectId(), plan.version());
        Rollout next = rollout;
        for (RolloutTarget target : batch) {
            // Example: maxConcurrency 2 with one target applying and three pending starts exactly
            // one more; the others wait for later ticks.
            if (inProgress >= plan.maxConcurrency()) {
                break;
            }
            if (target.state() != TargetState.PENDING) {
                continue;
            }
            // Targets are taken in batch order, so the plan's ordering decides which start first.
            next = next.withTarget(target.targetId(), t -> start(t, plan.backupFirst(), "Applying"));
            // The job carries the plan's version and backup setting as read now.
            started.add(new Job(rollout.id(), target.targetId(), desired, plan.backupFirst(), false));
            inProgress++;
        }
        return next;
    }

    private synchronized void fail(UUID id) {
        Rollout rollout = rollouts.get(id);
        // A rollout that has already finished stays as it is; any other is ended as FAILED.
        if (rollout == null || rollout.state().finished()) {
            return;
        }
        Rollout failed = rollout.finished(RolloutState.FAILED,
                "The rollout could not go on; see the gateway log", clock.instant());
        rollouts.put(id, failed);
        save(failed);
    }

    /** Starts the ticking loop, at most once. */
    public synchronized void start(Duration every) {
        // A second call while the loop runs is ignored, even with a different interval.
        if (ticker != null) {
            return;
        }
        // The loop runs on a virtual thread; tick takes the lock only in short holds, so the
        // thread holds no lock between ticks.
        ticker = Thread.ofVirtual().name("scadaops-fleet-rollouts").start(() -> loop(every));
    }

    private void loop(Duration every) {
        // Interruption ends the loop either during the sleep or before the next tick.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                tick();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Rollout tick failed", ex);
            }
            try {
                // The interval runs from the end of one tick to the start of the next, so slow
                // ticks stretch the period.
                Thread.sleep(every);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    @Override
    public synchronized void close() {
        // Only the ticker stops; jobs already handed to the executor keep running and settle as
        // usual. After close, start may be called again.
        if (ticker != null) {
            ticker.interrupt();
        }
        ticker = null;
    }

    // ~ apply ~

    /** Runs the work off the rollout lock, isolated per job. */
    private void submit(Job job) {
        try {
            // run catches its own errors, so a failed apply settles the target as FAILED rather
            // than leaving it in flight.
            executor.execute(() -> run(job));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Rollout work could not be started", ex);
            // A rejected submission fails the target at once, so it is not left in BACKING_UP or
            // APPLYING.
            settle(job, TargetState.FAILED, "The work could not be started", null, null);
        }
    }

    private void run(Job job) {
        try {
            // The fleet is resolved again at run time; if it went away since the job was queued,
            // the UNAVAILABLE failure settles the target as FAILED.
            FleetDistribution fleet = distribution();
            FleetTarget target = fleet.target(job.targetId())
                    .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "The target no longer exists"));
            // A failed backup has already settled the target, so nothing more is done.
            if (job.backupFirst() && !backedUp(job, target)) {
                return;
            }
            // The apply is made under the worker invocation and tagged with the rollout id.
            applied(job, fleet.apply(worker(), target, job.desired(), job.rolloutId()));
        } catch (Failure failure) {
            // Expected failures keep their message in the target's reason; rollbacks get a prefix
            // naming the version.
            settle(job, TargetState.FAILED, prefix(job) + failure.getMessage(), null, null);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Rollout work on target " + job.targetId() + " failed", ex);
            settle(job, TargetState.FAILED, prefix(job) + "unexpected error; see the gateway log", null, null);
        }
    }

    private static String prefix(Job job) {
        // Example: a rollback job to version v1 puts "Rollback to v1 failed: " before the reason;
        // forward jobs add nothing.
        return job.rollback() ? "Rollback to " + job.desired().version() + " failed: " : "";
    }

    /** Takes the pre-apply backup; only a healthy receipt lets the apply go on. */
    private boolean backedUp(Job job, FleetTarget target) {
        TargetReceipt backup = jobs.backup(worker(), target, job.rolloutId());
        // Any receipt state other than HEALTHY, APPLIED included, counts as a failed backup.
        if (backup.state() != TargetState.HEALTHY) {
            settle(job, TargetState.FAILED, "Backup failed: " + text(backup.reason()), null, null);
            return false;
        }
        // The target moves from BACKING_UP to APPLYING before the apply call, so its state shows
        // which step is under way.
        progressTarget(job, TargetState.APPLYING, text(backup.reason()) + "; applying");
        return true;
    }

    private synchronized void progressTarget(Job job, TargetState state, String reason) {
        // A rollout missing from the map is ignored; otherwise the new state is applied whatever
        // the target's current state.
        Rollout rollout = rollouts.get(job.rolloutId());
        if (rollout == null) {
            return;
        }
        Rollout next = rollout.withTarget(job.targetId(), t -> t.with(state, reason, clock.instant()));
        rollouts.put(rollout.id(), next);
        save(next);
    }

    /**
     * Settles a target from the receipt of an apply: APPLIED waits for its
     * health verdict, the other terminal states settle at once. A rollback
     * outcome is settled on its own terms.
     */
    private void applied(Job job, TargetReceipt receipt) {
        String reason = text(receipt.reason());
        String version = job.desired().version();
        // For rollbacks, APPLIED and HEALTHY both count as done and no health gate is waited for;
        // any other state fails the rollback.
        boolean done = receipt.state() == TargetState.APPLIED || receipt.state() == TargetState.HEALTHY;
        if (job.rollback()) {
            if (done) {
                // The rollback's target version becomes the recorded version, and settle keeps the
                // version it left as the earlier one.
                settle(job, TargetState.ROLLED_BACK, "Rolled back to " + version, version, null);
            } else {
                settle(job, TargetState.FAILED, prefix(job) + reason, null, null);
            }
            return;
        }
        switch (receipt.state()) {
            case APPLIED -> settle(job, TargetState.APPLIED,
                    "Applied; waiting for a healthy report", version, receipt.previousVersion());
            // A HEALTHY receipt skips the health gate and settles the target at once.
            case HEALTHY -> settle(job, TargetState.HEALTHY, reason, version, receipt.previousVersion());
            // BLOCKED and FAILED keep the receipt's reason and leave the recorded versions
            // untouched.
            case BLOCKED -> settle(job, TargetState.BLOCKED, reason, null, null);
            case FAILED -> settle(job, TargetState.FAILED, reason, null, null);
            default -> settle(job, TargetState.FAILED,
                    "Unexpected apply result " + receipt.state(), null, null);
        }
    }

    /** Settles a target; the versions stepped off are kept when it applied. */
    private synchronized void settle(Job job, TargetState state, String reason,
                                     String version, String previous) {
        Rollout rollout = rollouts.get(job.rolloutId());
        if (rollout == null) {
            return;
        }
        Instant now = clock.instant();
        // The update is computed from the target's current record under the lock, so it lands over
        // whatever state the target reached meanwhile, including after a cancel.
        Rollout next = rollout.withTarget(job.targetId(), t -> {
            RolloutTarget changed = t.with(state, reason, now);
            if (version == null) {
                return changed;
            }
            // Forward applies keep the receipt's previous version when it has one, otherwise the
            // target's recorded version; a rollback always records the version it left. Example: a
            // target recorded at v2 rolled back to v1 gets versions(v1, v2).
            String before = previous != null ? previous : t.version();
            if (job.rollback()) {
                before = t.version();
            }
            return changed.versions(version, before);
        });
        rollouts.put(rollout.id(), next);
        save(next);
    }

    // ~ helpers ~

    private FleetDistribution distribution() {
        try {
            // A null supplier result and UnsupportedOperationException both become the same
            // UNAVAILABLE failure, so callers see one error for a missing fleet.
            FleetDistribution fleet = distribution.get();
            if (fleet == null) {
                throw new Failure(Failure.Code.UNAVAILABLE, NOT_AVAILABLE);
            }
            return fleet;
        } catch (UnsupportedOperationException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, NOT_AVAILABLE);
        }
    }

    private FleetDistribution distributionOrNull() {
        try {
            return distribution();
        } catch (Failure ex) {
            return null;
        }
    }

    private Invocation worker() {
        // Called each time, so every background action gets whatever invocation the supplier gives
        // at that moment.
        return worker.get();
    }

    private void save(Rollout rollout) {
        try {
            // A failed save is only logged: the map keeps the new state and a later save of the
            // same rollout carries it along, while a restart before then reads whatever the store
            // last kept.
            store.save(rollout);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Rollout " + rollout.id() + " not saved", ex);
        }
    }

    private Failure refused(Invocation invocation, Rollout rollout, String what) {
        // The refusal is audited with the rollout's current state, and the Failure is returned so
        // call sites read as throw refused(...).
        audit(invocation, rollout.id(), "failed", rollout.state().name(), what);
        return new Failure(Failure.Code.CONFLICT, "Cannot " + what);
    }

    private void audit(Invocation invocation, String outcome, Rollout rollout, String what) {
        audit(invocation, rollout.id(), outcome, rollout.state().name(), what);
    }

    private void audit(Invocation invocation, UUID rolloutId, String outcome, String state, String reason) {
        try {
            // Map.of rejects null values, which is why the reason goes through clip and the state
            // is always an enum name or REFUSED.
            recorder.record(invocation, ROLLOUT, outcome,
                    Map.of("resourceId", rolloutId.toString(),
                            "resourceType", RESOURCE_TYPE,
                            "state", state,
                            "reason", clip(reason)));
        } catch (RuntimeException ex) {
            // A failed audit record does not undo the change.
            LOG.log(System.Logger.Level.WARNING, "Auditing a rollout failed", ex);
        }
    }

    private static String describe(RolloutPlan plan) {
        // The audit text names the plan, project, version and target count, adding the selector
        // and canary selector only when they are set.
        return plan.name() + ": project " + plan.projectId() + " version " + plan.version()
                + " to " + plan.targetIds().size() + " targets"
                + (plan.selector() == null ? "" : " chosen by " + FleetLabels.text(plan.selector()))
                + (plan.canarySelector() == null ? "" : ", canary " + FleetLabels.text(plan.canarySelector()));
    }

    private static String who(String actor) {
        // Null and blank actors are both shown as "an operator".
        return actor == null || actor.isBlank() ? "an operator" : actor;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    static String clip(String value) {
        if (value == null) {
            return "";
        }
        // Longer values keep their first 1021 characters plus three dots, 1024 in all; a
        // 2000-character reason becomes exactly 1024.
        return value.length() <= 1024 ? value : value.substring(0, 1021) + "...";
    }
}
