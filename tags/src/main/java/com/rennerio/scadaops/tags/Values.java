/*
 * Converts TypedValue instances between kinds and applies linear or square-root engineering
 * scaling. BigDecimal is the hub: number turns numeric and boolean values into one, and fromNumber
 * builds the target kind from it. coerce sends strings through parse and other sources through
 * number, then fromNumber. scale and unscale compute in DECIMAL128 and then round into the target
 * with fromNumber. In coerce and fromNumber, conversion failures come back as null rather than as
 * exceptions. rank, good and isBase64 are small helpers for comparing qualities and checking byte
 * text.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;

/** Value coercion and engineering scaling. */
final class Values {
    /**
     * The eight integer kinds, whose data number casts to BigInteger.
     */
    private static final Set<TypedValue.Kind> INTEGERS = EnumSet.of(
            TypedValue.Kind.INT8, TypedValue.Kind.UINT8,
            TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
            TypedValue.Kind.INT32, TypedValue.Kind.UINT32,
            TypedValue.Kind.INT64, TypedValue.Kind.UINT64);
    /**
     * DECIMAL128 keeps 34 significant digits with half-even rounding for the divisions, products
     * and square roots used in scaling.
     */
    private static final MathContext CONTEXT = MathContext.DECIMAL128;

    private Values() {}

    static boolean isNumeric(TypedValue.Kind kind) {
        return INTEGERS.contains(kind) || kind == TypedValue.Kind.FLOAT32
                || kind == TypedValue.Kind.FLOAT64 || kind == TypedValue.Kind.DECIMAL;
    }

    static boolean isInteger(TypedValue.Kind kind) {
        return INTEGERS.contains(kind);
    }

    /**
     * A null reference, MISSING and NULL all count as no value. scale and unscale pass these
     * through untouched.
     */
    static boolean isEmpty(TypedValue value) {
        return value == null || value.type() == TypedValue.Kind.MISSING
                || value.type() == TypedValue.Kind.NULL;
    }

    /** The value as a number, when it has one. NaN and infinity have none. */
    static BigDecimal number(TypedValue value) {
        // Strings, timestamps and every other non-numeric kind give null, which callers read as
        // having no number.
        var data = value.data();
        return switch (value.type()) {
            case INT8, UINT8, INT16, UINT16,
                    INT32, UINT32, INT64, UINT64 -> new BigDecimal((BigInteger) data);
            case DECIMAL -> (BigDecimal) data;
            case FLOAT32 -> finite(((Float) data).doubleValue());
            case FLOAT64 -> finite((Double) data);
            case BOOLEAN -> (Boolean) data ? BigDecimal.ONE : BigDecimal.ZERO;
            default -> null;
        };
    }

    private static BigDecimal finite(double value) {
        // Going through Double.toString keeps the shortest decimal form, so 0.1 becomes 0.1 rather
        // than its full binary expansion. A float is widened first, so 0.1f becomes
        // 0.10000000149011612.
        return Double.isFinite(value) ? new BigDecimal(Double.toString(value)) : null;
    }

