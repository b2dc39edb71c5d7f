/*
 * Decides whether a TypedValue fits a field's declared kind and array item kind, converts it where
 * allowed, and trims large values for diagnostics. conform hands scalars to Values.coerce and
 * passes arrays through unchanged when conforms finds every item already fitting. Otherwise it
 * rebuilds the array through convertElements, which coerces each item in turn. bounded recurses
 * through nested arrays and structs; every method is static and keeps no state.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.rennerio.scadaops.sdk.data.TypedValue.Kind.ARRAY;
import static com.rennerio.scadaops.sdk.data.TypedValue.Kind.MISSING;
import static com.rennerio.scadaops.sdk.data.TypedValue.Kind.NULL;
import static com.rennerio.scadaops.sdk.data.TypedValue.Kind.STRUCT;

/** The structured value rules: kinds, conformance and coercion. */
final class Structured {

    /** The number of items {@link #bounded(TypedValue)} keeps per level. */
    static final int DIAGNOSTIC_ITEMS = 100;

    private Structured() {}

    static boolean structured(TypedValue.Kind kind) {
        return kind == ARRAY || kind == STRUCT;
    }

    /** The scalar kind to expect, or {@code null} for arrays and structs. */
    static Kind expected(Kind dataType) {
        return structured(dataType) ? null : dataType;
    }

    /** Whether {@code value} matches a field of the given shape; a null value always does. */
    static boolean conforms(TypedValue value, Kind dataType, Kind arrayItem) {
        // A NULL-typed value fits any field, structured or scalar.
        if (value.type() == NULL) {
            return true;
        }
        if (value.type() != dataType) {
            return false;
        }
        if (dataType != ARRAY) {
            return true;
        }
        // NULL items fit an array of any item kind; every other item must have exactly the item
        // kind, with no conversion.
        for (var item : (List<?>) value.data()) {
            var kind = ((TypedValue) item).type();
            if (kind != arrayItem && kind != NULL) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@code value} under a field's kind and array item.
     *
     * <p>Scalars convert as {@link Values#coerce} allows; an array's scalar items are converted to
     * the item kind, a struct must already have the field's kind, and an empty value passes as is.
     */
    static TypedValue conform(TypedValue value, Kind dataType, Kind arrayItem, boolean exact) {
        if (!structured(dataType)) {
            // Scalar fields rely entirely on Values.coerce, including whatever it returns when
            // conversion fails.
            return Values.coerce(value, dataType, exact);
        }
        // Checked before the kind match, so a value Values.isEmpty accepts reaches a structured
        // field untouched even if its kind differs.
        if (Values.isEmpty(value)) {
            return value;
        }
        if (value.type() != dataType) {
            // null tells the caller that the value cannot take this field's kind.
            return null;
        }
        // Struct contents are not inspected; an array whose items already fit is returned as is,
        // with no copy.
        if (dataType == STRUCT || conforms(value, dataType, arrayItem)) {
            return value;
        }
        return convertElements((List<?>) value.data(), arrayItem, exact);
    }

    @SuppressWarnings("unchecked")
    private static TypedValue convertElements(List<?> items, Kind arrayItem, boolean exact) {
        var result = new ArrayList<TypedValue>(items.size());
        for (var item : items) {
            var original = (TypedValue) item;
            // A nested array or struct, or a MISSING item, fails the whole array, as does any
            // single failed coercion; NULL items go through coerce.
            if (structured(original.type()) || original.type() == MISSING) {
                return null;
            }
            var converted = Values.coerce(original, arrayItem, exact);
            if (converted == null) {
                return null;
            }
            result.add(converted);
        }
        return new TypedValue(ARRAY, result);
    }

    /** A readable name for the kind; an array's name spells out its item kind. */
    static String describe(Kind dataType, Kind arrayItem) {
        return dataType == ARRAY ? "ARRAY of " + arrayItem : String.valueOf(dataType);
    }

    /**
     * {@code value} cut down for a diagnostic read.
     *
     * <p>Returns the same value for everything but arrays and structs, which keep at most
     * {@value #DIAGNOSTIC_ITEMS} items per level with keys sorted.
     */
    static TypedValue bounded(TypedValue value) {
        if (value == null) {
            return null;
        }
        return switch (value.type()) {
            case ARRAY -> boundedArray((List<?>) value.data());
            case STRUCT -> boundedDocument((Map<?, ?>) value.data());
            default -> value;
        };
    }

    private static TypedValue boundedArray(List<?> items) {
        var kept = new ArrayList<TypedValue>();
        for (var item : items) {
            // Keeps the first DIAGNOSTIC_ITEMS items, each bounded in turn, so nested arrays are
            // also cut to that many per level.
            if (kept.size() == DIAGNOSTIC_ITEMS) {
                break;
            }
            kept.add(bounded((TypedValue) item));
        }
        return new TypedValue(ARRAY, kept);
    }

    private static TypedValue boundedDocument(Map<?, ?> fields) {
        var kept = new TreeMap<String, TypedValue>();
        // Copying into a TreeMap sorts by key before the cut, so the kept fields are the first
        // ones in key order, not in the original map's order.
        for (var entry : new TreeMap<>(fields).entrySet()) {
            if (kept.size() == DIAGNOSTIC_ITEMS) {
                break;
            }
            kept.put((String) entry.getKey(), bounded((TypedValue) entry.getValue()));
        }
        return new TypedValue(STRUCT, kept);
    }
}
