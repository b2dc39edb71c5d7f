/*
 * The stages a plan step can be in, grouped into the derived waiting states and the finished ones;
 * RUNNING and FAILED belong to neither group.
 */
package com.rennerio.scadaops.kernel.migration.operations;

/** How far a step has come. */
public enum StepState {
    PENDING,
    READY,
    RUNNING,
    SUCCEEDED,
    FAILED,
    SKIPPED,
    BLOCKED;

    /** Whether this is one of the derived states: pending, ready or blocked. */
    public boolean derived() {
        return this == PENDING || this == READY || this == BLOCKED;
    }

    /** Whether the step counts as done: succeeded or skipped. */
    public boolean finished() {
        return this == SUCCEEDED || this == SKIPPED;
    }
}
