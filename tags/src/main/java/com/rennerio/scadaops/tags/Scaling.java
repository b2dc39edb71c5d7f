/*
 * Converts device values at the scaling boundary: read() turns raw readings into engineering
 * values by scale mode, held() decides whether a good reading becomes Uncertain, and write()
 * reverses the conversion for outgoing values. The exponential filter keeps its memo in three
 * TagState fields: filtered, filterRaw and filterQuality. filter() sets those fields, reset()
 * clears them, and resample() reruns a step on the stored reading, so resample() has nothing to do
 * until filter() has accepted a reading. With no scale defined, values pass through unchanged.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * The device source's scaling boundary: read conversions turn raw device values into engineering
 * units and write conversions turn engineering units back into raw values. {@code LINEAR} and
 * {@code SQUARE_ROOT} convert through {@link Values}; {@code EXPONENTIAL_FILTER} smooths through a
 * recursive per-tag memo; {@code BIT_INVERSION} flips bits within the data type's width.
 */
final class Scaling {

    private Scaling() {
    }

    /** The raw device read transformed to the engineering value. */
    static TypedValue read(TagState state, TypedValue raw, Quality quality) {
        var scale = state.def.scale();
        if (scale == null) {
            return raw;
        }
        return switch (scale.mode()) {
            case LINEAR, SQUARE_ROOT -> Values.scale(raw, scale, state.type);
            // The quality is passed along because a BAD read clears the filter memo instead of
            // feeding it.
            case EXPONENTIAL_FILTER -> filter(state, scale.filterWeight(), raw, quality);
            // Empty values skip inversion and are returned as they are.
            case BIT_INVERSION -> Values.isEmpty(raw) ? raw : invert(raw, state.type);
        };
    }

    /**
     * The quality a read earns after scaling: a raw value past a clamped end of a linear or
     * square-root scale is Uncertain; anything else keeps the input quality.
     */
    static Quality held(TagState state, TypedValue raw, Quality quality) {
        return held(state.def.scale(), raw, quality);
    }

    static Quality held(TagDef.LinearScale scale, TypedValue raw, Quality quality) {
        // Only a good reading can be downgraded; Uncertain or Bad quality is returned untouched.
        if (scale == null || quality.severity() != Quality.Severity.GOOD) {
            return quality;
        }
        if (scale.mode() != TagDef.LinearScale.Mode.LINEAR
                && scale.mode() != TagDef.LinearScale.Mode.SQUARE_ROOT) {
            return quality;
        }
        if (Values.isEmpty(raw)) {
            return quality;
        }
        BigDecimal n = Values.number(raw);
        if (n == null) {
            return quality;
        }
        // Swapping the ends keeps bottom the smaller bound, so a reversed scale such as rawLow
        // 100, rawHigh 0 is checked the same way.
        boolean ascending = scale.rawLow().compareTo(scale.rawHigh()) < 0;
        // Tolerance: half a percent of the span past either end is not counted as outside.
        BigDecimal bottom = ascending ? scale.rawLow() : scale.rawHigh();
        BigDecimal top = ascending ? scale.rawHigh() : scale.rawLow();
        // For example, rawLow 0 and rawHigh 100 give a slack of 0.5: a reading of 100.4 stays
        // inside, while 100.6 is above.
        BigDecimal slack = top.subtract(bottom).multiply(new BigDecimal("0.005"));
        boolean below = n.compareTo(bottom.subtract(slack)) < 0;
        boolean above = n.compareTo(top.add(slack)) > 0;
        // The clamp's low and high refer to the rawLow and rawHigh ends, not to numeric order, so
        // on a reversed scale a reading above top is checked against the low clamp.
        boolean heldLow = (ascending ? below : above) && scale.clamp().low();
        boolean heldHigh = (ascending ? above : below) && scale.clamp().high();
        if (!heldLow && !heldHigh) {
            return quality;
        }
        return Quality.of(QualityCode.UNCERTAIN_EU_EXCEEDED,
                "The device reads " + n.stripTrailingZeros().toPlainString()
                        + ", outside the range " + scale.rawLow().stripTrailingZeros().toPlainString()
                        + " to " + scale.rawHigh().stripTrailingZeros().toPlainString()
                        + " the tag's scale takes: the value is the end of the scale", null);
    }

