/*
 * Runs sandboxed worker jobs and records each one durably, so a restart can tell unfinished jobs
 * from finished ones. submit checks permission and bounds, then either replays the stored receipt
 * for a repeated operation id or writes an audit intent and a RUNNING row in one transaction
 * before handing the job to a two-thread pool. run launches the worker under a deadline timer,
 * re-checks authorization during the call, and writes the outcome row and audit event. receipt and
 * cancel read that row. Any cleanup or recording failure sets a sticky blocked flag that refuses
 * new submissions until a restart.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Durable intent/outcome wrapper for at most two isolated worker jobs. */
final class WorkerJobs implements AutoCloseable {
    /**
     * Permission ids checked on submit, receipt and cancel; INVOKE also tags every audit event
     * this class writes for a job.
     */
    private static final System.Logger LOG = System.getLogger(WorkerJobs.class.getName());
    static final NamespacedId INVOKE = new NamespacedId("com.rennerio.scadaops/workers.invoke");
    static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/workers.read");
    static final NamespacedId CANCEL = new NamespacedId("com.rennerio.scadaops/workers.cancel");

    private final SqliteActivationJournal journal;
    private final DurableAudit audit;
    private final SessionAuthority authority;
    private final StandaloneOwnership ownership;
    private final StandaloneOwnership.Token token;
    private final ModuleAdministration modules;
    private final WorkerSandbox sandbox;

    /**
     * Snapshot of pool usage: running jobs, queued tasks and the pool's maximum thread count.
     */
    record Load(int active, int queued, int threads) {}

    /**
     * The fixed pool below is a ThreadPoolExecutor, so this normally reports real counts with
     * threads 2; the zero record is only a fallback for other executor types.
     */
    Load load() {
        return executor instanceof ThreadPoolExecutor pool
                ? new Load(pool.getActiveCount(), pool.getQueue().size(), pool.getMaximumPoolSize())
                : new Load(0, 0, 0);
    }

    /**
     * Two daemon threads, matching the limit of two entries in active, so an accepted job normally
     * starts without queueing.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "scadaops-worker-job");
                t.setDaemon(true);
                return t;
            });
    /**
     * Separate timer threads, so a deadline can close a capsule while the job thread is blocked
     * inside the worker protocol.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "scadaops-worker-deadline");
                t.setDaemon(true);
                return t;
            });
    /**
     * Maps each running operation to its cancel flag. Reads and writes happen under this object's
     * monitor, and its size enforces the two-job limit.
     */
    private final Map<UUID, AtomicBoolean> active = new HashMap<>();
    private boolean closed;
    /**
     * Volatile because job and deadline threads set it without holding the monitor. Nothing here
     * ever clears it, so once true it stays true for this instance.
     */
    private volatile boolean blocked;

    WorkerJobs(SqliteActivationJournal journal, DurableAudit audit, SessionAuthority authority,
            StandaloneOwnership ownership, StandaloneOwnership.Token token, ModuleAdministration modules,
            WorkerSandbox sandbox) {
        // The public form always runs recovery.
        this(journal, audit, authority, ownership, token, modules, sandbox, true);
    }

    WorkerJobs(SqliteActivationJournal journal, DurableAudit audit, SessionAuthority authority,
            StandaloneOwnership ownership, StandaloneOwnership.Token token, ModuleAdministration modules,
            WorkerSandbox sandbox, boolean recover) {
        this.journal = journal;
        this.audit = audit;
        this.authority = authority;
        this.ownership = ownership;
        this.token = token;
        this.modules = modules;
        this.sandbox = sandbox;
        if (recover) {
            // A row still RUNNING at construction belongs to a job whose process ended before
            // writing an outcome. Since its result is unknown, it gets an indeterminate audit
            // outcome and becomes INTERRUPTED, both in one transaction.
            journal.atomic(c -> {
                try (Statement s = c.createStatement(); var r = s.executeQuery(
                        "SELECT operation,principal,request_digest,policy FROM worker_job WHERE state='RUNNING'")) {
                    while (r.next()) {
                        UUID operation = UUID.fromString(r.getString(1));
                        UUID principal = UUID.fromString(r.getString(2));
                        // The original correlation id is not stored in the row, so the operation
                        // id stands in as the correlation.
                        audit.append(event(operation, principal, operation, r.getLong(4), "outcome",
                                "indeterminate", r.getString(3)));
                        try (PreparedStatement u = c.prepareStatement(
                                "UPDATE worker_job SET state='INTERRUPTED',result=? WHERE operation=?")) {
                            u.setString(1, "{\"code\":\"INDETERMINATE\"}");
                            u.setString(2, operation.toString());
                            u.executeUpdate();
                        }
                    }
                }
                return null;
            });
        }
    }

