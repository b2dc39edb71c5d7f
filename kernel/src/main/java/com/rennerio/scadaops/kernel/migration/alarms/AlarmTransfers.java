/*
 * Runs alarm-journal copy jobs as a state machine over a persistent job store. Each public call
 * authorizes through the Gateway, checks the stored state against the in-memory run lock, saves
 * any new state and writes an audit event. start and resume add the job to the running set and
 * hand run to the executor, and the worker owns the job until run's finally releases it. While a
 * worker is live, pause and cancel only leave an intent in requests, which the runner polls; jobs
 * with no worker are changed directly in the store. reconcile and accept come after a run: accept
 * needs a reconciliation at least as new as the job's completion.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.kernel.migration.history.SourceQuery;
import com.rennerio.scadaops.kernel.migration.history.TransferJob;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The alarm-history migration service: plans, starts, pauses, resumes,
 * cancels, reconciles and accepts alarm copies, authorizes every call
 * through the gateway, and writes one audit event per mutation.
 *
 * <p>Capability checks: {@link #EDIT} to plan and mutate, {@link #READ} to
 * watch, {@link #SOURCE} for the bound source database.
 *
 * <p>Jobs run on an executor, off the request thread: a job outlives its
 * request. The {@link Pacer} supplies the waits between source reads.
 */
public final class AlarmTransfers {

    private static final System.Logger LOG = System.getLogger(AlarmTransfers.class.getName());

    /** This capability plans and edits jobs. */
    public static final NamespacedId EDIT = AlarmJournalImport.IMPORT;
    /** This capability watches jobs. */
    public static final NamespacedId READ = AlarmService.JOURNAL;
    /** The source-database capability: the named code {@code sql.query}. */
    public static final NamespacedId SOURCE = new NamespacedId("com.rennerio.scadaops/sql.query");

    /**
     * These are the action ids under which audit events and refusals are recorded; they are never
     * passed to authorize.
     */
    static final NamespacedId START = new NamespacedId("com.rennerio.scadaops/migration.alarmsStart");
    static final NamespacedId PAUSE = new NamespacedId("com.rennerio.scadaops/migration.alarmsPause");
    static final NamespacedId RESUME = new NamespacedId("com.rennerio.scadaops/migration.alarmsResume");
    static final NamespacedId CANCEL = new NamespacedId("com.rennerio.scadaops/migration.alarmsCancel");
    static final NamespacedId FINISH = new NamespacedId("com.rennerio.scadaops/migration.alarmsFinish");
    static final NamespacedId RECONCILE = new NamespacedId("com.rennerio.scadaops/migration.alarmsReconcile");
    static final NamespacedId ACCEPT = new NamespacedId("com.rennerio.scadaops/migration.alarmsAccept");

    /** The error a job left running by a stopped process is failed with. */
    static final String INTERRUPTED = "Interrupted by a gateway restart; resume to continue from the checkpoint";

    private final Gateway gateway;
    private final AlarmJobStore store;
    private final Clock clock;
    private final Executor executor;
    private final Pacer pacer;

    /** Jobs with a live worker; membership is the run lock. */
    private final Set<UUID> running = ConcurrentHashMap.newKeySet();
    /** Mutation intents the live worker reads at its own batch boundaries. */
    private final Map<UUID, TransferJob.State> requests = new ConcurrentHashMap<>();

    /**
     * Every collaborator must be non-null, and recovery runs inside the constructor, so the store
     * must already answer recent and save, or fail with a Failure.
     */
    public AlarmTransfers(Gateway gateway, AlarmJobStore store, Clock clock,
                          Executor executor, Pacer pacer) {
        this.gateway = Objects.requireNonNull(gateway);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.executor = Objects.requireNonNull(executor);
        this.pacer = Objects.requireNonNull(pacer);
        // This runs before any launch, so the running set is still empty and every RUNNING job the
        // store returns is treated as having no worker.
        recoverInterrupted();
    }

