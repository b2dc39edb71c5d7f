/*
 * Keeps migration plans as whole documents in a PlanStore and lets callers edit them, run their
 * steps, and keep versioned JSON reports of them, with every action checked against permissions
 * and written to an audit recorder. Each mutation loads the plan under one lock, changes it,
 * normalizes it and saves it whole. Running a step is split in two: the step is marked started and
 * saved under the lock, the StepRunner does the work outside it, and the outcome is settled on a
 * freshly loaded copy. Steps whose service is followed stay RUNNING until a later list or get asks
 * the runner for their outcome. When a plan first reaches COMPLETED, a report version is kept
 * automatically.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers;
import com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover;
import com.rennerio.scadaops.kernel.migration.history.HistoryTransfers;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The durable record of a controlled migration: the plan that sequences importing an inventory,
 * transferring history and alarms, running the shadow rehearsal, and cutting over. Its steps are
 * run through a {@link StepRunner}; their outcomes are kept as step evidence, and a JSON report
 * is kept when the plan completes and on demand.
 *
 * <p>It tracks exceptions per step, the dependency graph, skipped-with-reason as a real state,
 * and audits every action, including permission denials. What it drives arrives as functions
 * supplied by the caller.</p>
 */
public final class MigrationPlans {

    /**
     * Used only to log failures that are deliberately not passed on: recovery at construction and
     * audit recording.
     */
    private static final System.Logger LOG = System.getLogger(MigrationPlans.class.getName());

    /** Required for every plan action. */
    public static final NamespacedId EDIT = new NamespacedId("com.rennerio.scadaops/resources.edit");

    /** The resourceType reported on every audit entry about a plan. */
    public static final String RESOURCE_TYPE = "com.rennerio.scadaops.migration/plan";

    /** Audit actions for plan operations. */
    static final NamespacedId CREATE = new NamespacedId("com.rennerio.scadaops/migration.planCreate");
    static final NamespacedId UPDATE = new NamespacedId("com.rennerio.scadaops/migration.planUpdate");
    static final NamespacedId DELETE = new NamespacedId("com.rennerio.scadaops/migration.planDelete");
    static final NamespacedId STEP = new NamespacedId("com.rennerio.scadaops/migration.planStep");
    /**
     * RUN and RETRY are also chosen by follow, from the action of the step's last log entry, when
     * a followed step settles later.
     */
    static final NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/migration.planRun");
    static final NamespacedId RETRY = new NamespacedId("com.rennerio.scadaops/migration.planRetry");
    static final NamespacedId SKIP = new NamespacedId("com.rennerio.scadaops/migration.planSkip");
    static final NamespacedId ROLLBACK = new NamespacedId("com.rennerio.scadaops/migration.planRollback");
    static final NamespacedId REPORT = new NamespacedId("com.rennerio.scadaops/migration.planReport");

    /**
     * Bounds plan names, step names and step owners alike.
     */
    static final int MAX_NAME = 128;
    /** The most steps a plan may hold. */
    static final int MAX_STEPS = 100;

    /**
     * Holds both the plan documents and each plan's kept reports, addressed by plan id and report
     * version.
     */
    private final PlanStore store;
    /**
     * Built in the constructor from the caller's functions; it runs, retries, follows and rolls
     * back steps.
     */
    private final StepRunner runner;
    private final Authorizer authorizer;
    private final Recorder recorder;
    /**
     * Every timestamp written to a plan, an attempt or a kept report comes from this clock.
     */
    private final Clock clock;

    /**
     * Serializes mutations: the persisted document is the whole plan, so two writers loading it
     * would otherwise each save their own copy of it.
     */
    private final Object lock = new Object();

    /**
     * With this constructor, a RETIRE step's retirement always throws UNSUPPORTED, and the alarm
     * transfers supplier always returns null.
     */
    public MigrationPlans(PlanStore store,
            Imports imports,
            Supplier<HistoryTransfers> history,
            Supplier<MigrationCutover> cutover,
            Authorizer authorizer,
            Recorder recorder,
            Clock clock) {
        // Delegates to the full constructor, so recovery of interrupted steps runs here too.
        this(store, imports, (subject, plan, body) -> {
            throw new Failure(Failure.Code.UNSUPPORTED, "Retirements are not available");
        }, history, () -> null, cutover, authorizer, recorder, clock);
    }

