/*
 * Checks a parsed JSON value against a subset of JSON Schema keywords and returns the first
 * problem as a path-qualified message, or null when the value passes. The value is expected to be
 * built from Map, List, String, BigDecimal, Boolean and null. problem starts the walk at the path
 * "arguments". check applies type, enum and const to every node, then the keywords for that kind
 * of value, and recurses through properties, additionalProperties and items with a growing path
 * such as "arguments.rows[2]". Keywords it does not handle are ignored, and it stops at the first
 * failure rather than collecting them all.
 */
package com.rennerio.scadaops.mcp;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A small JSON Schema guard for tool arguments. */
final class SchemaCheck {
    /**
     * Deepest nesting level accepted: depth starts at 0, so a value 33 levels below the root is
     * rejected before its schema is read.
     */
    private static final int MAX_DEPTH = 32;

    private SchemaCheck() {
    }

    static String problem(Object schema, Object value) {
        return check(schema, value, "arguments", 0);
    }

    /**
     * Walks one schema node against one value. A false schema rejects the value, and true, null or
     * any non-Map schema accepts it. Type, enum and const are checked first, then the checks for
     * the value's kind. For objects, required runs before any property is visited.
     */
    @SuppressWarnings("unchecked")
    private static String check(Object schema, Object value, String at, int depth) {
        if (depth > MAX_DEPTH) {
            return at + " is nested too deeply";
        }
        if (Boolean.FALSE.equals(schema)) {
            return at + " is not allowed";
        }
        if (!(schema instanceof Map<?, ?> rawSchema)) {
            // `true` and an absent node place no local restriction here.
            return null;
        }
        var typeProblem = type(rawSchema.get("type"), value, at);
        if (typeProblem != null) {
            return typeProblem;
        }
        // Enum and const compare with same, so a value of 1.0 matches an allowed 1 because numbers
        // are compared by value, not by scale.
        if (rawSchema.get("enum") instanceof List<?> allowed
                && allowed.stream().noneMatch(candidate -> same(candidate, value)))
            return at + " is not one of the allowed values";
        if (rawSchema.containsKey("const") && !same(rawSchema.get("const"), value))
            return at + " is not the required value";

        if (value instanceof Map<?, ?> rawObject) {
            Map<String, Object> object = (Map<String, Object>) rawObject;
            // A required name that is not a String is skipped, and a missing key is reported as a
            // child path, e.g. "arguments.port is required".
            if (rawSchema.get("required") instanceof List<?> required) {
                for (var field : required)
                    if (field instanceof String key && !object.containsKey(key))
                        return at + "." + key + " is required";
            }
            // A named property always uses its own schema. Other keys are rejected when
            // additionalProperties is false, and otherwise checked against it; absent or true
            // accepts anything. With properties {a} and additionalProperties false, {a:1, b:2}
            // yields "arguments.b is not a known argument". The first failure reported depends on
            // the object's entry order.
            Map<?, ?> properties = rawSchema.get("properties") instanceof Map<?, ?> map ? map : Map.of();
            Object additional = rawSchema.get("additionalProperties");
            for (var entry : object.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String childAt = at + "." + key;
                String problem = properties.containsKey(key)
                        ? check(properties.get(key), entry.getValue(), childAt, depth + 1)
                        : (Boolean.FALSE.equals(additional)
                        ? childAt + " is not a known argument"
                        : check(additional, entry.getValue(), childAt, depth + 1));
                if (problem != null)
                    return problem;
            }
            return null;
        }
        if (value instanceof List<?> items) {
            // Item limits are read through longValue, which drops any fractional part, so minItems
            // 2.9 acts as 2.
            if (rawSchema.get("minItems") instanceof BigDecimal minimum
                    && items.size() < minimum.longValue())
                return at + " needs at least " + minimum + " items";
            if (rawSchema.get("maxItems") instanceof BigDecimal maximum
                    && items.size() > maximum.longValue())
                return at + " has more than " + maximum + " items";
            Object itemSchema = rawSchema.get("items");
            if (itemSchema != null)
                for (int i = 0; i < items.size(); i++) {
                    // Each element is checked against the single items schema; an array-form items
                    // is not a Map and so accepts any element.
                    String problem = check(itemSchema, items.get(i), at + "[" + i + "]", depth + 1);
                    if (problem != null)
                        return problem;
                }
            return null;
        }
        if (value instanceof BigDecimal number) {
            if (rawSchema.get("minimum") instanceof BigDecimal minimum
                    && number.compareTo(minimum) < 0) {
                return at + " must be at least " + minimum.toPlainString();
            }
            if (rawSchema.get("maximum") instanceof BigDecimal maximum
                    && number.compareTo(maximum) > 0) {
                return at + " must be at most " + maximum.toPlainString();
            }
            // Only the numeric form of exclusiveMinimum and exclusiveMaximum is applied; a boolean
            // value fails the BigDecimal pattern and is ignored.
            if (rawSchema.get("exclusiveMinimum") instanceof BigDecimal minimum
                    && number.compareTo(minimum) <= 0) {
                return at + " must be above " + minimum.toPlainString();
            }
            if (rawSchema.get("exclusiveMaximum") instanceof BigDecimal maximum
                    && number.compareTo(maximum) >= 0) {
                return at + " must be below " + maximum.toPlainString();
            }
            return null;
        }
        if (value instanceof String text) {
            // Length is counted in code points, so a character outside the Basic Multilingual
            // Plane counts as 1 even though it takes two chars.
            int length = text.codePointCount(0, text.length());
            if (rawSchema.get("minLength") instanceof BigDecimal minimum
                    && length < minimum.longValue())
                return at + " must have at least " + minimum + " characters";
            if (rawSchema.get("maxLength") instanceof BigDecimal maximum
                    && length > maximum.longValue())
                return at + " must have at most " + maximum + " characters";
            return null;
        }
        return null;
    }