    public AlarmTransfers(Gateway gateway, AlarmJobStore store, Clock clock) {
        // By default each job runs on its own new virtual thread named migration-alarms. The pacer
        // is plain Thread.sleep, which throws InterruptedException when interrupted, as the Pacer
        // contract asks.
        this(gateway, store, clock, command -> Thread.ofVirtual().name("migration-alarms").start(command),
                duration -> Thread.sleep(duration));
    }

    /**
     * A job running when the process stopped is not running any longer: no
     * worker owns it. Mark it failed with the checkpoint intact, so it is
     * visible, resumable and cancellable. Best effort: a store that is not
     * ready only logs a warning.
     */
    private void recoverInterrupted() {
        try {
            // Only the jobs returned by store.recent(100) are scanned; a RUNNING job outside that
            // list keeps its RUNNING state.
            for (AlarmJob job : store.recent(100)) {
                if (job.state() == TransferJob.State.RUNNING && !running.contains(job.id())) {
                    store.save(job.withState(TransferJob.State.FAILED, INTERRUPTED, clock.instant()));
                }
            }
        } catch (Failure unavailable) {
            // Only Failure is caught here; any other runtime exception propagates out of the
            // constructor.
            LOG.log(System.Logger.Level.WARNING, "Interrupted alarm transfers not recovered", unavailable);
        }
    }

    /** Plans a source database's tag-alarm journals onto the target tree. */
    public AlarmPlan plan(Invocation invocation, AlarmRequest request) {
        // Both capabilities are checked before planning, so a call that lacks either one reads
        // nothing from the source database.
        gateway.authorize(invocation, EDIT);
        gateway.authorize(invocation, SOURCE);
        return plan(request);
    }

    private AlarmPlan plan(AlarmRequest request) {
        // The plan is rebuilt from the request on every call, and start depends on this to compare
        // the caller's digest with the current source and target.
        return AlarmPlanner.plan(request, reader(request),
                gateway.resolver(request.targetProviderId(), request.targetFolder()), gateway.target());
    }

    private AlarmJournalSource reader(AlarmRequest request) {
        return new AlarmJournalSource(gateway.source(request.datasourceId()), request.zone());
    }

    /**
     * Starts a copy. The digest is checked against a fresh plan; {@link
     * AlarmRequest.Policy#FAIL} refuses a target that already carries events.
     */
    public AlarmJob start(Invocation invocation, AlarmRequest request, String digest) {
        gateway.authorize(invocation, EDIT);
        gateway.authorize(invocation, SOURCE);
        AlarmPlan plan = plan(request);
        // A digest from an earlier plan call differs once the journal or the target tree has
        // changed, and a null digest never matches. refuse always throws, so the first failing
        // check ends start, and the order of the checks decides which reason the caller sees.
        if (!plan.planDigest().equals(digest)) {
            refuse(invocation, START, digest, "The plan changed since it was made; plan again");
        }
        // Only policy FAIL looks at collisions; under any other policy, events already in the
        // journal do not block the start.
        if (request.policy() == AlarmRequest.Policy.FAIL && plan.totals().collisions() > 0) {
            refuse(invocation, START, digest, "Events are in the journal already (policy FAIL)");
        }
        if (plan.transferring().isEmpty()) {
            refuse(invocation, START, digest, "No resolved alarm source to transfer");
        }
        // The requested range must start within the journal's retention.
        if (plan.retainedFrom() != null && request.from().isBefore(plan.retainedFrom())) {
            refuse(invocation, START, digest, "The range starts before the journal keeps events ("
                    + plan.retainedFrom() + "); narrow the range or extend the journal's retention");
        }
        // The job is saved before launch, so the worker's store.find in run can load it. The final
        // find re-reads the store, which may already show the worker's progress.
        AlarmJob job = AlarmJob.started(UUID.randomUUID(), invocation.actorId(), plan, clock.instant());
        store.save(job);
        gateway.audit(invocation, START, "accepted", details(job, null));
        launch(job.id());
        return find(job.id());
    }

