/*
 * Carries the caller, a correlation id, a deadline and a cancellation source through service
 * calls; check turns either stop condition into a Failure.
 */
package com.rennerio.scadaops.sdk;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Owner and timeout context for a gateway service call. */
public record Invocation(UUID actorId, UUID correlationId, Instant deadline, Cancellation cancellation) {
    public Invocation {
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(correlationId);
        Objects.requireNonNull(deadline);
        Objects.requireNonNull(cancellation);
    }

    public void check(Clock clock) {
        // Cancellation is tested first, so a call that is both canceled and expired reports
        // CANCELED. An instant equal to the deadline already counts as expired.
        if (cancellation.isCanceled()) throw new Failure(Failure.Code.CANCELED, "Invocation canceled");
        if (!clock.instant().isBefore(deadline))
            throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
    }
}
