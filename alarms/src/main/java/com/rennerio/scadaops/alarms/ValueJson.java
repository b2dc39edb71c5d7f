/*
 * Converts typed values to tagged JSON objects of the form {"type":KIND,"value":...} and back, and
 * does the same for maps of named values. The writer recurses through arrays and structs, and the
 * reader mirrors it through readNode. Struct fields and map keys are written in sorted order, so
 * equal inputs give identical text. The reader turns parse errors into Json.invalid.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// [TypedValue] to and from JSON, each value tagged with its kind so that, for example, an
/// explicit NULL and a MISSING sample stay apart.
///
/// 64-bit integers, durations and decimals travel as strings. Non-finite floating-point (which
/// strict JSON cannot represent) travels as its name in a string.
final class ValueJson {

    private ValueJson() {}

    static String write(TypedValue value) {
        var out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(TypedValue value, StringBuilder out) {
        // The kind goes first, so the reader can choose how to read "value"; MISSING and NULL both
        // write a null value and differ only by this tag.
        out.append("{\"type\":\"").append(value.type().name()).append("\",\"value\":");
        var data = value.data();
        switch (value.type()) {
            case MISSING, NULL -> out.append("null");
            case BOOLEAN -> out.append(data);
            // Small integers are written as bare JSON numbers; readNode expects them back as exact
            // whole numbers.
            case INT8, UINT8, INT16, UINT16, INT32, UINT32 -> out.append(data);
            case STRING, ENUM, BYTES -> out.append(Json.quote((String) data));
            case INT64, UINT64, DURATION -> out.append('"').append(data).append('"');
            case DECIMAL -> out.append('"').append(((BigDecimal) data).toPlainString()).append('"');
            // A timestamp is written through its string form, and readNode reads it back with
            // Instant.parse.
            case TIMESTAMP -> out.append('"').append(data).append('"');
            case FLOAT32, FLOAT64 -> {
                var v = ((Number) data).doubleValue();
                if (Double.isFinite(v)) {
                    // The original float or double is appended rather than the widened double, so
                    // 0.1f is written as 0.1 and not 0.10000000149011612.
                    out.append(data);
                } else {
                    // Non-finite values are quoted by their double string form, "NaN", "Infinity"
                    // or "-Infinity", exactly the names number() accepts.
                    out.append('"').append(v).append('"');
                }
            }
            case ARRAY -> {
                out.append('[');
                var first = true;
                for (var element : (List<?>) data) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write((TypedValue) element, out);
                }
                out.append(']');
            }
            case STRUCT -> {
                out.append('{');
                var first = true;
                // Copying into a TreeMap sorts the field names, so a struct's output does not
                // depend on its map's iteration order.
                for (var field : new TreeMap<>((Map<String, ?>) data).entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    out.append(Json.quote(field.getKey())).append(':');
                    write((TypedValue) field.getValue(), out);
                }
                out.append('}');
            }
        }
        out.append('}');
    }

    static TypedValue read(String json) {
        return readNode(Json.parse(json));
    }

    static String writeMap(Map<String, TypedValue> values) {
        var out = new StringBuilder("{");
        var first = true;
        // Keys are sorted here as well, so the same map always gives the same JSON.
        for (var entry : new TreeMap<>(values).entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append(Json.quote(entry.getKey())).append(':');
            write(entry.getValue(), out);
        }
        return out.append('}').toString();
    }

    static Map<String, TypedValue> readMap(String json) {
        // A null string gives an empty map instead of a parse failure.
        return json == null ? Map.of() : readMapNode(Json.parse(json));
    }

    static Map<String, TypedValue> readMapNode(Object node) {
        if (node == null) {
            return Map.of();
        }
        if (!(node instanceof Map<?, ?> map)) {
            throw Json.invalid("Typed value map expected");
        }
        var values = new TreeMap<String, TypedValue>();
        for (var entry : map.entrySet()) {
            values.put((String) entry.getKey(), readNode(entry.getValue()));
        }
        return values;
    }

    static TypedValue readNode(Object node) {
        if (!(node instanceof Map<?, ?> map)) {
            throw Json.invalid("Typed value object expected");
        }
        TypedValue.Kind kind;
        try {
            // A missing type gives a null name and a non-string type fails its cast; both throw
            // RuntimeExceptions, which are reported as an unknown kind.
            kind = TypedValue.Kind.valueOf((String) map.get("type"));
        } catch (RuntimeException failure) {
            throw Json.invalid("Unknown typed value kind");
        }
        var raw = map.get("value");
        try {
            return switch (kind) {
                // Any value stored for MISSING or NULL is ignored.
                case MISSING -> new TypedValue(kind, null);
                case NULL -> new TypedValue(kind, null);
                case BOOLEAN -> new TypedValue(kind, (Boolean) raw);
                case INT8, UINT8, INT16, UINT16, INT32, UINT32 ->
                        new TypedValue(kind, ((BigDecimal) raw).toBigIntegerExact());
                case INT64, UINT64, DURATION -> new TypedValue(kind, new BigInteger((String) raw));
                case DECIMAL -> {
                    var decimal = new BigDecimal((String) raw);
                    // The precision is at least the scale and never below 1, e.g. "0.05" gives
                    // precision 2 and scale 2, "0" gives 1 and 0, and "123.4" gives 4 and 1.
                    yield new TypedValue(kind, decimal,
                            Math.max(1, Math.max(decimal.precision(), decimal.scale())), decimal.scale());
                }
                // A FLOAT32 is read as a double and then narrowed to float.
                case FLOAT32 -> new TypedValue(kind, (float) number(raw));
                case FLOAT64 -> new TypedValue(kind, number(raw));
                case STRING, ENUM, BYTES -> new TypedValue(kind, (String) raw);
                case TIMESTAMP -> new TypedValue(kind, Instant.parse((String) raw));
                case ARRAY -> {
                    var items = new ArrayList<TypedValue>();
                    for (var element : (List<?>) raw) {
                        items.add(readNode(element));
                    }
                    yield new TypedValue(kind, items);
                }
                case STRUCT -> {
                    var fields = new TreeMap<String, TypedValue>();
                    for (var field : ((Map<?, ?>) raw).entrySet()) {
                        fields.put((String) field.getKey(), readNode(field.getValue()));
                    }
                    yield new TypedValue(kind, fields);
                }
            };
        } catch (ClassCastException | ArithmeticException | IllegalArgumentException
                | DateTimeParseException failure) {
            // Bad casts, fractional integers and unparsable numbers or timestamps all end up as
            // this one error; failures inside nested elements throw their own invalid error.
            throw Json.invalid("Invalid typed value");
        }
    }

    private static double number(Object raw) {
        if (raw instanceof BigDecimal number) {
            return number.doubleValue();
        }
        // A number that is neither a parsed number nor one of the three non-finite names fails its
        // cast or is rejected as an invalid float.
        return switch ((String) raw) {
            case "NaN" -> Double.NaN;
            case "Infinity" -> Double.POSITIVE_INFINITY;
            case "-Infinity" -> Double.NEGATIVE_INFINITY;
            default -> throw Json.invalid("Invalid float");
        };
    }
}
