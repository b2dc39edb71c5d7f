/*
 * Defines the request and result types for historical analysis and checks them in record compact
 * constructors, so an invalid Query, Bucket or Result cannot be built. A Query limits the time
 * range, hold window, bucket width, calculation list and output precision. A Result adds up an
 * estimated byte size for each bucket, using textSize and size. It fails with CAPACITY_EXHAUSTED
 * as soon as that running total passes MAX_BYTES. The class has no instances; its constants are
 * limits shared with callers.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Requested historical analysis and its bounded result. */
public final class HistoryAnalysis {
    public static final int MAX_POINTS = 4096;
    public static final int MAX_RESULTS = 256;
    /**
     * Budget for Result's estimated size, not for any actual serialized form; 16 MiB.
     */
    public static final long MAX_BYTES = 16 * 1024 * 1024L;

    private HistoryAnalysis() {}

    public enum Calculation { TIME_WEIGHTED_AVERAGE, MIN_MAX, LAST, SIMPLE_AVERAGE, SUM,
        MIN, MAX, DURATION_ON, DURATION_OFF, COUNT_ON, COUNT_OFF, COUNT, RANGE,
        VARIANCE_POPULATION, STDDEV_POPULATION, PERCENT_GOOD, PERCENT_BAD, FIRST,
        VARIANCE_SAMPLE, STDDEV_SAMPLE, INTEGRAL, DELTA }
    public enum Interpolation { NONE, STEP, LINEAR }

    /** Validated request: at most 31 days, distinct calculations and at most MAX_RESULTS buckets. */
    public record Query(
        HistoryProvider.SignalId signal, Instant from, Instant to, HistoryProvider.TimeBasis timeBasis,
        Long bucketMillis, long maxHoldMillis, Interpolation interpolation,
        List<Calculation> calculations, int outputPrecision, int outputScale) {
        public Query {
            Objects.requireNonNull(signal); Objects.requireNonNull(from); Objects.requireNonNull(to);
            Objects.requireNonNull(timeBasis); Objects.requireNonNull(interpolation);
            // Copying first means the checks below and the record both see a fixed list.
            // List.copyOf also throws on a null list or a null element.
            calculations = List.copyOf(calculations);
            // The range must be strictly positive and at most 31 days. The hold must be between 1
            // ms and 24 h. Duplicate calculations make the set smaller than the list. Scale may
            // equal precision but not exceed it.
            if (!from.isBefore(to) || Duration.between(from, to).compareTo(Duration.ofDays(31)) > 0
                || maxHoldMillis < 1 || maxHoldMillis > 24 * 60 * 60_000L || calculations.isEmpty()
                || new HashSet<>(calculations).size() != calculations.size()
                || outputPrecision < 1 || outputPrecision > 38
                || outputScale < 0 || outputScale > outputPrecision) {
                throw new IllegalArgumentException("Invalid history analysis bounds");
            }
            try {
                // The shifted instants are computed only to check that they stay inside Instant's
                // range, and the results are discarded. For example, a from near Instant.MIN minus
                // the hold throws DateTimeException here.
                from.minusMillis(maxHoldMillis); to.plusMillis(maxHoldMillis);
            } catch (DateTimeException e) {
                throw new IllegalArgumentException("History interpolation boundary out of range", e);
            }
            // Without a bucket width, only FIRST and LAST are allowed: [FIRST, LAST] passes, while
            // [FIRST, SUM] throws.
            if (bucketMillis == null) {
                if (calculations.stream().anyMatch(c -> c != Calculation.FIRST && c != Calculation.LAST))
                    throw new IllegalArgumentException("Bucket duration required");
            } else {
                // The upper limit equals the 31-day range limit, so one bucket can always cover a
                // whole valid range.
                if (bucketMillis < 1 || bucketMillis > 31L * 24 * 60 * 60_000L)
                    throw new IllegalArgumentException("Invalid bucket duration");
                // The range length is built exactly in nanoseconds from seconds and the nano part,
                // so the bucket count below involves no rounding from the duration.
                var nanos = BigInteger.valueOf(Duration.between(from, to).getSeconds()).multiply(BigInteger.valueOf(1_000_000_000L)).add(
                    BigInteger.valueOf(Duration.between(from, to).getNano()));
                // Worked example: a 1-day range with 300,000 ms buckets gives 86,400,000 / 300,000
                // = 288 buckets, which is over 256 and is rejected. A 1-hour range with 60,000 ms
                // buckets gives 60 and passes.
                var width = BigInteger.valueOf(bucketMillis).multiply(BigInteger.valueOf(1_000_000L));
                // Bucket count is the range divided by the bucket width, rounded up.
                if (nanos.add(width).subtract(BigInteger.ONE).divide(width).compareTo(BigInteger.valueOf(MAX_RESULTS)) > 0)
                    throw new IllegalArgumentException("Too many history buckets");
            }
        }
    }