    /**
     * This method always throws CONFLICT after auditing a failed outcome, and callers use it as
     * their exit path. A caller-supplied digest is cut to 128 characters before it goes into the
     * audit details.
     */
    private void refuse(Invocation invocation, NamespacedId action, String digest, String reason) {
        Map<String, String> details = new TreeMap<>();
        if (digest != null) {
            details.put("planDigest", digest.length() > 128 ? digest.substring(0, 128) : digest);
        }
        details.put("reason", reason);
        gateway.audit(invocation, action, "failed", details);
        throw new Failure(Failure.Code.CONFLICT, reason);
    }

    /**
     * Waits up to five seconds until no worker holds the job — for
     * operations that must not overlap a run.
     */
    private void awaitWorker(UUID id) {
        // nanoTime makes the deadline independent of wall-clock changes. At 20 ms per poll this is
        // at most about 250 checks. The method returns silently on timeout and on interruption, so
        // callers must check the running set again themselves.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (running.contains(id) && System.nanoTime() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void launch(UUID id) {
        // add on the concurrent key set is atomic, so of two simultaneous starts or resumes for
        // one id, only one launches and the other gets CONFLICT.
        if (!running.add(id)) {
            throw new Failure(Failure.Code.CONFLICT, "The job is already running");
        }
        // An intent left after the previous worker released the job does not apply to this run.
        requests.remove(id);
        try {
            executor.execute(() -> run(id));
        } catch (RuntimeException rejected) {
            running.remove(id);
            throw rejected;
        }
    }

    private void run(UUID id) {
        try {
            // The worker reloads the job so that it sees the state saved just before launch, such
            // as the RUNNING state and cleared error that resume saves.
            AlarmJob job = store.find(id).orElseThrow();
            // The context supplier rebuilds the source reader and the target from the stored
            // plan's request, and store::save lets the runner persist its checkpoints as it goes.
            AlarmRunner runner = new AlarmRunner(() -> context(job), store::save, clock, pacer);
            // The runner reads pause or cancel intents through this supplier; pause and cancel are
            // what write them.
            AlarmJob ended = runner.run(job, () -> requests.get(id));
            // The invocation is null because no caller is attached to the worker thread. Only a
            // COMPLETED end is audited as succeeded; any other ending state, such as paused or
            // cancelled, is audited as accepted.
            gateway.audit(null, FINISH, ended.state() == TransferJob.State.COMPLETED ? "succeeded" : "accepted",
                    details(ended, null));
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Alarm transfer " + id + " failed", failure);
            fail(id, failure);
        } finally {
            // Both the intent and the run lock are cleared whatever the outcome, so the job can be
            // resumed, cancelled or reconciled afterwards.
            requests.remove(id);
            running.remove(id);
        }
    }

    private AlarmRunner.Context context(AlarmJob job) {
        return new AlarmRunner.Context(reader(job.plan().request()), gateway.target());
    }

    /** A job has exactly one visible outcome: a persisted state, not an exception. */
    private void fail(UUID id, RuntimeException failure) {
        // The job is re-read so that the FAILED state keeps the checkpoint and counters the runner
        // saved last.
        try {
            AlarmJob job = store.find(id).orElseThrow();
            AlarmJob failed = job.withState(TransferJob.State.FAILED, message(failure), clock.instant());
            store.save(failed);
            gateway.audit(null, FINISH, "failed", details(failed, failed.error()));
        } catch (RuntimeException unsaved) {
            LOG.log(System.Logger.Level.ERROR, "Alarm transfer " + id + " state not saved", unsaved);
        }
    }

    private static String message(RuntimeException failure) {
        // A Failure with a message is stored as its code, a colon and that message. Any other
        // exception is stored only by its class name, for example "The transfer failed
        // (IllegalStateException)".
        if (failure instanceof Failure known && known.getMessage() != null) {
            return known.code() + ": " + known.getMessage();
        }
        // A stored message never echoes an unknown cause's text.
        return "The transfer failed (" + failure.getClass().getSimpleName() + ")";
    }

