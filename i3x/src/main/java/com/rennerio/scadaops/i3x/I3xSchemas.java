/*
 * Flattens a JSON schema's properties, folding nested allOf parts in depth-first, and walks a path
 * of tokens through object properties and array items to find the sub-schema it names; either walk
 * yields null or nothing where the schema gives no answer.
 */
package com.rennerio.scadaops.i3x;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Schema helpers: folding {@code allOf} compositions and following paths through a schema.
    <p>
    {@code $ref} and {@code propertyTraits} are not followed.
 */
final class I3xSchemas {
    /**
     * Beyond this nesting depth allOf parts are ignored, which also stops a self-containing
     * schema.
     */
    private static final int MAX_DEPTH = 32;

    private I3xSchemas() {}

    /** The properties of a schema with its {@code allOf} composition folded in; the first
        segment to name a property wins it. */
    static Map<String, Map<?, ?>> properties(Map<?, ?> schema) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        collect(schema, out, 0);
        return out;
    }

    private static void collect(Map<?, ?> schema, Map<String, Map<?, ?>> out, int depth) {
        if (schema == null || depth > MAX_DEPTH) {
            return;
        }
        // allOf parts are collected before the schema's own properties, so with putIfAbsent a
        // part's member beats an own member of the same name.
        if (schema.get("allOf") instanceof List<?> parts) {
            for (Object part : parts) {
                if (part instanceof Map<?, ?> m) {
                    collect(m, out, depth + 1);
                }
            }
        }
        if (schema.get("properties") instanceof Map<?, ?> props) {
            for (Map.Entry<?, ?> entry : props.entrySet()) {
                if (entry.getKey() instanceof String name && entry.getValue() instanceof Map<?, ?> member) {
                    out.putIfAbsent(name, member);
                }
            }
        }
    }

    /** Follows a path of object keys and array indices through a schema's properties and items. */
    static Map<?, ?> at(Map<?, ?> schema, List<String> tokens) {
        Map<?, ?> node = schema;
        for (String token : tokens) {
            if (node == null) {
                return null;
            }
            if ("array".equals(I3xValues.type(node))) {
                // An array takes only a decimal index without leading zeros, up to nine digits,
                // and every index maps to the same items schema; "01" or "-1" gives null.
                node = token.matches("0|[1-9][0-9]{0,8}") && node.get("items") instanceof Map<?, ?> m ? m : null;
            } else {
                // A name with no matching property gives null, which ends the walk at the next
                // token.
                node = properties(node).get(token);
            }
        }
        return node;
    }
}
