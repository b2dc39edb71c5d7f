/*
 * Immutable sampling settings checked when built: every component is required, both durations must
 * be whole milliseconds from 10 ms to one day, and the deadband must be a nonnegative decimal of
 * bounded precision and scale. The deadband is required for every mode, not only DEADBAND.
 */
package com.rennerio.scadaops.history;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Objects;

public record SamplingPolicy(
        SamplingPolicy.Mode mode,
        Duration period,
        BigDecimal deadband,
        Duration maxInterval,
        SamplingPolicy.TimeBasis timeBasis,
        SamplingPolicy.LatePolicy latePolicy) {

    public enum Mode {
        CHANGE,
        PERIODIC,
        DEADBAND
    }

    public enum TimeBasis {
        SOURCE_TIME,
        RECEIVE_TIME,
        SOURCE_OR_RECEIVE
    }

    public enum LatePolicy {
        ACCEPT,
        REJECT_WITH_RECEIPT
    }

    public SamplingPolicy {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(deadband);
        Objects.requireNonNull(timeBasis);
        Objects.requireNonNull(latePolicy);
        duration(period);
        duration(maxInterval);
        // Scale is widened to long before Math.abs because the int abs of Integer.MIN_VALUE stays
        // negative and would slip past the check.
        if (deadband.signum() < 0 || deadband.precision() > 128 || Math.abs((long) deadband.scale()) > 128) {
            throw new IllegalArgumentException("Deadband must be a bounded nonnegative decimal");
        }
    }

    private static void duration(Duration value) {
        Objects.requireNonNull(value);
        // Example: 15 ms passes, while 15.5 ms fails the whole-millisecond rule and 5 ms fails the
        // lower bound.
        if (value.compareTo(Duration.ofMillis(10)) < 0 || value.compareTo(Duration.ofDays(1)) > 0
                || value.toNanos() % 1_000_000L != 0L) {
            throw new IllegalArgumentException("Sampling interval must be 10..86400000 integer milliseconds");
        }
    }
}