    public List<AlarmJob> jobs(Invocation invocation) {
        gateway.authorize(invocation, READ);
        return store.recent(100);
    }

    public AlarmJob job(Invocation invocation, UUID id) {
        gateway.authorize(invocation, READ);
        return find(id);
    }

    private AlarmJob find(UUID id) {
        return store.find(id).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Alarm transfer not found"));
    }

    public AlarmJob pause(Invocation invocation, UUID id) {
        gateway.authorize(invocation, EDIT);
        // find runs before the lock check, so an unknown id gets NOT_FOUND rather than CONFLICT.
        AlarmJob job = find(id);
        if (!running.contains(id)) {
            refuse(invocation, PAUSE, null, "Only a running job pauses");
        }
        // This only records the intent. The job returned below may still show RUNNING until the
        // runner reaches its next batch boundary.
        requests.putIfAbsent(id, TransferJob.State.PAUSED);
        gateway.audit(invocation, PAUSE, "accepted", details(job, null));
        return find(id);
    }

    /** Resumes a paused or failed job without a live worker from its checkpoint. */
    public AlarmJob resume(Invocation invocation, UUID id) {
        gateway.authorize(invocation, EDIT);
        gateway.authorize(invocation, SOURCE);
        AlarmJob job = find(id);
        // resumable() decides which states qualify. A live worker refuses the resume even when the
        // stored state already reads PAUSED, because the runner has saved it but run's finally has
        // not yet released the lock.
        if (!job.state().resumable() || running.contains(id)) {
            refuse(invocation, RESUME, null, "Only a paused or failed job resumes");
        }
        // The error is cleared and RUNNING is saved before launch, so the worker continues from
        // the stored checkpoint.
        AlarmJob resumed = job.withState(TransferJob.State.RUNNING, null, clock.instant());
        store.save(resumed);
        gateway.audit(invocation, RESUME, "accepted", details(resumed, null));
        try {
            launch(id);
        } catch (RejectedExecutionException rejected) {
            store.save(job);
            throw rejected;
        }
        return find(id);
    }

    public AlarmJob cancel(Invocation invocation, UUID id) {
        gateway.authorize(invocation, EDIT);
        AlarmJob job = find(id);
        // There are three cases. With a live worker, only an intent is left and the worker stops
        // at its next batch. A resumable stored state with no worker is saved as CANCELLED at
        // once. Any other state is refused.
        if (running.contains(id)) {
            requests.put(id, TransferJob.State.CANCELLED);
        } else if (job.state().resumable()) {
            store.save(job.withState(TransferJob.State.CANCELLED, null, clock.instant()));
        } else {
            refuse(invocation, CANCEL, null, "Only a running, paused or failed job is cancelled");
        }
        // The audit uses the job as it was read before the change, so its state field shows the
        // prior state.
        gateway.audit(invocation, CANCEL, "accepted", details(job, null));
        return find(id);
    }

    /** Compares a stopped job's sources with the journal and records the result. */
    public AlarmJob reconcile(Invocation invocation, UUID id) {
        gateway.authorize(invocation, EDIT);
        gateway.authorize(invocation, SOURCE);
        AlarmJob job = find(id);
        // A cancel request does not stop the worker before its next batch, so
        // wait the worker out before comparing.
        if (job.state() == TransferJob.State.RUNNING || running.contains(id)) {
            awaitWorker(id);
            job = find(id);
        }
        // Both the run lock and the persisted state must show the job stopped.
        if (running.contains(id) || job.state() == TransferJob.State.RUNNING) {
            refuse(invocation, RECONCILE, null, "A running job is reconciled when it stops");
        }
        // The comparison reads the source journal again, which is why reconcile also checks
        // SOURCE.
        AlarmReconciliation result = AlarmReconciler.reconcile(
                job.plan(), reader(job.plan().request()), gateway.target(), clock.instant());
        // The result is stored with the current time, and accept later compares that time with
        // completedAt.
        AlarmJob reconciled = job.reconciled(result, clock.instant());
        store.save(reconciled);
        gateway.audit(invocation, RECONCILE, "succeeded", details(reconciled, verdicts(result)));
        return reconciled;
    }

