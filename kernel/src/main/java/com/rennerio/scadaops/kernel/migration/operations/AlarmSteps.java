/*
 * Drives the alarm-history transfer step through AlarmTransfers: start plans and checks every
 * source before any job exists, follow re-reads the job, and retry resumes or restarts it. All
 * three end in settle, which maps the job state onto a StepOutcome. start stores the plan's
 * evidence in step.evidence, and evidence() deep-copies it and adds the current job, counters and
 * any reconciliation, so start must have stored it before follow or retry settle a job. The keys
 * written here, unresolvedSources and reconciliation.sources, are the ones PlanExceptions reads to
 * list alarm problems.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmJob;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmPlan;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmReconciliation;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmRequest;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers;
import com.rennerio.scadaops.kernel.migration.history.TransferJob;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

/**
 * The {@link StepKind#TRANSFER_ALARMS} operation: migrate the alarm history.
 *
 * <p>The step plans the transfer, refuses to start while any alarm source is
 * unresolved, runs the job and finishes it with a reconciliation; only an
 * acceptable reconciliation lets the step succeed.
 */
final class AlarmSteps {

    /** The prefix of the message for an alarm journal transfer that did not complete. */
    static final String PREFIX = "The alarm journal transfer did not complete: ";

    private AlarmSteps() {
    }

    /** First attempt. */
    static StepOutcome start(AlarmTransfers alarms, Invocation invocation, PlanStep step) {
        // The plan is computed from the step's config before anything runs; its digest is later
        // passed to start, tying the job to this plan.
        AlarmRequest request = StepConfig.alarmRequest(step.config);
        AlarmPlan plan = alarms.plan(invocation, request);

        ObjectNode evidence = WireJson.object();
        evidence.put("planDigest", plan.planDigest());
        evidence.put("events", plan.totals().events());
        evidence.put("sources", plan.totals().sources());
        evidence.put("collisions", plan.totals().collisions());
        ArrayNode unresolved = evidence.putArray("unresolvedSources");
        for (AlarmPlan.Source source : plan.sources()) {
            if (source.status() == AlarmPlan.Status.UNRESOLVED) {
                unresolved.addObject()
                        .put("path", source.sourcePath())
                        .put("reason", source.reason());
            }
        }
        // Failing here returns before alarms.start, so no job exists and step.evidence is not
        // assigned; the evidence travels only in the outcome.
        if (!unresolved.isEmpty()) {
            return StepOutcome.failed(
                    unresolved.size() + " alarm sources do not resolve to an alarm; nothing was started",
                    "UNRESOLVED", evidence);
        }

        AlarmJob job = alarms.start(invocation, request, plan.planDigest());
        evidence.put("alarmJobId", job.id().toString());
        // Stored only once the job exists, so later settles build on the plan evidence plus the
        // job id.
        step.evidence = evidence;
        return settle(alarms, invocation, step, job);
    }

    /** Re-reads the step's job and settles it. */
    static StepOutcome follow(AlarmTransfers alarms, Invocation invocation, PlanStep step) {
        // The job is re-read from the transfers on every call rather than cached on the step.
        return settle(alarms, invocation, step, alarms.job(invocation, step.alarmJob()));
    }

    /**
     * Retry: a resumable job is resumed, a cancelled one is started anew, any
     * other is settled as it stands.
     */
    static StepOutcome retry(AlarmTransfers alarms, Invocation invocation, PlanStep step) {
        AlarmJob job = alarms.job(invocation, step.alarmJob());
        if (job.state().resumable()) {
            // The resumed job is what gets settled, so the outcome reflects the state resume
            // returns.
            job = alarms.resume(invocation, job.id());
        } else if (job.state() == TransferJob.State.CANCELLED) {
            // A cancelled job is not continued: the whole step reruns from planning, including the
            // unresolved-source check, and gets a new job.
            return start(alarms, invocation, step);
        }
        return settle(alarms, invocation, step, job);
    }

