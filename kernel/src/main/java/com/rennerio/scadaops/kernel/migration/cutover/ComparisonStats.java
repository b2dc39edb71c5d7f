package com.rennerio.scadaops.kernel.migration.cutover;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/// One pair's rolling comparison state.
public final class ComparisonStats {

    /// One value as read for a sample.
    ///
    /// @param value value read for a signal
    /// @param time realtime timestamp, if known
    /// @param usable false when the value could not be read
    public record Reading(TypedValue value, Instant time, boolean usable) {

        public static Reading unusable() {
            return new Reading(null, null, false);
        }
    }

    /// Slack added to the tolerance for floating-point error.
    private static final double EPSILON = 1e-9;

    /// Why the pair is not (or is not yet) accepted.
    public enum Status {

        /// No samples observed yet.
        OPEN,

        /// The latest sample agrees.
        MATCHING,

        /// The latest sample disagrees beyond tolerance.
        MISMATCH,

        /// The reference or the live value is too old to judge fairly.
        STALE,

        /// A value of the pair could not be read.
        UNREADABLE
    }

    /// Current accumulated state for one comparison pair.
    ///
    /// @param pair live and reference signals being compared
    /// @param status current comparison result
    /// @param samples samples evaluated
    /// @param matches samples that agreed
    /// @param matchRatio `matches / samples`, in [0, 1]
    /// @param maxDeviation largest absolute difference among numeric pairs
    /// @param lastMismatchAt last time a mismatch occurred
    /// @param agreeingForSeconds length of the current agreeing streak
    /// @param stalenessSeconds larger realtime age of the last usable sample
    /// @param lastValue latest live value as text
    /// @param lastReference latest reference value as text
    /// @param accepted whether this pair satisfies its acceptance window
    public record Report(ComparisonConfig.Pair pair, Status status, long samples, long matches,
            double matchRatio, Double maxDeviation, Instant lastMismatchAt,
            long agreeingForSeconds, Long stalenessSeconds, String lastValue,
            String lastReference, boolean accepted) {}

    private final ComparisonConfig.Pair pair;

    private Status status = Status.OPEN;

    private long samples;

    private long matches;

    private double maxDeviation = Double.NaN;

    private Instant lastMismatchAt;

    private Instant agreeingSince;

    private Long stalenessSeconds;

    private String lastValue;

    private String lastReference;

    public ComparisonStats(ComparisonConfig.Pair pair) {
        this.pair = Objects.requireNonNull(pair);
    }

    /// Folds one sample in.
    ///
    /// @param now current sample instant
    /// @param live live reading
    /// @param reference reference reading
    /// @param tolerance numeric difference accepted
    /// @param maxStaleSeconds stale cut-off for both readings
    public synchronized void observe(Instant now, Reading live, Reading reference,
            double tolerance, int maxStaleSeconds) {
        samples += 1;
        lastValue = text(live);
        lastReference = text(reference);
        if (!usable(live) || !usable(reference)) {
            breakWindow(Status.UNREADABLE);
            return;
        }
        var age = Math.max(age(now, live.time()), age(now, reference.time()));
        stalenessSeconds = age;
        if (age > maxStaleSeconds) {
            breakWindow(Status.STALE);
            return;
        }
        if (agree(live.value(), reference.value(), tolerance)) {
            matched(now);
        } else {
            mismatched(now);
        }
    }

    /// Counts an agreeing sample and opens its matching streak when needed.
    ///
    /// @param now current sample instant
    private void matched(Instant now) {
        matches += 1;
        if (agreeingSince == null) {
            agreeingSince = now;
        }
        status = Status.MATCHING;
    }

    /// Breaks the current agreement streak after a disagreeing value.
    ///
    /// @param now current sample instant
    private void mismatched(Instant now) {
        lastMismatchAt = now;
        breakWindow(Status.MISMATCH);
    }

    /// Restarts the matching window and records why.
    ///
    /// @param next status explaining why the window was reset
    private void breakWindow(Status next) {
        agreeingSince = null;
        status = next;
    }

    private boolean agree(TypedValue live, TypedValue reference, double tolerance) {
        var gap = deviation(live, reference);
        if (gap == null) {
            return Objects.equals(live.data(), reference.data());
        }
        if (Double.isNaN(maxDeviation) || gap > maxDeviation) {
            maxDeviation = gap;
        }
        return gap <= tolerance + EPSILON;
    }

    static Double deviation(TypedValue live, TypedValue reference) {
        if (live.data() instanceof Number a && reference.data() instanceof Number b) {
            return Math.abs(a.doubleValue() - b.doubleValue());
        }
        return null;
    }

    private static boolean usable(Reading reading) {
        return reading != null && reading.usable() && reading.value() != null;
    }

    private static long age(Instant now, Instant time) {
        return time == null ? 0 : Math.max(0, Duration.between(time, now).toSeconds());
    }

    private static String text(Reading reading) {
        if (!usable(reading)) {
            return null;
        }
        var text = String.valueOf(reading.value().data());
        return text.length() > 128 ? text.substring(0, 128) : text;
    }

    /// @param now acceptance clock
    /// @param minWindowSeconds continuous-agreement requirement
    /// @return whether this pair currently satisfies acceptance
    public synchronized boolean accepted(Instant now, int minWindowSeconds) {
        return status == Status.MATCHING && agreeingSince != null
                && Duration.between(agreeingSince, now).toSeconds() >= minWindowSeconds;
    }

    /// @param now report clock
    /// @param minWindowSeconds acceptance requirement
    /// @return immutable point-in-time status
    public synchronized Report report(Instant now, int minWindowSeconds) {
        var agreeing = agreeingSince == null
                ? 0 : Math.max(0, Duration.between(agreeingSince, now).toSeconds());
        var ratio = samples == 0 ? 0.0 : (double) matches / samples;
        return new Report(pair, status, samples, matches, ratio,
                Double.isNaN(maxDeviation) ? null : maxDeviation, lastMismatchAt, agreeing,
                stalenessSeconds, lastValue, lastReference, accepted(now, minWindowSeconds));
    }
}
