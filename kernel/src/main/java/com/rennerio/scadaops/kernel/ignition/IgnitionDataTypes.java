/*
 * Converts Ignition data type names to SCADAOps DataType pairs, and raw JSON values into the
 * tagged {type, value} objects written on the wire. map resolves a name, put writes the pair onto
 * a tag body, and value dispatches to array, document or scalar by the resolved type; scalar then
 * picks a converter for each type. A conversion that cannot be made returns null instead of
 * throwing, so callers must test the result, while a missing or null input becomes an explicit
 * NULL object. parameterKind narrows a type name to one of five parameter kinds.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ignition value types at the shared domain's edge.
 *
 * <ul>
 *   <li>the integer and float types and their aliases become
 *       INT8/INT16/INT32/INT64 and FLOAT32/FLOAT64;</li>
 *   <li>DateTime becomes a TIMESTAMP written as an ISO-8601 instant;</li>
 *   <li>ByteArray becomes BYTES;</li>
 *   <li>{@code &lt;Type&gt;Array} becomes an ARRAY whose element
 *       type is {@code &lt;Type&gt;};</li>
 *   <li>Document becomes STRUCT.</li>
 * </ul>
 *
 * <p>Values are written in a tagged form. Integers are accepted as
 * numbers or as text; INT64 values are written as strings, since a
 * 64-bit counter is beyond double precision.
 */
final class IgnitionDataTypes {

    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    /** Most elements an array value may have. */
    static final int MAX_ARRAY = 10_000;

    /**
     * A SCADAOps type; elementType is set only for ARRAY and names the scalar type of its items.
     */
    record DataType(String dataType, String elementType) {

        /**
         * Only a scalar integer or float type counts; ARRAY and STRUCT are never numeric.
         */
        boolean numeric() {
            return elementType == null && NUMERIC.contains(dataType);
        }

        boolean integer() {
            return elementType == null && INTEGERS.containsKey(dataType);
        }

        boolean composite() {
            return elementType != null || dataType.equals("STRUCT");
        }
    }

    /**
     * Lower-cased Ignition names and aliases to scalar types; map also looks up here the stem
     * before an "array" suffix.
     */
    private static final Map<String, String> SCALARS = Map.ofEntries(
            Map.entry("int1", "INT8"),
            Map.entry("byte", "INT8"),
            Map.entry("int2", "INT16"),
            Map.entry("short", "INT16"),
            Map.entry("int4", "INT32"),
            Map.entry("integer", "INT32"),
            Map.entry("int8", "INT64"),
            Map.entry("long", "INT64"),
            Map.entry("float4", "FLOAT32"),
            Map.entry("float", "FLOAT32"),
            Map.entry("float8", "FLOAT64"),
            Map.entry("double", "FLOAT64"),
            Map.entry("boolean", "BOOLEAN"),
            Map.entry("string", "STRING"),
            Map.entry("text", "STRING"),
            Map.entry("datetime", "TIMESTAMP"),
            Map.entry("bytearray", "BYTES"));

    private static final Set<String> NUMERIC = Set.of("INT8", "INT16", "INT32", "INT64", "FLOAT32", "FLOAT64");

    /**
     * Width in bits of each integer type, used by integer() as a signed range bound.
     */
    private static final Map<String, Integer> INTEGERS = Map.of(
            "INT8", 8, "INT16", 16, "INT32", 32, "INT64", 64);

    private IgnitionDataTypes() {
    }

    static DataType map(String ignition) {
        if (ignition == null) {
            return new DataType("INT32", null);
        }
        final String name = ignition.trim().toLowerCase(Locale.ROOT);
        if (name.equals("document")) {
            return new DataType("STRUCT", null);
        }
        final String scalar = SCALARS.get(name);
        if (scalar != null) {
            return new DataType(scalar, null);
        }
        // Example: Int4Array lower-cases to int4array, the stem int4 gives INT32, so ARRAY of
        // INT32. ByteArray itself was matched above as BYTES, and a bytearray stem is refused, so
        // arrays of byte arrays map to null.
        if (name.endsWith("array")) {
            final String element = SCALARS.get(name.substring(0, name.length() - "array".length()));
            if (element != null && !element.equals("BYTES")) {
                return new DataType("ARRAY", element);
            }
        }
        // Unknown names yield null, so callers must handle an unmapped type.
        return null;
    }

