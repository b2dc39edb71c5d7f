/*
 * Turns one JSON value, quality and timestamp map from an I3X source into a Reading of a typed
 * value, a Quality and a source time, and maps JSON Schema types onto value kinds. reading() maps
 * the quality label first, then resolves the addressed member with I3xAddress and passes it to
 * convert(). convert() dispatches by the requested kind to private converters, which throw
 * IllegalArgumentException on input they cannot represent. reading() turns those exceptions into
 * BAD_TYPE_MISMATCH readings, so a bad element yields a Reading rather than an exception.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** JSON-shaped I3X VQT elements decoded into typed values. */
final class I3xValues {
    private I3xValues() {}

    /**
     * As built here the value is never null, since every failure carries a MISSING value;
     * sourceTime is null when the timestamp is absent or unparsable.
     */
    record Reading(TypedValue value, Quality quality, Instant sourceTime) {}

    static Reading reading(Map<?, ?> vqt, I3xAddress address, TypedValue.Kind kind) {
        // A non-string quality counts as absent, giving status "i3x:none" and code UNCERTAIN; a
        // present label is kept in the status, clipped to 64 characters.
        String raw = vqt.get("quality") instanceof String s ? s : null;
        String status = "i3x:" + (raw == null ? "none" : clip(raw, 64));
        Instant time = time(vqt.get("timestamp"));
        QualityCode code = quality(raw);
        // Bad quality returns before the value is read, so a bad element with a malformed value
        // never becomes a type mismatch.
        if (code.severity() == Quality.Severity.BAD) {
            return new Reading(missing(), Quality.of(code, null, status), time);
        }

        Object value = vqt.get("value");
        // A JSON null skips path resolution and becomes the I3xAddress.NULL marker, so it converts
        // to a NULL value whatever the address points at.
        Optional<Object> node = value == null ? Optional.of(I3xAddress.NULL) : address.resolve(value);
        if (node.isEmpty()) {
            return mismatch("The value has no member path " + address.pointer(), status, time);
        }
        // Malformed Base64 and number text also surface as IllegalArgumentException, so they too
        // become BAD_TYPE_MISMATCH while keeping the source label in the status.
        try {
            return new Reading(convert(node.get(), kind), Quality.of(code, null, status), time);
        } catch (IllegalArgumentException e) {
            return mismatch("The I3X value cannot be represented as " + kind, status, time);
        }
    }

    /**
     * Labels match exactly and case-sensitively, so "good" falls to the default and reads as
     * UNCERTAIN, as does a missing label.
     */
    static QualityCode quality(String quality) {
        if (quality == null) return QualityCode.UNCERTAIN;
        return switch (quality) {
            case "Good" -> QualityCode.GOOD;
            case "Bad" -> QualityCode.BAD;
            case "Uncertain" -> QualityCode.UNCERTAIN;
            case "GoodNoData" -> QualityCode.BAD_WAITING_FOR_INITIAL_DATA;
            // Unknown quality labels are treated as uncertain.
            default -> QualityCode.UNCERTAIN;
        };
    }

    /**
     * Builds a failure with no element behind it: no status, no source time, and the diagnostic is
     * clipped to 1024 characters.
     */
    static Reading failed(QualityCode code, String diagnostic) {
        return new Reading(missing(), Quality.of(code, clip(diagnostic, 1024), null), null);
    }

    private static Reading mismatch(String diagnostic, String status, Instant time) {
        return new Reading(missing(), Quality.of(QualityCode.BAD_TYPE_MISMATCH, diagnostic, status), time);
    }

    private static TypedValue missing() {
        return new TypedValue(TypedValue.Kind.MISSING, null);
    }

    /**
     * Only text that Instant.parse accepts yields an instant; numbers, other objects and
     * unparsable text give null instead of an exception.
     */
    static Instant time(Object value) {
        if (value instanceof String text) {
            try { return Instant.parse(text); } catch (DateTimeException ignored) {}
        }
        return null;
    }

    /**
     * Null input wins over the requested kind, so a null for a BOOLEAN tag becomes NULL rather
     * than an error; every kind not named here goes through number().
     */
    static TypedValue convert(Object json, TypedValue.Kind kind) {
        if (json == I3xAddress.NULL || json == null) return new TypedValue(TypedValue.Kind.NULL, null);
        return switch (kind) {
            case MISSING, NULL -> new TypedValue(TypedValue.Kind.NULL, null);
            case BOOLEAN -> bool(json);
            // Non-string JSON such as a number or object is rendered back to JSON text instead of
            // being rejected.
            case STRING -> new TypedValue(kind, json instanceof String s ? s : Json.render(json));
            case ENUM -> new TypedValue(kind, text(json, kind));
            case BYTES -> bytes(text(json, kind));
            case TIMESTAMP -> timestamp(json);
            case ARRAY, STRUCT -> throw new IllegalArgumentException(kind + " is not supported");
            default -> number(json, kind);
        };
    }

