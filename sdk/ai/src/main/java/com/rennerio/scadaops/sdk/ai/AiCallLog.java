/*
 * Declares the read side of an audit log for AI calls. Each attempt is a Call record whose
 * constructor rejects missing identity, outcome and time fields. drain takes an Invocation and a
 * maximum count, and returns a Drained batch. The batch holds its own copy of the calls list, so
 * changes to the list it was built from do not show through.
 */
package com.rennerio.scadaops.sdk.ai;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The reader behind the AI call audit views. Each entry records one call's
 * identity and verdict (provider, model, token counts, latency, outcome),
 * never the prompt or the response.
 */
public interface AiCallLog {

    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/ai-calls");

    /** Who reads the log. */
    NamespacedId AUDIT = new NamespacedId("com.rennerio.scadaops/ai.audit");

    /** Upper bound for a single drain. */
    int MAX_DRAIN = 500;

    /**
     * One call attempt.
     */
    record Call(
            UUID actorId,           // who
            UUID correlationId,
            UUID connectionId,      // which connection
            String provider, String model,
            long inputTokens, long outputTokens,
            long latencyMs, int attempts,
            String outcome,
            String code,
            Instant at) {
        /**
         * actorId, correlationId, connectionId, outcome and at must be non-null; provider, model
         * and code may be null, and counts, latency and attempts are not range-checked.
         */
        public Call {
            Objects.requireNonNull(actorId);
            Objects.requireNonNull(correlationId);
            Objects.requireNonNull(connectionId);
            Objects.requireNonNull(outcome);
            Objects.requireNonNull(at);
        }
    }

    /**
     * Reads logged calls; {@code dropped} counts calls not returned.
     */
    Drained drain(Invocation as, int max);

    record Drained(List<Call> calls, long dropped) {
        public Drained {
            // List.copyOf makes an unmodifiable copy and throws on a null list or null elements.
            calls = List.copyOf(calls);
        }
    }
}