    private static String verdicts(AlarmReconciliation result) {
        return "matched " + result.matched() + " mismatched " + result.mismatched()
                + " unresolved " + result.unresolved();
    }

    /**
     * Accepts a reconciled completed job. Acceptance is stronger than ordinary
     * reconciliation: unresolved and mismatched sources fail the operation.
     */
    public AlarmJob accept(Invocation invocation, UUID id) {
        gateway.authorize(invocation, EDIT);
        AlarmJob job = find(id);
        String refusal = acceptRefusal(job);
        if (refusal != null) {
            refuse(invocation, ACCEPT, job.plan().planDigest(), refusal);
        }
        AlarmJob accepted = job.withState(TransferJob.State.ACCEPTED, null, clock.instant());
        store.save(accepted);
        // The verdicts come from the same reconciliation that acceptRefusal has just approved.
        gateway.audit(invocation, ACCEPT, "succeeded", details(accepted, verdicts(job.reconciliation())));
        return accepted;
    }

    /**
     * This returns null when the job can be accepted, or else the first failing reason in this
     * order. For example, a COMPLETED job whose reconciliation is stamped one second before
     * completedAt gets the "Reconcile the job again" reason even when that reconciliation matched.
     * A stamp equal to completedAt passes.
     */
    static String acceptRefusal(AlarmJob job) {
        if (job.state() != TransferJob.State.COMPLETED) {
            return "Only a completed job is accepted";
        }
        AlarmReconciliation result = job.reconciliation();
        if (result == null) {
            return "Reconcile the job before accepting it";
        }
        Instant completed = job.completedAt();
        if (completed != null && result.at().isBefore(completed)) {
            return "Reconcile the job again: it completed after the last reconciliation";
        }
        if (result.unresolved() > 0) {
            return "Unresolved alarm sources are open and cannot be accepted";
        }
        if (!result.acceptable()) {
            return "Alarm sources do not match their source journal";
        }
        return null;
    }

    /**
     * All values are strings: counts go through Long.toString, checkpointRevision holds the batch
     * counter, and a reason is cut to 1024 characters.
     */
    private static Map<String, String> details(AlarmJob job, String reason) {
        // Identifiers, counters and a truncated reason only.
        Map<String, String> details = new TreeMap<>();
        details.put("resourceId", job.id().toString());
        details.put("resourceType", "migration.alarmJob");
        details.put("planDigest", job.plan().planDigest());
        details.put("state", job.state().name());
        details.put("signalCount", Long.toString(job.plan().transferring().size()));
        details.put("resourceCount", Long.toString(job.plan().sources().size()));
        details.put("checkpointKey", Long.toString(job.checkpoint()));
        details.put("checkpointRevision", Long.toString(job.counters().batches()));
        if (reason != null) {
            details.put("reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason);
        }
        return details;
    }

    /**
     * Waits between source reads on the worker thread. A pacer that blocks
     * must honour interruption.
     */
    @FunctionalInterface
    public interface Pacer {

        void pause(Duration delay) throws InterruptedException;
    }

    /** What the gateway supplies: authorization, audit and source access. */
    public interface Gateway {

        /**
         * This returns nothing, so the code relies on a thrown exception to signal denial; every
         * public operation calls it before touching the store or the source.
         */
        void authorize(Invocation invocation, NamespacedId capability);

        /**
         * Outcomes are {@code succeeded} / {@code accepted} / {@code failed}.
         * Only refusals of callers whose authorization succeeded are audited
         * as {@code failed}.
         */
        void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);

        /** The bound source database. */
        SourceQuery source(UUID sourceId);

        /** The resolver onto the target tree's folder and provider. */
        AlarmResolver resolver(UUID targetProviderId, String targetFolder);

        AlarmTarget target();
    }
}