    static void put(ObjectNode body, DataType type) {
        body.put("dataType", type.dataType());
        if (type.elementType() != null) {
            body.put("elementType", type.elementType());
        }
    }

    /** The tagged value for a member, or null if it cannot be converted. */
    static ObjectNode value(DataType type, JsonNode value) {
        // A missing node and JSON null both become the NULL tagged value, whatever the type.
        if (value == null || value.isMissingNode() || value.isNull()) {
            return nullValue();
        }
        if (type.elementType() != null) {
            return array(type.elementType(), value);
        }
        if (type.dataType().equals("STRUCT")) {
            return document(value);
        }
        return scalar(type.dataType(), value);
    }

    /** An explicit NULL value. */
    static ObjectNode nullValue() {
        final ObjectNode node = WireJson.object();
        node.put("type", "NULL");
        return node;
    }

    private static ObjectNode array(String element, JsonNode value) {
        // An array may arrive as JSON text; text that does not parse, a non-array, or more than
        // MAX_ARRAY items gives null.
        final JsonNode items = value.isTextual() ? parse(value.textValue()) : value;
        if (items == null || !items.isArray() || items.size() > MAX_ARRAY) {
            return null;
        }
        final ArrayNode out = F.arrayNode();
        for (JsonNode item : items) {
            // Null items become NULL entries; a single item that fails to convert rejects the
            // whole array.
            final ObjectNode typed = item.isNull() ? nullValue() : scalar(element, item);
            if (typed == null) {
                return null;
            }
            out.add(typed);
        }
        return typed("ARRAY", out);
    }

    static ObjectNode document(JsonNode value) {
        // As with arrays, a document may be given as JSON text; only an object is accepted at the
        // top level.
        final JsonNode doc = value.isTextual() ? parse(value.textValue()) : value;
        if (doc == null || !doc.isObject()) {
            return null;
        }
        return json(doc);
    }

    /**
     * Converts any JSON tree recursively: objects to STRUCT, arrays to ARRAY, integers to INT64
     * written as strings, other numbers to FLOAT64, and anything else, such as null, to NULL. For
     * example 12 becomes {type INT64, value "12"}.
     */
    private static ObjectNode json(JsonNode node) {
        if (node.isObject()) {
            final ObjectNode fields = F.objectNode();
            node.properties().forEach(e -> fields.set(e.getKey(), json(e.getValue())));
            return typed("STRUCT", fields);
        }
        if (node.isArray()) {
            final ArrayNode items = F.arrayNode();
            node.forEach(item -> items.add(json(item)));
            return typed("ARRAY", items);
        }
        if (node.isBoolean()) {
            return typed("BOOLEAN", node);
        }
        if (node.isIntegralNumber()) {
            return typed("INT64", F.textNode(node.bigIntegerValue().toString()));
        }
        if (node.isNumber()) {
            return typed("FLOAT64", F.numberNode(node.doubleValue()));
        }
        if (node.isTextual()) {
            return typed("STRING", node);
        }
        return nullValue();
    }

    /**
     * Parse failures from the converters, such as 1.5 for an integer or a malformed instant, are
     * caught here and become null.
     */
    private static ObjectNode scalar(String type, JsonNode value) {
        try {
            return switch (type) {
                case "BOOLEAN" -> bool(value);
                // Any value node is taken as its text, so 5 becomes "5"; objects and arrays are
                // refused.
                case "STRING" -> value.isValueNode() ? typed(type, F.textNode(value.asText())) : null;
                case "TIMESTAMP" -> timestamp(value);
                case "BYTES" -> bytes(value);
                case "FLOAT32", "FLOAT64" -> floating(type, value);
                default -> integer(type, value);
            };
        } catch (ArithmeticException | NumberFormatException | DateTimeParseException ex) {
            return null;
        }
    }

