/*
 * A read-only view of history stores. status reports each store's transport and commit state,
 * storeFor gives the store assigned to one signal, and kept gives the full storage target. kept
 * returns empty unless an implementation overrides it. The records clean up their inputs on
 * construction, so a status with no problem never carries a problem time.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Bounded immutable history-store state exposed through a declared service. */
public interface HistoryDirectory {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.history/directory");

    /**
     * Transport and commit state. A negative or NaN depth or rate is rejected;
     * a blank problem counts as none and then carries no problem time.
     */
    record StoreStatus(
        UUID id, String name, boolean connected, long outboxDepth,
        double ingestRatePerSec, Instant lastCommitAt, boolean timescale,
        String problem, Instant problemSince) {
        public StoreStatus {
            Objects.requireNonNull(id); Objects.requireNonNull(name);
            // Writing the check as !(rate >= 0) rejects NaN as well as negatives, because every
            // comparison with NaN is false. Positive infinity still passes.
            if (outboxDepth < 0 || !(ingestRatePerSec >= 0))
                throw new IllegalArgumentException("Invalid history store status");
            // The order matters here. A blank problem first becomes null, and then its time is
            // cleared. For example, problem "  " with a time set ends with both fields null.
            if (problem != null && problem.isBlank()) problem = null;
            if (problem == null) problemSince = null;
        }

        /** Constructor for stores without a problem. */
        public StoreStatus(UUID id, String name, boolean connected,
            long outboxDepth, double ingestRatePerSec, Instant lastCommitAt,
            boolean timescale) {
            // Passes null for problem and problemSince.
            this(id, name, connected, outboxDepth, ingestRatePerSec, lastCommitAt,
                timescale, null, null);
        }
    }

    /** Store, provider, path and type under which a signal's history is kept. */
    record Kept(HistoryProvider.Provider store, UUID providerId, String path,
        TypedValue.Kind type) {
        /**
         * path and type are not checked and may be null.
         */
        public Kept {
            Objects.requireNonNull(store); Objects.requireNonNull(providerId);
        }
    }

    /** Status of each history store. */
    List<StoreStatus> status(Invocation invocation);
    /** Registered store currently assigned to one signal, when available. */
    Optional<HistoryProvider.Provider> storeFor(Invocation invocation, UUID signalId);

    /** Currently configured target for exactly one declared signal, if any. */
    default Optional<Kept> kept(Invocation invocation, UUID signalId) {
        // Without an override, every signal reports no target.
        return Optional.empty();
    }
}
