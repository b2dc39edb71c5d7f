/*
 * Computes per-interval history statistics for one signal from a snapshot of provider points.
 * `evaluate` validates the query, rejects foreign or altered points, and drops duplicates and
 * points with no time. It sorts the rest by the query's time basis and collapses each timestamp
 * into one `State`, flagging conflicts. It then splits `[from, to)` into buckets, cuts them again
 * wherever metadata changes, and hands each piece to `bucket`. `bucket` walks the `State` timeline
 * to build coverage, area, boolean on/off time and transitions, then derives each requested
 * calculation with exact fractions. `invocation.check` runs between units of work, and capacity
 * bounds cap the input size, encoded size and bucket count.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class HistoryCalculations {
    private HistoryCalculations() {}

    /**
     * Nanoseconds per second; divides nanosecond durations into seconds inside fractions.
     */
    private static final BigInteger BILLION = BigInteger.valueOf(1_000_000_000L);

    /**
     * Default value of a calculation until a result is found; missing values later get BAD
     * quality.
     */
    private static final TypedValue MISSING = new TypedValue(TypedValue.Kind.MISSING, null);

    /**
     * One entry per distinct timestamp. `point` is the winning sample, or null when the timestamp
     * conflicts. `metadata` is null when conflicting points disagree on it.
     */
    private record State(
            Instant time,
            HistoryProvider.Point point,
            HistoryProvider.Metadata metadata,
            boolean conflict) {}

    /**
     * Ordinal order matters: it indexes the `durations` array in `bucket` and matches the argument
     * order of `Coverage`.
     */
    private enum Status { GOOD, UNCERTAIN, BAD, UNOBSERVED }

    /**
     * Uses the system UTC clock for invocation checks.
     */
    public static List<HistoryAnalysis.Bucket> evaluate(
            Invocation invocation,
            HistoryAnalysis.Query query,
            List<HistoryProvider.Point> input) {
        return evaluate(invocation, query, input, Clock.systemUTC());
    }

    /**
     * Throws `Failure` for invalid configuration, foreign or altered points, and exceeded bounds.
     * Otherwise it returns buckets in time order covering `[from, to)` without gaps.
     */
    public static List<HistoryAnalysis.Bucket> evaluate(
            Invocation invocation,
            HistoryAnalysis.Query query,
            List<HistoryProvider.Point> input,
            Clock clock) {
        Objects.requireNonNull(invocation);
        Objects.requireNonNull(query);
        Objects.requireNonNull(clock);
        invocation.check(clock);
        var durationRequested =
                Set.of(HistoryAnalysis.Calculation.TIME_WEIGHTED_AVERAGE, HistoryAnalysis.Calculation.INTEGRAL,
                        HistoryAnalysis.Calculation.DURATION_ON, HistoryAnalysis.Calculation.DURATION_OFF,
                        HistoryAnalysis.Calculation.PERCENT_GOOD, HistoryAnalysis.Calculation.PERCENT_BAD);
        // Duration-weighted calculations need a timeline between samples, which `NONE` never
        // builds because it marks the whole interval unobserved.
        if (query.interpolation() == HistoryAnalysis.Interpolation.NONE
                && query.calculations().stream().anyMatch(durationRequested::contains)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Duration calculations require interpolation");
        }
        // Booleans have no numeric value, so under linear interpolation their segments become
        // `UNOBSERVED` and on/off time would always stay zero.
        if (query.interpolation() != HistoryAnalysis.Interpolation.STEP
                && query.calculations().stream().anyMatch(
                        c -> c == HistoryAnalysis.Calculation.DURATION_ON
                                || c == HistoryAnalysis.Calculation.DURATION_OFF)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Boolean duration requires step interpolation");
        }
        // `capacity()` always throws, so this acts as a guard before any per-point work.
        if (input.size() > 4096) capacity();

        long encoded = 0;
        var unique = new HashMap<UUID, HistoryProvider.Point>();
        var points = new ArrayList<HistoryProvider.Point>();
        for (var point : input) {
            invocation.check(clock);
            // Running total of encoded sizes across all points, duplicates included.
            encoded += HistoryEncoding.encode(point).length;
            if (encoded > 16_777_216L) capacity();
            // Every point must belong to the queried provider and signal.
            if (!point.sample().origin().providerId().equals(query.signal().providerId())
                    || !point.sample().signalId().equals(query.signal().signalId())) {
                throw new Failure(Failure.Code.CONFLICT, "History snapshot contains another signal");
            }
            // A repeated event id is accepted only when the point is equal to the first copy, and
            // only the first copy is kept.
            var previous = unique.putIfAbsent(point.eventId(), point);
            if (previous != null && !previous.equals(point)) {
                throw new Failure(Failure.Code.CONFLICT, "History event identity changed");
            }
            // Points whose time basis yields null are left out of every calculation.
            if (previous == null && time(point, query) != null) points.add(point);
        }
        // The tie-breakers make the order deterministic. Within one timestamp the last point has
        // the greatest epoch string, then sequence, then event id, and it becomes the winner.
        points.sort(Comparator.comparing((HistoryProvider.Point p) -> time(p, query))
                .thenComparing(p -> p.sample().origin().epoch().toString())
                .thenComparing(p -> p.sample().origin().sequence())
                .thenComparing(p -> p.eventId().toString()));

        var states = new ArrayList<State>();
        // Each pass consumes one run of points sharing a timestamp and emits one `State`, so
        // states are strictly increasing in time.
        for (int first = 0; first < points.size(); ) {
            int last = first + 1;
            var instant = time(points.get(first), query);
            while (last < points.size()
                    && instant.equals(time(points.get(last), query))) last++;
            // Winner is the last point of the run in sort order.
            var winner = points.get(last - 1);
            boolean conflict = false;
            var metadata = winner.metadata();
            for (int i = first; i < last; i++) {
                var point = points.get(i);
                // Points from different epochs at one timestamp cannot be ordered, so they
                // conflict.
                if (!point.sample().origin().epoch().equals(winner.sample().origin().epoch()))
                    conflict = true;
                // A lower sequence in the same epoch simply loses. For example, sequences 1 and 2
                // at the same instant give winner 2 with no conflict. An equal sequence must agree
                // on metadata, value, quality and freshness.
                if (point.sample().origin().sequence().equals(winner.sample().origin().sequence())
                        && !point.metadata().equals(winner.metadata())) conflict = true;
                if (point != winner && point.sample().origin().sequence().equals(
                        winner.sample().origin().sequence())
                        && (!point.sample().value().equals(winner.sample().value())
                        || !point.sample().quality().equals(winner.sample().quality())
                        || point.freshness() != winner.freshness())) conflict = true;
            }
            if (conflict) {
                // On conflict the winner's metadata survives only if every point in the run shares
                // it.
                for (int i = first; i < last; i++) if (!points.get(i).metadata().equals(winner.metadata())) metadata = null;
            }
            // A conflicting `State` has no point; `status()` tests the conflict flag before
            // reading the point.
            states.add(new State(instant, conflict ? null : winner, metadata, conflict));
            first = last;
        }

        var buckets = new ArrayList<HistoryAnalysis.Bucket>();
        for (var bucketStart = query.from(); bucketStart.isBefore(query.to());) {
            invocation.check(clock);
            // The last bucket is shortened to end at `to`. For example, `from` 0, `to` 2500 ms and
            // 1000 ms buckets give `[0,1000)`, `[1000,2000)` and `[2000,2500)`. Without
            // `bucketMillis`, one bucket spans everything.
            final var bucketEnd = query.bucketMillis() == null
                    || Duration.between(
                            bucketStart, query.to()).compareTo(
                    Duration.ofMillis(query.bucketMillis())) <= 0
                    ? query.to() : bucketStart.plusMillis(query.bucketMillis());
            // The sorted set holds the cut points of this bucket. States strictly inside the
            // bucket add a cut wherever metadata differs from what was in effect just before.
            var boundaries = new TreeSet<Instant>();
            boundaries.add(bucketStart);
            boundaries.add(bucketEnd);
            // Metadata in effect at the bucket start comes from the latest state at or before it,
            // or is null before the first state.
            var metadata = metadataAt(states, bucketStart);
            for (var state : states) {
                if (state.time().isAfter(bucketStart) && state.time().isBefore(bucketEnd)) {
                    if (!Objects.equals(metadata, state.metadata())) boundaries.add(state.time());
                    metadata = state.metadata();
                }
            }
            Instant from = null;
            // Consecutive cut points form sub-buckets, each evaluated under the metadata in effect
            // at its start.
            for (var to : boundaries) {
                if (from != null) {
                    // At most 256 buckets across the whole query.
                    if (buckets.size() == 256) capacity();
                    buckets.add(bucket(invocation, clock, query, points, states, from, to, metadataAt(states, from)));
                }
                from = to;
            }
            bucketStart = bucketEnd;
        }
        invocation.check(clock);
        // Returns an unmodifiable list.
        return List.copyOf(buckets);
    }

    /**
     * Evaluates one sub-bucket `[from, to)` under a single metadata value. `points` and `states`
     * span the whole snapshot, so state and candidates from before `from` carry in.
     */
    private static HistoryAnalysis.Bucket bucket(
            Invocation invocation,
            Clock clock,
            HistoryAnalysis.Query q,
            List<HistoryProvider.Point> points,
            List<State> states,
            Instant from,
            Instant to,
            HistoryProvider.Metadata metadata) {
        var diagnostics = new TreeSet<String>();
        // Conflicts are reported for every state in range, whether or not the timeline reaches
        // them within the hold.
        for (var state : states) {
            if (state.conflict() && !state.time().isBefore(from) && state.time().isBefore(to)) {
                diagnostics.add("SIMULTANEOUS_SOURCE_CONFLICT");
            }
        }
        var observed = new ArrayList<HistoryProvider.Point>();
        var numeric = new ArrayList<HistoryProvider.Point>();
        // `observed` holds every eligible point in range with the bucket's metadata, including
        // non-winning points at shared timestamps. `numeric` is its subset with a numeric value.
        for (var point : points) {
            var instant = time(point, q);
            if (instant.isBefore(from) || !instant.isBefore(to)) continue;
            if (!eligible(point) || !Objects.equals(point.metadata(), metadata)) {
                diagnostics.add("REJECTED_OBSERVATION");
                continue;
            }
            observed.add(point);
            if (number(point) != null) numeric.add(point);
        }

        // Timeline is GOOD, UNCERTAIN, BAD, UNOBSERVED.
        var durations = new BigInteger[] { BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO };
        // `area` is the trapezoidal integral in value × seconds. `numericDuration` is the GOOD
        // nanoseconds that contributed to it.
        var area = HistoryFraction.ZERO;
        var numericDuration = BigInteger.ZERO;
        var on = BigInteger.ZERO;
        var off = BigInteger.ZERO;
        // Without interpolation no time counts as observed.
        if (q.interpolation() == HistoryAnalysis.Interpolation.NONE) {
            durations[3] = nanos(from, to);
        } else for (var valid = from; valid.isBefore(to);) {
            invocation.check(clock);
            // Index -1 means `valid` precedes every state, so the segment stays `UNOBSERVED` up to
            // the first state.
            var index = floor(states, valid);
            var state = index < 0 ? null : states.get(index);
            var next = index + 1 < states.size() ? states.get(index + 1) : null;
            var end = next == null ? to : min(to, next.time());
            var status = Status.UNOBSERVED;
            HistoryFraction startNumber = null;
            HistoryFraction endNumber = null;
            if (state != null) {
                // A sample holds for `maxHoldMillis`. For example, a state at 0 with a 500 ms hold
                // and the next state at 2000 ms gives `[0,500)` under the state's status and
                // `[500,2000)` unobserved.
                var expiry = state.time().plusMillis(q.maxHoldMillis());
                if (valid.isBefore(expiry)) {
                    end = min(end, expiry);
                    status = status(state);
                    if (state.conflict()) diagnostics.add("SIMULTANEOUS_SOURCE_CONFLICT");
                    if (status == Status.GOOD) {
                        // STEP holds the sample value; linear interpolation needs a
                        // compatible good numeric next sample within the hold.
                        if (q.interpolation() == HistoryAnalysis.Interpolation.STEP) {
                            startNumber = endNumber = number(state.point());
                        } else {
                            // Because `next` must fall within the expiry, the segment ends at
                            // `next` or at `to`, and interpolation never reaches past the hold.
                            var linearAllowed = next != null
                                    && status(next) == Status.GOOD
                                    && Objects.equals(state.metadata(), next.metadata())
                                    && !next.time().isAfter(expiry)
                                    && number(state.point()) != null
                                    && number(next.point()) != null;
                            if (linearAllowed) {
                                // Values at both segment ends feed the trapezoid below.
                                startNumber = interpolate(state, next, valid);
                                endNumber = interpolate(state, next, end);
                            } else {
                                status = Status.UNOBSERVED;
                                diagnostics.add("LINEAR_BOUNDARY_UNAVAILABLE");
                            }
                        }
                    }
                }
            }
            // Each segment's nanoseconds go to exactly one status, so the four durations always
            // sum to the length of `[from, to)`.
            var duration = nanos(valid, end);
            durations[status.ordinal()] = durations[status.ordinal()].add(duration);
            if (status == Status.GOOD && startNumber != null) {
                // Trapezoid rule. For example, 10 rising to 20 over 2 s averages 15, which adds 30
                // to `area`. Under `STEP` both ends are equal, so this is a rectangle.
                var average = startNumber.add(endNumber).divide(HistoryFraction.of(BigInteger.TWO));
                area = area.add(average.multiply(new HistoryFraction(duration, BILLION)));
                numericDuration = numericDuration.add(duration);
            }
            // GOOD boolean segments split into on and off time. This only happens under `STEP`,
            // because booleans make `linearAllowed` false.
            if (status == Status.GOOD && state.point().sample().value().type() == TypedValue.Kind.BOOLEAN) {
                if ((Boolean) state.point().sample().value().data()) on = on.add(duration);
                else off = off.add(duration);
            }
            valid = end;
        }

        long countOn = 0;
        long countOff = 0;
        HistoryProvider.Point candidate = null;
        // Counts boolean transitions by scanning from the start of the snapshot, so a candidate
        // from before `from` can pair with the first point in range. The scan stops at the first
        // point at or after `to`.
        for (int first = 0; first < points.size(); ) {
            invocation.check(clock);
            var point = points.get(first);
            var instant = time(point, q);
            if (!instant.isBefore(to)) break;
            int next = first + 1;
            while (next < points.size() && time(points.get(next), q).equals(instant)) next++;
            // Every timestamp in `points` has its own `State`, so `floor` finds exactly this
            // timestamp.
            if (states.get(floor(states, instant)).conflict()) {
                // A conflicting timestamp breaks transition continuity.
                candidate = null;
                first = next;
                continue;
            }
            // Within one timestamp, runs of equal sequence are taken in ascending order. A run
            // must agree fully, otherwise continuity breaks.
            for (int i = first; i < next;) {
                point = points.get(i);
                int j = i + 1;
                while (j < next && points.get(j).sample().origin().sequence().equals(
                        point.sample().origin().sequence())) j++;
                boolean conflict = false;
                for (int k = i + 1; k < j; k++) {
                    var other = points.get(k);
                    if (!other.metadata().equals(point.metadata())
                            || !other.sample().value().equals(point.sample().value())
                            || !other.sample().quality().equals(point.sample().quality())
                            || other.freshness() != point.freshness()) conflict = true;
                }
                // An ineligible or non-boolean point also breaks continuity.
                if (conflict || !eligible(point)
                        || point.sample().value().type() != TypedValue.Kind.BOOLEAN) {
                    candidate = null;
                } else {
                    // Points before `from` only become the candidate. For example, false at 0 ms
                    // and true at 300 ms with a 500 ms hold counts one ON. True at 600 ms would
                    // count nothing and just become the new candidate.
                    if (candidate != null && !instant.isBefore(from)
                            && Objects.equals(point.metadata(), metadata)
                            && candidate.metadata().equals(point.metadata())
                            // Transitions count only while the previous sample is still held.
                            && instant.isBefore(time(candidate, q).plusMillis(q.maxHoldMillis()))) {
                        var before = (Boolean) candidate.sample().value().data();
                        var after = (Boolean) point.sample().value().data();
                        if (!before && after) countOn++;
                        if (before && !after) countOff++;
                    }
                    candidate = point;
                }
                i = j;
            }
            first = next;
        }

        // Coverage in nanoseconds, ordered as `Status`.
        var coverage = new HistoryAnalysis.Coverage(
                durations[0], durations[1], durations[2], durations[3]);
        var values = new EnumMap<HistoryAnalysis.Calculation, HistoryAnalysis.Value>(
                HistoryAnalysis.Calculation.class);
        HistoryFraction sum = HistoryFraction.ZERO;
        HistoryFraction squares = HistoryFraction.ZERO;
        HistoryProvider.Point minimum = null;
        HistoryProvider.Point maximum = null;
        // Sum and sum of squares are kept as exact fractions. Strict comparisons keep the earliest
        // point when values tie for min or max.
        for (var point : numeric) {
            invocation.check(clock);
            var value = number(point);
            sum = sum.add(value);
            squares = squares.add(value.multiply(value));
            if (minimum == null || value.compareTo(number(minimum)) < 0) minimum = point;
            if (maximum == null || value.compareTo(number(maximum)) > 0) maximum = point;
        }
        var count = HistoryFraction.of(BigInteger.valueOf(numeric.size()));
        // Sum of squared deviations, Σx² − (Σx)²/n. For values 1, 2, 3 that is 14 − 36/3 = 2,
        // giving a population variance of 2/3 and a sample variance of 1.
        HistoryFraction variance = numeric.isEmpty() ? null
                : squares.subtract(sum.multiply(sum).divide(count));
        HistoryFraction result = null;
        boolean root = false;
        // Results carry GOOD quality only when the whole sub-bucket was GOOD. Otherwise they are
        // UNCERTAIN with a partial-coverage code.
        var complete = durations[0].equals(nanos(from, to));
        var goodQuality = new Quality(complete ? Quality.Severity.GOOD : Quality.Severity.UNCERTAIN,
                complete ? "HISTORY_GOOD" : "HISTORY_PARTIAL_COVERAGE", null, null);
        // `result` and `root` are reset for every calculation, so one calculation never leaks into
        // the next.
        for (var calculation : q.calculations()) {
            invocation.check(clock);
            var value = MISSING;
            Instant time = null;
            result = null;
            root = false;
            Quality quality = goodQuality;
            switch (calculation) {
                case COUNT -> value = count(observed.size());
                // Null metadata, as in a conflicted or unobserved start, passes the boolean check.
                case COUNT_ON -> { requireBoolean(metadata); value = count(countOn); }
                case COUNT_OFF -> { requireBoolean(metadata); value = count(countOff); }
                // `observed` is in time order, so these are the earliest and latest eligible
                // points.
                case FIRST, LAST -> {
                    if (!observed.isEmpty()) {
                        var point = calculation == HistoryAnalysis.Calculation.FIRST
                                ? observed.getFirst() : observed.getLast();
                        value = point.sample().value();
                        time = time(point, q);
                    }
                }
                case MIN, MAX -> {
                    var point = calculation == HistoryAnalysis.Calculation.MIN ? minimum : maximum;
                    if (point != null) {
                        value = point.sample().value();
                        time = time(point, q);
                    }
                }
                // `minimum` and `maximum` are always set together, so checking one is enough.
                case MIN_MAX -> {
                    if (minimum != null) value = new TypedValue(TypedValue.Kind.STRUCT, Map.of(
                            "min", minimum.sample().value(), "max", maximum.sample().value(),
                            "minTime", new TypedValue(TypedValue.Kind.TIMESTAMP, time(minimum, q)),
                            "maxTime", new TypedValue(TypedValue.Kind.TIMESTAMP, time(maximum, q))));
                }
                case SUM -> { if (!numeric.isEmpty()) result = sum; }
                case SIMPLE_AVERAGE -> { if (!numeric.isEmpty()) result = sum.divide(count); }
                case RANGE -> { if (minimum != null) result = number(maximum).subtract(number(minimum)); }
                // Change from the earliest to the latest numeric point, which needs at least two.
                case DELTA -> {
                    if (numeric.size() >= 2) result = number(numeric.getLast())
                            .subtract(number(numeric.getFirst()));
                }
                // When `numeric` is empty, `variance` is null, so `count` is never zero here.
                case VARIANCE_POPULATION, STDDEV_POPULATION -> {
                    if (variance != null) result = variance.divide(count);
                    root = calculation == HistoryAnalysis.Calculation.STDDEV_POPULATION;
                }
                case VARIANCE_SAMPLE, STDDEV_SAMPLE -> {
                    if (numeric.size() >= 2) result = variance.divide(
                            HistoryFraction.of(BigInteger.valueOf(numeric.size() - 1L)));
                    root = calculation == HistoryAnalysis.Calculation.STDDEV_SAMPLE;
                }
                // Average over numeric GOOD time only. For example, an area of 30 over 2 s gives
                // 15.
                case TIME_WEIGHTED_AVERAGE -> {
                    if (numericDuration.signum() > 0) result = area.divide(
                            new HistoryFraction(numericDuration, BILLION));
                }
                // Value × seconds, null when no numeric GOOD time exists.
                case INTEGRAL -> { if (numericDuration.signum() > 0) result = area; }
                case DURATION_ON, DURATION_OFF -> {
                    requireBoolean(metadata);
                    // Result is in seconds, and stays missing when the bucket had no GOOD time.
                    if (durations[0].signum() > 0) result = new HistoryFraction(
                            calculation == HistoryAnalysis.Calculation.DURATION_ON ? on : off, BILLION);
                }
                // Share of the whole sub-bucket. For example, 750 ms GOOD out of 1000 ms gives 75.
                // Boundaries are distinct and ascending, so the divisor is positive.
                case PERCENT_GOOD -> result = new HistoryFraction(
                        durations[0].multiply(BigInteger.valueOf(100)), nanos(from, to));
                case PERCENT_BAD -> result = new HistoryFraction(
                        durations[2].multiply(BigInteger.valueOf(100)), nanos(from, to));
            }
            if (result != null) {
                // Standard deviations take a rounded square root of the variance at the output
                // scale.
                var rounded = root ? result.sqrtRounded(q.outputScale())
                        : result.rounded(q.outputScale());
                // On overflow the value stays `MISSING` and gets its own quality code.
                if (rounded.precision() > q.outputPrecision()) {
                    diagnostics.add("OUTPUT_OVERFLOW:" + calculation.name());
                    quality = unavailable("HISTORY_OVERFLOW");
                } else {
                    value = new TypedValue(TypedValue.Kind.DECIMAL, rounded,
                            q.outputPrecision(), q.outputScale());
                }
            }
            // Overflow keeps its own quality; any other missing value is marked as missing data.
            if (value.type() == TypedValue.Kind.MISSING
                    && !quality.code().equals("HISTORY_OVERFLOW")) {
                quality = unavailable("HISTORY_MISSING");
            }
            values.put(calculation, new HistoryAnalysis.Value(value, quality, time));
        }
        return new HistoryAnalysis.Bucket(from, to, metadata, values, coverage, List.copyOf(diagnostics));
    }

    /**
     * Linear interpolation: left + (right − left) × elapsed / span. For example, 10 at 0 s and 20
     * at 2 s give 12.5 at 0.5 s. States have distinct times, so the span is non-zero.
     */
    private static HistoryFraction interpolate(
            State left, State right, Instant instant) {
        var leftValue = number(left.point());
        var rightValue = number(right.point());
        return leftValue.add(rightValue.subtract(leftValue)
                .multiply(new HistoryFraction(nanos(left.time(), instant), nanos(left.time(), right.time()))));
    }

    /**
     * Throws only when metadata is known and not boolean.
     */
    private static void requireBoolean(HistoryProvider.Metadata metadata) {
        if (metadata != null && metadata.type() != TypedValue.Kind.BOOLEAN) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Boolean calculation requires boolean metadata");
        }
    }

    private static Quality unavailable(String code) {
        return new Quality(Quality.Severity.BAD, code, null, null);
    }

    /**
     * Counts are reported as unsigned 64-bit values backed by a `BigInteger`.
     */
    private static TypedValue count(long count) {
        return new TypedValue(TypedValue.Kind.UINT64, BigInteger.valueOf(count));
    }

    /**
     * Reuses `status` by wrapping the point in a non-conflicting state; the time in that wrapper
     * is never read.
     */
    private static boolean eligible(HistoryProvider.Point point) {
        return status(new State(Instant.EPOCH, point, point.metadata(), false)) == Status.GOOD;
    }

    /**
     * Order decides precedence: conflict, then BAD quality, then uncertain or stale, then null or
     * missing value, then non-finite float. So a stale sample with BAD quality counts as BAD.
     */
    private static Status status(State state) {
        if (state.conflict()) return Status.UNCERTAIN;
        var point = state.point();
        if (point.sample().quality().severity() == Quality.Severity.BAD) return Status.BAD;
        if (point.sample().quality().severity() == Quality.Severity.UNCERTAIN
                || point.freshness() != HistoryProvider.Freshness.FRESH) return Status.UNCERTAIN;
        var value = point.sample().value();
        if (value.type() == TypedValue.Kind.NULL || value.type() == TypedValue.Kind.MISSING) {
            return Status.UNOBSERVED;
        }
        if ((value.type() == TypedValue.Kind.FLOAT32 && !Float.isFinite((Float) value.data()))
                || (value.type() == TypedValue.Kind.FLOAT64 && !Double.isFinite((Double) value.data()))) {
            return Status.BAD;
        }
        return Status.GOOD;
    }

    /**
     * Exact value as a fraction, or null for non-numeric kinds and non-finite floats.
     * `Float.toString` yields the shortest decimal for the float rather than its full binary
     * expansion, and `BigDecimal.valueOf` does the same for doubles through `Double.toString`.
     */
    private static HistoryFraction number(HistoryProvider.Point point) {
        var value = point.sample().value();
        return switch (value.type()) {
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                    HistoryFraction.of((BigInteger) value.data());
            case DECIMAL -> HistoryFraction.of((BigDecimal) value.data());
            case FLOAT32 -> Float.isFinite((Float) value.data())
                    ? HistoryFraction.of(new BigDecimal(Float.toString((Float) value.data()))) : null;
            case FLOAT64 -> Double.isFinite((Double) value.data())
                    ? HistoryFraction.of(BigDecimal.valueOf((Double) value.data())) : null;
            default -> null;
        };
    }

    /**
     * Metadata of the latest state at or before `instant`, or null before the first state.
     */
    private static HistoryProvider.Metadata metadataAt(List<State> states, Instant instant) {
        var index = floor(states, instant);
        return index < 0 ? null : states.get(index).metadata();
    }

    /**
     * Binary search for the last state whose time is at or before `instant`, returning -1 if there
     * is none. This relies on `states` being strictly ascending in time.
     */
    private static int floor(List<State> states, Instant instant) {
        int first = 0;
        int last = states.size() - 1;
        int result = -1;
        while (first <= last) {
            // The unsigned shift keeps the midpoint correct even if the sum of the two indices
            // overflows.
            int middle = (first + last) >>> 1;
            if (!states.get(middle).time().isAfter(instant)) {
                result = middle;
                first = middle + 1;
            } else last = middle - 1;
        }
        return result;
    }

    /**
     * The query's time basis picks which timestamp of the sample counts, and may yield null.
     */
    private static Instant time(HistoryProvider.Point point, HistoryAnalysis.Query query) {
        return query.timeBasis().time(point.sample());
    }

    /**
     * Exact signed nanoseconds from `start` to `end`. The nano part may be negative: 1.9 s to 3.1
     * s gives 2 × 10⁹ − 800,000,000 = 1.2 × 10⁹.
     */
    private static BigInteger nanos(Instant start, Instant end) {
        return BigInteger.valueOf(end.getEpochSecond())
                .subtract(BigInteger.valueOf(start.getEpochSecond()))
                .multiply(BILLION)
                .add(BigInteger.valueOf((long) end.getNano() - start.getNano()));
    }

    /**
     * Returns `second` when the two instants are equal.
     */
    private static Instant min(Instant first, Instant second) {
        return first.isBefore(second) ? first : second;
    }

    /**
     * Always throws, so callers use it as a bare statement guard.
     */
    private static void capacity() {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "History analysis bound exceeded");
    }
}
