/*
 * Validates a poll group's settings as an immutable record and rejects bad combinations with a
 * Failure coded INVALID_CONFIGURATION. The name and base rate are checked first. A null mode is
 * then defaulted to DIRECT, and the mode decides which of slowRate, condition and oneShot must be
 * present or absent. Shared helpers keep every rate within the same 10 ms to 1 h bounds and keep
 * slowRate no faster than rate. The shorter constructors default the option flags to false and
 * delegate to the canonical one.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Duration;
import java.util.Objects;

/**
 * A poll group: a pollable thing with a rate.
 *
 * <ul>
 *   <li>{@code name} follows the naming policy.</li>
 *   <li>{@code rate} is 10 ms to 1 h.</li>
 * </ul>
 *
 * <p>The execution {@code mode} decides which options apply: DIRECT
 * takes no {@code slowRate}, {@code condition} or {@code oneShot};
 * LEASED needs a {@code slowRate} no faster than {@code rate}; DRIVEN
 * needs a {@code condition} and, unless {@code oneShot}, a
 * {@code slowRate} no faster than {@code rate}.
 */
public record TagGroupDef(String name, Duration rate, Mode mode, Duration slowRate,
        String condition, boolean oneShot, boolean optimisticWrites, boolean readAfterWrite) {

    /** How this group runs; a null mode means DIRECT. */
    public enum Mode { DIRECT, LEASED, DRIVEN }

    /**
     * Both bounds are inclusive in checkRate: 10 ms and 1 h pass, 9 ms fails.
     */
    public static final Duration MIN_RATE = Duration.ofMillis(10);
    public static final Duration MAX_RATE = Duration.ofHours(1);
    /** The default group rate. */
    public static final Duration DEFAULT_RATE = Duration.ofSeconds(1);

    public TagGroupDef {
        Names.check(name, "Group name");
        Objects.requireNonNull(rate, "rate");
        checkRate(rate, "Group rate");
        // Reassigning the parameter stores DIRECT in the field, so mode is never null after
        // construction.
        mode = mode == null ? Mode.DIRECT : mode;
        switch (mode) {
            case DIRECT -> {
                // DIRECT forbids all three options; even oneShot true fails.
                if (slowRate != null || condition != null || oneShot) {
                    throw invalid("slowRate, condition and oneShot apply to LEASED and DRIVEN groups only");
                }
            }
            case LEASED -> {
                if (condition != null || oneShot) {
                    throw invalid("condition and oneShot apply to DRIVEN groups only");
                }
                // Checks both the range and that slowRate is not faster than rate.
                requireSlowRate(rate, slowRate);
            }
            case DRIVEN -> {
                // Null, blank or over 4096 chars fails; the condition text is not otherwise parsed
                // here.
                if (condition == null || condition.isBlank() || condition.length() > 4096) {
                    throw invalid("A DRIVEN group needs a condition of 1 to 4096 characters");
                }
                if (!oneShot) {
                    requireSlowRate(rate, slowRate);
                } else if (slowRate != null) {
                    checkRate(slowRate, "Group slowRate");
                }
            }
        }
    }

    /** DIRECT group without option flags. */
    public TagGroupDef(String name, Duration rate) {
        // Passes DIRECT with no options, then delegates again with both write flags false.
        this(name, rate, Mode.DIRECT, null, null, false);
    }

    /** No optimistic write, no read-after-write. */
    public TagGroupDef(String name, Duration rate, Mode mode, Duration slowRate,
            String condition, boolean oneShot) {
        this(name, rate, mode, slowRate, condition, oneShot, false, false);
    }

    private static void requireSlowRate(Duration rate, Duration slowRate) {
        if (slowRate == null) {
            throw invalid("LEASED and DRIVEN groups need a slowRate");
        }
        checkRate(slowRate, "Group slowRate");
        // Equal rates pass. For example, rate 500 ms with slowRate 200 ms fails.
        if (slowRate.compareTo(rate) < 0) {
            throw invalid("slowRate must not be faster than rate");
        }
    }

    private static void checkRate(Duration rate, String what) {
        if (rate.compareTo(MIN_RATE) < 0 || rate.compareTo(MAX_RATE) > 0) {
            throw invalid(what + " must be 10 ms to 1 h");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
