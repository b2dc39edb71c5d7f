/*
 * Dispatches one migration plan step, by its kind, to the import, retirement, history transfer,
 * alarm transfer or cutover services. It turns their answers into a StepOutcome made of a readable
 * message, an error code and a JSON evidence snapshot. run is the entry point and turns anything
 * thrown into a failed outcome. retry and follow reuse a transfer job the step already has, and
 * settle maps a history job's state to an outcome, reconciling and accepting it once the job
 * completes. Evidence is built fresh or from a deep copy of step.evidence; only startTransfer
 * assigns step.evidence directly.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers;
import com.rennerio.scadaops.kernel.migration.cutover.AuthorityState;
import com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats;
import com.rennerio.scadaops.kernel.migration.cutover.CutoverGroup;
import com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover;
import com.rennerio.scadaops.kernel.migration.history.HistoryTransfers;
import com.rennerio.scadaops.kernel.migration.history.Reconciliation;
import com.rennerio.scadaops.kernel.migration.history.TransferJob;
import com.rennerio.scadaops.kernel.migration.history.TransferPlan;
import com.rennerio.scadaops.kernel.migration.history.TransferRequest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Executes one step against the capability services it fronts and returns what a human would
 * see. It contains no capability of its own: import steps call
 * {@link MigrationPlans.Imports#importInSession}, transfer steps call {@link HistoryTransfers}
 * or {@link AlarmTransfers}, and the cutover steps call {@link MigrationCutover}.
 *
 * <p>Services are supplied lazily and only resolved when a step needs them.
 */
final class StepRunner {

    /**
     * Used only to record unexpected runtime failures together with their stack traces.
     */
    private static final System.Logger LOG = System.getLogger(StepRunner.class.getName());

    private final MigrationPlans.Imports imports;
    private final MigrationPlans.Retirements retirements;
    /**
     * Each supplier is resolved by calling get() where it is used, so a step that never touches a
     * service never resolves it; one step may call get() several times.
     */
    private final Supplier<HistoryTransfers> history;
    private final Supplier<AlarmTransfers> alarms;
    private final Supplier<MigrationCutover> cutover;

    /** The confirmation context a run was started with, as far as execution needs it. */
    record RunInput(boolean confirmed, String note) { }

    /**
     * Rejects null dependencies at construction; the suppliers are only checked for null here,
     * never invoked.
     */
    StepRunner(MigrationPlans.Imports imports, MigrationPlans.Retirements retirements,
               Supplier<HistoryTransfers> history, Supplier<AlarmTransfers> alarms,
               Supplier<MigrationCutover> cutover) {
        this.imports = Objects.requireNonNull(imports);
        this.retirements = Objects.requireNonNull(retirements);
        this.history = Objects.requireNonNull(history);
        this.alarms = Objects.requireNonNull(alarms);
        this.cutover = Objects.requireNonNull(cutover);
    }

    /** Runs a step from its configuration and turns any failure into a failed outcome. */
    StepOutcome run(Invocation invocation, String actor, PlanStep step, RunInput input) {
        // Failure is caught first so that its code and message reach the outcome. Any other
        // exception is logged, and only its class name reaches the outcome. Both failed outcomes
        // carry a deep copy of step.evidence, which leaves the stored evidence untouched.
        try {
            // The switch covers every StepKind without a default, so a new kind will not compile
            // here or in prefix until it is handled. The confirmation checks in runRetire and
            // runManual throw Failure, which the catch below turns into a failed outcome.
            return switch (step.kind) {
                case IMPORT_TAGS, IMPORT_PROJECT -> runImport(invocation, step);
                case TRANSFER_HISTORY -> startTransfer(invocation, step);
                case TRANSFER_ALARMS -> AlarmSteps.start(alarms(), invocation, step);
                case SHADOW -> runShadow(invocation, actor, step, input);
                case CUTOVER -> runCutover(invocation, actor, step, input);
                case RETIRE -> runRetire(invocation, actor, step, input);
                case MANUAL -> runManual(actor, step, input);
            };
        } catch (Failure failure) {
            return StepOutcome.failed(prefix(step) + failure.getMessage(),
                    errorOf(failure), step.evidence.deepCopy());
        } catch (RuntimeException unexpected) {
            // Unexpected errors fail the step instead of propagating.
            LOG.log(System.Logger.Level.WARNING, "Migration plan step " + step.id + " failed",
                    unexpected);
            return StepOutcome.failed(prefix(step) + "unexpected failure ("
                            + unexpected.getClass().getSimpleName() + ")",
                    unexpected.getClass().getSimpleName(), step.evidence.deepCopy());
        }
    }

