/*
 * Parses the optional metadata object of a JSON body into an immutable, key-sorted string map and
 * rejects malformed input with IllegalArgumentException; ofBody instead falls back to empty
 * metadata on any failure.
 */
package com.rennerio.scadaops.tags;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The metadata a node carries: at most 32 string entries, keys of 1 to 64 letters, digits,
 * {@code _}, {@code .} or {@code -}, values of at most 256 characters.
 */
final class NodeMetadata {

    static final int MAX_KEYS = 32;
    static final int MAX_VALUE = 256;
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.-]{1,64}");

    private NodeMetadata() {}

    static Map<String, String> of(Map<String, Object> json) {
        return parse(json.get("metadata"));
    }

    /**
     * Strict parse: an absent or null value is empty metadata, anything malformed is rejected.
     */
    static Map<String, String> parse(Object raw) {
        // A missing entry and an explicit JSON null both give empty metadata, and Json.NULL is
        // compared by reference.
        if (raw == null || raw == Json.NULL) {
            return Map.of();
        }
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("metadata must be an object");
        }
        // The key count is checked before any single key, so 33 entries are rejected even when
        // every one is valid.
        if (map.size() > MAX_KEYS) {
            throw new IllegalArgumentException("metadata has at most " + MAX_KEYS + " keys");
        }
        // A TreeMap orders the result by key whatever the input order was.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into text with String.valueOf before they are matched against the
            // pattern.
            String key = String.valueOf(entry.getKey());
            if (!KEY.matcher(key).matches()) {
                throw new IllegalArgumentException(
                        "metadata keys are 1 to 64 letters, digits, '_', '.' or '-'");
            }
            if (!(entry.getValue() instanceof String value)) {
                throw new IllegalArgumentException("metadata." + key + " must be a string");
            }
            if (value.length() > MAX_VALUE) {
                throw new IllegalArgumentException(
                        "metadata." + key + " is longer than " + MAX_VALUE + " characters");
            }
            result.put(key, value);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The metadata of a JSON body, or empty metadata when the body or its metadata cannot be parsed.
     */
    static Map<String, String> ofBody(String body) {
        try {
            return of(Json.object(body));
        } catch (RuntimeException ex) {
            return Map.of();
        }
    }

}