    /** The engineering write inverted to the raw value that goes out. */
    static TypedValue write(TagState state, TypedValue value) {
        var scale = state.def.scale();
        if (scale == null) {
            return value;
        }
        return switch (scale.mode()) {
            case LINEAR, SQUARE_ROOT -> Values.unscale(value, scale, state.type);
            case EXPONENTIAL_FILTER -> value;   // filtering is one-way
            case BIT_INVERSION -> Values.isEmpty(value) ? value : invert(value, state.type);
        };
    }

    /** Drops the filter memo so the next read seeds from the live device value. */
    static void reset(TagState state) {
        // With all three fields cleared, resample returns null until the next good reading seeds
        // the memo again.
        state.filtered = null;
        state.filterRaw = null;
        state.filterQuality = null;
    }

    /** Whether the tag is a device tag scaled by an exponential filter. */
    static boolean filtered(TagState state) {
        return state.def.source() instanceof TagDef.DeviceSource
                && state.def.scale() != null
                && state.def.scale().mode() == TagDef.LinearScale.Mode.EXPONENTIAL_FILTER;
    }

    /**
     * Runs another filter step on the last raw reading of a filtering tag while the filtered value
     * has not yet reached it. A null return means there is nothing to publish.
     */
    static TypedValue resample(TagState state) {
        TypedValue raw = state.filterRaw;
        Quality quality = state.filterQuality;
        if (raw == null || quality == null || state.filtered == null) {
            return null;
        }
        BigDecimal number = Values.number(raw);
        // compareTo ignores scale, so 5.0 and 5.00 count as reached and resampling stops.
        if (number == null || number.compareTo(state.filtered) == 0) {
            return null;
        }
        // Repeated steps converge on the raw value: with weight 0.8, memo 0 and raw 10 the outputs
        // are 2, then 3.6, then 4.88.
        return filter(state, state.def.scale().filterWeight(), raw, quality);
    }

    /** One filter step: the recursive first-order low-pass over the tag's memo. */
    static TypedValue filter(TagState state, BigDecimal weight, TypedValue raw, Quality quality) {
        BigDecimal number = Values.isEmpty(raw) ? null : Values.number(raw);
        // Only BAD severity resets the memo; an Uncertain reading still feeds the filter.
        if (number == null || quality.severity() == Quality.Severity.BAD) {
            // The memo only ever holds real readings: after a bad or empty read the filter starts fresh.
            reset(state);
            return Values.isEmpty(raw) ? raw : Values.coerce(raw, state.type, false);
        }
        state.filterRaw = raw;
        state.filterQuality = quality;
        BigDecimal previous = state.filtered;
        // The first reading after a reset seeds the memo with itself, so nothing is smoothed on
        // that step.
        BigDecimal out = previous == null
                ? number
                : weight.multiply(previous, MathContext.DECIMAL128)
                .add(BigDecimal.ONE.subtract(weight).multiply(number, MathContext.DECIMAL128));
        // Rounding can hold the memo a few units in the last place short of a steady reading; a
        // step that no longer moves it has reached the reading.
        if (previous != null && out.compareTo(previous) == 0) {
            out = number;
        }
        // The memo keeps full DECIMAL128 precision; only the returned value is converted to the
        // tag's type.
        state.filtered = out;
        return Values.fromNumber(out, state.type, false);
    }

    /** Bitwise NOT within the data type (booleans negate). */
    static TypedValue invert(TypedValue value, TypedValue.Kind type) {
        TypedValue typed = Values.coerce(value, type, true);
        // A value that cannot be coerced to the tag's type yields null rather than an inverted
        // value.
        if (typed == null) {
            return null;
        }
        if (type == TypedValue.Kind.BOOLEAN) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, !(Boolean) typed.data());
        }
        BigInteger bits = (BigInteger) typed.data();
        // Unsigned kinds flip only the bits inside their width, so UINT8 5 becomes 250. Signed
        // kinds use not(), which gives -x-1, so 5 becomes -6.
        BigInteger inverted = type.name().startsWith("U") ? bits.xor(mask(type)) : bits.not();
        return new TypedValue(type, inverted);
    }

    private static BigInteger mask(TypedValue.Kind type) {
        int width = switch (type) {
            case UINT8 -> 8;
            case UINT16 -> 16;
            case UINT32 -> 32;
            // Any other kind that reaches this switch is treated as 64 bits wide.
            default -> 64;
        };
        // The mask is 2^width minus 1, which is 65535 for UINT16.
        return BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE);
    }
}
