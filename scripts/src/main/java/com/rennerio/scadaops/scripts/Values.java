/*
 * Translates between the platform's typed values and the plain objects exchanged as JSON with the
 * Python worker. json walks a TypedValue outward: integer and float kinds become BigDecimal,
 * timestamps become strings, and arrays and structs are converted element by element into lists
 * and insertion-ordered maps. typed goes the other way for a declared kind, coercing through the
 * private helpers bool, number, integer and instant. Those helpers signal a mismatch with
 * IllegalArgumentException or ArithmeticException, which typed turns into one
 * INVALID_CONFIGURATION Failure naming the value and the kind.
 */
package com.rennerio.scadaops.scripts;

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

/** Converts between the Python worker's JSON documents and the platform's typed values. */
final class Values {

    private Values() {
    }

    /** Exact JSON encoding: numbers travel as arbitrary-precision decimals, never as doubles. */
    static Object json(TypedValue value) {
        // A null TypedValue and the MISSING and NULL kinds all encode as JSON null.
        if (value == null) {
            return null;
        }
        Object data = value.data();
        return switch (value.type()) {
            case MISSING, NULL -> null;
            case BOOLEAN, STRING, ENUM, BYTES -> data;
            case DECIMAL -> data;
            // The data of these kinds is cast to BigInteger, so it must hold one or the cast
            // fails.
            case INT8, INT16, INT32, INT64, UINT8, UINT16, UINT32, UINT64, DURATION ->
                    new BigDecimal((BigInteger) data);
            case FLOAT32, FLOAT64 ->
            {
                // Float.toString or Double.toString gives the shortest decimal that round-trips,
                // so 0.1 encodes as 0.1 rather than its long binary expansion.
                double number = ((Number) data).doubleValue();
                // Non-finite values have no JSON representation and become null.
                yield Double.isFinite(number) ? new BigDecimal(data instanceof Float single
                        ? Float.toString(single) : Double.toString(number)) : null;
            }
            case TIMESTAMP -> data.toString();
            // Data that is not a List, or not a Map for STRUCT, encodes as null instead of
            // failing.
            case ARRAY -> data instanceof List<?> list
                    ? list.stream().map(Values::jsonAny).toList() : null;
            case STRUCT -> data instanceof Map<?, ?> map
                    ? toMap(map) : null;
        };
    }

    /**
     * Nested TypedValues are encoded recursively; any other element passes through unchanged.
     */
    private static Object jsonAny(Object element) {
        return element instanceof TypedValue typed ? json(typed) : element;
    }

    private static Map<String, Object> toMap(Map<?, ?> source) {
        Map<String, Object> target = new LinkedHashMap<>();
        // Keys are stringified with toString, and the LinkedHashMap keeps the source order.
        source.forEach((key, element) -> target.put(key.toString(), jsonAny(element)));
        return target;
    }

    /** Quality going to the worker as its normalized code; a missing quality counts as BAD. */
    static String qualityCode(Quality quality) {
        return quality == null ? "BAD" : quality.normalized().name();
    }

    /**
     * Converts a Python-produced value to the given type, failing if it doesn't fit.
     */
    static TypedValue typed(Object json, TypedValue.Kind kind) {
        // JSON null always yields a NULL value, whatever kind was asked for.
        if (json == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        try {
            return switch (kind) {
            case MISSING, NULL -> new TypedValue(TypedValue.Kind.NULL, null);
            case BOOLEAN -> new TypedValue(kind, bool(json));
            // String.valueOf accepts any JSON value, so a number such as 1E+3 becomes the text
            // "1E+3".
            case STRING, ENUM -> new TypedValue(kind, String.valueOf(json));
            case FLOAT32 -> new TypedValue(kind, number(json).floatValue());
            case FLOAT64 -> new TypedValue(kind, number(json).doubleValue());
            case DECIMAL ->
            {
                // Precision and scale are read from the decimal itself: 1.50 gives precision 3 and
                // scale 2, while 1E+3 has scale -3, which is raised to 0 as 1000 of precision 4.
                BigDecimal fixed = number(json);
                fixed = fixed.setScale(Math.max(0, fixed.scale()));
                yield new TypedValue(kind, fixed,
                        Math.max(1, fixed.precision()), Math.max(0, fixed.scale()));
            }
            case INT8, INT16, INT32, INT64, UINT8, UINT16, UINT32, UINT64, DURATION ->
                    new TypedValue(kind, integer(json));
            case TIMESTAMP -> new TypedValue(kind, instant(json));
            // Because the json switch has no default, this branch can only be reached by BYTES,
            // ARRAY and STRUCT.
            default -> throw new Failure(Failure.Code.UNSUPPORTED,
                    "Scripts cannot write values of type " + kind);
            };
        } catch (IllegalArgumentException | ArithmeticException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Value " + Json.render(json) + " does not fit " + kind);
        }
    }

    private static Boolean bool(Object json) {
        if (json instanceof Boolean flag) {
            return flag;
        }
        // compareTo ignores scale, so 1.00 counts as true and 0.0 as false; 2 is rejected.
        if (json instanceof BigDecimal number) {
            if (number.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            if (number.compareTo(BigDecimal.ONE) == 0) {
                return true;
            }
            throw new IllegalArgumentException("not 0 or 1");
        }
        if (json instanceof String text) {
            // Matching ignores case and surrounding spaces, so " ON " is true; any other string
            // falls through to the error below.
            String value = text.trim().toLowerCase(Locale.ROOT);
            if (value.equals("true") || value.equals("1") || value.equals("on")) {
                return true;
            }
            if (value.equals("false") || value.equals("0") || value.equals("off")) {
                return false;
            }
        }
        throw new IllegalArgumentException("not a boolean");
    }

    private static BigDecimal number(Object json) {
        if (json instanceof BigDecimal number) {
            return number;
        }
        if (json instanceof Boolean flag) {
            // A boolean widens to 1 or 0.
            return flag ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (json instanceof String text) {
            // Throws NumberFormatException (an IllegalArgumentException) on nonsense.
            return new BigDecimal(text.trim());
        }
        throw new IllegalArgumentException("not a number");
    }

    private static BigInteger integer(Object json) {
        BigDecimal number = number(json);
        try {
            // Whole values convert exactly; only a fractional part reaches the rounding below.
            return number.toBigIntegerExact();
        } catch (ArithmeticException fraction) {
            // A fraction rounds half-even to the nearest integer.
            return number.setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
        }
    }

    private static Instant instant(Object json) {
        if (json instanceof BigDecimal number) {
            // A number is epoch milliseconds; longValueExact throws ArithmeticException for a
            // fraction or a value beyond long range.
            return Instant.ofEpochMilli(number.longValueExact());
        }
        if (json instanceof String text) {
            try {
                return Instant.parse(text.trim());
            } catch (DateTimeParseException failure) {
                throw new IllegalArgumentException("not an ISO-8601 instant");
            }
        }
        throw new IllegalArgumentException("not an instant");
    }
}