    /**
     * Restarts a failed step. An alarm transfer with a job is retried through its job. A history
     * transfer with a job resumes it when resumable, starts a new transfer when it was
     * cancelled, and otherwise reports its current state. Every other step simply re-runs.
     */
    StepOutcome retry(Invocation invocation, String actor, PlanStep step, RunInput input) {
        // An alarm transfer that has no job yet falls through to run, which starts a new alarm
        // transfer.
        if (step.kind == StepKind.TRANSFER_ALARMS && step.alarmJob() != null) {
            return retryAlarms(invocation, step);
        }
        // historyJob() is read for every kind but used only by history transfers that already have
        // a job. A history transfer without one re-runs from scratch through run.
        UUID jobId = step.historyJob();
        if (step.kind == StepKind.TRANSFER_HISTORY && jobId != null) {
            try {
                TransferJob job = history.get().job(invocation, jobId);
                // A resumable job is resumed and then settled on its new state. A CANCELLED job
                // cannot continue, so a fresh transfer is planned and started. Any other state is
                // settled as it stands, and for COMPLETED that means reconciling and accepting it.
                if (job.state().resumable()) {
                    job = history.get().resume(invocation, jobId);
                } else if (job.state() == TransferJob.State.CANCELLED) {
                    return startTransfer(invocation, step);
                }
                return settle(invocation, step, job);
            } catch (Failure failure) {
                return StepOutcome.failed(prefix(step) + failure.getMessage(),
                        errorOf(failure), step.evidence.deepCopy());
            }
        }
        return run(invocation, actor, step, input);
    }

    /**
     * Every failure message starts with this prefix so the reader knows which kind of step failed;
     * a Failure with message X on a RETIRE step reads "The retirement did not complete: X".
     */
    private static String prefix(PlanStep step) {
        return switch (step.kind) {
            case IMPORT_TAGS, IMPORT_PROJECT -> "The import did not apply: ";
            case TRANSFER_HISTORY -> "The history transfer did not complete: ";
            case TRANSFER_ALARMS -> "The alarm journal transfer did not complete: ";
            case SHADOW -> "The shadow step did not pass: ";
            case CUTOVER -> "The cutover did not complete: ";
            case RETIRE -> "The retirement did not complete: ";
            case MANUAL -> "The checklist was not confirmed: ";
        };
    }

    /**
     * Gives the outcome's error field in the form "CODE: message", kept next to the prefixed human
     * message.
     */
    private static String errorOf(Failure failure) {
        return failure.code() + ": " + failure.getMessage();
    }

    // -- import ------------------------------------------------------------------------------

    private StepOutcome runImport(Invocation invocation, PlanStep step) {
        // The request is deep-copied from the config, so adding choices never changes the stored
        // step configuration. Choices are attached only when they form a JSON object.
        UUID session = StepConfig.uuid(step.config, "sessionId");
        ObjectNode request = step.config.path("request").deepCopy();
        JsonNode choices = step.config.path("choices");
        if (choices.isObject()) {
            request.set("choices", choices.deepCopy());
        }
        ObjectNode out = imports.importInSession(invocation, session, request);
        ObjectNode evidence = importEvidence(session, out);
        // An import can end in three ways, and all three share the same evidence. If it applied,
        // the step succeeds. If the reason is BLOCKED, it fails with code BLOCKED and a tally of
        // blockers. Otherwise it fails with the error count and the clipped errors JSON as its
        // error.
        if (out.path("applied").asBoolean(false)) {
            return StepOutcome.succeeded(appliedText(out), evidence);
        }
        if ("BLOCKED".equals(out.path("reason").asText())) {
            return StepOutcome.failed(blockedText(out), "BLOCKED", evidence);
        }
        // When errors is absent, path() yields a node of size 0, so the message reads "0 errors".
        return StepOutcome.failed("The import did not apply: " + out.path("errors").size()
                + " errors", clip(out.path("errors").toString()), evidence);
    }

