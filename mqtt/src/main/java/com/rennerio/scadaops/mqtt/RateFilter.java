/*
 * Decides for each sample of one stream whether to publish it now, hold it as a trailing value, or
 * drop it, judged against the last published sample and its time. offer tests significance against
 * last first, and only then the minimum interval against lastAt. A held sample waits in pending
 * until the caller invokes flush, normally at dueAt. Both offer and flush update last and lastAt
 * whenever they publish.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Rate reduction of one sample stream: a minimum interval and a deadband shape the rate,
 * quality changes can count as significant on their own.
 *
 * <p>Three outcomes per offered sample:
 *
 * <ul>
 *   <li>significant and the interval has passed → {@link Decision#PUBLISH}; a deferred
 *       trailing value is dropped;
 *   <li>significant but the interval has not passed → {@link Decision#DEFER} for the first
 *       such sample, {@link Decision#SKIP} for later ones; only the latest is kept and goes out
 *       via {@link #flush} at {@link #dueAt()};
 *   <li>not significant → {@link Decision#SKIP}, and any deferred value is dropped.
 * </ul>
 */
final class RateFilter {

    enum Decision {
        /** Goes out now. */
        PUBLISH,
        /** Kept as trailing value; to be flushed via {@link #flush} at {@link #dueAt()}. */
        DEFER,
        /** Nothing to send now. */
        SKIP,
    }

    private final long minIntervalMs;
    private final BigDecimal deadband;
    private final boolean onQuality;
    private Sample last;
    /**
     * Long.MIN_VALUE marks that nothing was published yet; offer does not read it then, because
     * last is still null.
     */
    private long lastAt = Long.MIN_VALUE;
    private Sample pending;

    RateFilter(long minIntervalMs, BigDecimal deadband, boolean publishOnQualityChange) {
        this.minIntervalMs = minIntervalMs;
        this.deadband = deadband;
        this.onQuality = publishOnQualityChange;
    }

    Decision offer(Sample sample, long nowMs) {
        if (!significant(sample)) {
            pending = null;
            return Decision.SKIP;
        }
        // Example: interval 1000 and a publish at t=0. An offer at 300 returns DEFER, one at 600
        // replaces it and returns SKIP, and flush(1000) publishes the 600 sample and sets lastAt
        // to 1000.
        if (minIntervalMs <= 0 || last == null || nowMs - lastAt >= minIntervalMs) {
            published(sample, nowMs);
            return Decision.PUBLISH;
        }
        // Inside the interval: keep only the newest value; DEFER only when nothing was waiting yet.
        boolean wasPending = pending != null;
        pending = sample;
        return wasPending ? Decision.SKIP : Decision.DEFER;
    }

    /** Earliest moment a deferred value may go out consistently with the interval. */
    long dueAt() {
        // Before the first publish this is Long.MIN_VALUE + minIntervalMs, a time long past.
        return lastAt + minIntervalMs;
    }

    /** Releases a deferred trailing value; returns null when nothing waits. */
    Sample flush(long nowMs) {
        Sample p = pending;
        pending = null;
        if (p != null) {
            // A flush counts as a publish, so the next interval and the deadband both start from
            // the flushed sample.
            published(p, nowMs);
        }
        return p;
    }

    boolean hasPending() {
        return pending != null;
    }

    /** The last published sample, which the deadband is measured against. */
    Sample last() {
        return last;
    }

    private void published(Sample sample, long nowMs) {
        last = sample;
        lastAt = nowMs;
        pending = null;
    }

    boolean significant(Sample s) {
        if (last == null) {
            return true;
        }
        // Quality counts as changed when either its severity or its code differs.
        boolean qualityChanged = last.quality().severity() != s.quality().severity()
                || !last.quality().code().equals(s.quality().code());
        if (qualityChanged && onQuality) {
            return true;
        }
        TypedValue a = last.value();
        TypedValue b = s.value();
        if (deadband != null) {
            Double x = Values.numeric(a);
            Double y = Values.numeric(b);
            // Non-numeric or NaN values fall back to plain equality, so the deadband has no effect
            // on them.
            if (x == null || y == null || x.isNaN() || y.isNaN()) {
                return !a.equals(b);
            }
            // Example: deadband 0.5 and last value 10.0; 10.4 gives delta 0.4 and is not
            // significant, while 10.6 is. The test is strict, so a delta equal to the deadband is
            // not significant.
            double delta = Math.abs(y - x);
            // A zero deadband means changes only.
            return deadband.signum() == 0 ? delta != 0d : delta > deadband.doubleValue();
        }
        if (!a.equals(b)) {
            return true;
        }
        // A quality change with onQuality already returned true above; here an unchanged value
        // whose quality alone changed is not significant, even with a new source timestamp.
        if (qualityChanged) { // onQuality == false
            return false;
        }
        // Same value and quality: significant only with a new source timestamp.
        return !Objects.equals(last.sourceTime(), s.sourceTime());
    }
}
