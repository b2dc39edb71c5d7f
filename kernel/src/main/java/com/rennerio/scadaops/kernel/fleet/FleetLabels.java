/*
 * Turns label JSON or maps into a validated, insertion-ordered map, and renders a label set as
 * text. parse reads a JSON object, demands text values and hands the result to validate. validate
 * checks the count, the key pattern and each value, and returns a new map of trimmed values. Every
 * problem throws a Failure with code INVALID_CONFIGURATION that names the given what. text gives a
 * stable, key-sorted rendering.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The one reading of a selector and of a target's {@code labels}: a JSON object of text values.
 */
public final class FleetLabels {

    /** The most labels one set may hold. */
    public static final int MAX_LABELS = 32;

    /** The longest label value. */
    public static final int MAX_VALUE = 128;

    /**
     * A lower-case letter, then 0 to 62 lower-case letters, digits, '.', '_' or '-', so keys are 1
     * to 63 characters long; 'Region' and '1a' both fail.
     */
    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9._-]{0,62}");

    private FleetLabels() {
    }

    /**
     * Reads a raw JSON object of labels. Absent or null is an empty set; anything else that is not
     * an object of text values is a configuration error.
     */
    public static Map<String, String> parse(JsonNode node, String what) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            // An empty, immutable map.
            return Map.of();
        }
        if (!node.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, what + " must be an object");
        }
        Map<String, String> labels = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            // Numbers, booleans, nulls and nested values are refused, not converted to text.
            if (!field.getValue().isTextual()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        what + " " + field.getKey() + " must have a text value");
            }
            labels.put(field.getKey(), field.getValue().textValue());
        }
        return validate(labels, what);
    }

    /**
     * Checks the labels: at most 32 of them, lower-case keys starting with a letter, and trimmed
     * values of 1 to 128 characters without control characters.
     */
    public static Map<String, String> validate(Map<String, String> labels, String what) {
        // Counted before any key is checked, so 33 otherwise valid labels still fail.
        if (labels.size() > MAX_LABELS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    what + " holds at most " + MAX_LABELS + " labels");
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String key = entry.getKey();
            if (key == null || !KEY.matcher(key).matches()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, what + " key " + safe(key)
                        + " is invalid: use lower-case letters, digits, '.', '_' and '-', starting with a letter");
            }
            out.put(key, value(key, entry.getValue(), what));
        }
        return out;
    }

    private static String value(String key, String raw, String what) {
        // Length is checked after trimming: ' west ' is stored as 'west', and a null or blank
        // value fails.
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty() || value.length() > MAX_VALUE) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, what + " " + key
                    + " needs a value of 1 to " + MAX_VALUE + " characters");
        }
        for (int i = 0; i < value.length(); i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so a tab or newline
            // inside a value fails.
            if (Character.isISOControl(value.charAt(i))) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        what + " " + key + " holds a control character");
            }
        }
        return value;
    }

    /** A key quoted into an error message must not be able to carry a newline into a log line. */
    private static String safe(String key) {
        if (key == null) {
            return "(none)";
        }
        // Cut to 64 characters before quoting, so a long invalid key cannot bloat the message.
        String trimmed = key.length() > 64 ? key.substring(0, 64) : key;
        return "'" + trimmed.replaceAll("\\p{Cntrl}", "?") + "'";
    }

    /** {@code region=west, tier=edge}, keys sorted so the same set renders the same words. */
    public static String text(Map<String, String> labels) {
        if (labels.isEmpty()) {
            return "(every target)";
        }
        StringBuilder out = new StringBuilder();
        // Example: {tier=edge, region=west} renders as 'region=west, tier=edge'.
        labels.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            if (!out.isEmpty()) {
                out.append(", ");
            }
            out.append(e.getKey()).append('=').append(e.getValue());
        });
        return out.toString();
    }
}