    /**
     * The snapshot an import leaves behind: the counts the application reported plus a summary
     * of the reconciliation inventory, with per-family counts and open items kept up to
     * {@value #OPEN_ITEMS_KEPT}.
     */
    private static ObjectNode importEvidence(UUID session, ObjectNode out) {
        // If applied or identities are absent, they fall back to false and 0. If blocking or
        // errors are absent or not arrays, they become empty arrays. This way readers of the
        // evidence always find those types.
        ObjectNode evidence = WireJson.object();
        evidence.put("sessionId", session.toString());
        evidence.set("planDigest", out.path("planDigest"));
        evidence.set("importKind", out.path("importKind"));
        evidence.set("counts", out.path("counts"));
        evidence.put("applied", out.path("applied").asBoolean(false));
        evidence.put("identities", out.path("identities").asInt(0));
        evidence.set("blocking", out.path("blocking").isArray() ? out.get("blocking") : array());
        evidence.set("errors", out.path("errors").isArray() ? out.get("errors") : array());
        evidence.set("inventory", inventorySummary(out.path("report")));
        return evidence;
    }

    /**
     * The most open items copied into the inventory summary.
     */
    private static final int OPEN_ITEMS_KEPT = 200;

    private static ObjectNode inventorySummary(JsonNode report) {
        ObjectNode summary = WireJson.object();
        summary.set("source", report.path("source"));
        summary.set("statement", report.path("statement"));
        summary.put("items", report.path("items").asInt(0));
        ArrayNode families = summary.putArray("families");
        // A family whose items node is missing or empty is left out. The converted, partial and
        // unsupported counts default to 0.
        for (JsonNode family : report.path("families")) {
            if (family.path("items").isEmpty()) {
                continue;
            }
            ObjectNode entry = families.addObject();
            entry.set("id", family.path("id"));
            entry.set("title", family.path("title"));
            entry.set("oracle", family.path("oracle"));
            entry.put("converted", family.path("converted").asInt(0));
            entry.put("partial", family.path("partial").asInt(0));
            entry.put("unsupported", family.path("unsupported").asInt(0));
        }
        ArrayNode open = summary.putArray("open");
        for (JsonNode item : report.path("open")) {
            // The size is checked before adding, so at most 200 open items are kept; a report with
            // 350 keeps its first 200.
            if (open.size() == OPEN_ITEMS_KEPT) {
                break;
            }
            ObjectNode entry = open.addObject();
            entry.set("path", item.path("path"));
            entry.set("kind", item.path("kind"));
            entry.set("family", item.path("family"));
            entry.set("outcome", item.path("outcome"));
            entry.set("reasons", item.path("reasons"));
        }
        return summary;
    }

    private static String appliedText(ObjectNode out) {
        return "Applied: " + out.path("identities").asInt(0) + " identities recorded";
    }

    private static String blockedText(ObjectNode out) {
        // A blocker whose reason starts with "unresolved conflict" counts as a conflict, and any
        // other counts as another blocker. With three blockers, two of them conflicts, the text
        // reads "2 conflicts without a choice, 1 other blockers".
        long conflicts = 0;
        long others = 0;
        for (JsonNode blocker : out.path("blocking")) {
            if (blocker.path("reason").asText().startsWith("unresolved conflict")) {
                conflicts++;
            } else {
                others++;
            }
        }
        return "The import is blocked: " + conflicts + " conflicts without a choice, "
                + others + " other blockers";
    }

    // -- history transfers ------------------------------------------------------------------

