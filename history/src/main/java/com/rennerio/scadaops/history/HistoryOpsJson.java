/*
 * JSON text of the operations jobs: request parameters, results and resume cursors in the job
 * ledger, and the manifest and trailer lines of history archives. Parsing and rendering go through
 * the package's Json (which writes UUIDs and instants as strings); this class adds the ordered
 * builder and the typed getters, which throw the INVALID_CONFIGURATION failure of Json.invalid.
 */
package com.rennerio.scadaops.history;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HistoryOpsJson {
    private HistoryOpsJson() { }

    /** An ordered map of alternating keys and values; null values are kept. */
    static Map<String, Object> object(Object... keyValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
        return out;
    }

    static String write(Object value) {
        return Json.render(value);
    }

    /** Empty or blank text, such as a fresh job's cursor, is an empty map. */
    static Map<String, Object> parseObject(String json) {
        return json == null || json.isBlank() ? new LinkedHashMap<>() : Json.object(json);
    }

    static String string(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value == null || value instanceof String) return (String) value;
        throw Json.invalid("Field " + key + " must be a string");
    }

    static Long number(Map<String, Object> values, String key) {
        return number(values.get(key), key);
    }

    static Instant instant(Map<String, Object> values, String key) {
        String text = string(values, key);
        try {
            return text == null ? null : Instant.parse(text);
        } catch (DateTimeException e) {
            throw Json.invalid("Field " + key + " must be an ISO-8601 instant");
        }
    }

    static UUID uuid(Map<String, Object> values, String key) {
        return uuid(values.get(key), key);
    }

    static List<UUID> uuids(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!(value instanceof List<?> list)) throw Json.invalid("Field " + key + " must be a list");
        List<UUID> out = new ArrayList<>();
        for (Object item : list) out.add(uuid(item, key));
        return out;
    }

    static Map<UUID, Long> counts(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!(value instanceof Map<?, ?> map)) throw Json.invalid("Field " + key + " must be an object");
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (var entry : map.entrySet()) out.put(uuid(entry.getKey(), key), number(entry.getValue(), key));
        return out;
    }

    private static Long number(Object value, String key) {
        try {
            if (value == null || value instanceof Long) return (Long) value;
            if (value instanceof BigDecimal decimal) return decimal.longValueExact();
        } catch (ArithmeticException e) {
            // falls through to the failure below
        }
        throw Json.invalid("Field " + key + " must be an integer");
    }

    private static UUID uuid(Object value, String key) {
        if (value == null || value instanceof UUID) return (UUID) value;
        try {
            if (value instanceof String text) return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            // falls through to the failure below
        }
        throw Json.invalid("Field " + key + " must be a UUID");
    }
}
