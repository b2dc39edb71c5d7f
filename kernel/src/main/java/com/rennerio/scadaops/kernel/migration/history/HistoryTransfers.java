/*
 * Runs the lifecycle of history transfer jobs: it plans a request, starts a job and hands it to a
 * worker, then pauses, resumes, cancels, reconciles and accepts it. Every public call checks RBAC
 * through the gateway first, then reads or saves the job in the store. The `running` set and the
 * `requests` map are shared between callers and workers. A job id enters `running` at launch and
 * leaves it only when its worker ends. The worker reads `requests` between batches, so pause and
 * cancel only leave a request there and never touch the worker.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Clock;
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
 * The transfer lifecycle. Planning records no audit; START, PAUSE, RESUME, CANCEL, FINISH,
 * RECONCILE and ACCEPT do, each with its outcome, refusals included.
 *
 * <p>A worker runs per started job, owning the job from there: two workers in this process
 * never own one.</p>
 *
 * <p>A state change refused because it does not fit the state is audited as failed.
 * RBAC precedes the source connection, so a denied caller never reaches it. ACCEPT is
 * separate from RECONCILE because accepting asserts human review.</p>
 */
public final class HistoryTransfers {
	private static final System.Logger LOG = System.getLogger(HistoryTransfers.class.getName());

	public static final NamespacedId EDIT = new NamespacedId("com.rennerio.scadaops/history.write");
	public static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/history.query");
	public static final NamespacedId SOURCE = new NamespacedId("com.rennerio.scadaops/sql.query");

	static final NamespacedId START = new NamespacedId("com.rennerio.scadaops/migration.historyStart");
	static final NamespacedId PAUSE = new NamespacedId("com.rennerio.scadaops/migration.historyPause");
	static final NamespacedId RESUME = new NamespacedId("com.rennerio.scadaops/migration.historyResume");
	static final NamespacedId CANCEL = new NamespacedId("com.rennerio.scadaops/migration.historyCancel");
	static final NamespacedId FINISH = new NamespacedId("com.rennerio.scadaops/migration.historyFinish");
	static final NamespacedId RECONCILE = new NamespacedId("com.rennerio.scadaops/migration.historyReconcile");
	static final NamespacedId ACCEPT = new NamespacedId("com.rennerio.scadaops/migration.historyAccept");

	/** Said on a job a gateway restart found RUNNING: nobody owns it now. */
	static final String INTERRUPTED = "Interrupted by a gateway restart; resume to continue from the checkpoint";

	/** The gateway facilities a lifecycle needs. */
	public interface Gateway {
		void authorize(Invocation subject, NamespacedId action);
		void audit(Invocation subject, NamespacedId action, String outcome, Map<String, String> details);
		/** A read connection to the datasource's history database. */
		SourceQuery source(UUID datasourceId);
		/** The resolver a plan uses. */
		SignalResolver resolver(UUID targetProviderId, String targetFolder);
		/** The live target history facility. */
		TargetHistory target(UUID id);
		/** The live target for a job's run, held for its owner; by default the one-argument
		 * target for the job. */
		default TargetHistory target(UUID jobId, UUID ownerId) {
			return target(jobId);
		}
	}

	private final Gateway gateway;
	private final TransferStore store;
	private final Clock clock;
	private final Executor executor;
	private final TransferRunner.Pacer pacer;
	/** Jobs claimed by a worker in this process. */
	private final Set<UUID> running = ConcurrentHashMap.newKeySet();
	/** Requests delivered to a worker between batches: PAUSED or CANCELLED. */
	private final Map<UUID, TransferJob.State> requests = new ConcurrentHashMap<>();

	public HistoryTransfers(Gateway gateway, TransferStore store, Clock clock, Executor executor,
			TransferRunner.Pacer pacer) {
		this.gateway = Objects.requireNonNull(gateway);
		this.store = Objects.requireNonNull(store);
		this.clock = Objects.requireNonNull(clock);
		this.executor = Objects.requireNonNull(executor);
		this.pacer = Objects.requireNonNull(pacer);
		// The `running` set is still empty here, so every RUNNING job among the 100 the store
		// returns from `recent` is marked FAILED with the restart message. A store failure is only
		// logged, so construction still succeeds.
		recoverInterrupted();
	}

