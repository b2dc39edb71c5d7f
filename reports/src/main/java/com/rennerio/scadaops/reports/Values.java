/*
 * Converts tag values to the plain objects that move as JSON and back again. The json method maps
 * each kind to a BigDecimal, Boolean, String, list, map or null, recursing through arrays and
 * structs. The typed method reads a JSON value as a kind it is given, using bool, number, integer
 * and instant, which accept loose inputs such as numeric or textual forms and throw
 * IllegalArgumentException or ArithmeticException; typed turns those into an INVALID_CONFIGURATION
 * Failure naming the rendered value.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transcoding of tag values to and from the JSON everything in Reports carries.
 *
 * <p>JSON numbers carry no type, so {@link #typed} is told the kind a value must be.
 */
final class Values {

    /**
     * Static helpers only; never instantiated.
     */
    private Values() {
    }

    /**
     * The JSON form of a value: integers and decimals as BigDecimal, timestamps as text,
     * non-finite floats as null.
     */
    static Object json(TypedValue value) {
        // A null value gives the same JSON null as the MISSING and NULL kinds.
        if (value == null) return null;
        Object data = value.data();
        return switch (value.type()) {
            case MISSING, NULL -> null;
            case BOOLEAN, STRING, ENUM, BYTES -> data;
            case DECIMAL -> data;
            case FLOAT32, FLOAT64 -> {
                double d = ((Number) data).doubleValue();
                // Going through Double.toString keeps the shortest decimal: FLOAT64 0.1 becomes
                // 0.1, not its exact binary expansion. NaN and infinities become null.
                yield Double.isFinite(d) ? new BigDecimal(Double.toString(d)) : null;
            }
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64, DURATION ->
                    new BigDecimal((BigInteger) data);
            case TIMESTAMP -> data.toString();
            // Non-list data gives null; TypedValue elements are converted recursively and other
            // elements pass through unchanged.
            case ARRAY -> data instanceof List<?> list
                    ? list.stream().map(Values::jsonAny).toList() : null;
            case STRUCT -> {
                // Non-map data gives null; keys become their text and the source map's iteration
                // order is kept.
                if (!(data instanceof Map<?, ?> map)) yield null;
                Map<String, Object> out = new LinkedHashMap<>();
                map.forEach((k, v) -> out.put(k.toString(), jsonAny(v)));
                yield out;
            }
        };
    }

    private static Object jsonAny(Object o) {
        return o instanceof TypedValue t ? json(t) : o;
    }

    /** Quality moves as its normalized name. A missing quality reads as BAD. */
    static String qualityCode(Quality quality) {
        return quality == null ? "BAD" : quality.normalized().name();
    }

    /**
     * A JSON value read back as the kind it must be.
     *
     * <p>{@code null} comes back as a NULL value rather than as the text {@code "null"}.
     */
    static TypedValue typed(Object json, TypedValue.Kind kind) {
        // Null becomes a NULL value whatever kind was asked for, even a kind typed cannot
        // otherwise read back.
        if (json == null) return new TypedValue(TypedValue.Kind.NULL, null);
        try {
            return switch (kind) {
                case MISSING, NULL -> new TypedValue(TypedValue.Kind.NULL, null);
                case BOOLEAN      -> new TypedValue(kind, bool(json));
                case DURATION, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                        new TypedValue(kind, integer(json));
                case DECIMAL -> {
                    BigDecimal n = number(json);
                    BigDecimal d = n.scale() < 0 ? n.setScale(0) : n;
                    // Precision is at least 1 and at least the scale, and scale at least 0: 1E+3 is
                    // stored as 1000 with precision 4 and scale 0; 0.001 has precision 3, scale 3.
                    yield new TypedValue(kind, d, Math.max(1, Math.max(d.precision(), d.scale())), d.scale());
                }
                // Narrowing to float can drop digits: 0.1 comes back as the float nearest to it.
                case FLOAT32 -> new TypedValue(kind, number(json).floatValue());
                case FLOAT64 -> new TypedValue(kind, number(json).doubleValue());
                // Any JSON value is accepted as text, so true becomes "true".
                case STRING, ENUM -> new TypedValue(kind, String.valueOf(json));
                case TIMESTAMP    -> new TypedValue(kind, instant(json));
                // BYTES, ARRAY and STRUCT are not read back.
                default           -> throw new Failure(Failure.Code.UNSUPPORTED,
                        "Reports cannot hold values of type " + kind);
            };
        } catch (IllegalArgumentException | ArithmeticException failure) {
            // NumberFormatException is an IllegalArgumentException, so unparsable text lands here
            // too.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Value " + Json.render(json) + " does not fit " + kind);
        }
    }

    private static Boolean bool(Object json) {
        if (json instanceof Boolean b) return b;
        // Any nonzero number is true: 0.5 reads as true.
        if (json instanceof BigDecimal d) return d.signum() != 0;
        if (json instanceof String s) {
            String lower = s.trim().toLowerCase(java.util.Locale.ROOT);
            // Text is trimmed and lower-cased first, so " ON " is true; other words such as "yes"
            // fail.
            if (lower.equals("true") || lower.equals("1") || lower.equals("on")) return true;
            if (lower.equals("false") || lower.equals("0") || lower.equals("off")) return false;
        }
        throw new IllegalArgumentException("not a boolean");
    }

    private static BigDecimal number(Object json) {
        if (json instanceof BigDecimal d) return d;
        // Booleans read as 1 or 0.
        if (json instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        if (json instanceof String s) return new BigDecimal(s.trim());
        throw new IllegalArgumentException("not a number");
    }

    private static BigInteger integer(Object json) {
        BigDecimal d = number(json);
        try {
            // Fractions are rounded half-even: 2.5 becomes 2, 3.5 becomes 4.
            return d.toBigIntegerExact();
        } catch (ArithmeticException fraction) {
            return d.setScale(0, java.math.RoundingMode.HALF_EVEN).toBigIntegerExact();
        }
    }

    private static Instant instant(Object json) {
        // Numbers are epoch milliseconds; a fractional value such as 1.5 makes longValueExact
        // throw ArithmeticException, which typed reports.
        if (json instanceof BigDecimal d) return Instant.ofEpochMilli(d.longValueExact());
        if (json instanceof String s) {
            try {
                return Instant.parse(s.trim());
            } catch (java.time.format.DateTimeParseException failure) {
                // Rethrown as IllegalArgumentException so typed reports it with the value and
                // kind.
                throw new IllegalArgumentException("not an ISO-8601 instant");
            }
        }
        throw new IllegalArgumentException("not an instant");
    }
}
