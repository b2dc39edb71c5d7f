/*
 * Holds a named, ordered list of steps whose states drive the rest: the plan's own State is
 * computed on demand from them, and normalize rewrites the derived step states from their
 * dependencies. Fields are package-private and changed directly within the package, so derived
 * step states only change when normalize runs.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * An ordered migration runbook of {@link PlanStep} automations, and the record
 * of running it.
 */
public final class MigrationPlan {

    /** What the plan is doing, derived from its steps. */
    public enum State { DRAFT, IN_PROGRESS, ATTENTION, COMPLETED }

    final UUID id;
    String name;
    String site;
    String description;
    final String createdBy;
    final Instant createdAt;
    Instant updatedAt;
    Instant completedAt;
    int reportVersion;
    final List<PlanStep> steps = new ArrayList<>();

    MigrationPlan(UUID id, String name, String createdBy, Instant createdAt) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.createdBy = createdBy;
        this.createdAt = Objects.requireNonNull(createdAt);
        // A new plan counts as updated at its creation time.
        this.updatedAt = createdAt;
    }

    /** The plan id. */
    public UUID id() {
        return id;
    }

    /** The plan name. */
    public String name() {
        return name;
    }

    /** The free-text target site. */
    public String site() {
        return site;
    }

    /** The free-text description. */
    public String description() {
        return description;
    }

    /** The creator. */
    public String createdBy() {
        return createdBy;
    }

    /** When the plan was created. */
    public Instant createdAt() {
        return createdAt;
    }

    /** When the plan was last updated. */
    public Instant updatedAt() {
        return updatedAt;
    }

    /** When the plan completed. */
    public Instant completedAt() {
        return completedAt;
    }

    /** The report version. */
    public int reportVersion() {
        return reportVersion;
    }

    /** An insertion-ordered snapshot of the steps. */
    public List<PlanStep> steps() {
        // Callers cannot change the list, but the PlanStep objects in it are the live ones.
        return List.copyOf(steps);
    }

    Optional<PlanStep> step(UUID stepId) {
        return steps.stream().filter(s -> s.id.equals(stepId)).findFirst();
    }

    /** The state, derived from the steps. */
    public State state() {
        if (steps.isEmpty()) {
            return State.DRAFT;
        }
        boolean started = false;
        boolean allFinished = true;
        for (PlanStep step : steps) {
            // Any failed or blocked step makes the whole plan ATTENTION at once, even when every
            // other step is finished.
            if (step.state == StepState.FAILED || step.state == StepState.BLOCKED) {
                return State.ATTENTION;
            }
            // Skipped steps count as started even with no attempts. Example: one SUCCEEDED step
            // with an attempt and one READY step with none give IN_PROGRESS; two READY steps with
            // no attempts give DRAFT.
            if (step.attempts > 0 || step.state == StepState.SKIPPED) {
                started = true;
            }
            if (!step.state.finished()) {
                allFinished = false;
            }
        }
        if (allFinished) {
            return State.COMPLETED;
        }
        return started ? State.IN_PROGRESS : State.DRAFT;
    }

    /**
     * Recomputes the derived states.
     *
     * <p>A step is {@code READY} when every dependency {@linkplain #satisfies
     * satisfied it} -- or it has none -- {@code BLOCKED} while any dependency
     * {@linkplain #blocks blocks it}, and {@code PENDING} otherwise.
     */
    void normalize() {
        for (PlanStep step : steps) {
            if (!step.state.derived()) {
                continue;
            }
            // Steps are visited in list order, and derive reads the current states of
            // dependencies, so a change spreads along a chain in one pass only when each
            // dependency precedes its dependents in the list.
            step.state = derive(step);
        }
    }

    private StepState derive(PlanStep step) {
        boolean ready = true;
        for (UUID dependency : step.dependsOn) {
            PlanStep before = step(dependency).orElse(null);
            if (before == null) {
                // A dependency id not in the plan is ignored; it neither blocks nor holds back the
                // step.
                continue;
            }
            if (blocks(before)) {
                // One blocking dependency decides the result. Example: dependencies SUCCEEDED and
                // RUNNING give PENDING, while SUCCEEDED and FAILED give BLOCKED.
                return StepState.BLOCKED;
            }
            if (!satisfies(before)) {
                ready = false;
            }
        }
        return ready ? StepState.READY : StepState.PENDING;
    }

    /** A dependency that will never be finished blocks its dependents. */
    static boolean blocks(PlanStep dependency) {
        return dependency.state == StepState.FAILED
                || dependency.state == StepState.BLOCKED
                || (dependency.state == StepState.SKIPPED && !dependency.skippable);
    }

    /** A dependency lets its dependents start. */
    static boolean satisfies(PlanStep dependency) {
        return dependency.state == StepState.SUCCEEDED
                || (dependency.state == StepState.SKIPPED && dependency.skippable);
    }

    List<PlanStep> dependents(UUID stepId) {
        return steps.stream().filter(s -> s.dependsOn.contains(stepId)).toList();
    }
}
