/*
 * Models one background service's health as a module reports it, with a nested state and usage
 * budgets. Constructors reject a missing id, label, state or budget unit, and turn a null reason
 * into "" and null budgets into an empty list; since and runbook stay as given.
 */
package com.rennerio.scadaops.sdk.health;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * One background service contributed by a module, with its state and budgets.
 */
public record ContributedService(
        String id,
        String label,
        State state,
        String reason,
        Instant since,
        List<Budget> budgets,
        String runbook) {

    public enum State {
        READY,
        DEGRADED,
        ALIVE,
        EXHAUSTED,
        DOWN
    }

    public record Budget(String id, String label, long used, long limit, String unit) {

        public Budget {
            Objects.requireNonNull(id);
            Objects.requireNonNull(label);
            Objects.requireNonNull(unit);
        }
    }

    public ContributedService {
        Objects.requireNonNull(id);
        Objects.requireNonNull(label);
        Objects.requireNonNull(state);
        reason = reason == null ? "" : reason;
        // List.copyOf throws on a null budget entry and keeps later changes to the caller's list
        // out.
        budgets = budgets == null ? List.of() : List.copyOf(budgets);
    }
}
