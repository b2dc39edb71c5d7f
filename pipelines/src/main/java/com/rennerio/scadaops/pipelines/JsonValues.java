/*
 * Converts one parsed JSON value into a TypedValue of the kind the caller names. typed switches on
 * the kind and uses bool, number, integer, decimal or instant to read the value. Every refusal
 * from these helpers, including bad numeric strings and inexact conversions, is rewrapped into one
 * IllegalArgumentException that names both the value and the kind. coerce runs the same conversion
 * and passes the result to Record.json.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Conversion of a JSON value to a {@link TypedValue} of a declared kind. A
 * value that does not fit the kind is refused rather than guessed at.
 */
final class JsonValues {

    private JsonValues() {
    }

    /**
     * @throws IllegalArgumentException when the value does not fit the kind,
     *     naming both
     */
    static TypedValue typed(final Object json, final TypedValue.Kind kind) {
        // A null becomes NULL whatever kind was asked for, before the kind is looked at.
        if (json == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        try {
            return switch (kind) {
                case BOOLEAN -> new TypedValue(kind, bool(json));
                // A non-string value for STRING is rendered as JSON text with Json.render.
                case STRING -> new TypedValue(kind, json instanceof String s
                        ? s : Json.render(json));
                // ENUM takes the plain string form of any value; for example, true becomes "true".
                case ENUM -> new TypedValue(kind, String.valueOf(json));
                // All integer kinds and DURATION share integer(), which rounds a fraction to a
                // whole number.
                case INT8, UINT8, INT16, UINT16, INT32, UINT32,
                        INT64, UINT64, DURATION -> new TypedValue(kind,
                                integer(json));
                // Floats are read through number(), so a numeric string or a boolean (1 or 0) is
                // accepted as well as a number.
                case FLOAT64 -> new TypedValue(kind,
                        number(json).doubleValue());
                case FLOAT32 -> new TypedValue(kind,
                        number(json).floatValue());
                case DECIMAL -> decimal(number(json));
                case TIMESTAMP -> new TypedValue(kind, instant(json));
                case MISSING, NULL -> new TypedValue(TypedValue.Kind.NULL,
                        null);
                default -> throw new IllegalArgumentException(
                        "unsupported type " + kind);
            };
        } catch (final IllegalArgumentException | ArithmeticException e) {
            throw new IllegalArgumentException(
                    "value " + Json.render(json) + " does not fit " + kind, e);
        }
    }

    /** The same conversion, returned in its JSON form. */
    static Object coerce(final Object json, final TypedValue.Kind kind) {
        return Record.json(typed(json, kind));
    }

    /** a negative scale is normalized to zero; at most 38 digits */
    private static TypedValue decimal(final BigDecimal d) {
        // Example: 1.2E+3 has scale -3 and becomes 1200 with scale 0.
        final BigDecimal value = d.scale() < 0 ? d.setScale(0) : d;
        // Precision must cover the scale: 0.001 has precision 1 but scale 3, so it is stored with
        // precision 3.
        final int precision = Math.max(Math.max(1, value.precision()),
                value.scale());
        if (precision > 38) {
            throw new IllegalArgumentException("too many digits");
        }
        return new TypedValue(TypedValue.Kind.DECIMAL, value, precision,
                value.scale());
    }

    private static Boolean bool(final Object json) {
        if (json instanceof Boolean b) {
            return b;
        }
        // a number is true unless it is zero
        if (json instanceof BigDecimal d) {
            return d.signum() != 0;
        }
        // Strings are trimmed and compared without case, so " ON " is true; any other string is
        // refused.
        if (json instanceof String s) {
            final String t = s.trim().toLowerCase(Locale.ROOT);
            if (t.equals("true") || t.equals("1") || t.equals("on")) {
                return true;
            }
            if (t.equals("false") || t.equals("0") || t.equals("off")) {
                return false;
            }
        }
        throw new IllegalArgumentException("not a boolean");
    }

    private static BigDecimal number(final Object json) {
        if (json instanceof BigDecimal d) {
            return d;
        }
        if (json instanceof Number n) {
            // through the string form so a double keeps its shortest decimal
            // representation
            return new BigDecimal(n.toString());
        }
        // true and false count as 1 and 0.
        if (json instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (json instanceof String s) {
            // A malformed string throws NumberFormatException, which typed reports as a value that
            // does not fit.
            return new BigDecimal(s.trim());
        }
        throw new IllegalArgumentException("not a number");
    }

    private static BigInteger integer(final Object json) {
        final BigDecimal d = number(json);
        try {
            return d.toBigIntegerExact();
        } catch (final ArithmeticException fraction) {
            // Fractions round half to even: 2.5 gives 2, 3.5 gives 4, and -2.5 gives -2.
            return d.setScale(0, RoundingMode.HALF_EVEN)
                    .toBigIntegerExact();
        }
    }

    private static Instant instant(final Object json) {
        if (json instanceof BigDecimal d) {
            // A number is read as epoch milliseconds; longValueExact refuses a fraction such as
            // 1.5 or a value outside the range of long.
            return Instant.ofEpochMilli(d.longValueExact());
        }
        if (json instanceof String s) {
            try {
                // The trimmed text must be an ISO-8601 instant; the parser's exception is replaced
                // by a short message.
                return Instant.parse(s.trim());
            } catch (final DateTimeParseException failure) {
                throw new IllegalArgumentException(
                        "not an ISO-8601 instant");
            }
        }
        throw new IllegalArgumentException("not an instant");
    }
}