    synchronized String state() {
        // Precedence is blocked, then closed, then a missing sandbox. A blocked supervisor reports
        // RESTART_REQUIRED even after close.
        return blocked ? "RESTART_REQUIRED" : closed ? "STOPPED" : sandbox == null ? "UNSUPPORTED" : "READY";
    }

    String profile() {
        return sandbox == null ? "UNSUPPORTED" : sandbox.profileId();
    }

    synchronized String submit(Invocation i, UUID operation, Digest digest, String input, long timeout)
            throws IOException {
        authorize(i, INVOKE);
        if (closed || blocked) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Worker supervisor unavailable");
        }
        if (sandbox == null) {
            throw new Failure(Failure.Code.UNSUPPORTED, "No qualified worker adapter configured");
        }
        // Limits: timeout from 100 to 30000 ms, and input at most 60000 UTF-8 bytes. For example,
        // 40000 two-byte characters encode to 80000 bytes and are rejected.
        if (timeout < 100 || timeout > 30_000 || input.getBytes(StandardCharsets.UTF_8).length > 60_000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Worker input/deadline bound");
        }
        // Canonical form makes inputs that differ only in formatting yield the same request
        // digest.
        input = CanonicalJson.canonicalObject(input);
        // The request digest binds principal, package digest, input, timeout and sandbox profile.
        // A retry matches only if all five are identical.
        String request = CanonicalJson.digestObject(CanonicalJson.encode(Map.of(
                "principal", i.actorId().toString(), "digest", digest.hex(), "input", CanonicalJson.object(input),
                "timeoutMs", timeout, "profile", profile()))).hex();
        // Idempotency check: a known operation id with the same digest returns its current
        // receipt, which also applies the ownership check. A different digest under the same id is
        // a CONFLICT.
        String prior = journal.atomic(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT request_digest FROM worker_job WHERE operation=?")) {
                s.setString(1, operation.toString());
                try (var r = s.executeQuery()) {
                    if (!r.next()) {
                        return null;
                    }
                    if (!r.getString(1).equals(request)) {
                        throw new Failure(Failure.Code.CONFLICT, "Worker operation reused");
                    }
                    return receiptUnchecked(operation, i.actorId());
                }
            }
        });
        if (prior != null) {
            return prior;
        }
        // This check comes after the replay lookup, so a retry of a running job still gets its
        // receipt when both slots are busy.
        if (active.size() >= 2) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Worker concurrency exhausted");
        }
        // The opened package must be closed exactly once. This method closes it on a runtime
        // failure; after hand-off, run owns it.
        var verified = modules.packages().open(digest);
        try {
            var artifact = verified.worker();
            modules.requireInstalled(new ActivationPlan(Map.of(), Map.of(artifact.moduleId(), digest)));
            // The policy revision is captured once and stored with the row. The job later
            // re-authorizes against this revision, not a newer one.
            long policy = authority.policyRevision(i);
            journal.atomic(c -> {
                // Authorization is repeated inside the transaction, so a permission change after
                // the first check still stops the insert.
                authorize(i, INVOKE);
                try (Statement s = c.createStatement(); var r = s.executeQuery("SELECT count(*) FROM worker_job")) {
                    r.next();
                    // The limit counts rows in every state, not only running ones.
                    if (r.getInt(1) >= 256) {
                        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Worker receipt retention limit");
                    }
                }
                // The intent audit entry and the RUNNING row commit together, so an accepted job
                // always has both or neither.
                audit.append(event(operation, i.actorId(), i.correlationId(), policy, "intent", "accepted", request));
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO worker_job VALUES(?,?,?,?,?,'RUNNING','{}')")) {
                    s.setString(1, operation.toString());
                    s.setString(2, i.actorId().toString());
                    s.setString(3, request);
                    s.setString(4, digest.hex());
                    s.setLong(5, policy);
                    s.executeUpdate();
                }
                return null;
            });
            var canceled = new AtomicBoolean();
            // The flag is registered before execution starts, so a cancel arriving at once finds
            // it.
            active.put(operation, canceled);
            String payload = input;
            executor.execute(() -> run(i.actorId(), i.correlationId(), policy, operation, request, verified,
                    artifact, payload, timeout, canceled));
            // Replies immediately with RUNNING and an empty result; callers poll receipt for the
            // outcome.
            return CanonicalJson.encode(Map.of("operationId", operation.toString(), "state", "RUNNING",
                    "result", Map.of()));
        } catch (RuntimeException ex) {
            verified.close();
            throw ex;
        }
    }

    private void run(UUID principal, UUID correlation, long policy, UUID operation, String request,
            ProductionPackageVerifier.VerifiedPackage verified,
            ProductionPackageVerifier.VerifiedPackage.WorkerArtifact artifact, String input, long timeout,
            AtomicBoolean canceled) {
        // Defaults apply if something fails before any branch assigns an outcome.
        String state = "FAILED";
        String result = "{\"code\":\"UNAVAILABLE\"}";
        WorkerSandbox.Capsule capsule = null;
        ScheduledFuture<?> deadline = null;
        AtomicBoolean expired = new AtomicBoolean();
        AtomicBoolean cleanupFailed = new AtomicBoolean();
        // Re-checks the job permission at the stored policy, standalone ownership, audit integrity
        // and package trust. It runs once before launch and is passed to the protocol for
        // re-checks during the call.
        Runnable authorize = () -> {
            authority.requireJob(principal, policy, INVOKE);
            ownership.require(token);
            audit.verify();
            verified.recheckTrust();
        };
        try {
            authorize.run();
            if (canceled.get()) {
                throw new Failure(Failure.Code.CANCELED, "Worker canceled before start");
            }
            capsule = sandbox.launch(artifact);
            WorkerSandbox.Capsule bounded = capsule;
            // When the timer fires it marks the job expired and closes the capsule from the timer
            // thread. If that close fails, the supervisor is blocked.
            deadline = deadlines.schedule(() -> {
                expired.set(true);
                try {
                    bounded.close();
                } catch (IOException | RuntimeException ex) {
                    LOG.log(System.Logger.Level.ERROR, "Worker deadline cleanup failed; worker jobs blocked: operation=" + operation, ex);
                    cleanupFailed.set(true);
                    blocked = true;
                }
            }, timeout, TimeUnit.MILLISECONDS);
            result = WorkerProtocol.invoke(capsule.process(), operation, artifact.packageDigest(), input, timeout,
                    authorize, canceled);
            state = "SUCCEEDED";
        } catch (Exception ex) {
            // A cleanup failure during admission leaves state the sandbox could not undo, so it
            // blocks like the other cleanup failures.
            if (ex instanceof WorkerSandbox.AdmissionCleanupFailure) {
                cleanupFailed.set(true);
                blocked = true;
            }
            if (capsule == null) {
                LOG.log(System.Logger.Level.WARNING, "Worker admission or launch failed: operation=" + operation + " profile=" + profile(), ex);
            } else {
                LOG.log(System.Logger.Level.WARNING, "Worker invocation failed: operation=" + operation, ex);
            }
            // A Failure keeps its own code; any other exception reports UNAVAILABLE. Only CANCELED
            // gets its own state.
            String code = ex instanceof Failure f ? f.code().name() : "UNAVAILABLE";
            state = code.equals("CANCELED") ? "CANCELED" : "FAILED";
            result = CanonicalJson.encode(Map.of("code", code));
        } finally {
            if (deadline != null) {
                // No interrupt is sent: the capsule close below is what stops the worker.
                deadline.cancel(false);
            }
            try {
                if (capsule != null) {
                    capsule.close();
                }
                if (cleanupFailed.get()) {
                    // Any earlier cleanup failure takes the shared error path, so the package is
                    // not closed and the blocked flag is set again.
                    throw new IOException("Worker deadline cleanup failed");
                }
                verified.close();
                // Expiry overrides every other outcome. If the deadline fired at 30000 ms just as
                // a result arrived, the job is still recorded as FAILED with TIMEOUT.
                if (expired.get()) {
                    state = "FAILED";
                    result = "{\"code\":\"TIMEOUT\"}";
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(System.Logger.Level.ERROR,
                    "Worker cleanup failed; worker jobs blocked: operation=" + operation, ex);
                blocked = true;
                cleanupFailed.set(true);
            }
            try {
                // After a cleanup failure no outcome is written. The row stays RUNNING, and
                // recovery on the next construction marks it INTERRUPTED.
                if (cleanupFailed.get()) {
                    throw new Failure(Failure.Code.INDETERMINATE, "Worker cleanup requires restart");
                }
                String finalState = state;
                // The stored result pairs the worker value with the capsule's measurements, or an
                // empty controls map if no capsule was launched.
                String finalResult = CanonicalJson.encode(Map.of(
                        "value", CanonicalJson.object(result),
                        "controls", capsule == null ? Map.of() : capsule.measurements()));
                journal.atomic(c -> {
                    audit.append(event(operation, principal, correlation, policy, "outcome",
                        finalState.equals("SUCCEEDED") ? "succeeded"
                        : finalState.equals("INTERRUPTED") ? "indeterminate" : "failed", request));
                    try (PreparedStatement s = c.prepareStatement(
                            "UPDATE worker_job SET state=?,result=? WHERE operation=?")) {
                        s.setString(1, finalState);
                        s.setString(2, finalResult);
                        s.setString(3, operation.toString());
                        s.executeUpdate();
                    }
                    return null;
                });
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.ERROR,
                    "Worker outcome was not recorded; worker jobs blocked: operation=" + operation, ex);
                blocked = true;
            }
            // The slot is freed under the monitor on every path, including failures, so submit's
            // capacity check sees it; notifyAll wakes any thread waiting on this object.
            synchronized (this) {
                active.remove(operation);
                notifyAll();
            }
        }
    }

    String receipt(Invocation i, UUID operation) {
        // Needs READ permission, and the row must belong to the caller.
        authorize(i, READ);
        return receiptUnchecked(operation, i.actorId());
    }

    /**
     * The result column is parsed back as a JSON object, so the receipt carries it as nested JSON
     * rather than as a string.
     */
    private String receiptUnchecked(UUID operation, UUID principal) {
        return journal.atomic(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT principal,state,result FROM worker_job WHERE operation=?")) {
                s.setString(1, operation.toString());
                try (var r = s.executeQuery()) {
                    if (!r.next()) {
                        throw new Failure(Failure.Code.NOT_FOUND, "Worker operation unknown");
                    }
                    if (!r.getString(1).equals(principal.toString())) {
                        throw new Failure(Failure.Code.PERMISSION_DENIED, "Worker operation belongs to another principal");
                    }
                    return CanonicalJson.encode(Map.of("operationId", operation.toString(), "state", r.getString(2),
                            "result", CanonicalJson.object(r.getString(3))));
                }
            }
        });
    }

    synchronized String cancel(Invocation i, UUID operation) {
        authorize(i, CANCEL);
        // The receipt is read before the flag is set, so it shows the state before cancellation.
        // This also rejects unknown ids and other principals' jobs.
        String receipt = receiptUnchecked(operation, i.actorId());
        AtomicBoolean flag = active.get(operation);
        // Only a running job whose flag is still clear gets the intent audit and the flag, so
        // repeated cancels write one audit entry. A finished job just returns its receipt.
        if (flag != null && !flag.get()) {
            audit.append(new DurableAudit.Event(operation, i.actorId(), i.correlationId(), CANCEL,
                    "intent", "accepted", token.epoch(), authority.policyRevision(i), java.util.Map.of()));
            flag.set(true);
        }
        return receipt;
    }

    private void authorize(Invocation i, NamespacedId permission) {
        // Every check uses the gateway scope. Ownership and audit integrity are verified after
        // permission.
        authority.authorize(i, "com.rennerio.scadaops.gateway", permission, null);
        ownership.require(token);
        audit.verify();
    }

    private DurableAudit.Event event(UUID operation, UUID principal, UUID correlation, long policy,
            String phase, String outcome, String request) {
        // Every job event is tagged with INVOKE, whatever the phase, and carries the request
        // digest as planDigest.
        return new DurableAudit.Event(operation, principal, correlation, INVOKE, phase, outcome,
                token.epoch(), policy, Map.of("planDigest", request));
    }

    @Override public void close() throws IOException {
        // The flags are raised under the monitor so no submit can slip in. Jobs not yet started
        // fail as CANCELED, and running ones see the flag through the protocol.
        synchronized (this) {
            closed = true;
            active.values().forEach(flag -> flag.set(true));
        }
        // The job pool is drained before the deadline timers stop, so pending deadlines can still
        // close capsules during the wait of up to ten seconds.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                throw new IOException("Worker cleanup incomplete; process restart required");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Worker cleanup interrupted", ex);
        }
        deadlines.shutdown();
        // Even a clean shutdown reports failure if any job left the supervisor blocked.
        if (blocked) {
            throw new IOException("Worker reconciliation required");
        }
    }
}
