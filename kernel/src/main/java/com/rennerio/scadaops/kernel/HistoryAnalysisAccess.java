/*
 * Wraps one provider session id, opened through an extension host service, and forwards analyze,
 * trend and admit calls to it. Inside each service call it checks authorization for every signal
 * involved. Any provider output with the wrong shape is rejected with an INVALID_CONFIGURATION
 * failure. Each public call first checks that the invocation's actor is the one that opened the
 * session. It then takes the busy flag through enter and clears it in finally, so a concurrent
 * call fails with CONFLICT instead of waiting. Once close succeeds, every later operation fails
 * with UNAVAILABLE.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Session to a history-analysis provider. The session belongs to one actor, runs one operation at a time,
 * reauthorizes each call and validates every provider response.
 */
public final class HistoryAnalysisAccess implements AutoCloseable {
    private final ExtensionRegistry.HostService<HistoryAnalysisProvider> service;
    private final AccessPolicy policy;
    private final UUID session;
    private final UUID actor;
    /**
     * busy is the only lock. closed is read and written only while busy is held, which also stops
     * close from running during an operation.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private boolean closed;   // guarded by busy

    private HistoryAnalysisAccess(ExtensionRegistry.HostService<HistoryAnalysisProvider> service, AccessPolicy policy,
                                  UUID session, UUID actor) {
        this.service = service;
        this.policy = policy;
        this.session = session;
        this.actor = actor;
    }

    static HistoryAnalysisAccess open(ExtensionRegistry.HostService<HistoryAnalysisProvider> service,
                                      AccessPolicy policy, Invocation invocation, HistoryProvider.Provider provider) {
        // The reference carries the provider's session id out of the lambda. If the call fails
        // after the provider opened a session, the catch block can still close it.
        AtomicReference<UUID> opened = new AtomicReference<>();
        try {
            return service.call(invocation, analysisProvider -> {
                UUID id = Objects.requireNonNull(analysisProvider.open(invocation, provider));
                opened.set(id);
                return new HistoryAnalysisAccess(service, policy, id, invocation.actorId());
            });
        } catch (RuntimeException failure) {
            // A null id means the failure came before provider.open returned, so there is nothing
            // to close. A cleanup failure is attached as suppressed so the original failure still
            // propagates.
            if (opened.get() != null) {
                try {
                    service.release(createdProvider -> {
                        createdProvider.close(opened.get());
                        return null;
                    });
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    /** Authorizes the provider and signal before and after the call and rejects malformed returned output. */
    public HistoryAnalysis.Result analyze(Invocation invocation, HistoryAnalysis.Query query) {
        // The actor check runs before enter. A call from another actor therefore never takes the
        // busy flag or reads the closed state.
        if (!actor.equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History analysis session belongs to another actor");
        }
        enter();
        try {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "History analysis session closed");
            Objects.requireNonNull(query);
            return service.call(invocation, analysisProvider -> {
                // Authorization runs before dispatch and again after validation. Permission
                // revoked while the provider works still stops the result from being returned.
                authorize(invocation, query);
                HistoryAnalysis.Result result = Objects.requireNonNull(analysisProvider.analyze(invocation, session, query));
                // next tracks where the following bucket must start, so the rows have to tile the
                // query range with no gap or overlap.
                Instant next = query.from();
                for (HistoryAnalysis.Bucket row : result.buckets()) {
                    // Every row needs exactly the requested calculations as keys; a missing or
                    // extra calculation is a contract violation.
                    if (!row.from().equals(next) || row.to().isAfter(query.to())
                            || !row.values().keySet().equals(new HashSet<>(query.calculations()))) invalid();
                    if (query.bucketMillis() != null) {
                        // Alignment example: with bucketMillis 60000 the width is 60,000,000,000
                        // ns. A row from +60s to +120s gives start 60e9 and end-1 120e9-1, both in
                        // bucket 1, so it passes. A row from +30s to +90s falls in buckets 0 and 1
                        // and is rejected.
                        BigInteger width = BigInteger.valueOf(query.bucketMillis()).multiply(BigInteger.valueOf(1_000_000L));
                        BigInteger start = nanos(Duration.between(query.from(), row.from()));
                        BigInteger end = nanos(Duration.between(query.from(), row.to()));
                        if (!start.divide(width).equals(end.subtract(BigInteger.ONE).divide(width))) invalid();
                    }
                    for (Map.Entry<HistoryAnalysis.Calculation, HistoryAnalysis.Value> entry : row.values().entrySet())
                        validateValue(query, row, entry.getKey(), entry.getValue());
                    HistoryAnalysis.Coverage coverage = row.coverage();
                    Duration duration = Duration.between(row.from(), row.to());
                    // The four coverage counts must add up exactly to the row's length; a
                    // 60-second row needs 60,000,000,000 ns in total.
                    BigInteger nanos = BigInteger.valueOf(duration.getSeconds()).multiply(BigInteger.valueOf(1_000_000_000L))
                            .add(BigInteger.valueOf(duration.getNano()));
                    if (!coverage.goodNanos().add(coverage.uncertainNanos()).add(coverage.badNanos()).add(coverage.unobservedNanos()).equals(nanos))
                        invalid();
                    // An observation time, when present, must fall in the half-open interval from
                    // row.from up to, but not including, row.to.
                    for (HistoryAnalysis.Value value : row.values().values()) if (value.observationTime() != null
                            && (value.observationTime().isBefore(row.from()) || !value.observationTime().isBefore(row.to()))) invalid();
                    next = row.to();
                }
                // The last row must end exactly at query.to. An empty bucket list passes only when
                // from equals to.
                if (!next.equals(query.to())) invalid();
                authorize(invocation, query);
                return result;
            });
        } finally {
            // The flag is cleared even when validation or authorization throws, so a failed call
            // does not lock the session.
            busy.set(false);
        }
    }

    /** Revalidates each per-signal trend authorization immediately before the provider is dispatched. */
    public HistoryAnalysisProvider.TrendResult trend(Invocation invocation, HistoryAnalysisProvider.TrendQuery query) {
        if (!actor.equals(invocation.actorId()))
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History analysis session belongs to another actor");
        Objects.requireNonNull(query);
        enter();
        try {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "History analysis session closed");
            return service.call(invocation, analysisProvider -> {
                // Every signal is authorized before the provider is called; one denied signal
                // fails the whole trend.
                for (HistoryProvider.SignalId signal : query.signals())
                    policy.authorize(invocation, "com.rennerio.scadaops.gateway",
                            HistoryAnalysisProvider.QUERY, signal.signalId());
                HistoryAnalysisProvider.TrendResult result = Objects.requireNonNull(analysisProvider.trend(invocation, session, query));
                // Series are matched to requested signals by position. A series may carry points
                // or buckets, but not both.
                if (result.series().size() != query.signals().size()) invalid();
                for (int n = 0; n < query.signals().size(); n++) {
                    HistoryAnalysisProvider.Series series = result.series().get(n);
                    if (!series.signal().equals(query.signals().get(n))
                            || (!series.points().isEmpty() && !series.buckets().isEmpty())) invalid();
                }
                // The result's source must be one of the three accepted labels.
                if (!Set.of("RAW", "BUCKET", "CAGG_1M").contains(result.source())) invalid();
                return result;
            });
        } finally {
            busy.set(false);
        }
    }

    /** Revalidates every signal in the bounded batch immediately before it reaches the provider. */
    public HistoryProvider.Receipt admit(Invocation invocation, List<HistoryProvider.Point> points) {
        if (!actor.equals(invocation.actorId()))
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History analysis session belongs to another actor");
        // The batch is normalized and passed to HistoryProvider.bound with 256 before enter, so a
        // rejected batch never takes the session.
        List<HistoryProvider.Point> request = HistoryProvider.points(points);
        HistoryProvider.bound(request.size(), 256);
        enter();
        try {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "History analysis session closed");
            return service.call(invocation, analysisProvider -> {
                for (HistoryProvider.Point point : request) {
                    Sample sample = point.sample();
                    policy.authorize(invocation, "com.rennerio.scadaops.gateway",
                            HistoryAnalysisProvider.QUERY, sample.signalId());
                }
                HistoryProvider.Receipt receipt = Objects.requireNonNull(analysisProvider.admit(invocation, session, request));
                // The sum is taken as a long so two large ints cannot overflow. For example, 200
                // admitted plus 56 duplicates matches a 256-point batch.
                if ((long) receipt.admitted() + receipt.duplicates() != request.size()) invalid();
                return receipt;
            });
        } finally {
            busy.set(false);
        }
    }

    /**
     * Converts a duration to exact nanoseconds; 1.5 s gives 1,500,000,000.
     */
    private static BigInteger nanos(Duration duration) {
        return BigInteger.valueOf(duration.getSeconds()).multiply(BigInteger.valueOf(1_000_000_000L))
                .add(BigInteger.valueOf(duration.getNano()));
    }

    private static void validateValue(HistoryAnalysis.Query query, HistoryAnalysis.Bucket row,
                                      HistoryAnalysis.Calculation calculation, HistoryAnalysis.Value result) {
        TypedValue value = result.value();
        // A missing value skips the type checks, but it must not report GOOD quality.
        if (value.type() == TypedValue.Kind.MISSING) {
            if (result.quality().severity() == Quality.Severity.GOOD) invalid();
            return;
        }
        switch (calculation) {
            case COUNT, COUNT_ON, COUNT_OFF -> {
                if (value.type() != TypedValue.Kind.UINT64) invalid();
            }
            case FIRST, LAST -> {
                // Comparing against the row's metadata type needs metadata, so a row without
                // metadata cannot carry a present FIRST or LAST value.
                if (row.metadata() == null || value.type() != row.metadata().type() || !finite(value)) invalid();
            }
            case MIN, MAX -> {
                if (row.metadata() == null || value.type() != row.metadata().type() || !numeric(value)) invalid();
            }
            case MIN_MAX -> {
                if (value.type() != TypedValue.Kind.STRUCT) invalid();
                // The cast is reached only after the STRUCT check. The map must hold exactly these
                // four keys.
                Map<?, ?> fields = (Map<?, ?>) value.data();
                if (!fields.keySet().equals(Set.of("min", "max", "minTime", "maxTime"))) invalid();
                for (String key : List.of("min", "max")) {
                    TypedValue item = (TypedValue) fields.get(key);
                    if (row.metadata() == null || item.type() != row.metadata().type() || !numeric(item)) invalid();
                }
                for (String key : List.of("minTime", "maxTime")) {
                    TypedValue item = (TypedValue) fields.get(key);
                    if (item.type() != TypedValue.Kind.TIMESTAMP) invalid();
                    Instant at = (Instant) item.data();
                    // Each min or max time must fall inside its bucket: at or after from, and
                    // before to.
                    if (at.isBefore(row.from()) || !at.isBefore(row.to())) invalid();
                }
            }
            // All other calculations must return DECIMAL with the precision and scale the query
            // asked for.
            default -> {
                if (value.type() != TypedValue.Kind.DECIMAL || value.precision() != query.outputPrecision()
                        || value.scale() != query.outputScale()) invalid();
            }
        }
    }

    /**
     * Kinds other than the two float types count as finite.
     */
    private static boolean finite(TypedValue value) {
        return switch (value.type()) {
            case FLOAT32 -> Float.isFinite((Float) value.data());
            case FLOAT64 -> Double.isFinite((Double) value.data());
            default -> true;
        };
    }

    private static boolean numeric(TypedValue value) {
        return switch (value.type()) {
            // Integer and DECIMAL kinds always pass, floats pass only when finite, and every other
            // kind is not numeric.
            case FLOAT32, FLOAT64, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64, DECIMAL -> finite(value);
            default -> false;
        };
    }

    /**
     * Both the provider id and the signal id must be allowed under the gateway scope.
     */
    private void authorize(Invocation invocation, HistoryAnalysis.Query query) {
        policy.authorize(invocation, "com.rennerio.scadaops.gateway",
                HistoryAnalysisProvider.QUERY, query.signal().providerId());
        policy.authorize(invocation, "com.rennerio.scadaops.gateway",
                HistoryAnalysisProvider.QUERY, query.signal().signalId());
    }

    private void enter() {
        // The compare-and-set never blocks; a second caller fails at once with CONFLICT.
        if (!busy.compareAndSet(false, true))
            throw new Failure(Failure.Code.CONFLICT, "History analysis operation already active");
    }

    private static void invalid() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "History analysis provider violated its contract");
    }

    @Override
    public void close() {
        // Taking busy keeps close from running during an operation; a close attempted meanwhile
        // fails with CONFLICT.
        enter();
        try {
            // Closing twice does nothing the second time.
            if (closed) return;
            try {
                service.release(provider -> { provider.close(session); return null; });
            } catch (Failure failure) {
                // An UNAVAILABLE failure while the service itself is unavailable still counts as
                // closed. Any other failure propagates and leaves closed false, so close can be
                // tried again.
                if (failure.code() != Failure.Code.UNAVAILABLE || service.available()) throw failure;
            }
            closed = true;
        } finally {
            busy.set(false);
        }
    }
}