    private static ObjectNode bool(JsonNode value) {
        if (value.isBoolean()) {
            return typed("BOOLEAN", value);
        }
        // A number counts as true when nonzero; text must read true or false, in any case, after
        // trimming.
        if (value.isNumber()) {
            return typed("BOOLEAN", F.booleanNode(value.doubleValue() != 0));
        }
        final String text = value.asText("").trim().toLowerCase(Locale.ROOT);
        if (!text.equals("true") && !text.equals("false")) {
            return null;
        }
        return typed("BOOLEAN", F.booleanNode(text.equals("true")));
    }

    private static ObjectNode integer(String type, JsonNode value) {
        // Text is read through BigDecimal, so 1e3 or 42.0 pass, while 1.5 throws
        // ArithmeticException in toBigIntegerExact.
        final BigInteger number = new BigDecimal(value.asText().trim()).toBigIntegerExact();
        final int bits = INTEGERS.get(type);
        // Signed range check: for INT8, 127 has bitLength 7 and passes, 128 has bitLength 8 and is
        // refused, and -128 has bitLength 7 and passes.
        if (number.bitLength() >= bits) {
            return null;
        }
        if (type.equals("INT64")) {
            return typed(type, F.textNode(number.toString()));
        }
        return typed(type, F.numberNode(number.longValue()));
    }

    private static ObjectNode floating(String type, JsonNode value) {
        final String text = value.asText().trim();
        // The non-finite spellings are kept as text, since JSON numbers cannot hold them.
        if (text.equals("NaN") || text.equals("Infinity") || text.equals("-Infinity")) {
            return typed(type, F.textNode(text));
        }
        final double number = Double.parseDouble(text);
        // A double beyond float range, such as 1e40, becomes infinite when narrowed and is refused
        // for FLOAT32.
        if (type.equals("FLOAT32") && Float.isInfinite((float) number)) {
            return null;
        }
        return typed(type, F.numberNode(number));
    }

    private static ObjectNode timestamp(JsonNode value) {
        // A number is read as epoch milliseconds and text must be an ISO-8601 instant; either way
        // the result is rewritten in Instant's own text form.
        final Instant instant = value.isNumber()
                ? Instant.ofEpochMilli(value.longValue())
                : Instant.parse(value.asText().trim());
        return typed("TIMESTAMP", F.textNode(instant.toString()));
    }

    private static ObjectNode bytes(JsonNode value) {
        if (value.isTextual()) {
            // Strict: text that is not valid Base64 is refused, not kept.
            try {
                Base64.getDecoder().decode(value.textValue());
            } catch (IllegalArgumentException ex) {
                return null;
            }
            // Once it decodes, the text is kept exactly as given.
            return typed("BYTES", value);
        }
        if (!value.isArray()) {
            return null;
        }
        // An array is taken as byte values from -128 to 255, and a non-numeric item reads as
        // Integer.MIN_VALUE and fails the range. Example: 200 is stored as the byte -56 and
        // re-encoded as Base64.
        final byte[] bytes = new byte[value.size()];
        for (int n = 0; n < bytes.length; n++) {
            final int b = value.get(n).asInt(Integer.MIN_VALUE);
            if (b < -128 || b > 255) {
                return null;
            }
            bytes[n] = (byte) b;
        }
        return typed("BYTES", F.textNode(Base64.getEncoder().encodeToString(bytes)));
    }

    private static ObjectNode typed(String type, JsonNode value) {
        final ObjectNode node = WireJson.object();
        node.put("type", type);
        node.set("value", value);
        return node;
    }

    /**
     * Invalid JSON yields null instead of an exception.
     */
    private static JsonNode parse(String text) {
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Parameter kind for a UDT parameter: one of five scalar kinds. */
    static String parameterKind(String ignition) {
        // A missing type is treated as String; unknown and array types fall back to STRING,
        // smaller integers widen to INT32, and both float widths become FLOAT64.
        final DataType type = map(ignition == null ? "String" : ignition);
        if (type == null || type.elementType() != null) {
            return "STRING";
        }
        return switch (type.dataType()) {
            case "BOOLEAN" -> "BOOLEAN";
            case "INT8", "INT16", "INT32" -> "INT32";
            case "INT64" -> "INT64";
            case "FLOAT32", "FLOAT64" -> "FLOAT64";
            default -> "STRING";
        };
    }
}