    /** Maps the job's observed state onto the step vocabulary. */
    static StepOutcome settle(AlarmTransfers alarms, Invocation invocation, PlanStep step,
                              AlarmJob job) {
        ObjectNode evidence = evidence(step, job);
        // One arm per job state. PAUSED maps to running so the step waits rather than fails, and
        // COMPLETED triggers reconciliation and acceptance within this same call.
        return switch (job.state()) {
            case RUNNING -> StepOutcome.running(
                    "Transferring: " + job.counters().read() + " rows read", evidence);
            case PAUSED -> StepOutcome.running(
                    "Paused on the History transfer tab; resume it there", evidence);
            case FAILED -> StepOutcome.failed(
                    "The alarm transfer failed after " + job.counters().batches()
                            + " batches; fix the cause and retry: it resumes from its checkpoint",
                    StepRunner.clip(String.valueOf(job.error())), evidence);
            case CANCELLED -> StepOutcome.failed(
                    "The alarm transfer was cancelled; a retry starts a new transfer",
                    "CANCELLED", evidence);
            case COMPLETED -> reconcileAndAccept(alarms, invocation, step, job);
            // An already accepted job is reported as succeeded without calling reconcile or accept
            // again.
            case ACCEPTED -> accepted(job, evidence);
        };
    }

    /**
     * Reconciles a completed job and accepts it only when the reconciliation is
     * acceptable; otherwise the step fails with the reconciliation in its
     * evidence.
     */
    private static StepOutcome reconcileAndAccept(AlarmTransfers alarms, Invocation invocation,
                                                  PlanStep step, AlarmJob job) {
        // Every settle of a COMPLETED job reconciles; the returned job carries the reconciliation
        // that is checked and written to evidence.
        AlarmJob reconciled = alarms.reconcile(invocation, job.id());
        AlarmReconciliation result = reconciled.reconciliation();
        if (!result.acceptable()) {
            return StepOutcome.failed(
                    "Reconciliation: " + result.mismatched() + " alarm sources mismatch and "
                            + result.unresolved() + " are unresolved; nothing was accepted",
                    "MISMATCH", evidence(step, reconciled));
        }
        // Accept runs only after an acceptable reconciliation, and the job it returns supplies the
        // admitted count in the success message.
        AlarmJob accepted = alarms.accept(invocation, job.id());
        return accepted(accepted, evidence(step, accepted));
    }

    private static StepOutcome accepted(AlarmJob job, ObjectNode evidence) {
        return StepOutcome.succeeded(
                "Accepted: " + job.counters().admitted() + " events, every alarm source matches",
                evidence);
    }

    /** The step evidence: the plan's, plus the job and its reconciliation. */
    private static ObjectNode evidence(PlanStep step, AlarmJob job) {
        // Copying keeps step.evidence as the plan-time record; each call rebuilds the job fields
        // from the latest job, overwriting the id and digest written by start.
        ObjectNode evidence = step.evidence.deepCopy();
        evidence.put("alarmJobId", job.id().toString());
        evidence.put("planDigest", job.plan().planDigest());
        evidence.put("jobState", job.state().name());
        evidence.put("checkpoint", job.checkpoint());
        AlarmJob.Counters counters = job.counters();
        ObjectNode countersNode = evidence.putObject("counters");
        countersNode.put("read", counters.read());
        countersNode.put("admitted", counters.admitted());
        countersNode.put("duplicates", counters.duplicates());
        countersNode.put("skipped", counters.skipped());
        countersNode.put("batches", counters.batches());
        if (job.reconciliation() != null) {
            evidence.set("reconciliation", reconciliation(job.reconciliation()));
        }
        return evidence;
    }

    private static ObjectNode reconciliation(AlarmReconciliation result) {
        ObjectNode node = WireJson.object();
        node.put("at", result.at().toString());
        node.put("oracle", result.oracle());
        node.put("matched", result.matched());
        node.put("mismatched", result.mismatched());
        node.put("unresolved", result.unresolved());
        ArrayNode sources = node.putArray("sources");
        for (AlarmReconciliation.SourceResult source : result.sources()) {
            ObjectNode entry = sources.addObject();
            entry.put("sourcePath", source.sourcePath());
            entry.put("verdict", source.verdict().name());
            // A side missing from the reconciliation counts as 0 events.
            entry.put("sourceEvents", source.source() == null ? 0L : source.source().events());
            entry.put("targetEvents", source.target() == null ? 0L : source.target().events());
            entry.set("differences", StepConfig.array(source.differences()));
            PlanJson.put(entry, "reason", source.reason());
        }
        return node;
    }

    /**
     * Returns the transfers, refusing when they are absent.
     *
     * @throws Failure UNSUPPORTED when the transfers are absent
     */
    static AlarmTransfers require(AlarmTransfers alarms) {
        // Callers pass a possibly absent transfers service through here, so the step fails with a
        // coded Failure instead of a NullPointerException later.
        if (alarms == null) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Alarm journal transfers are not available");
        }
        return alarms;
    }
}