    private StepOutcome startTransfer(Invocation invocation, PlanStep step) {
        // Plans before starting anything. Each tag in the plan whose status is UNRESOLVED is
        // recorded with its source path and reason, and any such tag stops the step before a job
        // exists.
        TransferRequest request = StepConfig.transferRequest(step.config);
        TransferPlan plan = history.get().plan(invocation, request);
        ObjectNode evidence = WireJson.object();
        evidence.put("planDigest", plan.digest());
        evidence.put("rows", plan.rows());
        ArrayNode unresolved = evidence.putArray("unresolved");
        for (TransferPlan.Tag tag : plan.tags()) {
            if (tag.status() == TransferPlan.Status.UNRESOLVED) {
                unresolved.addObject().put("path", tag.sourcePath()).put("reason", tag.unresolved());
            }
        }
        if (!unresolved.isEmpty()) {
            // The transfer starts only once every source path maps to a history-recording signal.
            return StepOutcome.failed(unresolved.size()
                            + " source paths do not resolve to a signal recording history",
                    "UNRESOLVED", evidence);
        }
        // The job is started against the digest of the plan just checked, and its id is added to
        // the evidence.
        TransferJob job = history.get().start(invocation, request, plan.digest());
        evidence.put("historyJobId", job.id().toString());
        // Record the job binding on the step before settling it.
        step.evidence = evidence;
        // settle builds its evidence from a copy of step.evidence. Because of the assignment
        // above, the plan digest, row count, unresolved list and job id reach the outcome and stay
        // on the step.
        return settle(invocation, step, job);
    }