	/** Production wiring: a virtual worker thread per job, sleeping between batches. */
	public HistoryTransfers(Gateway gateway, TransferStore store, Clock clock) {
		// Each job's command is started on its own virtual thread. The pacer sleeps the worker
		// thread by calling `Thread.sleep`.
		this(gateway, store, clock, command -> Thread.ofVirtual().name("migration-history").start(command),
				Thread::sleep);
	}

	/** A RUNNING record no worker in this process owns was hit by a restart. */
	private void recoverInterrupted() {
		try {
			for (TransferJob job : store.recent(100)) {
				if (job.state() == TransferJob.State.RUNNING && !running.contains(job.id())) {
					store.save(job.withState(TransferJob.State.FAILED, INTERRUPTED, clock.instant()));
				}
			}
		} catch (Failure unavailable) {
			LOG.log(System.Logger.Level.WARNING, "Interrupted history transfers not recovered", unavailable);
		}
	}

	/** Plans the request: resolution, existing target history, counts and the plan digest.
	 * Resolver misses are values in the plan; nothing happens until start. Needs the same
	 * RBAC as start, and is not audited. */
	public TransferPlan plan(Invocation subject, TransferRequest request) {
		gateway.authorize(subject, EDIT);
		gateway.authorize(subject, SOURCE);
		return plan(request, subject.actorId());
	}

	/**
	 * The plan has no job yet, so the target is asked for with a null job id and the caller as
	 * owner. By default that delegates to `target(null)`.
	 */
	private TransferPlan plan(TransferRequest request, UUID ownerId) {
		return Planner.plan(request, new HistorianSchema(gateway.source(request.datasourceId())),
				gateway.resolver(request.targetProviderId(), request.targetFolder()), gateway.target(null, ownerId));
	}

	/**
	 * Starts a transfer whose plan is still the one planned: the digest lets start reject
	 * a plan outdated by drift. Under FAIL a collision rejects the whole plan, as does a
	 * plan with no resolved tag. Refusals and the accepted start are audited.
	 */
	public TransferJob start(Invocation subject, TransferRequest request, String digest) {
		gateway.authorize(subject, EDIT);
		gateway.authorize(subject, SOURCE);

		// The plan is rebuilt from the live source and target and is not taken from the caller.
		// The caller's digest must equal the fresh digest, so any drift since planning changes the
		// digest and fails the first check.
		TransferPlan plan = plan(request, subject.actorId());
		if (!plan.digest().equals(digest)) {
			// `refuse` always throws, so the checks run in order and only the first failing one is
			// audited. For example, a stale digest is reported even if the plan would also collide
			// under FAIL.
			refuse(subject, START, digest, "The plan changed since it was made; plan again");
		}
		if (request.policy() == TransferRequest.Policy.FAIL
				&& plan.count(TransferPlan.Status.COLLISION) > 0) {
			refuse(subject, START, digest, "Signals already hold history in the range (policy FAIL)");
		}
		if (plan.transferred().isEmpty()) {
			refuse(subject, START, digest, "No resolved tag to transfer");
		}

		TransferJob job = TransferJob.started(UUID.randomUUID(), subject.actorId(), plan, clock.instant());
		// The job is saved before launch because the worker loads it back from the store by id.
		store.save(job);
		gateway.audit(subject, START, "accepted", details(job, null));
		launch(job.id());
		// The job is read back from the store rather than returned from the local `job`, so it
		// shows whatever the worker may already have saved.
		return find(job.id());
	}

	/** Audits the refusal as failed and throws a conflict. */
	private void refuse(Invocation subject, NamespacedId action, String digest, String reason) {
		Map<String, String> details = new TreeMap<>();
		if (digest != null) {
			// Keys are sorted in the TreeMap. A digest longer than 128 characters is cut to its
			// first 128 characters.
			details.put("planDigest", digest.length() > 128 ? digest.substring(0, 128) : digest);
		}
		details.put("reason", reason);
		gateway.audit(subject, action, "failed", details);
		throw new Failure(Failure.Code.CONFLICT, reason);
	}

