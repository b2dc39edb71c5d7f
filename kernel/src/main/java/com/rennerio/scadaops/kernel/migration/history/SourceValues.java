/*
 * Normalizes historian values so source rows and read-back target values can be compared. pick
 * chooses a value column by data-type code, and json converts it to canonical JSON by the target
 * kind. severity maps integrity codes to quality levels, and numeric, close and same supply the
 * tolerant comparisons. Where a value cannot be read as the expected type, conversions fall back
 * to a text node.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Turns native historian values into canonical JSON and compares them.
 *
 * <p>The historian's int, float, string and date value columns are picked
 * by the tag's data type (0 int, 1 float, 2 string, 3 date) and converted
 * according to the target signal's kind.</p>
 */
public final class SourceValues {

    // Historian value-class codes.
    static final int INT = 0;
    static final int FLOAT = 1;
    static final int STRING = 2;
    static final int DATE = 3;

    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    private SourceValues() {
    }

    /**
     * Maps a source quality code onto the canonical severity: good is
     * 192-255 and uncertain 64-127; everything else is bad.
     */
    public static Quality.Severity severity(int integrity) {
        // Both ranges are inclusive: 192 and 255 are good, while 128 to 191, 0 to 63, negatives
        // and values above 255 are bad.
        if (integrity >= 192 && integrity <= 255) {
            return Quality.Severity.GOOD;
        }
        if (integrity >= 64 && integrity <= 127) {
            return Quality.Severity.UNCERTAIN;
        }
        return Quality.Severity.BAD;
    }

    /**
     * Picks the value column for this class, falling back to the first
     * non-null value for unknown classes.
     */
    static Object pick(int dataType, Object intValue, Object floatValue, Object stringValue, Object dateValue) {
        // Example: data type 1 returns floatValue even when it is null and another column holds a
        // value. Only an unknown code such as 7 falls back to the first non-null of int, float,
        // string and date.
        return switch (dataType) {
            case INT -> intValue;
            case FLOAT -> floatValue;
            case STRING -> stringValue;
            case DATE -> dateValue;
            default -> firstNonNull(intValue, floatValue, stringValue, dateValue);
        };
    }

    private static Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Converts one picked value to canonical JSON for a tag of {@code kind}.
     * NULL stays JSON null.
     */
    public static JsonNode json(Object value, TypedValue.Kind kind) {
        // Null is handled before the kind switch, so every kind maps a missing value to JSON null.
        if (value == null) {
            return F.nullNode();
        }
        return switch (kind) {
            case BOOLEAN -> bool(value);
            case STRING, ENUM -> F.textNode(String.valueOf(value));
            case TIMESTAMP -> timestamp(value);
            case FLOAT32, FLOAT64, DECIMAL -> number(value);
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> integral(value);
            default -> F.textNode(String.valueOf(value));
        };
    }

    private static JsonNode bool(Object value) {
        // Other input is true when it reads as a nonzero number, such as 2 or "0.5", and false for
        // 0. Text that is not a number stays text.
        if (value instanceof Boolean b) {
            return F.booleanNode(b);
        }
        BigDecimal number = decimal(value);
        return number == null ? F.textNode(String.valueOf(value))
                : F.booleanNode(number.signum() != 0);
    }

    private static JsonNode timestamp(Object value) {
        // A number is taken as epoch milliseconds and rendered as an ISO instant. Text with an
        // offset is normalized to UTC instant text, and text without one is kept trimmed.
        if (value instanceof Number n) {
            return F.textNode(Instant.ofEpochMilli(n.longValue()).toString());
        }
        String text = String.valueOf(value).trim();
        try {
            return F.textNode(OffsetDateTime.parse(text).toInstant().toString());
        } catch (DateTimeParseException notOffset) {
            return F.textNode(text);
        }
    }

    private static JsonNode number(Object value) {
        BigDecimal number = decimal(value);
        // NaN and infinities are rejected by decimal, so they end up as text nodes instead of
        // numbers.
        return number == null ? F.textNode(String.valueOf(value))
                : F.numberNode(number.doubleValue());
    }

    private static JsonNode integral(Object value) {
        BigDecimal number = decimal(value);
        if (number == null) {
            return F.textNode(String.valueOf(value));
        }
        try {
            // Example: 42.0 becomes long 42, since longValueExact accepts a zero fraction; 42.5
            // throws and stays a decimal node.
            return F.numberNode(number.longValueExact());
        } catch (ArithmeticException fraction) {
            // Fractional or out-of-range values stay decimal.
            return F.numberNode(number);
        }
    }

    private static BigDecimal decimal(Object value) {
        // Double goes through BigDecimal.valueOf, which uses its shortest string form. A Float is
        // widened to double first and keeps its binary error.
        if (value instanceof BigDecimal d) {
            return d;
        }
        if (value instanceof Double d) {
            return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
        }
        if (value instanceof Float f) {
            return Float.isFinite(f) ? BigDecimal.valueOf(f) : null;
        }
        if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        // Strings, Booleans and other objects are parsed from their trimmed text; unparsable text
        // yields null instead of an exception.
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    /**
     * Numeric value of a canonical sample, or null when it has none (text,
     * NULL). Booleans count as 0/1.
     */
    static Double numeric(JsonNode value) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber()) {
            return value.doubleValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue() ? 1.0 : 0.0;
        }
        if (value.isTextual()) {
            // Double.parseDouble also accepts forms such as "NaN" and "Infinity".
            try {
                return Double.parseDouble(value.textValue().trim());
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
        return null;
    }

    /** True when a kind participates in numeric summaries and tolerance comparison. */
    static boolean numericKind(TypedValue.Kind kind) {
        return switch (kind) {
            // BOOLEAN counts as numeric, so booleans enter min, max and avg as 0 and 1.
            case BOOLEAN, FLOAT32, FLOAT64, DECIMAL,
                 INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> true;
            default -> false;
        };
    }

    /** Relative epsilon: 1e-6 for FLOAT32, 1e-9 for everything else. */
    static double tolerance(TypedValue.Kind kind) {
        return kind == TypedValue.Kind.FLOAT32 ? 1e-6 : 1e-9;
    }

    /** Reconciler equality over doubles with a relative tolerance. */
    static boolean close(Double a, Double b, double tolerance) {
        if (a == null || b == null) {
            // A null equals only another null.
            return a == null && b == null;
        }
        // The tolerance is absolute for magnitudes up to 1 and relative above. Example at 1e-9:
        // 1e6 and 1e6 + 5e-4 are close (limit 1e-3), but 0.5 and 0.5000001 are not (limit 1e-9).
        double scale = Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
        return Math.abs(a - b) <= tolerance * scale;
    }

    /**
     * Equality of a source-rendered value and a target-rendered value of
     * the same kind, tolerant of representation: numeric kinds compare by
     * value, everything else by rendered text.
     */
    static boolean same(JsonNode expected, JsonNode actual, TypedValue.Kind kind) {
        boolean expectedNull = expected == null || expected.isNull();
        boolean actualNull = actual == null || actual.isNull();
        // A null on either side matches only a null on the other.
        if (expectedNull || actualNull) {
            return expectedNull && actualNull;
        }
        if (numericKind(kind)) {
            Double a = numeric(expected);
            Double b = numeric(actual);
            // When either side does not reduce to a number, numeric kinds fall through to the text
            // comparison.
            if (a != null && b != null) {
                return close(a, b, tolerance(kind));
            }
        }
        // Text comparison uses each node's own rendering, so an integer 1 and a double 1.0 differ
        // unless the numeric path above compared them.
        return expected.asText().equals(actual.asText());
    }
}
