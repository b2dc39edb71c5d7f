/*
 * Runs one synchronous aggregate over up to 32 signals. It first checks authorization and limits.
 * Remote, denied and unknown signals are refused with a status. The remaining signals are grouped
 * by historian and store, so each store's HistoryAnalysisAccess session is opened once and serves
 * all of its signals. Results collect in a map keyed by signal and are read back in request order
 * at the end. Capacity failures from a provider become a POINTS Limit and permission failures end
 * the whole call; any other failure only marks that signal's status.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryRequests;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Owns the interactive multi-signal history aggregate operation. */
public final class HistoryAggregates {
    private static final System.Logger LOG = System.getLogger(HistoryAggregates.class.getName());

    /**
     * One hour in milliseconds; checkLimits accepts any maxHoldMillis from 1 to 86,400,000.
     */
    public static final long DEFAULT_MAX_HOLD_MS = 3_600_000L;
    /**
     * Every query asks for decimals with this precision and scale, and HistoryAnalysisAccess
     * rejects decimal results that carry any other pair.
     */
    static final int PRECISION = 38;
    static final int SCALE = 6;
    static final int MAX_SIGNALS = 32;

    private final WebBackend backend;

    public HistoryAggregates(WebBackend backend) {
        this.backend = backend;
    }

    /** Interactive, synchronous aggregate request. */
    public record Request(
            List<UUID> signals,
            Instant from,
            Instant to,
            long bucketMillis,
            List<HistoryAnalysis.Calculation> calculations,
            HistoryAnalysis.Interpolation interpolation,
            HistoryProvider.TimeBasis basis,
            long maxHoldMillis) {
        /**
         * The lists are copied so later changes by the caller cannot alter the request;
         * List.copyOf also rejects a null list or null element. bucketMillis and maxHoldMillis are
         * not checked here but in checkLimits.
         */
        public Request {
            signals = List.copyOf(signals);
            calculations = List.copyOf(calculations);
            Objects.requireNonNull(from);
            Objects.requireNonNull(to);
            Objects.requireNonNull(interpolation);
            Objects.requireNonNull(basis);
        }
    }

    /** Per-signal outcome of the multi-signal interactive aggregate operation. */
    public record Series(UUID signal, String status, List<HistoryAnalysis.Bucket> buckets) {
        public Series {
            buckets = List.copyOf(buckets);
        }

        /**
         * A refused series carries only a status and no buckets.
         */
        static Series refused(UUID signal, String status) {
            return new Series(signal, status, List.of());
        }
    }

    /** Thrown when a request exceeds a range, bucket or point limit; {@link #limit()} names which one. */
    public static final class Limit extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String limit;

        Limit(String limit, String message) {
            super(message);
            this.limit = limit;
        }