    /**
     * Numbers count only when equal to 0 or 1 by value, so 1.0 is true and 2 is rejected; strings
     * match true or false ignoring case and surrounding whitespace.
     */
    private static TypedValue bool(Object json) {
        if (json instanceof Boolean b) return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        if (json instanceof BigDecimal d && (d.signum() == 0 || d.compareTo(BigDecimal.ONE) == 0)) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, d.signum() != 0);
        }
        if (json instanceof String s) {
            String lower = s.strip().toLowerCase(Locale.ROOT);
            if (lower.equals("true")) return new TypedValue(TypedValue.Kind.BOOLEAN, true);
            if (lower.equals("false")) return new TypedValue(TypedValue.Kind.BOOLEAN, false);
        }
        throw new IllegalArgumentException("Not a boolean");
    }

    private static String text(Object json, TypedValue.Kind kind) {
        if (json instanceof String s) return s;
        throw new IllegalArgumentException("Not text for " + kind);
    }

    /**
     * Decoding rejects invalid Base64 with IllegalArgumentException, and re-encoding stores the
     * bytes in the encoder's padded form.
     */
    private static TypedValue bytes(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        return new TypedValue(TypedValue.Kind.BYTES, Base64.getEncoder().encodeToString(bytes));
    }

    private static TypedValue timestamp(Object json) {
        // Numbers are epoch milliseconds and must be whole and fit in a long: 1000 is one second
        // after the epoch, while 1.5 fails longValueExact.
        if (json instanceof BigDecimal d) {
            try {
                return new TypedValue(TypedValue.Kind.TIMESTAMP, Instant.ofEpochMilli(d.longValueExact()));
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("Not a timestamp");
            }
        }
        Instant time = time(json);
        if (time == null) throw new IllegalArgumentException("Not a timestamp");
        return new TypedValue(TypedValue.Kind.TIMESTAMP, time);
    }

    /**
     * Float kinds may round, but every other non-decimal kind goes through toBigIntegerExact:
     * "42.0" gives 42, while "42.5" throws and is reported as not exact.
     */
    private static TypedValue number(Object json, TypedValue.Kind kind) {
        BigDecimal number = decimal(json);
        try {
            return switch (kind) {
                case FLOAT32 -> new TypedValue(kind, number.floatValue());
                case FLOAT64 -> new TypedValue(kind, number.doubleValue());
                case DECIMAL -> decimalValue(number);
                default -> new TypedValue(kind, number.toBigIntegerExact());
            };
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not an exact " + kind);
        }
    }

    private static BigDecimal decimal(Object json) {
        if (json instanceof BigDecimal d) return d;
        // Booleans become 1 and 0, so numeric tags accept JSON true and false.
        if (json instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        if (json instanceof String s) {
            try { return new BigDecimal(s.strip()); } catch (NumberFormatException ignored) {}
        }
        throw new IllegalArgumentException("Not a number");
    }

    private static TypedValue decimalValue(BigDecimal number) {
        // A negative scale is expanded first: 1E+3 becomes 1000, with precision 4 and scale 0.
        // Precision is raised to the scale so pure fractions fit, e.g. 0.001 reports precision 3
        // instead of 1.
        BigDecimal d = number.scale() < 0 ? number.setScale(0) : number;
        int precision = Math.max(d.precision(), d.scale());
        if (precision > 38) throw new IllegalArgumentException("Decimal too long");
        return new TypedValue(TypedValue.Kind.DECIMAL, d, Math.max(1, precision), d.scale());
    }

    /**
     * A missing type and every non-numeric, non-boolean type, objects and arrays included, become
     * STRING; integers always map to INT64 and numbers to FLOAT64.
     */
    static TypedValue.Kind kind(Map<?, ?> schema) {
        String type = type(schema);
        if (type == null) return TypedValue.Kind.STRING;
        return switch (type) {
            case "boolean" -> TypedValue.Kind.BOOLEAN;
            case "integer" -> TypedValue.Kind.INT64;
            case "number" -> TypedValue.Kind.FLOAT64;
            default -> TypedValue.Kind.STRING;
        };
    }

    static boolean scalar(Map<?, ?> schema) {
        String type = type(schema);
        return type != null && List.of("boolean", "integer", "number", "string").contains(type);
    }

    /**
     * In a type list the first non-"null" entry wins, so ["null","integer"] gives "integer";
     * without a type, properties or allOf mark an object.
     */
    static String type(Map<?, ?> schema) {
        if (schema == null) return null;
        Object type = schema.get("type");
        if (type instanceof String s) return s;
        if (type instanceof List<?> list) {
            for (Object item : list) if (item instanceof String s && !s.equals("null")) return s;
        }
        if (schema.get("properties") instanceof Map<?, ?> || schema.get("allOf") instanceof List<?>) return "object";
        return null;
    }

    /**
     * Drops control characters and every surrogate, so characters outside the Basic Multilingual
     * Plane vanish whole, and stops at max kept characters: clip("a\nb", 2) gives "ab".
     */
    static String clip(String text, int max) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length() && out.length() < max; i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) && !Character.isSurrogate(c)) out.append(c);
        }
        return out.toString();
    }
}
