/*
 * Adds analysis on top of HistoryProvider. Both queries take the caller's Invocation and a session
 * UUID. analyze must be implemented and returns the bounded HistoryAnalysis.Result. trend fails as
 * UNSUPPORTED unless an implementation overrides it. The nested records copy their collections
 * when built, and TrendQuery also checks its bounds, so trend inputs and outputs do not change
 * once built.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Analysis capability above raw history. Every query carries the caller invocation. */
public interface HistoryAnalysisProvider extends HistoryProvider {
    NamespacedId QUERY = new NamespacedId("com.rennerio.scadaops/history.query");

    enum Aggregate { MIN, MAX, AVG, FIRST, LAST, COUNT, PERCENT_GOOD }

    record TrendQuery(List<SignalId> signals, Instant from,
                        Instant to, TimeBasis basis,
                        int maxPoints, Set<Aggregate> aggregates) {
        public TrendQuery {
            // Copies are made before the checks. Set.copyOf drops duplicate aggregates, and an
            // empty aggregate set is not rejected.
            signals = List.copyOf(signals); aggregates = Set.copyOf(aggregates);
            Objects.requireNonNull(from); Objects.requireNonNull(to);
            Objects.requireNonNull(basis);
            // A query must have 1 to 32 signals, a non-empty time range, and 2 to 10,000 points.
            if (signals.isEmpty() || signals.size() > 32)
                throw new IllegalArgumentException("Trend queries need 1 to 32 signals");
            if (!from.isBefore(to))
                throw new IllegalArgumentException("Trend range must be non-empty");
            if (maxPoints < 2 || maxPoints > 10_000)
                throw new IllegalArgumentException("maxPoints must be between 2 and 10000");
        }
    }
    record Bucket(Instant start, Instant end,
                    Map<Aggregate, Double> values,
                    Quality.Severity worstSeverity) {
        /**
         * The EnumMap copy stops later changes to the caller's map from showing here. It is
         * filled by putAll, so an empty map of any kind is accepted.
         */
        public Bucket {
            EnumMap<Aggregate, Double> copy = new EnumMap<>(Aggregate.class);
            copy.putAll(values);
            values = Collections.unmodifiableMap(copy);
        }
    }
    record Series(SignalId signal, List<Point> points,
                    List<Bucket> buckets) {
        /**
         * List.copyOf throws on null elements in either list.
         */
        public Series { points = List.copyOf(points); buckets = List.copyOf(buckets); }
    }
    record TrendResult(List<Series> series, String source) {
        public TrendResult { series = List.copyOf(series); }
    }

    /** Runs one analysis query within a session. */
    HistoryAnalysis.Result analyze(Invocation invocation, UUID session,
        HistoryAnalysis.Query query);

    /** Optional trend query; unsupported unless overridden. */
    default TrendResult trend(Invocation invocation, UUID session,
            TrendQuery query) {
        // The default rejects every call, so callers must handle UNSUPPORTED from providers that
        // do not override trend.
        throw new Failure(Failure.Code.UNSUPPORTED, "Trend queries unsupported");
    }
}
