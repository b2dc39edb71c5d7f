/*
 * Converts chart values between TypedValue and plain JSON in both directions. json maps each value
 * kind to a JSON-ready Java object, recursing into array elements and struct fields through
 * jsonAny. typed does the reverse: it coerces a JSON value into the requested kind through the
 * bool, number, integer and instant helpers. Any coercion that throws IllegalArgumentException or
 * ArithmeticException is reported as one INVALID_CONFIGURATION Failure naming the value and kind.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How a chart value is rendered as plain JSON, and how a value read back from JSON gets its
 * kind and Java type again.
 */
final class Values {

    /**
     * Holds only static methods and is never instantiated.
     */
    private Values() {
    }

    /** A value as plain JSON. */
    static Object json(TypedValue value) {
        if (value == null) {
            return null;
        }
        Object data = value.data();
        return switch (value.type()) {
            case MISSING, NULL -> null;
            case BOOLEAN, STRING, ENUM, BYTES -> data;
            case TIMESTAMP -> data.toString();                                  // ISO-8601
            // The cast means these kinds must carry a BigInteger; the result is a BigDecimal with
            // scale 0.
            case DURATION, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                    new BigDecimal((BigInteger) data);
            case DECIMAL -> data;
            // A non-finite float is not JSON; it is dropped rather than written as a string that
            // could be mistaken for one.
            case FLOAT32, FLOAT64 -> {
                double d = ((Number) data).doubleValue();
                // Double.toString gives the shortest decimal form, so 0.1 becomes BigDecimal 0.1
                // rather than the binary expansion of the double.
                yield Double.isFinite(d) ? new BigDecimal(Double.toString(d)) : null;
            }
            // Elements that are TypedValue are converted recursively, other elements pass through
            // unchanged, and non-list data yields null.
            case ARRAY -> data instanceof List<?> list
                    ? list.stream().map(Values::jsonAny).toList() : null;
            case STRUCT -> {
                if (data instanceof Map<?, ?> map) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    // Keys are stringified with toString, so non-string keys come out as their
                    // text.
                    map.forEach((k, v) -> out.put(k.toString(), jsonAny(v)));
                    yield out;
                }
                yield null;
            }
        };
    }

    private static Object jsonAny(Object o) {
        return o instanceof TypedValue t ? json(t) : o;
    }

    /** The quality's normalized name, or BAD when there is none. */
    static String qualityCode(Quality quality) {
        return quality == null ? "BAD" : quality.normalized().name();
    }

    /**
     * Gives a stored value back its kind and its Java type.
     */
    static TypedValue typed(Object json, TypedValue.Kind kind) {
        // A null input gives a NULL value whatever kind was asked for.
        if (json == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        try {
            return switch (kind) {
                case MISSING, NULL -> new TypedValue(TypedValue.Kind.NULL, null);
                case BOOLEAN -> new TypedValue(kind, bool(json));
                // Any input becomes its text, e.g. BigDecimal 1.50 becomes "1.50".
                case STRING, ENUM -> new TypedValue(kind, String.valueOf(json));
                case TIMESTAMP -> new TypedValue(kind, instant(json));
                case DURATION, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                        new TypedValue(kind, integer(json));
                case DECIMAL -> {
                    BigDecimal d = number(json);
                    // The clamps keep precision at least 1 and scale at least 0. For example,
                    // 1.2E+3 has precision 2 and scale -2, so it is stored with precision 2 and
                    // scale 0.
                    yield new TypedValue(kind, d, Math.max(1, d.precision()), Math.max(0, d.scale()));
                }
                case FLOAT32 -> new TypedValue(kind, number(json).floatValue());
                case FLOAT64 -> new TypedValue(kind, number(json).doubleValue());
                // ARRAY, STRUCT and BYTES fall here, so they cannot be read back through typed.
                default -> throw new Failure(Failure.Code.UNSUPPORTED,
                        "Charts cannot hold values of type " + kind);
            };
        } catch (IllegalArgumentException | ArithmeticException failure) {
            // A malformed numeric string throws NumberFormatException, which is an
            // IllegalArgumentException and so ends up here too.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Value " + Json.render(json) + " does not fit " + kind);
        }
    }

    private static Boolean bool(Object json) {
        if (json instanceof Boolean b) {
            return b;
        }
        if (json instanceof BigDecimal d) {
            // Any non-zero number is true, e.g. 0.5; text is trimmed and compared
            // case-insensitively against true/1/on and false/0/off.
            return d.signum() != 0;
        }
        if (json instanceof String s) {
            String lower = s.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("1") || lower.equals("on")) {
                return true;
            }
            if (lower.equals("false") || lower.equals("0") || lower.equals("off")) {
                return false;
            }
        }
        throw new IllegalArgumentException("not a boolean");
    }

    private static BigDecimal number(Object json) {
        // Only BigDecimal, Boolean and String are accepted; any other Number type is refused.
        if (json instanceof BigDecimal d) {
            return d;
        }
        if (json instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (json instanceof String s) {
            return new BigDecimal(s.trim());
        }
        throw new IllegalArgumentException("not a number");
    }

    private static BigInteger integer(Object json) {
        BigDecimal d = number(json);
        try {
            // Whole values convert exactly. Fractions round half-even, so 2.5 gives 2 and 3.5
            // gives 4.
            return d.toBigIntegerExact();
        } catch (ArithmeticException fraction) {
            // A fraction is rounded half-even to the nearest integer.
            return d.setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
        }
    }

    private static Instant instant(Object json) {
        if (json instanceof BigDecimal d) {
            // Numbers are epoch milliseconds; a fraction or a value beyond long range throws
            // ArithmeticException, which typed reports.
            return Instant.ofEpochMilli(d.longValueExact());
        }
        if (json instanceof String s) {
            try {
                return Instant.parse(s.trim());
            } catch (DateTimeParseException failure) {
                throw new IllegalArgumentException("not an ISO-8601 instant");
            }
        }
        throw new IllegalArgumentException("not an instant");
    }
}