    /**
     * Reports where a transfer stands without moving it. Returns {@code null} when the
     * caller is not permitted to read the transfer, so the step is left as it is.
     */
    StepOutcome follow(Invocation invocation, PlanStep step) {
        try {
            // Alarm transfers are handed whole to AlarmSteps. Every other kind is treated as a
            // history transfer and looked up by step.historyJob().
            if (step.kind == StepKind.TRANSFER_ALARMS) {
                return AlarmSteps.follow(alarms(), invocation, step);
            }
            return settle(invocation, step, history.get().job(invocation, step.historyJob()));
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                // No outcome rather than a fabricated failure.
                return null;
            }
            // Any other Failure becomes a failed outcome. That includes one raised while settle
            // reconciles or accepts a COMPLETED job.
            return StepOutcome.failed(prefix(step) + failure.getMessage(),
                    errorOf(failure), step.evidence.deepCopy());
        }
    }

    /**
     * Turns a transfer's observable state into the step's outcome: keep running, fail (now, or
     * because reconciliation found differences), or complete the step and accept the data. Only
     * reconciliation decides acceptance, and a job that is already accepted is recognised too.
     */
    StepOutcome settle(Invocation invocation, PlanStep step, TransferJob job) {
        // Evidence is built once from the job as given; only the COMPLETED path builds its own
        // from the reconciled and accepted jobs. Every state except COMPLETED is simply reported,
        // so a job can be settled repeatedly without side effects.
        ObjectNode evidence = transferEvidence(step, job);
        return switch (job.state()) {
            case RUNNING -> StepOutcome.running("Transferring: "
                    + job.counters().read() + " rows read", evidence);
            case PAUSED -> StepOutcome.running("Paused on the History transfer tab; "
                    + "resume it there", evidence);
            case FAILED -> StepOutcome.failed("The transfer failed after "
                            + job.counters().batches() + " batches; fix the cause and retry: "
                            + "it resumes from its checkpoint",
                    clip(String.valueOf(job.error())), evidence);
            case CANCELLED -> StepOutcome.failed("The transfer was cancelled; a retry starts a "
                    + "new transfer", "CANCELLED", evidence);
            case COMPLETED -> reconcileAndAccept(invocation, step, job);
            // A job accepted earlier reports success without being reconciled again.
            case ACCEPTED -> accepted(job, evidence);
        };
    }

    private StepOutcome reconcileAndAccept(Invocation invocation, PlanStep step, TransferJob job) {
        // reconcile returns the job with its reconciliation attached, and acceptable() decides the
        // result. A failing verdict ends the step here without calling accept. For example, 2
        // MISMATCH tags and 1 UNRESOLVED tag give "Reconciliation: 2 tags mismatch and 1 are
        // unresolved".
        TransferJob reconciled = history.get().reconcile(invocation, job.id());
        Reconciliation result = reconciled.reconciliation();
        ObjectNode evidence = transferEvidence(step, reconciled);
        if (!result.acceptable()) {
            return StepOutcome.failed("Reconciliation: "
                            + result.count(Reconciliation.Verdict.MISMATCH) + " tags mismatch and "
                            + result.count(Reconciliation.Verdict.UNRESOLVED) + " are unresolved; "
                            + "nothing was accepted",
                    "MISMATCH", evidence);
        }
        // Evidence is rebuilt from the accepted job, so the outcome shows the ACCEPTED state and
        // the final counters rather than the reconciled snapshot.
        TransferJob accepted = history.get().accept(invocation, job.id());
        return accepted(accepted, transferEvidence(step, accepted));
    }

    private static StepOutcome accepted(TransferJob job, ObjectNode evidence) {
        return StepOutcome.succeeded("Accepted: " + job.counters().admitted()
                + " points, every tag matches", evidence);
    }

    private static ObjectNode transferEvidence(PlanStep step, TransferJob job) {
        // Starts from a copy of the step's evidence, so earlier keys such as rows or unresolved
        // survive. The job-derived keys are then overwritten with the job's current values.
        ObjectNode evidence = step.evidence.deepCopy();
        evidence.put("historyJobId", job.id().toString());
        evidence.put("planDigest", job.plan().digest());
        evidence.put("jobState", job.state().name());
        TransferJob.Counters counters = job.counters();
        ObjectNode countersNode = evidence.putObject("counters");
        countersNode.put("read", counters.read());
        countersNode.put("admitted", counters.admitted());
        countersNode.put("duplicates", counters.duplicates());
        countersNode.put("rejected", counters.rejected());
        countersNode.put("batches", counters.batches());
        // A reconciliation exists only once the job has been reconciled; before that, the key is
        // left out.
        if (job.reconciliation() != null) {
            evidence.set("reconciliation", reconciliation(job.reconciliation()));
        }
        return evidence;
    }

    private static ObjectNode reconciliation(Reconciliation result) {
        ObjectNode node = WireJson.object();
        node.put("at", result.at().toString());
        node.put("oracle", result.oracle());
        node.put("matched", result.count(Reconciliation.Verdict.MATCH));
        node.put("mismatched", result.count(Reconciliation.Verdict.MISMATCH));
        node.put("unresolved", result.count(Reconciliation.Verdict.UNRESOLVED));
        ArrayNode tags = node.putArray("tags");
        for (Reconciliation.TagResult tag : result.tags()) {
            ObjectNode entry = tags.addObject();
            entry.put("sourcePath", tag.sourcePath());
            entry.put("verdict", tag.verdict().name());
            // A side with no result counts as 0 rows instead of being left out, so every tag entry
            // has both row counts.
            entry.put("sourceRows", tag.source() == null ? 0L : tag.source().rows());
            entry.put("targetRows", tag.target() == null ? 0L : tag.target().rows());
            entry.set("differences", StepConfig.array(tag.differences()));
            if (tag.unresolved() != null) {
                entry.put("unresolved", tag.unresolved());
            }
        }
        return node;
    }

    // -- cutover ------------------------------------------------------------------------------

    private StepOutcome runShadow(Invocation invocation, String actor, PlanStep step, RunInput input) {
        // The two checks below fail without changing anything. The group must be in SHADOW and
        // must have a comparison configured before a report is requested.
        UUID groupId = StepConfig.uuid(step.config, "groupId");
        MigrationCutover service = cutover.get();
        CutoverGroup group = service.get(invocation, groupId);
        ObjectNode evidence = groupEvidence(group);
        if (group.state() != AuthorityState.SHADOW) {
            return StepOutcome.failed("The group is " + group.state()
                    + "; a shadow step needs it in SHADOW", "STATE", evidence);
        }
        if (group.comparison() == null) {
            return StepOutcome.failed("No comparison is configured; configure one on the "
                    + "Coexistence & cutover tab", "NO_COMPARISON", evidence);
        }
        MigrationCutover.ComparisonReport report = service.comparison(invocation, groupId);
        evidence.set("comparison", comparison(report));
        if (group.accepted()) {
            // A comparison already accepted elsewhere reaches the same state.
        } else {
            // If the group has no acceptance yet, an open comparison is accepted only when the
            // config gives an overrideReason. For example, 3 open pairs of 10 with no override
            // fails with COMPARISON_OPEN. acceptComparison returns the updated group, and that
            // group supplies the acceptance record below.
            String override = StepConfig.optionalText(step.config, "overrideReason");
            if (!report.accepted() && override == null) {
                return StepOutcome.failed(report.openPairs() + " of " + report.pairs().size()
                        + " pairs have not agreed for " + report.config().minWindowSeconds()
                        + " s", "COMPARISON_OPEN", evidence);
            }
            group = service.acceptComparison(invocation, actor, groupId, override);
        }
        evidence.set("acceptance", acceptance(group));
        // The rehearsal runs only when the config sets rehearse to true; otherwise the step ends
        // once the comparison is accepted.
        if (!step.config.path("rehearse").asBoolean(false)) {
            return StepOutcome.succeeded("The comparison is accepted", evidence);
        }
        // Optional rehearsal of the cutover transition from SHADOW.
        MigrationCutover.Transition rehearsal = service.rehearse(invocation, actor, groupId,
                transition(step, input, false));
        // The rehearsal uses the forward request, with the cutover checklist and the override
        // reason. Its evidence is kept even when it does not pass.
        evidence.set("rehearsal", rehearsal.evidence());
        if (!rehearsal.passed()) {
            return StepOutcome.failed("The rehearsal did not pass", "REHEARSAL", evidence);
        }
        return StepOutcome.succeeded("The comparison is accepted and the rehearsal passed",
                evidence);
    }

    private StepOutcome runCutover(Invocation invocation, String actor, PlanStep step, RunInput input) {
        UUID groupId = StepConfig.uuid(step.config, "groupId");
        MigrationCutover service = cutover.get();
        CutoverGroup group = service.get(invocation, groupId);
        // Running a cutover again on an ACTIVE group succeeds without another transition, which
        // lets the step be repeated.
        if (group.state() == AuthorityState.ACTIVE) {
            ObjectNode evidence = groupEvidence(group);
            evidence.put("alreadyActive", true);
            return StepOutcome.succeeded("The group was already ACTIVE", evidence);
        }
        MigrationCutover.Transition transition = service.cutover(invocation, actor, groupId,
                transition(step, input, false));
        // Evidence comes from the group the transition returned, so it shows the state after
        // cutover. A failed one-owner check fails the step even though the transition was made, as
        // the message says.
        ObjectNode evidence = groupEvidence(transition.group());
        evidence.set("cutover", transition.evidence());
        if (!transition.passed()) {
            return StepOutcome.failed("Cut over, but the one-owner check failed; roll back or "
                    + "investigate", "ONE_OWNER", evidence);
        }
        return StepOutcome.succeeded("This gateway owns the group's commands", evidence);
    }

    /**
     * Rolls the group back, refusing when it is already in SHADOW. The returned evidence
     * records whether the one-owner check passed.
     */
    ObjectNode rollback(Invocation invocation, String actor, PlanStep step, RunInput input) {
        // Unlike the run paths, a refusal here is thrown as a CONFLICT Failure rather than
        // returned as an outcome. A failed one-owner check is only recorded under oneOwner, never
        // thrown.
        UUID groupId = StepConfig.uuid(step.config, "groupId");
        MigrationCutover service = cutover.get();
        CutoverGroup group = service.get(invocation, groupId);
        if (group.state() == AuthorityState.SHADOW) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The group is already in SHADOW: there is nothing to roll back");
        }
        MigrationCutover.Transition transition = service.rollback(invocation, actor, groupId,
                transition(step, input, true));
        ObjectNode evidence = groupEvidence(transition.group());
        evidence.set("rollback", transition.evidence());
        evidence.put("oneOwner", transition.passed());
        return evidence;
    }

    private static MigrationCutover.TransitionRequest transition(PlanStep step, RunInput input,
                                                                 boolean rollback) {
        // The cutover checklist is the default for both directions. For a rollback, a non-empty
        // rollbackChecklist replaces it; with only checklist configured, a rollback still sends
        // that list.
        List<String> checklist = StepConfig.checklist(step.config, "checklist", false);
        if (rollback) {
            // A rollback checklist, when configured, replaces the cutover one.
            List<String> back = StepConfig.checklist(step.config, "rollbackChecklist", false);
            if (!back.isEmpty()) {
                checklist = back;
            }
        }
        // The override reason is passed only on forward transitions; a rollback always sends null.
        return new MigrationCutover.TransitionRequest(input.confirmed(), checklist,
                StepConfig.resolutions(step.config),
                rollback ? null : StepConfig.optionalText(step.config, "overrideReason"));
    }

    /**
     * The common header of all cutover evidence: group id, name, current state and refused writes.
     */
    private static ObjectNode groupEvidence(CutoverGroup group) {
        ObjectNode evidence = WireJson.object();
        evidence.put("groupId", group.id().toString());
        evidence.put("groupName", group.name());
        evidence.put("groupState", group.state().name());
        evidence.put("refusedWrites", group.refusedWrites());
        return evidence;
    }

    // -- comparison ----------------------------------------------------------------------------

    private static ObjectNode comparison(MigrationCutover.ComparisonReport report) {
        // Each pair line shows how long the pair has agreed and its match ratio, next to the
        // minWindowSeconds it is judged against.
        ObjectNode node = WireJson.object();
        node.put("oracle", report.oracle());
        node.put("accepted", report.accepted());
        node.put("acceptedPairs", report.acceptedPairs());
        node.put("openPairs", report.openPairs());
        node.put("minWindowSeconds", report.config().minWindowSeconds());
        node.put("at", report.at().toString());
        ArrayNode pairs = node.putArray("pairs");
        for (ComparisonStats.Report pair : report.pairs()) {
            ObjectNode entry = pairs.addObject();
            entry.put("signal", pair.pair().signal().toString());
            PlanJson.put(entry, "path", pair.pair().path());
            entry.put("status", pair.status().name());
            entry.put("accepted", pair.accepted());
            entry.put("agreeingForSeconds", pair.agreeingForSeconds());
            entry.put("matchRatio", pair.matchRatio());
        }
        return node;
    }

    private static ObjectNode acceptance(CutoverGroup group) {
        ObjectNode node = WireJson.object();
        CutoverGroup.Acceptance acceptance = group.acceptance();
        // A group without an acceptance record gives an empty object rather than null, so the
        // acceptance key in the evidence is always present.
        if (acceptance == null) {
            return node;
        }
        PlanJson.put(node, "acceptedBy", acceptance.acceptedBy());
        node.put("acceptedAt", acceptance.acceptedAt().toString());
        node.put("override", acceptance.override());
        PlanJson.put(node, "reason", acceptance.reason());
        node.put("pairs", acceptance.pairs());
        node.put("acceptedPairs", acceptance.acceptedPairs());
        return node;
    }

    // -- alarms ----------------------------------------------------------------------------------

    private AlarmTransfers alarms() {
        // Each call resolves the supplier again and passes the result through AlarmSteps.require
        // before it is used.
        return AlarmSteps.require(alarms.get());
    }

    private StepOutcome retryAlarms(Invocation invocation, PlanStep step) {
        try {
            // A Failure during the alarm retry becomes a failed outcome with the alarm prefix and
            // a copy of step.evidence.
            return AlarmSteps.retry(alarms(), invocation, step);
        } catch (Failure failure) {
            return StepOutcome.failed(prefix(step) + failure.getMessage(),
                    errorOf(failure), step.evidence.deepCopy());
        }
    }

    // -- retirement ------------------------------------------------------------------------------

    /**
     * Retires the session's remaining retire candidates after the operator's explicit
     * confirmation. Keys retired by an earlier partial run are carried over into the evidence
     * and only the remaining keys are sent.
     */
    private StepOutcome runRetire(Invocation invocation, String actor, PlanStep step, RunInput input) {
        // This check throws before any lookup. run turns it into a failed outcome reading "The
        // retirement did not complete: Confirm the retirement to run a retire step".
        if (!input.confirmed()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Confirm the retirement to run a retire step");
        }
        UUID session = StepConfig.uuid(step.config, "sessionId");
        ObjectNode evidence = WireJson.object();
        evidence.put("sessionId", session.toString());
        ArrayNode retired = evidence.putArray("retired");
        List<String> done = new ArrayList<>();
        // Entries retired by an earlier run are copied forward and their keys noted, so this run
        // sends only what is left.
        for (JsonNode entry : step.evidence.path("retired")) {
            retired.add(entry.deepCopy());
            done.add(entry.path("key").asText());
        }
        // With configured keys a, b and c, where a was retired earlier, only b and c are sent.
        // removeAll drops every occurrence of a key that is already done.
        List<String> left = new ArrayList<>(StepConfig.keys(step.config));
        left.removeAll(done);
        // Failed entries from earlier runs are not carried over, so this list holds only the
        // refusals from this call.
        ArrayNode failed = evidence.putArray("failed");
        // When nothing is left, no call is made and the step succeeds with the carried entries
        // alone.
        if (!left.isEmpty()) {
            ObjectNode body = WireJson.object();
            // The body always sets confirmed to true, since the operator's confirmation was
            // checked above.
            body.put("confirmed", true);
            left.forEach(body.putArray("keys")::add);
            ObjectNode out = retirements.retire(invocation, session, body);
            out.path("retired").forEach(retiredEntry -> retired.add(retiredEntry.deepCopy()));
            out.path("failed").forEach(failedEntry -> failed.add(failedEntry.deepCopy()));
        }
        PlanJson.put(evidence, "confirmedBy", actor);
        PlanJson.put(evidence, "note", input.note());
        evidence.put("oracle", "the session's retire candidates, retired by the operator's "
                + "confirmation");
        // One refused item fails the whole step, while the retired list stays in the evidence next
        // to the failures.
        if (!failed.isEmpty()) {
            return StepOutcome.failed(failed.size()
                    + " items were not retired; remove what still references them, then retry",
                    "RETIRE_REFUSED", evidence);
        }
        return StepOutcome.succeeded("Retired " + retired.size() + " items of the session",
                evidence);
    }

    // -- manual ----------------------------------------------------------------------------------

    private static StepOutcome runManual(String actor, PlanStep step, RunInput input) {
        // The same confirmation rule as retirement applies. Here the checklist is read with its
        // required flag set, and the checklist is recorded in the evidence.
        if (!input.confirmed()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Confirm the checklist to complete a manual step");
        }
        ObjectNode evidence = WireJson.object();
        PlanJson.put(evidence, "confirmedBy", actor);
        evidence.set("checklist", StepConfig.array(StepConfig.checklist(step.config, "checklist",
                true)));
        PlanJson.put(evidence, "note", input.note());
        evidence.put("oracle", "the operator's confirmation of the checklist");
        return StepOutcome.succeeded("Confirmed by " + actor, evidence);
    }

    // -- small helpers -------------------------------------------------------------------------

    private static ArrayNode array() {
        return WireJson.array();
    }

    /**
     * The most characters clip keeps, the ellipsis included.
     */
    private static final int MAX_ERROR = 1024;

    /** Bounds stored error text so one step's evidence cannot grow without limit. */
    static String clip(String text) {
        // Null passes through unchanged. Longer text keeps its first 1023 characters plus one
        // ellipsis, so a 2000-character error is stored as exactly 1024 characters.
        if (text == null) {
            return null;
        }
        return text.length() <= MAX_ERROR ? text : text.substring(0, MAX_ERROR - 1) + "\u2026";
    }
}
