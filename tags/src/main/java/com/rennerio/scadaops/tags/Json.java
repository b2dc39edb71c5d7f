/*
 * The tag plane's view of the shared JSON reader: bodies are read as ordered maps in which an
 * explicit JSON null stands as the NULL marker, so a key set to null can be told apart from an
 * absent key, and written back with the marker as null again.
 */
package com.rennerio.scadaops.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json extends com.rennerio.scadaops.driver.Json {

    /** Stands for JSON null inside maps and lists read by {@link #object}. */
    static final Object NULL = new Object() {
        @Override public String toString() { return "null"; }
    };

    /** Parses one JSON object, with NULL for each explicit null inside it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        return (Map<String, Object>) marked(com.rennerio.scadaops.driver.Json.object(text));
    }

    /** Compact JSON text; the NULL marker is written as null. */
    static String write(Object value) {
        return render(plain(value));
    }

    private static Object marked(Object value) {
        if (value == null) return NULL;
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put((String) k, marked(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(marked(item));
            return out;
        }
        return value;
    }

    private static Object plain(Object value) {
        if (value == NULL) return null;
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(plain(item));
            return out;
        }
        return value;
    }
}
