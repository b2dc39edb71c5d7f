/*
 * Parses a binding's condition object into an immutable Spec, writes a Spec back out as a compact
 * map, and evaluates it over time through a per-binding State. parse checks that the mode, limits,
 * deadband, tolerance, window and delays fit together, and throws IllegalArgumentException naming
 * the offending key on any mismatch. A State keeps the latched result, the instant a pending
 * change began, and a deque of window samples. Each step either reports the bad input or adds to
 * the window and reduces it by the aggregate. It then compares the result against the mode and
 * applies the on or off delay before flipping. seed only takes effect if called before the first
 * step.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.QualityCode;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The shape of a condition binding, and the one evaluator of it.
 *
 * <p>A condition is set-point logic with a memory — a mode, thresholds, a deadband, a
 * tolerance, and delays — so the state changes only when the input really changes.
 */
public final class Conditions {

    /**
     * Upper limits that parse enforces on window length, minSamples and delays; MAX_SAMPLES also
     * caps the live deque in step, so a fast input cannot grow the window beyond it even inside
     * the time horizon.
     */
    static final int MAX_WINDOW_SECONDS = 86_400;
    static final int MAX_SAMPLES = 10_000;
    static final long MAX_DELAY_MS = 86_400_000L;

    public enum Mode { ABOVE, BELOW, EQUAL, NOT_EQUAL, BETWEEN, OUTSIDE, TRUE }

    public enum Aggregate { AVG, MIN, MAX, SUM, RANGE, COUNT }

    public enum BadInput { HOLD, FALSE, BAD }

    /** A rolling window of samples, reduced by an aggregate before the comparison. */
    public record Window(int seconds, Aggregate aggregate, int minSamples) {}

    /**
     * TRUE carries no setpoint or limits, BETWEEN and OUTSIDE carry low and high, and every other
     * mode carries only setpoint; delays are held in milliseconds, and retain is true unless
     * explicitly false.
     */
    public record Spec(Mode mode, Double setpoint, Double low, Double high,
            double deadband, double tolerance, Window window,
            long onDelayMs, long offDelayMs, BadInput badInput, boolean retain) {

        /** True when the spec depends on time: a window, or a delay before a change counts. */
        boolean timed() {
            return window != null || onDelayMs > 0 || offDelayMs > 0;
        }

        /**
         * Emits only non-default fields, so that parse rebuilds an equal Spec from the output:
         * zero deadband or tolerance, minSamples 1, zero delays, HOLD and retain true are all
         * omitted. Delays go back out in seconds, e.g. onDelayMs 1500 becomes onDelaySeconds 1.5.
         */
        Map<String, Object> json() {
            var out = new LinkedHashMap<String, Object>();
            out.put("mode", mode.name());
            if (setpoint != null) out.put("setpoint", number(setpoint));
            if (low != null) out.put("low", number(low));
            if (high != null) out.put("high", number(high));
            if (deadband != 0) out.put("deadband", number(deadband));
            if (tolerance != 0) out.put("tolerance", number(tolerance));
            if (window != null) {
                var w = new LinkedHashMap<String, Object>();
                w.put("seconds", BigDecimal.valueOf(window.seconds()));
                w.put("aggregate", window.aggregate().name());
                if (window.minSamples() != 1) {
                    w.put("minSamples", BigDecimal.valueOf(window.minSamples()));
                }
                out.put("window", w);
            }
            if (onDelayMs != 0) out.put("onDelaySeconds", seconds(onDelayMs));
            if (offDelayMs != 0) out.put("offDelaySeconds", seconds(offDelayMs));
            if (badInput != BadInput.HOLD) out.put("badInput", badInput.name());
            if (!retain) out.put("retain", false);
            return out;
        }
    }

    private Conditions() {
    }

    private static BigDecimal number(double value) {
        // Going through Double.toString gives the short decimal form, so 0.1 stays 0.1 instead of
        // its full binary expansion; stripTrailingZeros then turns 5.0 into 5.
        return new BigDecimal(Double.toString(value)).stripTrailingZeros();
    }

    private static BigDecimal seconds(long ms) {
        // Milliseconds to seconds without floating point: 1500 gives 1.500, stripped to 1.5; 2000
        // gives 2.
        return BigDecimal.valueOf(ms).movePointLeft(3).stripTrailingZeros();
    }