	/** Waits a bounded moment for this process's worker on the job to release it. */
	private void awaitWorker(UUID jobId) {
		// Polls every 20 ms for at most 5 seconds, then returns whether or not the worker has let
		// go. An interrupt restores the thread's flag and ends the wait early.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (running.contains(jobId) && System.nanoTime() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Hands the job to a worker; a job already running here is refused. */
	private void launch(UUID jobId) {
		// `Set.add` returns false when the id is already present, so the claim is atomic and a
		// second launch of the same job in this process is refused.
		if (!running.add(jobId)) {
			throw new Failure(Failure.Code.CONFLICT, "The job is already running");
		}
		try {
			executor.execute(() -> run(jobId));
		} catch (RuntimeException rejected) {
			// If the executor refuses the task, the claim is released. Otherwise the job would
			// stay in `running` with no worker, and every later resume or reconcile would be
			// refused.
			running.remove(jobId);
			throw rejected;
		}
	}

	/** The worker runs from the stored plan, never from re-resolution: drift in the
	 * source cannot drift what runs. */
	private void run(UUID jobId) {
		try {
			TransferJob job = store.find(jobId).orElseThrow();
			TransferRunner runner = new TransferRunner(() -> context(job), store::save, clock, pacer);
			// The supplier reads `requests` on each call, so a pause or cancel put there after
			// launch reaches the runner at its next check.
			TransferJob ended = runner.run(job, () -> requests.get(jobId));
			// Worker audits carry no subject. A COMPLETED end is audited as succeeded; any other
			// state the runner ends in, such as paused or cancelled, is audited as accepted.
			gateway.audit(null, FINISH,
					ended.state() == TransferJob.State.COMPLETED ? "succeeded" : "accepted",
					details(ended, null));
		} catch (RuntimeException failure) {
			LOG.log(System.Logger.Level.WARNING, "History transfer " + jobId + " failed", failure);
			fail(jobId, failure);
		} finally {
			// This always runs, even after a failure, so the job can be resumed or reconciled
			// later. The claim goes first, and requests are only set while it is held, so a request
			// that is still pending is never left behind for a later run.
			running.remove(jobId);
			requests.remove(jobId);
		}
	}

	/** A batch's connections: a fresh source and the target for this job. */
	private TransferRunner.Context context(TransferJob job) {
		TransferRequest request = job.plan().request();
		// A fresh `HistorianSchema` over a new source connection is built each time the runner
		// asks for a context, and the target is scoped to the job and its actor.
		return new TransferRunner.Context(new HistorianSchema(gateway.source(request.datasourceId())),
				gateway.target(job.id(), job.actorId()));
	}

	private void fail(UUID jobId, RuntimeException failure) {
		try {
			// The job is reloaded, so the FAILED record keeps the last checkpoint and counters the
			// runner saved. If saving or auditing fails here, it is only logged, because this runs
			// inside the worker's own failure handling.
			TransferJob job = store.find(jobId).orElseThrow();
			TransferJob failed = job.withState(TransferJob.State.FAILED,
					message(failure), clock.instant());
			store.save(failed);
			gateway.audit(null, FINISH, "failed", details(failed, failed.error()));
		} catch (RuntimeException unsaved) {
			LOG.log(System.Logger.Level.ERROR, "History transfer " + jobId + " state not saved", unsaved);
		}
	}

	private static String message(RuntimeException failure) {
		if (failure instanceof Failure known && known.getMessage() != null) {
			// A known failure with a message gives, for example, "CONFLICT: reason". Any other
			// exception gives only its class name, as in "The transfer failed
			// (IllegalStateException)"; its message is not kept.
			return known.code() + ": " + known.getMessage();
		}
		return "The transfer failed (" + failure.getClass().getSimpleName() + ")";
	}

	/** The recent jobs; not audited. */
	public List<TransferJob> jobs(Invocation subject) {
		gateway.authorize(subject, READ);
		return store.recent(100);
	}

	public TransferJob job(Invocation subject, UUID jobId) {
		gateway.authorize(subject, READ);
		return find(jobId);
	}

	private TransferJob find(UUID jobId) {
		// A missing job becomes NOT_FOUND, and the public calls let it propagate after RBAC has
		// passed.
		return store.find(jobId).orElseThrow(() ->
				new Failure(Failure.Code.NOT_FOUND, "History transfer not found"));
	}

	/**
	 * Asks the worker of a running job to pause; the request is delivered between batches.
	 */
	public TransferJob pause(Invocation subject, UUID jobId) {
		gateway.authorize(subject, EDIT);
		TransferJob job = find(jobId);
		// Whether a job counts as running is judged by this process's `running` set, not by the
		// stored state. A job whose worker is in this process is the only one that can pause.
		if (!running.contains(jobId)) {
			refuse(subject, PAUSE, null, "Only a running job pauses");
		}
		requests.compute(jobId, (id, pending) ->
				pending == null && running.contains(id) ? TransferJob.State.PAUSED : pending);
		gateway.audit(subject, PAUSE, "accepted", details(job, null));
		return find(jobId);
	}

	/** Launches from the checkpoint, clearing the job's error. */
	public TransferJob resume(Invocation subject, UUID jobId) {
		gateway.authorize(subject, EDIT);
		gateway.authorize(subject, SOURCE);
		TransferJob job = find(jobId);
		// Resuming is refused when the stored state is not resumable, or when a worker here still
		// holds the job.
		if (!job.state().resumable() || running.contains(jobId)) {
			refuse(subject, RESUME, null, "Only a paused or failed job resumes");
		}
		// RUNNING is saved with a null error before launch, so the worker starts from a running
		// record and the old error is cleared.
		TransferJob resumed = job.withState(TransferJob.State.RUNNING, null, clock.instant());
		store.save(resumed);
		gateway.audit(subject, RESUME, "accepted", details(resumed, null));
		try {
			launch(jobId);
		} catch (RejectedExecutionException rejected) {
			store.save(job);
			throw rejected;
		}
		return find(jobId);
	}

	/** A running job is marked and ends CANCELLED at its next batch tail; a stopped one
	 * is closed directly. */
	public TransferJob cancel(Invocation subject, UUID jobId) {
		gateway.authorize(subject, EDIT);
		TransferJob job = find(jobId);
		// A worker here gets only a request, and the record is left as it is. A stopped, resumable
		// job is closed in the store immediately. Any other job is refused.
		if (running.contains(jobId)) {
			requests.compute(jobId, (id, pending) ->
					running.contains(id) ? TransferJob.State.CANCELLED : pending);
		} else if (job.state().resumable()) {
			store.save(job.withState(TransferJob.State.CANCELLED, null, clock.instant()));
		} else {
			refuse(subject, CANCEL, null, "Only a running, paused or failed job is cancelled");
		}
		// The audit details come from the job as read before the change, so their state is the one
		// before cancelling.
		gateway.audit(subject, CANCEL, "accepted", details(job, null));
		return find(jobId);
	}

	/** Rows compared against their source, resolved signals against their targets. */
	public TransferJob reconcile(Invocation subject, UUID jobId) {
		gateway.authorize(subject, EDIT);
		gateway.authorize(subject, SOURCE);
		TransferJob job = find(jobId);
		// A stopped job's worker may still be finishing; wait for it, bounded.
		if (job.state() != TransferJob.State.RUNNING) {
			// Even when the stored state is not RUNNING, a worker may still be in `running`
			// finishing its last save. The wait gives it up to 5 seconds to release the job before
			// the check below.
			awaitWorker(jobId);
		}
		if (running.contains(jobId) || job.state() == TransferJob.State.RUNNING) {
			refuse(subject, RECONCILE, null, "A running job is reconciled when it stops");
		}
		// Reconciliation uses the job's stored plan, a fresh source connection and the job-scoped
		// target. The current instant is stamped on the result, and `acceptRefusal` later compares
		// it with `completedAt`.
		Reconciliation result = Reconciler.reconcile(job.plan(),
				new HistorianSchema(gateway.source(job.plan().request().datasourceId())),
				gateway.target(jobId, job.actorId()), clock.instant());
		TransferJob reconciled = job.reconciled(result, clock.instant());
		store.save(reconciled);
		gateway.audit(subject, RECONCILE, "succeeded", details(reconciled, verdicts(result)));
		return reconciled;
	}

	/** Verdict counts - names and counts, never values. */
	private static String verdicts(Reconciliation result) {
		// For example, this gives "matched 10 mismatched 0 unresolved 2".
		return "matched " + result.count(Reconciliation.Verdict.MATCH)
				+ " mismatched " + result.count(Reconciliation.Verdict.MISMATCH)
				+ " unresolved " + result.count(Reconciliation.Verdict.UNRESOLVED);
	}

	/** A separate transition from reconciliation, so acceptance asserts human review. */
	public TransferJob accept(Invocation subject, UUID jobId) {
		gateway.authorize(subject, EDIT);
		TransferJob job = find(jobId);
		String refusal = acceptRefusal(job);
		if (refusal != null) {
			// The refusal is audited with the job's plan digest, while the other refusals carry no
			// digest.
			refuse(subject, ACCEPT, job.plan().digest(), refusal);
		}
		TransferJob accepted = job.withState(TransferJob.State.ACCEPTED, null, clock.instant());
		store.save(accepted);
		gateway.audit(subject, ACCEPT, "succeeded", details(accepted,
				verdicts(job.reconciliation())));
		return accepted;
	}

	/** Why accepting is refused, or {@code null} when it may proceed. */
	static String acceptRefusal(TransferJob job) {
		// The checks run in order and return the first reason: state, reconciliation present,
		// reconciliation fresh, nothing unresolved, and finally `acceptable()`.
		if (job.state() != TransferJob.State.COMPLETED) {
			return "Only a completed job is accepted";
		}
		Reconciliation result = job.reconciliation();
		if (result == null) {
			return "Reconcile the job before accepting it";
		}
		Instant completed = job.completedAt();
		// A reconciliation stamped before completion covers rows that were written after it. With
		// no completion time, this check is skipped.
		if (completed != null && result.at().isBefore(completed)) {
			return "Reconcile the job again: it completed after the last reconciliation";
		}
		if (result.count(Reconciliation.Verdict.UNRESOLVED) > 0) {
			long roles = job.plan().tags().stream()
					.filter(t -> "WRITE_ROLES".equals(t.unresolved())).count();
			// Only tags left unresolved with reason WRITE_ROLES add the explanation. For example,
			// one such tag adds ": 1 tag was skipped … can transfer it", and three add "3 tags
			// were … them". With none, only the base message is returned.
			String why = roles == 0 ? "" : ": " + roles + (roles == 1 ? " tag was" : " tags were")
					+ " skipped because the role of the person who ran it can't write "
					+ (roles == 1 ? "it" : "them") + "; someone whose role may can transfer "
					+ (roles == 1 ? "it" : "them");
			return "Unresolved tags are open and cannot be accepted" + why;
		}
		if (!result.acceptable()) {
			return "Tags do not match their source";
		}
		return null;
	}

	/** The audit details of a job: identifiers, state, counts and checkpoint, plus a bounded reason. */
	private static Map<String, String> details(TransferJob job, String reason) {
		Map<String, String> details = new TreeMap<>();
		details.put("resourceId", job.id().toString());
		details.put("resourceType", "migration.historyJob");
		details.put("planDigest", job.plan().digest());
		details.put("state", job.state().name());
		details.put("signalCount", Long.toString(job.plan().transferred().size()));
		details.put("resourceCount", Long.toString(job.plan().tags().size()));
		TransferJob.Checkpoint checkpoint = job.checkpoint();
		// The key joins partition, time and tag id with colons. The revision is the runner's batch
		// count, not a store version.
		details.put("checkpointKey", checkpoint.partition() + ":" + checkpoint.time() + ":" + checkpoint.tagId());
		details.put("checkpointRevision", Long.toString(job.counters().batches()));
		if (reason != null) {
			// A reason longer than 1024 characters is cut to its first 1024 characters.
			details.put("reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason);
		}
		return details;
	}
}
