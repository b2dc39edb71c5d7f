/*
 * Turns hand-written JSON into the TypedValue envelopes the platform stores, steered by the typed
 * envelope currently stored in its place. `of` sends arrays to `array`, which gives every element
 * the one scalar kind read from the current array. Documents go to `convert`, which walks the
 * plain JSON and the current envelope side by side, recursing through `list` and `object`. At each
 * value it first tries the hinted scalar kind through `scalar`, then falls back to the JSON shape
 * and finally to inference. Every rejection surfaces as an INVALID_CONFIGURATION Failure.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts plain JSON written by hand into the typed {@link TypedValue}
 * envelopes the platform stores.
 *
 * <p>Plain values are converted in two steps: first against the type of the
 * value being replaced, when there is one, then by inference.
 */
final class PlainValues {

    private PlainValues() {
    }

    /** True when {@code kind} is a composite the plain shape can be converted into. */
    static boolean composite(TypedValue.Kind kind) {
        // ARRAY and STRUCT are handled by structure rather than by a single parse, which is why
        // `convert` never tries to fit them as a scalar.
        return kind == TypedValue.Kind.ARRAY || kind == TypedValue.Kind.STRUCT;
    }

    /**
     * Converts {@code plain} to the kind's typed form, using {@code current} - the
     * value being replaced, when there is one - to recover what the author omitted.
     */
    static TypedValue of(TypedValue.Kind kind, JsonNode plain, JsonNode current) {
        // ARRAY bypasses `convert`: elements are not hinted one by one, but must all share the
        // element kind recovered from `current`.
        if (kind == TypedValue.Kind.ARRAY) {
            return array(plain, elementType(current));
        }
        // Every kind other than ARRAY is treated as a document. The kind itself goes no further,
        // because `convert` steers only by `current`.
        if (!plain.isObject()) {
            throw invalid("A document value must be a JSON object");
        }
        return convert(plain, current);
    }

    /**
     * The typed form of a plain array whose elements all take {@code elementType};
     * fails when the element type is unknown.
     */
    static TypedValue array(JsonNode plain, TypedValue.Kind elementType) {
        if (!plain.isArray()) {
            throw invalid("An array value must be a JSON array");
        }
        // Null when `current` is absent, is not an ARRAY envelope, or holds only NULL, MISSING or
        // untyped elements. For example, replacing a stored [null] lands here.
        if (elementType == null) {
            throw invalid("The array's element type is unknown (no typed current element); write {type, value}");
        }
        List<TypedValue> items = new ArrayList<>();
        for (JsonNode element : plain) {
            // JSON nulls become NULL values instead of being parsed as elementType. Any element
            // that parseTyped rejects fails the whole array with "The value is not a <kind>".
            items.add(element.isNull() ? nullValue() : scalar(element, elementType));
        }
        return typed(TypedValue.Kind.ARRAY, items);
    }

    /** The element type of a typed array envelope, or null when it carries none. */
    static TypedValue.Kind elementType(JsonNode current) {
        // `path("type").asText()` yields an empty string for a missing field, so a node that is
        // not an envelope never matches "ARRAY".
        if (current == null || !"ARRAY".equals(current.path("type").asText())) {
            return null;
        }
        // The first element with a usable kind wins, and later elements are not checked against
        // it. Stored elements [NULL, INT64, STRING] give INT64.
        for (JsonNode element : current.path("value")) {
            TypedValue.Kind kind = kind(element);
            if (kind != null && kind != TypedValue.Kind.NULL && kind != TypedValue.Kind.MISSING) {
                return kind;
            }
        }
        return null;
    }

    /**
     * `hint` is the typed envelope at the same position in the current value, or null when there
     * is none.
     */
    private static TypedValue convert(JsonNode plain, JsonNode hint) {
        // A JSON null becomes NULL whatever the hint says, so an author can always clear a value.
        if (plain == null || plain.isNull()) {
            return nullValue();
        }
        TypedValue.Kind hinted = kind(hint);
        // A scalar hint is tried first, so that a plain 5 replacing a FLOAT64 stays FLOAT64 rather
        // than being inferred as INT64, as long as parseTyped accepts it under that kind.
        if (hinted != null && !composite(hinted) && hinted != TypedValue.Kind.NULL) {
            TypedValue fitted = fit(plain, hinted);
            // A null here means the stored kind rejected the new value. Shape and inference then
            // decide, so the stored type can change.
            if (fitted != null) {
                return fitted;
            }
        }
        if (plain.isArray()) {
            // The hint is passed down only when it is an ARRAY envelope. A STRUCT hint for a JSON
            // array is dropped.
            return list(plain, hinted == TypedValue.Kind.ARRAY ? hint : null);
        }
        if (plain.isObject()) {
            return object(plain, hinted == TypedValue.Kind.STRUCT ? hint : null);
        }
        return inferred(plain);
    }