    /**
     * observationTime is not checked and may be null.
     */
    public record Value(TypedValue value, Quality quality, Instant observationTime) {
        public Value { Objects.requireNonNull(value); Objects.requireNonNull(quality); }
    }

    /** Nanoseconds spent in each quality state; none may be negative. */
    public record Coverage(BigInteger goodNanos, BigInteger uncertainNanos, BigInteger badNanos,
        BigInteger unobservedNanos) {
        /**
         * List.of rejects null elements, so a null count throws NullPointerException before the
         * sign check.
         */
        public Coverage {
            for (var v : List.of(goodNanos, uncertainNanos, badNanos, unobservedNanos))
                if (v.signum() < 0) throw new IllegalArgumentException("Negative coverage");
        }
    }

    public record Bucket(Instant from, Instant to, HistoryProvider.Metadata metadata,
        Map<Calculation, Value> values, Coverage coverage, List<String> diagnostics) {
        /**
         * metadata is not checked and may be null. Each diagnostic goes to TypedValue.text with
         * 256, and the result is discarded, so only that call's exceptions affect construction.
         */
        public Bucket {
            Objects.requireNonNull(from); Objects.requireNonNull(to); Objects.requireNonNull(coverage);
            if (!from.isBefore(to)) throw new IllegalArgumentException("Empty result interval");
            values = Map.copyOf(values); diagnostics = List.copyOf(diagnostics);
            if (values.isEmpty() || diagnostics.size() > 32) throw new IllegalArgumentException("Invalid analysis result");
            diagnostics.forEach(d -> TypedValue.text(d, 256));
        }
    }

    /** Result bounded by bucket count and an estimated byte size; exceeding the size fails as a whole. */
    public record Result(List<Bucket> buckets, long snapshotSequence) {
        /**
         * The bucket count is checked before the size loop runs, so at most 256 buckets are ever
         * measured.
         */
        public Result {
            buckets = List.copyOf(buckets);
            if (buckets.isEmpty() || buckets.size() > MAX_RESULTS || snapshotSequence < 0)
                throw new IllegalArgumentException("Invalid analysis result");
            long complexity = 0;
            for (var bucket : buckets) {
                // Each bucket costs a fixed 1024. Each value adds 512 plus the sizes of its data
                // and quality texts. For example, one value holding a 10-character string with
                // null quality texts adds 512 + 64 + 30.
                complexity += 1024;
                for (var diagnostic : bucket.diagnostics()) complexity += textSize(diagnostic);
                if (bucket.metadata() != null) complexity += textSize(bucket.metadata().unit());
                for (var value : bucket.values().values())
                    complexity += 512 + size(value.value())
                        + textSize(value.quality().code()) + textSize(value.quality().diagnostic())
                        + textSize(value.quality().providerStatus());
                // The check runs after each bucket, so construction fails at the first bucket that
                // pushes the total over MAX_BYTES.
                if (complexity > MAX_BYTES)
                    throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "History analysis result byte budget exceeded");
            }
        }
    }

    /**
     * Three bytes per UTF-16 char covers the largest UTF-8 width of a single char. Null counts as
     * zero.
     */
    private static long textSize(String value) {
        return value == null ? 0 : 3L * value.length();
    }
    /**
     * Every value starts at 64. Strings return early with three per char. Lists and maps recurse,
     * and map keys count like text. BigInteger and BigDecimal add the length of their
     * two's-complement bytes; any other data adds nothing more.
     */
    private static long size(TypedValue value) {
        long size = 64;
        if (value.data() instanceof String s) return size + 3L * s.length();
        if (value.data() instanceof List<?> list)
            for (var item : list) size += size((TypedValue) item);
        else if (value.data() instanceof Map<?, ?> map)
            for (var item : map.entrySet())
                size += 3L * ((String) item.getKey()).length() + size((TypedValue) item.getValue());
        else if (value.data() instanceof BigInteger n) size += n.toByteArray().length;
        else if (value.data() instanceof BigDecimal n) size += n.unscaledValue().toByteArray().length;
        return size;
    }
}
