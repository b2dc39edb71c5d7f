/*
 * Picks how a trend query between two instants reads history: raw rows when they fit, otherwise
 * buckets sized so at most maxPoints come back, widened to whole minutes over the one-minute
 * rollup when allowed.
 */
package com.rennerio.scadaops.history;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

final class TrendPlanner {
    static final String RAW = "RAW";
    static final String BUCKET = "BUCKET";

    // Continuous aggregates are selected only for ranges longer than two days
    // whose buckets are at least one minute wide.
    static final String CAGG_1M = "CAGG_1M";
    static final Duration CAGG_MIN_BUCKET = Duration.ofMinutes(1);
    static final Duration CAGG_MIN_RANGE = Duration.ofDays(2);

    record Plan(String source, long bucketMicros, Instant origin) { }

    private TrendPlanner() { }

    /** Length of the range in whole microseconds. */
    static long rangeMicros(Instant from, Instant to) {
        return ChronoUnit.MICROS.between(from, to);
    }

    /**
     * Treat maxPoints as a hard bucket budget: a trailing remainder widens one
     * bucket rather than adding one.
     */
    static Plan plan(Instant from, Instant to, int maxPoints, boolean fitsRaw,
            boolean rollupUsable) {
        if (fitsRaw) return new Plan(RAW, 0L, from);
        // A reversed or empty range becomes 1 µs, so the plan still yields one 1 µs bucket.
        long range = Math.max(1L, rangeMicros(from, to));
        // Ceiling division, e.g. 10,000,000 µs over 3 points gives 3,333,334 µs; maxPoints must be
        // positive, since zero throws ArithmeticException.
        long width = Math.max(1L, (range + maxPoints - 1L) / maxPoints);
        if (rollupUsable && width >= CAGG_MIN_BUCKET.toNanos() / 1000L
                && Duration.between(from, to).compareTo(CAGG_MIN_RANGE) > 0) {
            long minute = CAGG_MIN_BUCKET.toNanos() / 1000L;
            // Rounds up to whole minutes, so a 90,000,000 µs width becomes 120,000,000 µs, and the
            // origin is truncated so buckets line up with rollup rows.
            Instant origin = from.truncatedTo(ChronoUnit.MINUTES);
            long spanWidth = (rangeMicros(origin, to) + maxPoints - 1L) / maxPoints;
            long minutes = (spanWidth + minute - 1L) / minute;
            return new Plan(CAGG_1M, minutes * minute, origin);
        }
        return new Plan(BUCKET, width, from);
    }
}