    /** Validates a binding's {@code condition} object. */
    static Spec parse(Map<String, Object> json) {
        TagCodec.allowed(json, Set.of("mode", "setpoint", "low", "high", "deadband",
                "tolerance", "window", "onDelaySeconds", "offDelaySeconds", "badInput", "retain"));
        // mode is the only required key; its text must match an enum constant exactly.
        Mode mode = enumOf(Mode.class, TagCodec.string(json, "mode", true), "condition.mode");
        Double setpoint = number(json, "setpoint");
        Double low = number(json, "low");
        Double high = number(json, "high");
        boolean band = mode == Mode.BETWEEN || mode == Mode.OUTSIDE;
        // Each mode must carry exactly its own operands; equal low and high pass, giving a
        // zero-width band.
        if (mode == Mode.TRUE) {
            if (setpoint != null || low != null || high != null) {
                throw new IllegalArgumentException("A TRUE condition takes no setpoint or limits");
            }
        } else if (band) {
            if (low == null || high == null || setpoint != null) {
                throw new IllegalArgumentException("A " + mode + " condition needs low and high");
            }
            if (low > high) throw new IllegalArgumentException("condition.low must not exceed high");
        } else if (setpoint == null || low != null || high != null) {
            throw new IllegalArgumentException("A " + mode + " condition needs a setpoint");
        }
        double deadband = orZero(number(json, "deadband"));
        double tolerance = orZero(number(json, "tolerance"));
        if (deadband < 0 || tolerance < 0) {
            throw new IllegalArgumentException("condition.deadband and tolerance must not be negative");
        }
        // Tolerance only widens or narrows the equality test, so any other mode rejects a nonzero
        // value.
        if (tolerance != 0 && mode != Mode.EQUAL && mode != Mode.NOT_EQUAL) {
            throw new IllegalArgumentException("condition.tolerance applies to EQUAL and NOT_EQUAL");
        }
        if (mode == Mode.TRUE && deadband != 0) {
            throw new IllegalArgumentException("A TRUE condition takes no deadband");
        }
        // For OUTSIDE, met moves both limits inward by the deadband while active, so it may be at
        // most half the span; with low 0 and high 10 the deadband can be up to 5.
        if (band && deadband * 2 > high - low && mode == Mode.OUTSIDE) {
            throw new IllegalArgumentException("condition.deadband is wider than half the band");
        }
        Window window = null;
        var w = TagCodec.object(json, "window", false);
        if (w != null) {
            if (mode == Mode.TRUE) {
                throw new IllegalArgumentException("A TRUE condition takes no window");
            }
            TagCodec.allowed(w, Set.of("seconds", "aggregate", "minSamples"));
            Double seconds = number(w, "seconds");
            // The rint comparison rejects fractional lengths such as 2.5, so intValue below loses
            // nothing.
            if (seconds == null || seconds < 1 || seconds > MAX_WINDOW_SECONDS
                    || seconds != Math.rint(seconds)) {
                throw new IllegalArgumentException("condition.window.seconds is a whole number from 1 to " + MAX_WINDOW_SECONDS);
            }
            // minSamples is optional and becomes 1 when absent or null.
            Double min = number(w, "minSamples");
            if (min != null && (min < 1 || min > MAX_SAMPLES || min != Math.rint(min))) {
                throw new IllegalArgumentException("condition.window.minSamples is a whole number from 1 to " + MAX_SAMPLES);
            }
            window = new Window(seconds.intValue(),
                    enumOf(Aggregate.class, TagCodec.string(w, "aggregate", true), "condition.window.aggregate"),
                    min == null ? 1 : min.intValue());
        }
        String bad = TagCodec.string(json, "badInput", false);
        Object retain = json.get("retain");
        // retain may be absent, JSON null or a boolean; the expression at the return turns the
        // first two into true.
        if (retain != null && retain != Json.NULL && !(retain instanceof Boolean)) {
            throw new IllegalArgumentException("condition.retain must be a boolean");
        }
        return new Spec(mode, setpoint, low, high, deadband, tolerance, window,
                delay(json, "onDelaySeconds"), delay(json, "offDelaySeconds"),
                bad == null ? BadInput.HOLD : enumOf(BadInput.class, bad, "condition.badInput"),
                !(retain instanceof Boolean flag) || flag);
    }

    private static double orZero(Double value) {
        return value == null ? 0 : value;
    }

