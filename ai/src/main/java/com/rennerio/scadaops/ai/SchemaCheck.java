/*
 * Validates a parsed JSON value against a schema and returns the first mismatch as a path-prefixed
 * message, or null. check() walks the schema recursively: type, enum and const apply to every
 * value, and anyOf and oneOf rerun the whole check for each option. After that, the value's own
 * kind selects the object, array, string or number keywords. Values are expected as Map, List,
 * String, BigDecimal, Boolean or null, and paths grow from "$" by ".name" and "[index]", as in
 * "$.items[2].id".
 */
package com.rennerio.scadaops.ai;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A validator for the subset of JSON Schema keywords that output schemas are written in:
 * type, enum, const, anyOf, oneOf, properties, required, additionalProperties, items,
 * minItems/maxItems, minLength/maxLength and minimum/maximum. Unknown keywords are ignored.
 */
final class SchemaCheck {

    private SchemaCheck() {
    }

    /** Why {@code schema} does not declare a schema, or null when it does. */
    static String schemaProblem(Object schema) {
        // Only a Map or a Boolean passes, so true and false are both accepted as schemas.
        if (!(schema instanceof Map) && !(schema instanceof Boolean)) {
            return "must be a JSON object";
        }
        return null;
    }

    /** The first contradiction between {@code value} and {@code schema}, or null. */
    static String check(Object value, Object schema) {
        return check(value, schema, "$", 0);
    }

    private static String check(Object value, Object schema, String path, int depth) {
        // Beyond 64 levels of nesting the check stops and reports nothing for that branch.
        if (depth > 64) {
            return null;
        }
        // A false schema rejects every value, while true, null or any other non-Map schema accepts
        // every value.
        if (Boolean.FALSE.equals(schema)) {
            return path + " is not allowed";
        }
        if (!(schema instanceof Map<?, ?> s)) {
            return null;
        }
        String problem = type(value, s.get("type"), path);
        if (problem != null) {
            return problem;
        }
        // Numbers in enum and const compare by value through same(), so 1 and 1.0 are equal.
        if (s.get("enum") instanceof List<?> options
                && options.stream().noneMatch(o -> same(o, value))) {
            return path + " is not one of the allowed values";
        }
        if (s.containsKey("const") && !same(s.get("const"), value)) {
            return path + " is not the required constant";
        }
        problem = alternatives(value, s, path, depth);
        if (problem != null) {
            return problem;
        }
        // Only one of these branches runs, picked by the value's Java type; Boolean and null have
        // no further keywords.
        if (value instanceof Map<?, ?> object) {
            return object(object, s, path, depth);
        }
        if (value instanceof List<?> array) {
            return array(array, s, path, depth);
        }
        if (value instanceof String text) {
            return string(text, s, path);
        }
        if (value instanceof BigDecimal number) {
            return number(number, s, path);
        }
        return null;
    }

    private static String alternatives(Object value, Map<?, ?> s, String path, int depth) {
        if (s.get("anyOf") instanceof List<?> any) {
            boolean matched = false;
            // Every option is evaluated even after one matches, because |= does not short-circuit;
            // the failing options' messages are dropped.
            for (Object option : any) {
                matched |= check(value, option, path, depth + 1) == null;
            }
            if (!matched) {
                return path + " matches none of anyOf";
            }
        }
        if (s.get("oneOf") instanceof List<?> one) {
            int matched = 0;
            for (Object option : one) {
                if (check(value, option, path, depth + 1) == null) {
                    matched++;
                }
            }
            // Zero matches and two or more matches both fail, for example a value that is valid
            // under both of two options.
            if (matched != 1) {
                return path + " does not match exactly one of oneOf";
            }
        }
        return null;
    }

    private static String type(Object value, Object type, String path) {
        if (type == null) {
            return null;
        }
        // A single type name is treated as a one-element list; the value passes if any listed name
        // fits, and non-String entries never fit.
        List<?> types = type instanceof List<?> l ? l : List.of(type);
        for (Object t : types) {
            if (t instanceof String name && is(value, name)) {
                return null;
            }
        }
        return path + " is not of type " + types;
    }

    private static boolean is(Object value, String type) {
        return switch (type) {
            case "object" -> value instanceof Map;
            case "array" -> value instanceof List;
            case "string" -> value instanceof String;
            case "boolean" -> value instanceof Boolean;
            case "null" -> value == null;
            case "number" -> value instanceof BigDecimal;
            // A number is an integer when no fraction remains after trailing zeros are removed:
            // 2.0 becomes 2 with scale 0, and 1E+2 has scale -2, so both pass, while 1.5 keeps
            // scale 1; zero is accepted directly.
            case "integer" -> value instanceof BigDecimal d
                    && (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0);
            default -> false;
        };
    }

    private static String object(Map<?, ?> object, Map<?, ?> s, String path, int depth) {
        Map<?, ?> properties = s.get("properties") instanceof Map<?, ?> p ? p : Map.of();
        // Required names are checked before any property value, so a missing key is reported
        // first.
        if (s.get("required") instanceof List<?> required) {
            for (Object name : required) {
                if (!object.containsKey(name)) {
                    return path + "." + name + " is required";
                }
            }
        }
        Object additional = s.get("additionalProperties");
        for (Map.Entry<?, ?> e : object.entrySet()) {
            String child = path + "." + e.getKey();
            Object schema = properties.get(e.getKey());
            // A key with no properties entry is checked against additionalProperties: false
            // rejects it, and an absent keyword is null, which accepts any value.
            if (schema == null) {
                if (Boolean.FALSE.equals(additional)) {
                    return child + " is not allowed";
                }
                schema = additional;
            }
            String problem = check(e.getValue(), schema, child, depth + 1);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }

    private static String array(List<?> array, Map<?, ?> s, String path, int depth) {
        // Limits are compared through longValue() of a BigDecimal keyword, and a keyword of any
        // other type is ignored.
        if (s.get("minItems") instanceof BigDecimal min && array.size() < min.longValue()) {
            return path + " has fewer than " + min + " items";
        }
        if (s.get("maxItems") instanceof BigDecimal max && array.size() > max.longValue()) {
            return path + " has more than " + max + " items";
        }
        Object items = s.get("items");
        // Without items no element is checked; with it, elements are checked in order and the
        // first failure wins.
        if (items == null) {
            return null;
        }
        for (int i = 0; i < array.size(); i++) {
            String problem = check(array.get(i), items, path + "[" + i + "]", depth + 1);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }

    private static String string(String s, Map<?, ?> schema, String path) {
        // Length counts code points, so a character outside the Basic Multilingual Plane counts
        // once even though it takes two chars.
        int length = s.codePointCount(0, s.length());
        if (schema.get("minLength") instanceof BigDecimal min && length < min.longValue()) {
            return path + " is shorter than " + min;
        }
        if (schema.get("maxLength") instanceof BigDecimal max && length > max.longValue()) {
            return path + " is longer than " + max;
        }
        return null;
    }

    private static String number(BigDecimal n, Map<?, ?> s, String path) {
        // Bounds are inclusive: a value equal to minimum or maximum passes.
        if (s.get("minimum") instanceof BigDecimal min && n.compareTo(min) < 0) {
            return path + " is below " + min;
        }
        if (s.get("maximum") instanceof BigDecimal max && n.compareTo(max) > 0) {
            return path + " is above " + max;
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        // compareTo ignores scale, so 1.0 and 1.00 count as the same here, where BigDecimal.equals
        // would not.
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
            return x.compareTo(y) == 0;
        }
        return Objects.equals(a, b);
    }
}