    /**
     * Returns null when type is absent or of another shape. A list passes if any String entry
     * matches, and non-String entries are skipped.
     */
    private static String type(Object declared, Object value, String at) {
        if (declared instanceof String type)
            return is(type, value) ? null : at + " must be " + type;
        if (declared instanceof List<?> alternatives) {
            for (var alternative : alternatives)
                if (alternative instanceof String type && is(type, value))
                    return null;
            return at + " must be one of " + alternatives;
        }
        return null;
    }

    private static boolean is(String type, Object value) {
        return switch (type) {
            case "object" -> value instanceof Map<?, ?>;
            case "array" -> value instanceof List<?>;
            case "string" -> value instanceof String;
            case "number" -> value instanceof BigDecimal;
            case "integer" -> value instanceof BigDecimal number && integral(number);
            case "boolean" -> value instanceof Boolean;
            case "null" -> value == null;
            // An unrecognised type name accepts every value.
            default -> true;
        };
    }

    /**
     * Integral means no fractional digits after trailing zeros are removed. 2.0 becomes 2 with
     * scale 0 and passes, 1E+2 has scale -2 and passes, and 2.5 keeps scale 1 and fails. Zero
     * passes at any scale.
     */
    private static boolean integral(BigDecimal number) {
        return number.signum() == 0 || number.stripTrailingZeros().scale() <= 0;
    }

    /**
     * Deep JSON equality used by enum and const. Numbers compare with compareTo, maps need the
     * same key set with equal values, lists need equal elements in order, and anything else falls
     * back to Objects.equals.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal left && b instanceof BigDecimal right)
            return left.compareTo(right) == 0;
        if (a instanceof Map<?, ?> leftMap && b instanceof Map<?, ?> rightMap) {
            if (leftMap.size() != rightMap.size())
                return false;
            for (var entry : leftMap.entrySet())
                if (!rightMap.containsKey(entry.getKey())
                        || !same(entry.getValue(), rightMap.get(entry.getKey())))
                    return false;
            return true;
        }
        if (a instanceof List<?> leftList && b instanceof List<?> rightList) {
            if (leftList.size() != rightList.size())
                return false;
            for (int i = 0; i < leftList.size(); i++)
                if (!same(leftList.get(i), rightList.get(i)))
                    return false;
            return true;
        }
        return Objects.equals(a, b);
    }
}