    /**
     * Converts to {@code target}, or null when no conversion exists. Booleans
     * convert from and to numbers (zero is false) and from the texts "true" and
     * "false".
     *
     * <p>{@code exact} refuses a fraction into an integer and a number other
     * than 0 or 1 into a boolean; off, fractions are rounded half-even.
     *
     * <p>A {@code NULL}/{@code MISSING} input passes through unchanged.
     */
    static TypedValue coerce(TypedValue value, TypedValue.Kind target, boolean exact) {
        // A value already of the target kind is returned as is, even when exact is set.
        if (value.type() == target) return value;
        if (value.type() == TypedValue.Kind.NULL || value.type() == TypedValue.Kind.MISSING) {
            return value;
        }
        try {
            // Order matters. Any non-empty value converts to STRING through text, string sources
            // go to parse, and the rest go through number. Exceptions from casts or bad text fall
            // to the catch and give null.
            if (target == TypedValue.Kind.STRING) {
                return new TypedValue(TypedValue.Kind.STRING, text(value));
            }
            if (value.type() == TypedValue.Kind.STRING) {
                return parse((String) value.data(), target, exact);
            }
            if (target == TypedValue.Kind.BOOLEAN) {
                var number = number(value);
                return number == null ? null : fromNumber(number, TypedValue.Kind.BOOLEAN, exact);
            }
            // Other targets, such as TIMESTAMP or ENUM from a number, have no conversion.
            if (!isNumeric(target)) return null;
            var number = number(value);
            return number == null ? null : fromNumber(number, target, exact);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A DECIMAL value of at most 38 digits. A wider value is rounded half-even
     * to 38 significant digits; one that still needs more than 38 digits gives
     * null.
     */
    static TypedValue decimal(BigDecimal number) {
        // A negative scale is normalized first, so 1E+3 becomes 1000 at scale 0. Something like
        // 1E+40 still needs 41 integer digits after rounding and the second setScale, so it gives
        // null.
        var value = number.scale() < 0 ? number.setScale(0) : number;
        if (value.precision() > 38) {
            value = value.round(new MathContext(38, RoundingMode.HALF_EVEN));
        }
        if (value.scale() < 0) value = value.setScale(0);
        // The digits needed are at least the scale, so 0.001 (precision 1, scale 3) is recorded as
        // precision 3. The outer max gives zero a precision of at least 1.
        var precision = Math.max(Math.max(value.precision(), value.scale()), 1);
        if (precision > 38) return null;
        return new TypedValue(TypedValue.Kind.DECIMAL, value, precision, value.scale());
    }

    /**
     * For an integer target, exact uses UNNECESSARY, which throws on a fraction, and the catch
     * turns that into null. Otherwise rounding is half-even: 2.5 gives 2 and 3.5 gives 4.
     */
    static TypedValue fromNumber(BigDecimal number, TypedValue.Kind target, boolean exact) {
        try {
            if (isInteger(target)) {
                var scaled = number.setScale(0, exact ? RoundingMode.UNNECESSARY
                        : RoundingMode.HALF_EVEN);
                return new TypedValue(target, scaled.toBigIntegerExact());
            }
            return switch (target) {
                case FLOAT32 -> {
                    // floatValue becomes infinite beyond the float range, and that case gives
                    // null.
                    var narrowed = number.floatValue();
                    yield Float.isFinite(narrowed)
                            ? new TypedValue(TypedValue.Kind.FLOAT32, narrowed) : null;
                }
                case FLOAT64 -> {
                    var widened = number.doubleValue();
                    yield Double.isFinite(widened)
                            ? new TypedValue(TypedValue.Kind.FLOAT64, widened) : null;
                }
                case DECIMAL -> decimal(number);
                // With exact, only 0 and 1 pass. compareTo ignores scale, so 1.00 also passes.
                // Without exact, any nonzero value, including -2, gives true.
                case BOOLEAN -> exact && number.compareTo(BigDecimal.ZERO) != 0
                        && number.compareTo(BigDecimal.ONE) != 0
                        ? null : new TypedValue(TypedValue.Kind.BOOLEAN, number.signum() != 0);
                case STRING -> new TypedValue(TypedValue.Kind.STRING, number.toPlainString());
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TypedValue parse(String text, TypedValue.Kind target, boolean exact) {
        var trimmed = text.strip();
        return switch (target) {
            // Boolean text is matched case-insensitively after strip, and anything else, including
            // "1", gives null. TIMESTAMP, DURATION and numeric targets parse the stripped text and
            // throw on bad input, which coerce turns into null. ENUM and BYTES keep the text
            // unstripped.
            case BOOLEAN -> trimmed.equalsIgnoreCase("true")
                    ? new TypedValue(TypedValue.Kind.BOOLEAN, true)
                    : trimmed.equalsIgnoreCase("false")
                            ? new TypedValue(TypedValue.Kind.BOOLEAN, false) : null;
            case ENUM -> new TypedValue(TypedValue.Kind.ENUM, text);
            case TIMESTAMP -> new TypedValue(TypedValue.Kind.TIMESTAMP, Instant.parse(trimmed));
            case BYTES -> new TypedValue(TypedValue.Kind.BYTES, text);
            case DURATION -> new TypedValue(TypedValue.Kind.DURATION, new BigInteger(trimmed));
            default -> isNumeric(target)
                    ? fromNumber(new BigDecimal(trimmed), target, exact) : null;
        };
    }

    /** The value as text: decimals plain, instants ISO-8601, bytes as carried. */
    static String text(TypedValue value) {
        // Kinds outside these cases throw. coerce's catch turns that throw into null.
        var data = value.data();
        return switch (value.type()) {
            case STRING, ENUM, BOOLEAN, FLOAT32, FLOAT64, DURATION -> String.valueOf(data);
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> data.toString();
            case DECIMAL -> ((BigDecimal) data).toPlainString();
            case TIMESTAMP -> data.toString();
            case BYTES -> (String) data;
            case NULL, MISSING -> "";
            default -> throw new IllegalArgumentException("Not a scalar value");
        };
    }

    /**
     * Raw to engineering. Null/empty passes through unchanged, as does the value
     * when the item defines no scaling.
     */
    static TypedValue scale(TypedValue raw, TagDef.LinearScale scaling, TypedValue.Kind target) {
        // fraction = (raw − rawLow) / (rawHigh − rawLow), its square root under SQUARE_ROOT, then
        // engLow + fraction × (engHigh − engLow). For example, raw range 0..32000 to eng 0..100
        // with raw 8000 gives fraction 0.25: 25 when linear, 50 under square root.
        if (scaling == null || isEmpty(raw)) return raw;
        var number = number(raw);
        if (number == null) return null;
        var fraction = number.subtract(scaling.rawLow())
                .divide(scaling.rawHigh().subtract(scaling.rawLow()), CONTEXT);
        if (scaling.mode() == TagDef.LinearScale.Mode.SQUARE_ROOT) {
            // A negative fraction has no real square root, so a raw value beyond rawLow gives null
            // before any clamping.
            if (fraction.signum() < 0) return null;
            fraction = fraction.sqrt(CONTEXT);
        }
        var engineering = fraction.multiply(scaling.engHigh().subtract(scaling.engLow()))
                .add(scaling.engLow());
        engineering = clamp(engineering, scaling.engLow(), scaling.engHigh(), scaling.clamp());
        // Not exact, so a fractional result written to an integer target is rounded half-even.
        return fromNumber(engineering, target, false);
    }

    /**
     * Engineering to raw, the inverse of {@link #scale}. Under square-root
     * scaling a value below the engineering range gives null, unless the low end
     * is clamped, in which case it writes {@code rawLow}.
     */
    static TypedValue unscale(TypedValue value, TagDef.LinearScale scaling, TypedValue.Kind target) {
        if (scaling == null || isEmpty(value)) return value;
        var number = number(value);
        if (number == null) return null;
        // Reverses scale. Under square root, eng 50 on 0..100 gives fraction 0.5, which squares to
        // 0.25 and so raw 8000 on 0..32000.
        var fraction = number.subtract(scaling.engLow())
                .divide(scaling.engHigh().subtract(scaling.engLow()), CONTEXT);
        if (scaling.mode() == TagDef.LinearScale.Mode.SQUARE_ROOT) {
            if (fraction.signum() < 0 && !scaling.clamp().low()) return null;
            // With the low end clamped, a negative fraction is pinned to zero, which yields
            // rawLow.
            fraction = fraction.signum() < 0 ? BigDecimal.ZERO : fraction.multiply(fraction, CONTEXT);
        }
        var raw = fraction.multiply(scaling.rawHigh().subtract(scaling.rawLow()))
                .add(scaling.rawLow());
        raw = clamp(raw, scaling.rawLow(), scaling.rawHigh(), scaling.clamp());
        return fromNumber(raw, target, false);
    }

    static BigDecimal clamp(BigDecimal value, BigDecimal low, BigDecimal high,
                            TagDef.LinearScale.Clamp clamp) {
        // Also handles reversed ranges. With low 100 and high 0, clamping the low end caps a value
        // from above: 120 becomes min(120, 100) = 100. Equal bounds count as not ascending.
        var ascending = low.compareTo(high) < 0;
        var result = value;
        if (clamp.low()) result = ascending ? result.max(low) : result.min(low);
        if (clamp.high()) result = ascending ? result.min(high) : result.max(high);
        return result;
    }

    /**
     * A quality as one number, so several sources can be compared: severity
     * first, the normalized code second.
     */
    static int rank(Quality quality) {
        // Any higher severity outranks every code of a lower one as long as normalized codes stay
        // below 1000. For example, ordinal 2 with code 5 ranks 2005.
        return quality.severity().ordinal() * 1000 + quality.normalized().code();
    }

    /** Good with no sub-status. */
    static Quality good() {
        return Quality.of(QualityCode.GOOD, null, null);
    }

    /**
     * Only an exact decode–encode round trip passes. The basic decoder accepts "QQ" without
     * padding, but it re-encodes as "QQ==", so "QQ" is refused.
     */
    static boolean isBase64(String text) {
        try {
            var decoded = Base64.getDecoder().decode(text);
            return Base64.getEncoder().encodeToString(decoded).equals(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
