/*
 * Holds one rollout's plan, lifecycle state, batch cursor and per-target progress as an immutable
 * record. Callers advance a rollout by chaining the with-, started, finished and nextBatch
 * methods. Each of these builds a new Rollout with one aspect changed and carries every other
 * component over. The target, batch and failures methods only read the target list.
 */
package com.rennerio.scadaops.kernel.fleet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * A rollout: the plan, the lifecycle state, the current batch, and one
 * {@link RolloutTarget} per matched target.
 *
 * <p>Every mutation returns a copy.
 */
public record Rollout(
        UUID id,
        RolloutPlan plan,
        RolloutState state,
        String reason,
        int currentBatch,
        String createdBy,
        Instant createdAt,
        Instant startedAt,
        Instant finishedAt,
        List<RolloutTarget> targets) {

    /**
     * List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
     * reach the rollout; a null list or a null element throws NullPointerException.
     */
    public Rollout {
        targets = List.copyOf(targets);
    }

    /**
     * Only state and reason change here; unlike started and finished, the timestamps are left
     * alone.
     */
    public Rollout withState(RolloutState newState, String newReason) {
        return new Rollout(id, plan, newState, newReason, currentBatch, createdBy, createdAt, startedAt, finishedAt, targets);
    }

    /**
     * Keeps the first start time, so starting again later does not move startedAt, and it also
     * clears any earlier reason.
     */
    public Rollout started(Instant at) {
        return new Rollout(id, plan, RolloutState.RUNNING, null, currentBatch, createdBy, createdAt,
                startedAt == null ? at : startedAt, finishedAt, targets);
    }

    /**
     * Sets finishedAt to the given instant even if one was already set, and keeps startedAt.
     */
    public Rollout finished(RolloutState terminal, String terminalReason, Instant at) {
        return new Rollout(id, plan, terminal, terminalReason, currentBatch, createdBy, createdAt, startedAt, at, targets);
    }

    public Rollout nextBatch() {
        // Only the batch counter moves; which targets belong to a batch is read later through
        // batch.
        return new Rollout(id, plan, state, reason, currentBatch + 1, createdBy, createdAt, startedAt, finishedAt, targets);
    }

    /** Apply {@code change} to the target with {@code targetId}; all other targets are kept as they are. */
    public Rollout withTarget(UUID targetId, UnaryOperator<RolloutTarget> change) {
        List<RolloutTarget> next = new ArrayList<>(targets.size());
        for (RolloutTarget target : targets) {
            // Every target with a matching id is changed, and an unknown id yields a copy in which
            // nothing has changed.
            next.add(target.targetId().equals(targetId) ? change.apply(target) : target);
        }
        return new Rollout(id, plan, state, reason, currentBatch, createdBy, createdAt, startedAt, finishedAt, next);
    }

    /** Pass every target through {@code change}. */
    public Rollout withTargets(UnaryOperator<RolloutTarget> change) {
        List<RolloutTarget> next = new ArrayList<>(targets.size());
        for (RolloutTarget target : targets) {
            next.add(change.apply(target));
        }
        return new Rollout(id, plan, state, reason, currentBatch, createdBy, createdAt, startedAt, finishedAt, next);
    }

    /**
     * Returns the first target whose id matches, or empty when none does.
     */
    public Optional<RolloutTarget> target(UUID targetId) {
        for (RolloutTarget target : targets) {
            if (target.targetId().equals(targetId)) {
                return Optional.of(target);
            }
        }
        return Optional.empty();
    }

    /** Targets of one batch, in the order of {@link #targets}. */
    public List<RolloutTarget> batch(int index) {
        // Builds a fresh list on each call, empty when no target carries that batch index.
        List<RolloutTarget> members = new ArrayList<>();
        for (RolloutTarget target : targets) {
            if (target.batch() == index) {
                members.add(target);
            }
        }
        return members;
    }

    /** How many targets have failed. */
    public int failures() {
        int count = 0;
        for (RolloutTarget target : targets) {
            // Counts each target's own failed flag across all batches, not just the current one.
            if (target.failed()) {
                count++;
            }
        }
        return count;
    }
}
