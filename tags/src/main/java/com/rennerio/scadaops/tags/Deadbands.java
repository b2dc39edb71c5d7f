/*
 * Decides whether a new tag result may be withheld because it moved too little since the stored
 * one, and turns a definition's deadband into an absolute threshold. suppressed publishes whenever
 * there is no deadband, no previous value or quality, a quality code change, an empty value or a
 * non-numeric value. threshold returns an absolute value as is, and treats any other mode as a
 * percent of the display range.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.MathContext;

/** Change-based publication suppression. */
final class Deadbands {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private Deadbands() {
    }

    /**
     * True when a new result may be suppressed: both results carry the same quality code,
     * and the change does not exceed the threshold. First values, quality changes and
     * non-numeric values always publish.
     */
    static boolean suppressed(TagState state, TypedValue value, Quality quality) {
        // A state without a definition has no deadband and so is never suppressed.
        TagDef.Deadband deadband = state.def == null ? null : state.def.deadband();
        if (deadband == null || state.value == null || state.quality == null) {
            return false;
        }
        if (!state.quality.code().equals(quality.code())) {
            return false; // quality changes always publish, regardless of how little the value moved
        }
        if (Values.isEmpty(state.value) || Values.isEmpty(value)) {
            return false;
        }
        BigDecimal before = Values.number(state.value);
        BigDecimal after = Values.number(value);
        if (before == null || after == null) {
            return false; // non-numeric values always publish
        }
        // A change equal to the threshold is suppressed: with threshold 0.5, 10.0 to 10.5 is
        // withheld and 10.0 to 10.6 publishes.
        return after.subtract(before).abs().compareTo(threshold(deadband, state.def)) <= 0;
    }

    /** The absolute threshold a deadband resolves to for a definition. */
    static BigDecimal threshold(TagDef.Deadband deadband, TagDef def) {
        if (deadband.mode() == TagDef.Deadband.Mode.ABSOLUTE) {
            return deadband.value();
        }
        // Percent of the display-range span.
        BigDecimal span = BigDecimal.valueOf(def.display().engHigh().doubleValue())
                .subtract(BigDecimal.valueOf(def.display().engLow().doubleValue())).abs();
        return deadband.value().multiply(span)
                .divide(HUNDRED, MathContext.DECIMAL128);
    }
}
