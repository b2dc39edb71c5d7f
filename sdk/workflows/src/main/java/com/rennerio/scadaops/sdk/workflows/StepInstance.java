/*
 * Describes one running step of a workflow run: the host calls run with an Invocation and a
 * StepContext and gets back an Outcome holding the next status, the variables the step set, an
 * optional receipt of its effect, an error and a retry delay. A receipt can later be passed to
 * compensate, which refuses by default. The Outcome constructor checks and normalizes every
 * outcome, so the factory methods and direct construction meet the same bounds.
 */
package com.rennerio.scadaops.sdk.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One executing step of a run.
 */
public interface StepInstance extends AutoCloseable {

    /** Largest receipt a step may carry forward, in bytes. */
    int MAX_RECEIPT_BYTES = 64 * 1024;

    /** Largest error carried forward, in characters; longer errors are cut. */
    int MAX_ERROR = 512;

    /** Run this step and say where the flow goes next. */
    Outcome run(Invocation invocation, StepContext context);

    /**
     * Undo this step's effect, using its receipt. Unsupported unless a step overrides it.
     */
    default Outcome compensate(Invocation invocation, StepContext context, String receiptJson) {
        // Any step that does not override compensate reaches this line, so the caller gets a
        // Failure with code UNSUPPORTED instead of an Outcome.
        throw new Failure(Failure.Code.UNSUPPORTED, "This step does not compensate");
    }

    /** Release anything the instance holds. */
    @Override
    default void close() {}

    /** What a step is given: the run's identity, its variables, and the evaluator. */
    interface StepContext {

        UUID instanceId();

        UUID chartId();

        /** The id of the step being run. */
        String stepId();

        /** The id of the step's effect. */
        UUID effectId();

        /** The attempt number. */
        int attempt();

        /** The operator who started the run. */
        UUID startedBy();

        /** Run variables, keyed by name. */
        Map<String, TypedValue> variables();

        /** A run variable by name, or null when unset. */
        default TypedValue variable(String name) {
            // An unset name yields null from the map, so implementations need no separate presence
            // check.
            return variables().get(name);
        }

        /** The step's settings document. */
        String settingsJson();

        /**
         * Evaluate an expression against the run.
         */
        TypedValue evaluate(String expression);
    }

    /** Where the flow goes next, and what the step changed. */
    record Outcome(Status status, Map<String, TypedValue> variables, String receiptJson,
                   String error, Duration retryAfter) {

        public enum Status {
            /** Completed. */
            DONE,
            /** Suspended; to be asked again after {@code retryAfter}. */
            WAITING,
            /** Failed with an error. */
            FAILED,
            /** The result of the step is not known; carries its receipt and error. */
            INDETERMINATE
        }

        public Outcome {
            Objects.requireNonNull(status);
            // A null map becomes empty. Otherwise Map.copyOf gives an unmodifiable copy, detached
            // from the caller's map, and throws NullPointerException on any null key or value.
            variables = variables == null ? Map.of() : Map.copyOf(variables);
            // Validates the receipt against the size bound
            if (receiptJson != null) TypedValue.text(receiptJson, MAX_RECEIPT_BYTES);
            // Long errors are cut, not refused: a 600-character error keeps its first 512.
            if (error != null && error.length() > MAX_ERROR) error = error.substring(0, MAX_ERROR);
            if (status == Status.WAITING) {
                // A missing or negative delay becomes 250 ms. A zero delay is kept, since
                // isNegative is false for zero.
                if (retryAfter == null || retryAfter.isNegative()) retryAfter = Duration.ofMillis(250);
            } else {
                // After this step, retryAfter is non-null exactly when status is WAITING.
                retryAfter = null;
            }
            // Only FAILED requires an error, and a blank one such as a single space is refused
            // like null. INDETERMINATE and DONE may carry none.
            if (status == Status.FAILED && (error == null || error.isBlank())) {
                throw new IllegalArgumentException("A failed outcome needs an error");
            }
        }

        public static Outcome done() {
            return new Outcome(Status.DONE, Map.of(), null, null, null);
        }

        public static Outcome done(Map<String, TypedValue> variables) {
            return new Outcome(Status.DONE, variables, null, null, null);
        }

        /** Completed, carrying a receipt of the step's effect. */
        public static Outcome done(Map<String, TypedValue> variables, String receiptJson) {
            return new Outcome(Status.DONE, variables, receiptJson, null, null);
        }

        public static Outcome waiting(Duration retryAfter) {
            return new Outcome(Status.WAITING, Map.of(), null, null, retryAfter);
        }

        public static Outcome failed(String error) {
            return new Outcome(Status.FAILED, Map.of(), null, error, null);
        }

        public static Outcome indeterminate(String receiptJson, String error) {
            return new Outcome(Status.INDETERMINATE, Map.of(), receiptJson, error, null);
        }
    }
}