    public MigrationPlans(PlanStore store,
            Imports imports,
            Retirements retirements,
            Supplier<HistoryTransfers> history,
            Supplier<AlarmTransfers> alarms,
            Supplier<MigrationCutover> cutover,
            Authorizer authorizer,
            Recorder recorder,
            Clock clock) {
        this.store = Objects.requireNonNull(store);
        // The runner is given the suppliers themselves rather than their values, so each service
        // is obtained only when a step calls for it.
        this.runner = new StepRunner(imports, retirements, history, alarms, cutover);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.recorder = Objects.requireNonNull(recorder);
        this.clock = Objects.requireNonNull(clock);
        // Runs once, at construction, before any caller can reach the store through this instance.
        recoverInterrupted();
    }

    /** A step left RUNNING by a restart, and not followed through its service, is settled
     *  FAILED rather than left claiming to run forever. */
    private void recoverInterrupted() {
        // A store that cannot be listed is logged and ignored, so construction still succeeds and
        // interrupted steps stay RUNNING.
        try {
            for (MigrationPlan plan : store.list()) {
                recoverInterrupted(plan);
            }
        } catch (RuntimeException unavailable) {
            LOG.log(System.Logger.Level.WARNING, "Interrupted plan steps not recovered", unavailable);
        }
    }