    private static TypedValue list(JsonNode plain, JsonNode hint) {
        List<JsonNode> hints = new ArrayList<>();
        if (hint != null) {
            hint.path("value").forEach(hints::add);
        }
        // The fallback hints elements past the end of the stored list. Untyped hint elements also
        // qualify, since their kind is null rather than NULL. With stored [INT64 1] and plain
        // [1,2,3], index 0 uses hints[0] and indexes 1 and 2 use the fallback.
        JsonNode fallback = hints.stream().filter(h -> kind(h) != TypedValue.Kind.NULL).findFirst().orElse(null);
        List<TypedValue> items = new ArrayList<>();
        int n = 0;
        for (JsonNode element : plain) {
            // Unlike `array`, each element is converted on its own, so elements of mixed kinds are
            // allowed.
            items.add(convert(element, n < hints.size() ? hints.get(n) : fallback));
            n++;
        }
        return typed(TypedValue.Kind.ARRAY, items);
    }

    private static TypedValue object(JsonNode plain, JsonNode hint) {
        // `fields.get` returns null for keys the stored struct lacks, so new fields are inferred.
        JsonNode fields = hint == null ? null : hint.path("value");
        Map<String, TypedValue> out = new LinkedHashMap<>();
        // Only the fields written in `plain` are kept, so a field left out of the plain object is
        // dropped rather than carried over from the hint. The LinkedHashMap keeps the author's
        // field order.
        for (Map.Entry<String, JsonNode> field : plain.properties()) {
            out.put(field.getKey(), convert(field.getValue(),
                    fields == null ? null : fields.get(field.getKey())));
        }
        return typed(TypedValue.Kind.STRUCT, out);
    }

    /** A JSON value with no type to resolve it against: the most specific kind that fits. */
    private static TypedValue inferred(JsonNode plain) {
        // Checks run from most to least specific: boolean, text, an integer that fits in a long,
        // then any other number.
        if (plain.isBoolean()) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, plain.booleanValue());
        }
        if (plain.isTextual()) {
            return scalar(plain, TypedValue.Kind.STRING);
        }
        // An integer beyond the long range fails canConvertToLong and becomes FLOAT64 through the
        // next check. For example, 2^64 is stored as a double.
        if (plain.isIntegralNumber() && plain.canConvertToLong()) {
            return scalar(plain, TypedValue.Kind.INT64);
        }
        if (plain.isNumber()) {
            return new TypedValue(TypedValue.Kind.FLOAT64, plain.doubleValue());
        }
        // `convert` routes nulls, arrays and objects away before this point, so only other node
        // types arrive here.
        throw invalid("Unsupported JSON value");
    }

    /** The value as the given scalar kind, or null when the kind does not fit its shape. */
    private static TypedValue fit(JsonNode plain, TypedValue.Kind kind) {
        // Turns the Failure thrown by `scalar` into null, so that `convert` can fall back instead
        // of rejecting the value.
        try {
            return scalar(plain, kind);
        } catch (Failure ex) {
            return null;
        }
    }

    private static TypedValue scalar(JsonNode plain, TypedValue.Kind kind) {
        // Wraps the plain value as {type, value} and lets WireJson.parseTyped do the kind-specific
        // checks, so plain input meets the same rules as typed input.
        ObjectNode typed = WireJson.object();
        typed.put("type", kind.name());
        typed.set("value", plain);
        try {
            return WireJson.parseTyped(typed);
        } catch (IllegalArgumentException ex) {
            throw invalid("The value is not a " + kind);
        }
    }

    /** The kind carried by a typed JSON value, or null when it is not one. */
    private static TypedValue.Kind kind(JsonNode typed) {
        // A missing or non-text "type" means the node is not a typed envelope.
        if (typed == null || !typed.path("type").isTextual()) {
            return null;
        }
        try {
            // An unknown type name is treated as no hint rather than as an error.
            return TypedValue.Kind.valueOf(typed.path("type").textValue());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static TypedValue nullValue() {
        return new TypedValue(TypedValue.Kind.NULL, null);
    }

    /**
     * The TypedValue constructor's IllegalArgumentException is reported as a size or depth limit
     * for the composite being built.
     */
    private static TypedValue typed(TypedValue.Kind kind, Object data) {
        try {
            return new TypedValue(kind, data);
        } catch (IllegalArgumentException ex) {
            throw invalid("The value is too large or too deep");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