        public String limit() {
            return limit;
        }
    }

    /**
     * The checks run in a fixed order: signal count, calculations, range, bucket count, then max
     * hold. Range and bucket failures throw Limit named RANGE or BUCKETS; the others throw
     * Failure. For example, a request making 300 buckets fails with BUCKETS before maxHoldMillis
     * is looked at.
     */
    public static void checkLimits(Request request) {
        if (request.signals().isEmpty() || request.signals().size() > MAX_SIGNALS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Aggregate 1 to " + MAX_SIGNALS + " signals");
        }
        if (request.calculations().isEmpty()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "calculations required");
        if (Duration.between(request.from(), request.to())
                .compareTo(HistoryRequests.MAX_RANGE) > 0) throw new Limit("RANGE", "The range exceeds 31 days");
        long buckets = HistoryRequests.bucketCount(request.from(), request.to(), request.bucketMillis());
        if (buckets > HistoryAnalysis.MAX_RESULTS) throw new Limit("BUCKETS", "The request makes " + buckets + " buckets; at most 256 are allowed");
        if (request.maxHoldMillis() < 1 || request.maxHoldMillis() > 86_400_000L)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "maxHoldMs must be between 1 and 86400000");
    }

    /** Remote signals are refused as unsupported; local ones are answered per historian store, in request order. */
    public List<Series> aggregate(Invocation invocation, Request request, List<UUID> remote) {
        // Authorization and limits come first, so a rejected request opens no session on any
        // historian.
        backend.authorizeHistory(invocation, HistoryAnalysisProvider.QUERY);
        checkLimits(request);
        Map<UUID, Series> answered = new HashMap<>();
        // Remote signals are marked first, so the local pass skips them. Remote UUIDs that are not
        // in the request are stored but never returned.
        for (UUID signal : remote) answered.put(signal, Series.refused(signal, "UNSUPPORTED"));
        List<UUID> local = new ArrayList<>();
        // A signal repeated in the request is added to local once per occurrence.
        for (UUID signal : request.signals()) if (!answered.containsKey(signal)) local.add(signal);

        // Tag security is asked once for the whole local list rather than once per signal.
        Set<UUID> denied = backend.tagSecurity().reader(invocation).denied(local);
        List<WebBackend.Historian> historians = backend.historians();
        // The key is the historian and its store id. LinkedHashMap opens the stores in the order
        // their first signal appears, and each list keeps request order.
        Map<Map.Entry<WebBackend.Historian, UUID>, List<UUID>> byStore = new LinkedHashMap<>();
        for (UUID signal : local) {
            if (denied.contains(signal)) answered.put(signal, Series.refused(signal, "PERMISSION_DENIED"));
            else {
                Optional<Map.Entry<WebBackend.Historian, UUID>> target =
                        backend.storeFor(invocation, signal, historians);
                if (target.isPresent()) byStore.computeIfAbsent(target.get(), k -> new ArrayList<>()).add(signal);
                else {
                    // Without a store, the signal may still have kept history; otherwise it is not found.
                    WebBackend.KeptHistory kept = backend.keptFor(invocation, signal, historians);
                    if (kept == null) answered.put(signal, Series.refused(signal, "NOT_FOUND"));
                    else answered.put(signal, kept(invocation, request, signal, kept));
                }
            }
        }
        // Each store group runs in its own session. A Limit or permission failure here stops the
        // groups after it.
        for (Map.Entry<Map.Entry<WebBackend.Historian, UUID>, List<UUID>> entry : byStore.entrySet())
            store(invocation, request, entry, answered);
        // Every requested signal has an entry by now, so the list holds no nulls. Duplicate
        // signals map to the same Series.
        return request.signals().stream().map(answered::get).toList();
    }

    private void store(Invocation invocation, Request request,
                       Map.Entry<Map.Entry<WebBackend.Historian, UUID>, List<UUID>> entry,
                       Map<UUID, Series> answered) {
        Map.Entry<WebBackend.Historian, UUID> target = entry.getKey();
        // Try-with-resources closes the session even when analyze throws Limit or rethrows a
        // permission failure.
        try (HistoryAnalysisAccess access = backend.coordinator().openHistoryAnalysis(invocation,
                target.getKey().query(), target.getValue())) {
            for (UUID signal : entry.getValue()) answered.put(signal, analyze(invocation, access, request, signal));
        }
    }

    /** A kept signal is queried by its kept identity against the kept store. */
    private Series kept(Invocation invocation, Request request, UUID signal, WebBackend.KeptHistory kept) {
        try (HistoryAnalysisAccess access = backend.coordinator().openHistoryAnalysis(invocation,
                kept.historian().query(), kept.store())) {
            // Kept history is queried with kept.id(signal) instead of the id built from
            // providerOf.
            return analyze(invocation, access, request, signal, kept.id(signal));
        }
    }

    private Series analyze(Invocation invocation, HistoryAnalysisAccess access, Request request,
                           UUID signal) {
        // When providerOf returns null, the signal's own UUID stands as the provider id.
        UUID provider = backend.providerOf(signal);
        return analyze(invocation, access, request, signal,
                new HistoryProvider.SignalId(provider == null ? signal : provider, signal));
    }

    private Series analyze(Invocation invocation, HistoryAnalysisAccess access, Request request,
                           UUID signal, HistoryProvider.SignalId id) {
        HistoryAnalysis.Query query = new HistoryAnalysis.Query(id, request.from(), request.to(),
                request.basis(), request.bucketMillis(), request.maxHoldMillis(),
                request.interpolation(), request.calculations(), PRECISION, SCALE);
        try {
            // The status is OK only after HistoryAnalysisAccess has accepted the provider's whole
            // result.
            return new Series(signal, "OK", access.analyze(invocation, query).buckets());
        } catch (Failure failure) {
            // Capacity exhaustion ends the whole aggregate instead of refusing just this signal.
            if (failure.code() == Failure.Code.CAPACITY_EXHAUSTED)
                throw new Limit("POINTS", "A signal holds more than 4096 points (or 16 MiB) in the range; narrow the range");
            if (failure.code() == Failure.Code.PERMISSION_DENIED) throw failure;
            LOG.log(System.Logger.Level.WARNING,
                    "History aggregate failed for signal " + signal + ": " + failure.code(), failure);
            // The failure code name becomes the status; for example, an UNAVAILABLE failure gives
            // status "UNAVAILABLE".
            return Series.refused(signal, failure.code().name());
        }
    }
}