    /**
     * Numbers arrive as BigDecimal, and absent or JSON null gives null rather than zero. A decimal
     * too large for a double becomes infinite and is rejected here rather than reaching the
     * comparisons.
     */
    private static Double number(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) return null;
        if (!(value instanceof BigDecimal number)) {
            throw new IllegalArgumentException("condition." + key + " must be a number");
        }
        double result = number.doubleValue();
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            throw new IllegalArgumentException("condition." + key + " is out of range");
        }
        return result;
    }

    private static long delay(Map<String, Object> json, String key) {
        Double seconds = number(json, key);
        if (seconds == null) return 0;
        // Rounds to the nearest millisecond, so 0.0015 s becomes 2 ms; negative seconds give a
        // negative result and fail the range check.
        long ms = Math.round(seconds * 1000);
        if (ms < 0 || ms > MAX_DELAY_MS) {
            throw new IllegalArgumentException("condition." + key + " is 0 to "
                    + (MAX_DELAY_MS / 1000) + " seconds");
        }
        return ms;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String text, String what) {
        try {
            // Matching is case-sensitive, so "above" is rejected; the message names the field
            // instead of the enum type.
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(what + " does not allow " + text);
        }
    }

    /** The result of one step; a {@code null} active means the input gives no truth value. */
    record Outcome(Boolean active, QualityCode quality, String diagnostic) {
    }

    private record Sample(Instant at, double value) {
    }

    /** One bound condition's progress. */
    static final class State {
        /**
         * active is the latched output, seeded blocks later seeding, and samples holds the window
         * oldest first.
         */
        final Spec spec;
        private boolean active;
        private boolean seeded;
        /** The instant a change was first proposed, or null. */
        private Instant pendingSince;
        private final ArrayDeque<Sample> samples = new ArrayDeque<>();

        State(Spec spec) {
            this.spec = spec;
        }

        /** Seeds the starting state once, unless a step has already run. */
        void seed(boolean retained) {
            if (seeded) return;
            this.active = retained;
            this.seeded = true;
        }

        /** The current state. */
        boolean active() {
            return active;
        }

        /**
         * A null input means the caller judged the source value unusable; badQuality and badWhy
         * are the caller's own description of that, and they are only returned under BadInput.BAD.
         */
        Outcome step(Instant now, Double input, QualityCode badQuality, String badWhy) {
            seeded = true;
            // BAD returns no truth value and touches nothing; FALSE moves toward false through
            // settle, so the off delay still applies; both FALSE and HOLD report the latched state
            // as last known. Bad inputs never add window samples.
            if (input == null) {
                if (spec.badInput() == BadInput.BAD) {
                    return new Outcome(null, badQuality, badWhy);
                }
                if (spec.badInput() == BadInput.FALSE) {
                    settle(now, false);
                } else {
                    // HOLD stops the clock too — a sensor that dropped out mid-hold has not held.
                    pendingSince = null;
                }
                return new Outcome(active, QualityCode.UNCERTAIN_LAST_KNOWN_VALUE, badWhy);
            }
            double value = input;
            if (spec.window() != null) {
                // The new sample is added before pruning, so the current value always counts
                // toward the aggregate.
                samples.addLast(new Sample(now, input));
                // isBefore is strict, so a sample exactly at the horizon stays: with a 60 s window
                // at 12:01:00, a sample from 12:00:00 is kept and one from 11:59:59 is dropped.
                Instant horizon = now.minusSeconds(spec.window().seconds());
                while (!samples.isEmpty()
                        && (samples.peekFirst().at().isBefore(horizon) || samples.size() > MAX_SAMPLES)) {
                    samples.removeFirst();
                }
                // Too few samples leaves active and any pending change untouched, reporting the
                // latched state as an initial value.
                if (samples.size() < spec.window().minSamples()) {
                    return new Outcome(active, QualityCode.UNCERTAIN_INITIAL_VALUE,
                            "The window holds " + samples.size()
                                    + " of " + spec.window().minSamples() + " samples");
                }
                value = aggregate(spec.window().aggregate());
            }
            settle(now, met(value));
            return new Outcome(active, QualityCode.GOOD, null);
        }

        private void settle(Instant now, boolean raw) {
            // Agreement cancels a pending change, so a delayed change needs the raw result to
            // disagree continuously for the whole delay.
            if (raw == active) {
                pendingSince = null;
                return;
            }
            // With a 5000 ms on delay, a first true at t=0 starts the clock, t=3 s returns
            // unchanged, and t=5 s flips, since 5000 is not below 5000.
            long delay = raw ? spec.onDelayMs() : spec.offDelayMs();
            if (delay > 0) {
                if (pendingSince == null) pendingSince = now;
                if (Duration.between(pendingSince, now).toMillis() < delay) return;
            }
            active = raw;
            pendingSince = null;
        }

        /**
         * True when the value meets the mode.
         *
         * <p>While active, the deadband relaxes the limit, so a value that hovers at the line
         * does not toggle the state.
         */
        private boolean met(double x) {
            // With ABOVE, setpoint 50 and deadband 2, the state turns on above 50 and stays on
            // until the value is 48 or less. NOT_EQUAL shrinks its tolerance by the band, never
            // below zero; BETWEEN widens its limits and OUTSIDE narrows them.
            double band = active ? spec.deadband() : 0.0;
            return switch (spec.mode()) {
                case ABOVE -> x > spec.setpoint() - band;
                case BELOW -> x < spec.setpoint() + band;
                case EQUAL -> Math.abs(x - spec.setpoint()) <= spec.tolerance() + band;
                case NOT_EQUAL -> Math.abs(x - spec.setpoint()) > Math.max(0, spec.tolerance() - band);
                case BETWEEN -> x >= spec.low() - band && x <= spec.high() + band;
                case OUTSIDE -> x < spec.low() + band || x > spec.high() - band;
                // Nonzero is true.
                case TRUE -> x != 0;
            };
        }

        /**
         * One pass gathers sum, min and max; samples is never empty here, since step has just
         * added one and minSamples is at least 1. COUNT returns the sample count, not a reduction
         * of the values.
         */
        private double aggregate(Aggregate kind) {
            double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (Sample sample : samples) {
                sum += sample.value();
                min = Math.min(min, sample.value());
                max = Math.max(max, sample.value());
            }
            return switch (kind) {
                case AVG -> sum / samples.size();
                case MIN -> min;
                case MAX -> max;
                case SUM -> sum;
                case RANGE -> max - min;
                case COUNT -> samples.size();
            };
        }
    }
}
