/*
 * Carries the state, diagnostic, error and evidence that PlanStep.settle copies onto a step; the
 * factories fix the state and set an error only for failures.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;

/** The result of running a step, applied by {@link PlanStep#settle}. */
record StepOutcome(StepState state, String diagnostic, String error, ObjectNode evidence) {

  StepOutcome {
    // Only state is required; a null evidence tells settle to keep the step's existing evidence.
    Objects.requireNonNull(state);
  }

  static StepOutcome succeeded(String diagnostic, ObjectNode evidence) {
    return new StepOutcome(StepState.SUCCEEDED, diagnostic, null, evidence);
  }

  static StepOutcome failed(String diagnostic, String error, ObjectNode evidence) {
    return new StepOutcome(StepState.FAILED, diagnostic, error, evidence);
  }

  /** A step that is still running. */
  static StepOutcome running(String diagnostic, ObjectNode evidence) {
    return new StepOutcome(StepState.RUNNING, diagnostic, null, evidence);
  }
}