    private void recoverInterrupted(MigrationPlan plan) {
        boolean changed = false;
        for (PlanStep step : plan.steps) {
            // Followed steps are skipped here: their outcome is asked of their service by follow
            // when the plan is next read.
            if (step.state == StepState.RUNNING && !step.followed()) {
                step.settle(StepOutcome.failed(INTERRUPTED, "INTERRUPTED", null), clock.instant());
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        // Normalized only when a step was settled; an untouched plan is not written back.
        plan.normalize();
        store.save(plan);
    }

    /**
     * Recorded as the failed step's message, telling the operator that a retry is the way forward.
     */
    static final String INTERRUPTED = "Interrupted by a gateway restart; retry the step";

    // ------------------------------------------------------------------ queries

    public List<MigrationPlan> list(Invocation invocation) {
        // Reading needs the same edit permission as changing, because a read may also settle
        // followed steps and save the plan.
        authorizer.authorize(invocation, EDIT);
        List<MigrationPlan> out = new ArrayList<>();
        for (MigrationPlan plan : store.list()) {
            // Each plan may be reloaded and saved by follow, so the list holds the followed
            // copies, not the ones first listed.
            out.add(follow(invocation, plan));
        }
        return out;
    }

    public MigrationPlan get(Invocation invocation, UUID id) {
        authorizer.authorize(invocation, EDIT);
        // A missing plan is NOT_FOUND before any following is attempted.
        return follow(invocation, require(id));
    }

    // ------------------------------------------------------------------ plan edits

    public MigrationPlan create(Invocation invocation, String subject, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        // The name is checked first, so a plan without a valid name fails before any step is read.
        MigrationPlan plan = new MigrationPlan(UUID.randomUUID(), name(body), subject, clock.instant());
        plan.site = StepConfig.optionalText(body, "site");
        plan.description = StepConfig.optionalText(body, "description");
        JsonNode steps = body.path("steps");
        // Missing or null steps are allowed: iterating either node yields nothing, giving a plan
        // with no steps.
        if (!steps.isMissingNode() && !steps.isNull() && !steps.isArray()) {
            throw StepConfig.invalid("steps must be a list");
        }
        // Steps are inserted in the given order; each new id is generated on insert, so a step
        // left without dependsOn is chained after the one before it, and an explicit empty list
        // leaves it independent.
        for (JsonNode step : steps) {
            insert(plan, step);
        }
        plan.normalize();
        // Only the save is locked, because the plan is new and no other writer can hold it yet.
        synchronized (lock) {
            store.save(plan);
        }
        // Audited after the lock is released; audit failures are only logged, so they never undo
        // the create.
        audit(invocation, CREATE, "succeeded", plan, null, "created");
        return plan;
    }

    public MigrationPlan update(Invocation invocation, String subject, UUID id, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(id);
            // Only fields present in the body change; a present field is replaced by what
            // optionalText reads from it.
            if (body.has("name")) {
                plan.name = name(body);
            }
            if (body.has("site")) {
                plan.site = StepConfig.optionalText(body, "site");
            }
            if (body.has("description")) {
                plan.description = StepConfig.optionalText(body, "description");
            }
            return saved(invocation, UPDATE, plan, null, "updated by " + subject);
        }
    }

    public void delete(Invocation invocation, String subject, UUID id) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(id);
            // Refused while a step is running, because execute settles its outcome on a reloaded
            // plan and would then find nothing.
            if (plan.steps.stream().anyMatch(s -> s.state == StepState.RUNNING)) {
                throw conflict("A step is running; wait for it to settle");
            }
            // A plan with any kept report version is never deleted, so its evidence stays
            // retrievable.
            if (plan.reportVersion > 0) {
                throw conflict("The plan has a kept evidence report and is retained");
            }
            // Audited inside the lock, with the plan as it was before removal.
            store.delete(id);
            audit(invocation, DELETE, "succeeded", plan, null, "deleted by " + subject);
        }
    }

    // ------------------------------------------------------------------ step edits

    public MigrationPlan addStep(Invocation invocation, String subject, UUID planId, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            PlanStep step = insert(plan, body);
            return saved(invocation, STEP, plan, step, "added by " + subject);
        }
    }

    private PlanStep insert(MigrationPlan plan, JsonNode body) {
        // Checked before the count, so a non-object step is refused even on a full plan.
        if (!body.isObject()) {
            throw StepConfig.invalid("A step must be an object");
        }
        // Counted before adding, so a plan already holding 100 steps refuses the 101st.
        if (plan.steps.size() >= MAX_STEPS) {
            throw StepConfig.invalid("At most " + MAX_STEPS + " steps a plan");
        }
        StepKind kind = kind(body);
        // Every existing step precedes the new one, since it is appended at the end; a new step
        // may therefore depend on any of them.
        List<UUID> before = plan.steps.stream().map(PlanStep::id).toList();
        List<UUID> dependsOn = dependsOn(body, before, true);
        PlanStep step = new PlanStep(UUID.randomUUID(), kind, name(body), dependsOn,
                StepConfig.check(kind, body.path("config")));
        step.owner = owner(body);
        // A missing or non-boolean skippable reads as false.
        step.skippable = body.path("skippable").asBoolean(false);
        // Added to the in-memory plan only; the caller saves, so a later failure in create or
        // addStep leaves the store unchanged.
        plan.steps.add(step);
        return step;
    }

    public MigrationPlan updateStep(Invocation invocation, String subject, UUID planId, UUID stepId, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            PlanStep step = requireStep(plan, stepId);
            // A running step's outcome is still pending, and a succeeded step's record is
            // evidence; neither is edited.
            if (step.state == StepState.RUNNING || step.state == StepState.SUCCEEDED) {
                throw conflict("A " + step.state + " step is not changed");
            }
            // Sending the same kind is accepted, so clients may echo the whole step back.
            if (body.has("kind") && !body.path("kind").asText().equals(step.kind.name())) {
                throw StepConfig.invalid("A step's kind does not change; add a new step");
            }
            if (body.has("name")) {
                step.name = name(body);
            }
            if (body.has("owner")) {
                step.owner = owner(body);
            }
            if (body.has("skippable")) {
                step.skippable = body.path("skippable").asBoolean(false);
            }
            if (body.has("dependsOn")) {
                // Dependencies may name only steps now ahead of this one; unlike insert there is
                // no default, and a null dependsOn clears them.
                step.dependsOn = dependsOn(body, earlier(plan, step), false);
            }
            if (body.has("config")) {
                // Merged rather than replaced, so an import request already held is not lost by an
                // edit from a summary view.
                step.config = mergedConfig(step, body.path("config"));
            }
            return saved(invocation, STEP, plan, step, "changed by " + subject);
        }
    }

    /**
     * When an import step's config is edited with only a summary of its request, or none, the
     * request the step already holds is carried forward.
     */
    private static ObjectNode mergedConfig(PlanStep step, JsonNode given) {
        // Only import kinds carry a request to preserve; any other kind, or a non-object config,
        // is checked as given.
        if (step.kind.imports() && given.isObject()) {
            JsonNode request = given.path("request");
            // A request without export, archive or files is taken as a summary; for example
            // {"request":{"name":"tags"}} keeps the stored request in place of the given one.
            boolean summary = request.isObject() && !request.has("export") && !request.has("archive")
                    && !request.has("files");
            if (summary || request.isMissingNode()) {
                // Copied so the caller's body is not changed when the stored request is set on it.
                ObjectNode merged = (ObjectNode) given.deepCopy();
                merged.set("request", step.config.path("request").deepCopy());
                return StepConfig.check(step.kind, merged);
            }
        }
        return StepConfig.check(step.kind, given);
    }

    public MigrationPlan deleteStep(Invocation invocation, String subject, UUID planId, UUID stepId) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            PlanStep step = requireStep(plan, stepId);
            if (step.state == StepState.RUNNING) {
                throw conflict("A running step is not removed");
            }
            // Removing a step others depend on would leave dangling ids, so the dependents must be
            // changed first; the refusal counts them.
            List<PlanStep> dependents = plan.dependents(stepId);
            if (!dependents.isEmpty()) {
                throw conflict(dependents.size() + " steps depend on " + step.name + "; change them first");
            }
            plan.steps.remove(step);
            return saved(invocation, STEP, plan, step, "removed by " + subject);
        }
    }

    public MigrationPlan reorder(Invocation invocation, String subject, UUID planId, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            List<UUID> order = ids(body.path("order"), "order");
            // The size and set checks together reject duplicates and strangers: with steps a, b
            // and c, the order [a, a, b] has size 3 but its set {a, b} differs, so it is refused.
            if (order.size() != plan.steps.size() || !Set.copyOf(order).equals(stepIds(plan))) {
                throw StepConfig.invalid("order must name every step of the plan once");
            }
            List<PlanStep> next = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // Walks the proposed order keeping the ids already placed; each step's dependencies
            // must all be among them, which keeps every dependency ahead of its dependent.
            for (UUID id : order) {
                PlanStep step = requireStep(plan, id);
                for (UUID dependency : step.dependsOn) {
                    if (!seen.contains(dependency)) {
                        throw StepConfig.invalid(step.name + " must come after the steps it depends on");
                    }
                }
                seen.add(id);
                next.add(step);
            }
            // The steps are replaced only after the whole order has passed, so a refusal leaves
            // the plan as it was.
            plan.steps.clear();
            plan.steps.addAll(next);
            return saved(invocation, STEP, plan, null, "reordered by " + subject);
        }
    }

    // ------------------------------------------------------------------ execution

    public MigrationPlan run(Invocation invocation, String subject, UUID planId, UUID stepId, JsonNode body) {
        // Run and retry differ only in the state they require and the action they audit and log.
        return execute(invocation, subject, planId, stepId, input(body), false);
    }

    public MigrationPlan retry(Invocation invocation, String subject, UUID planId, UUID stepId, JsonNode body) {
        return execute(invocation, subject, planId, stepId, input(body), true);
    }

    private MigrationPlan execute(Invocation invocation,
            String subject,
            UUID planId,
            UUID stepId,
            StepRunner.RunInput input,
            boolean retry) {
        authorizer.authorize(invocation, EDIT);
        NamespacedId action = retry ? RETRY : RUN;
        PlanStep step;
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            // Normalized before the state check, so the state compared is the current one rather
            // than the stored one.
            plan.normalize();
            step = requireStep(plan, stepId);
            // Running needs READY and retrying needs FAILED; any other state is audited as a
            // failed action and refused as a conflict.
            StepState required = retry ? StepState.FAILED : StepState.READY;
            if (step.state != required) {
                String reason = "The step is " + step.state + "; only a " + required + " step "
                        + (retry ? "is retried" : "runs");
                audit(invocation, action, "failed", plan, step, reason);
                throw conflict(reason);
            }
            // Kind permissions are checked after the state check, so a wrong-state request is
            // refused without testing them.
            authorizeStep(invocation, action, plan, step);
            requireConfirmation(step, input);
            // Marked started and saved before the work begins, so other writers see RUNNING and
            // refuse to edit, remove or delete around it.
            step.start(subject, clock.instant());
            plan.updatedAt = clock.instant();
            store.save(plan);
        }
        // The step runs outside the lock; its outcome is settled on a freshly loaded plan.
        StepOutcome outcome = retry ? runner.retry(invocation, subject, step, input)
                : runner.run(invocation, subject, step, input);
        // Settled on a reloaded plan, so edits saved by other callers while the step ran are kept.
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            PlanStep current = requireStep(plan, stepId);
            current.settle(outcome, clock.instant());
            // The attempt is recorded after settling, so it carries the step's attempt count,
            // operator and start time as they stand then.
            current.record(attempt(current, retry ? "RETRY" : "RUN", outcome));
            audit(invocation, action, outcome(outcome), plan, current, outcome.diagnostic());
            // Finish normalizes, saves, and keeps the completion report if this step completed the
            // plan.
            return finish(plan, subject);
        }
    }

    private PlanStep.Attempt attempt(PlanStep step, String action, StepOutcome outcome) {
        // A step that is still RUNNING gets no finish time; follow later replaces this entry with
        // a settled one.
        return new PlanStep.Attempt(step.attempts, action, step.operator, step.startedAt,
                outcome.state() == StepState.RUNNING ? null : clock.instant(),
                outcome.state().name(), outcome.diagnostic());
    }

    /**
     * Maps a step's state to an audit outcome: RUNNING and any other state is reported as
     * accepted, since the work is still under way.
     */
    private static String outcome(StepOutcome outcome) {
        return switch (outcome.state()) {
            case SUCCEEDED -> "succeeded";
            case FAILED -> "failed";
            default -> "accepted";
        };
    }

    public MigrationPlan skip(Invocation invocation, String subject, UUID planId, UUID stepId, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        String reason = StepConfig.optionalText(body, "reason");
        // Checked before taking the lock, so a skip without a reason never loads the plan.
        if (reason == null) {
            throw StepConfig.invalid("A reason is required to skip a step");
        }
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            plan.normalize();
            PlanStep step = requireStep(plan, stepId);
            // Any other state, including FAILED, may be skipped; the refusal is audited before it
            // is thrown.
            if (step.state == StepState.RUNNING || step.state == StepState.SUCCEEDED
                    || step.state == StepState.SKIPPED) {
                String refusal = "A " + step.state + " step is not skipped";
                audit(invocation, SKIP, "failed", plan, step, refusal);
                throw conflict(refusal);
            }
            Instant now = clock.instant();
            // SKIPPED is set directly rather than through settle, with the reason kept on the step
            // and in its log.
            step.state = StepState.SKIPPED;
            step.skipReason = reason;
            step.operator = subject;
            step.finishedAt = now;
            // Started and finished are the same instant, since a skip does no work.
            step.record(new PlanStep.Attempt(step.attempts, "SKIP", subject, now, now, "SKIPPED", reason));
            audit(invocation, SKIP, "succeeded", plan, step, "skipped: " + reason);
            return finish(plan, subject);
        }
    }

    public MigrationPlan rollback(Invocation invocation, String subject, UUID planId, UUID stepId, JsonNode body) {
        authorizer.authorize(invocation, EDIT);
        StepRunner.RunInput input = input(body);
        synchronized (lock) {
            MigrationPlan plan = require(planId);
            plan.normalize();
            PlanStep step = requireStep(plan, stepId);
            // Refused for kinds that cannot roll back before the step's state is looked at.
            if (!step.kind.rollsBack()) {
                throw StepConfig.invalid("A " + step.kind + " step cannot be rolled back");
            }
            if (step.state != StepState.SUCCEEDED && step.state != StepState.FAILED) {
                throw conflict("Only a succeeded or failed step is rolled back");
            }
            // A dependent that has succeeded or is running may rely on this step's result, so it
            // must be rolled back or skipped first.
            for (PlanStep dependent : plan.dependents(stepId)) {
                if (dependent.state == StepState.SUCCEEDED || dependent.state == StepState.RUNNING) {
                    throw conflict(dependent.name + " has run since; roll it back or skip it first");
                }
            }
            authorizeStep(invocation, ROLLBACK, plan, step);
            // Confirmation is required for every rollback, whatever the step's kind.
            if (!input.confirmed()) {
                throw StepConfig.invalid("Confirm the rollback checklist");
            }
            Instant started = clock.instant();
            ObjectNode evidence;
            // The rollback runs inside the lock; a Failure from it is audited and rethrown before
            // anything is saved, so the step stays as it was.
            try {
                evidence = runner.rollback(invocation, subject, step, input);
            } catch (Failure refused) {
                audit(invocation, ROLLBACK, "failed", plan, step, refused.getMessage());
                throw refused;
            }
            // The earlier evidence is copied and the rollback's evidence added under rollback, so
            // both stay on the step.
            ObjectNode kept = step.evidence.deepCopy();
            kept.set("rollback", evidence);
            step.evidence = kept;
            // Returned to PENDING, so after normalizing the step can be run again once its
            // dependencies allow.
            step.state = StepState.PENDING;
            step.diagnostic = "Rolled back to SHADOW by " + subject;
            step.error = null;
            step.operator = subject;
            step.finishedAt = clock.instant();
            step.record(new PlanStep.Attempt(step.attempts, "ROLLBACK", subject, started,
                    step.finishedAt, "ROLLED_BACK", null));
            audit(invocation, ROLLBACK, "succeeded", plan, step, "rolled back");
            return finish(plan, subject);
        }
    }

    // ------------------------------------------------------------------ following and reports

    private MigrationPlan follow(Invocation invocation, MigrationPlan plan) {
        // Checked on the given copy without the lock; only plans with a followed running step are
        // reloaded and may be written.
        if (!following(plan)) {
            plan.normalize();
            return plan;
        }
        synchronized (lock) {
            MigrationPlan current = require(plan.id);
            boolean changed = false;
            for (PlanStep step : current.steps) {
                if (step.state == StepState.RUNNING && step.followed()) {
                    // Each followed running step is asked in turn; changed records whether any of
                    // them reported something.
                    changed |= follow(invocation, current, step);
                }
            }
            if (!changed) {
                current.normalize();
                return current;
            }
            // Finish gets no subject here, because the outcome came from the service rather than
            // an operator's action.
            return finish(current, null);
        }
    }

    private static boolean following(MigrationPlan plan) {
        // A followed step is one whose work is tracked through its service rather than settled
        // when the runner returns.
        return plan.steps.stream().anyMatch(s -> s.state == StepState.RUNNING && s.followed());
    }

    /** Settles what its service reports; false when there is nothing to report, so nothing is
     *  written. Once the step settles, the entry that started it is replaced by the entry that
     *  settled it. */
    private boolean follow(Invocation invocation, MigrationPlan plan, PlanStep step) {
        // A null outcome means the service has nothing new, so the step and the store are left
        // alone.
        StepOutcome outcome = runner.follow(invocation, step);
        if (outcome == null) {
            return false;
        }
        step.settle(outcome, clock.instant());
        // Still running: the settled fields are saved, but the log entry that started the step
        // stays open.
        if (outcome.state() == StepState.RUNNING) {
            return true;
        }
        // The open entry's action decides whether the settlement is audited as RUN or RETRY; with
        // an empty log it is taken as RUN.
        String action = step.log.isEmpty() ? "RUN" : step.log.getLast().action();
        if (!step.log.isEmpty()) {
            step.log.removeLast();
        }
        step.record(attempt(step, action, outcome));
        audit(invocation, action.equals("RETRY") ? RETRY : RUN, outcome(outcome), plan, step,
                outcome.diagnostic());
        return true;
    }

    /** The plan's open exceptions. */
    public ArrayNode exceptions(Invocation invocation, UUID planId) {
        // Goes through get, so the plan is authorized and its followed steps settled before
        // exceptions are listed.
        return PlanExceptions.of(get(invocation, planId));
    }

    /**
     * A version of the report: the kept version asked for, else the latest kept one unless the
     * live state is asked for, else one computed fresh from the live state.
     */
    public ObjectNode report(Invocation invocation, UUID planId, Integer version, boolean live) {
        MigrationPlan plan = get(invocation, planId);
        if (version != null) {
            // A version that was never kept is NOT_FOUND rather than falling back to another.
            return kept(plan, version);
        }
        // Version 0 means no report was ever kept, so the live report is built then even when live
        // is false.
        if (!live && plan.reportVersion != 0) {
            return kept(plan, plan.reportVersion);
        }
        // A live report is numbered 0 with trigger LIVE and no subject, and is never stored.
        return PlanReport.build(plan, 0, "LIVE", null, clock.instant());
    }

    private ObjectNode kept(MigrationPlan plan, int version) {
        String json = store.report(plan.id, version)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Report version not found"));
        // A kept report is returned exactly as stored, not rebuilt from the live plan.
        return (ObjectNode) PlanJson.parse(json);
    }

    /** Keeps the report as of this moment: a later edit to the live plan cannot change what was
     *  kept. */
    public ObjectNode snapshot(Invocation invocation, String subject, UUID planId) {
        // Called first to authorize and settle followed steps; the plan is then reloaded under the
        // lock so the report reflects what was stored last.
        MigrationPlan planToFollow = get(invocation, planId);
        synchronized (lock) {
            MigrationPlan plan = require(planToFollow.id);
            plan.normalize();
            ObjectNode report = keep(plan, "ON_DEMAND", subject);
            // Saved after keep so the new reportVersion is persisted alongside the report.
            store.save(plan);
            audit(invocation, REPORT, "succeeded", plan, null, "report version " + plan.reportVersion);
            return report;
        }
    }

    /** Must be called with the lock held. */
    private ObjectNode keep(MigrationPlan plan, String trigger, String subject) {
        // Versions count from 1; with reportVersion 2 the next kept report is 3, and 0 stays
        // meaning none kept.
        int version = plan.reportVersion + 1;
        Instant now = clock.instant();
        ObjectNode report = PlanReport.build(plan, version, trigger, subject, now);
        // The report is stored as text under its version before the plan's counter moves; the
        // caller saves the plan.
        store.saveReport(plan.id, version, now, report.toString());
        plan.reportVersion = version;
        return report;
    }

    /** Renders a report as HTML. */
    public static String html(JsonNode report) {
        // Static and unchecked: it renders whatever report it is given.
        return PlanReport.html(report);
    }

    /** Normalizes and persists; keeps the completion report the moment the last step settles.
     *  Must be called with the lock held. */
    private MigrationPlan finish(MigrationPlan plan, String subject) {
        plan.normalize();
        Instant now = clock.instant();
        plan.updatedAt = now;
        // completedAt marks the transition: the report is kept only when the plan is COMPLETED and
        // was not before.
        boolean completed = plan.state() == MigrationPlan.State.COMPLETED;
        if (completed && plan.completedAt == null) {
            plan.completedAt = now;
            keep(plan, "COMPLETED", subject);
        }
        if (!completed) {
            // Cleared once the plan is no longer complete, for example after a rollback, so
            // completing it again keeps a fresh report.
            plan.completedAt = null;
        }
        store.save(plan);
        return plan;
    }

    /** Saves and audits an edit. Must be called with the lock held. */
    private MigrationPlan saved(Invocation invocation, NamespacedId action, MigrationPlan plan, PlanStep step,
            String text) {
        plan.normalize();
        plan.updatedAt = clock.instant();
        // An edit can undo completion, so completedAt is cleared; unlike finish, an edit never
        // keeps a report.
        if (plan.state() != MigrationPlan.State.COMPLETED) {
            plan.completedAt = null;
        }
        store.save(plan);
        audit(invocation, action, "succeeded", plan, step, text);
        return plan;
    }

    // ------------------------------------------------------------------ permissions and audit

    /**
     * Checks the permissions of the step's kind, and refuses with the missing permission on the
     * audit trail.
     */
    private void authorizeStep(Invocation invocation, NamespacedId action, MigrationPlan plan, PlanStep step) {
        // Permissions are checked in order; the first one refused ends the check.
        for (NamespacedId permission : permissions(step.kind)) {
            try {
                authorizer.authorize(invocation, permission);
            } catch (Failure denied) {
                // The denial is recorded with the missing permission as its own detail before the
                // Failure is rethrown unchanged.
                Map<String, String> details = details(plan, step, "permission " + permission + " denied");
                details.put("permission", permission.toString());
                record(invocation, action, "denied", details);
                throw denied;
            }
        }
    }

    static List<NamespacedId> permissions(StepKind kind) {
        return switch (kind) {
            // These kinds need nothing beyond the edit permission already required for every plan
            // action.
            case IMPORT_TAGS, IMPORT_PROJECT -> List.of(EDIT);
            case TRANSFER_HISTORY -> List.of(HistoryTransfers.EDIT, HistoryTransfers.SOURCE);
            case TRANSFER_ALARMS -> List.of(AlarmTransfers.EDIT, AlarmTransfers.SOURCE);
            case SHADOW, CUTOVER -> List.of(MigrationCutover.CUTOVER);
            case RETIRE -> List.of(EDIT);
            // A manual step needs no extra permission.
            case MANUAL -> List.of();
        };
    }

    private static void requireConfirmation(PlanStep step, StepRunner.RunInput input) {
        // A SHADOW step needs confirmation only when its config asks to rehearse; kinds that
        // confirm always need it.
        boolean rehearses = step.kind == StepKind.SHADOW && step.config.path("rehearse").asBoolean();
        if ((!step.kind.confirms() && !rehearses) || input.confirmed()) {
            return;
        }
        throw StepConfig.invalid("Confirm the step's checklist to run it");
    }

    private static StepRunner.RunInput input(JsonNode body) {
        // A null body reads as missing, so the run is unconfirmed and carries no note.
        JsonNode given = body == null ? MissingNode.getInstance() : body;
        return new StepRunner.RunInput(given.path("confirmed").asBoolean(false),
                StepConfig.optionalText(given, "note"));
    }

    // ------------------------------------------------------------------ lookups and parsing

    private MigrationPlan require(UUID id) {
        // Every lookup reads the store afresh, so each locked section works on its own loaded
        // copy.
        return store.find(id)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Migration plan not found"));
    }

    private static PlanStep requireStep(MigrationPlan plan, UUID stepId) {
        return plan.step(stepId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Plan step not found"));
    }

    private static List<UUID> earlier(MigrationPlan plan, PlanStep step) {
        List<UUID> before = new ArrayList<>();
        for (PlanStep candidate : plan.steps) {
            // Compared by identity, because the step was taken from this same plan; the steps
            // ahead of it are collected.
            if (candidate == step) {
                break;
            }
            before.add(candidate.id);
        }
        return before;
    }

    private static Set<UUID> stepIds(MigrationPlan plan) {
        Set<UUID> ids = new HashSet<>();
        plan.steps.forEach(s -> ids.add(s.id));
        return ids;
    }

    /** An absent {@code dependsOn} chains a new step after the last one; an explicit list may
     *  only name steps that come before it, which keeps the graph acyclic. */
    private static List<UUID> dependsOn(JsonNode body, List<UUID> before, boolean defaultPrevious) {
        JsonNode node = body.path("dependsOn");
        if (node.isMissingNode() || node.isNull()) {
            // With steps a and b, a new step without dependsOn depends on b; the first step of a
            // plan depends on nothing.
            return defaultPrevious && !before.isEmpty() ? List.of(before.getLast()) : List.of();
        }
        List<UUID> ids = ids(node, "dependsOn");
        for (UUID id : ids) {
            if (!before.contains(id)) {
                throw StepConfig.invalid("dependsOn may name only steps that come before this one");
            }
        }
        // Duplicates collapse keeping first-seen order: [a, a, b] becomes [a, b].
        return List.copyOf(new LinkedHashSet<>(ids));
    }

    private static List<UUID> ids(JsonNode node, String field) {
        // A single id given as text, not as a list, is refused rather than wrapped.
        if (!node.isArray()) {
            throw StepConfig.invalid(field + " must be a list of step ids");
        }
        List<UUID> ids = new ArrayList<>();
        for (JsonNode id : node) {
            try {
                // Each element is read as text, so a number or an object fails the UUID parse and
                // is reported as the same invalid list.
                ids.add(UUID.fromString(id.asText()));
            } catch (IllegalArgumentException malformed) {
                throw StepConfig.invalid(field + " must be a list of step ids");
            }
        }
        return ids;
    }

    private static StepKind kind(JsonNode body) {
        try {
            // A missing kind reads as empty text, which valueOf refuses like any unknown or
            // wrongly cased kind.
            return StepKind.valueOf(body.path("kind").asText(""));
        } catch (IllegalArgumentException unknown) {
            throw StepConfig.invalid("kind must be IMPORT_TAGS, IMPORT_PROJECT, TRANSFER_HISTORY, "
                    + "TRANSFER_ALARMS, SHADOW, CUTOVER, RETIRE or MANUAL");
        }
    }

    private static String name(JsonNode body) {
        String name = StepConfig.optionalText(body, "name");
        // optionalText returning null and an over-long name are refused with the same message.
        if (name == null || name.length() > MAX_NAME) {
            throw StepConfig.invalid("name must be text of 1 to " + MAX_NAME + " characters");
        }
        return name;
    }

    private static String owner(JsonNode body) {
        String owner = StepConfig.optionalText(body, "owner");
        // Unlike name, an owner is optional; only its length is checked.
        if (owner != null && owner.length() > MAX_NAME) {
            throw StepConfig.invalid("owner must be at most " + MAX_NAME + " characters");
        }
        return owner;
    }

    private static Failure conflict(String message) {
        return new Failure(Failure.Code.CONFLICT, message);
    }

    // ------------------------------------------------------------------ auditing

    private void audit(Invocation invocation,
            NamespacedId action,
            String outcome,
            MigrationPlan plan,
            PlanStep step,
            String text) {
        record(invocation, action, outcome, details(plan, step, text));
    }

    /** resourceId is always the plan. */
    private static Map<String, String> details(MigrationPlan plan, PlanStep step, String text) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("resourceId", plan.id.toString());
        details.put("resourceType", RESOURCE_TYPE);
        // With a step, the step's state is reported; without one, the plan's overall state.
        details.put("state", step == null ? plan.state().name() : step.state.name());
        details.put("resourceCount", Integer.toString(plan.steps.size()));
        // The reason always names the plan, and the step and its kind when given, before any text.
        String subject = step == null ? "plan " + plan.name
                : "plan " + plan.name + ", step " + step.name + " (" + step.kind + ")";
        String reason = text == null ? subject : subject + ": " + text;
        // Clipped by the runner's rule, so a long diagnostic does not produce an unbounded audit
        // entry.
        details.put("reason", StepRunner.clip(reason));
        return details;
    }

    private void record(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        try {
            // A recorder failure is logged and swallowed, so auditing never changes an action's
            // result or the plan already saved.
            recorder.record(invocation, action, outcome, details);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Auditing a migration plan action failed", ex);
        }
    }

    // ------------------------------------------------------------------ collaborators

    /** Runs an import in a migration session. */
    @FunctionalInterface
    public interface Imports {

        /**
         * Its result is what an import step's run reports, given the plan's id and the step's
         * request.
         */
        ObjectNode importInSession(Invocation invocation, UUID planId, JsonNode body);
    }

    /** What a RETIRE step drives, supplied by the caller. */
    @FunctionalInterface
    public interface Retirements {

        /** Retires what the body names, and reports what ran. */
        ObjectNode retire(Invocation invocation, UUID adapterId, JsonNode body);
    }

    /** Checks a permission for whoever invoked. */
    @FunctionalInterface
    public interface Authorizer {

        /**
         * authorizeStep treats a thrown Failure as a denial and records it; any other exception
         * passes through unrecorded.
         */
        void authorize(Invocation invocation, NamespacedId permission);
    }

    /**
     * Records an audit entry for whoever invoked: the action, the outcome, and the details
     * (carrying {@code resourceId} and {@code reason}).
     */
    @FunctionalInterface
    public interface Recorder {

        /**
         * Called through record, which logs and swallows any runtime exception it throws.
         */
        void record(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);
    }
}
