/*
 * Wraps one tag's JSON property object and records every field name that a mapper reads or
 * explicitly consumes. After all mappers have run, unused lists the leftovers for the report.
 * Every read helper goes through get, which does the marking, and the helpers coerce loosely
 * between JSON booleans, numbers and text.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The property object of a tag, with accounting of what was read.
 *
 * <p>A property left behind is information the import dropped, and the
 * report must say so. Reading a property marks it: the accounting is done
 * by the code that consumed the value.</p>
 */
final class Props {

    /**
     * Fields that describe the tag tree itself; they are never reported as unused.
     */
    private static final Set<String> STRUCTURE = Set.of("name", "tagType", "tags", "path");

    private final JsonNode json;
    private final Set<String> used = new HashSet<>();

    Props(JsonNode json) {
        this.json = json;
    }

    JsonNode json() {
        return json;
    }

    /**
     * Marks the field even when it is absent, and folds JSON null into a missing node so that
     * callers test for a single case.
     */
    JsonNode get(String field) {
        used.add(field);
        JsonNode value = json.path(field);
        return value.isNull() ? MissingNode.getInstance() : value;
    }

    boolean has(String field) {
        return !get(field).isMissingNode();
    }

    /**
     * Objects and arrays give null; any other scalar gives its text, so the number 5 reads as "5".
     */
    String text(String field) {
        JsonNode value = get(field);
        return value.isValueNode() ? value.asText() : null;
    }

    Double number(String field) {
        return number(get(field));
    }

    /**
     * Text is trimmed and parsed by Double.parseDouble: " 1e3 " gives 1000.0 and "abc" gives null.
     * That parser also accepts NaN and Infinity, which callers check for themselves.
     */
    static Double number(JsonNode value) {
        if (value.isNumber()) {
            return value.doubleValue();
        }
        if (value.isTextual()) {
            try {
                return Double.parseDouble(value.textValue().trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Text goes through Boolean.parseBoolean, so only "true" in any letter case is true and "yes"
     * is false. A number is true when it is nonzero, and anything else, including a missing value,
     * returns fallback.
     */
    boolean bool(String field, boolean fallback) {
        JsonNode value = get(field);
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        if (value.isTextual()) {
            return Boolean.parseBoolean(value.textValue().trim());
        }
        if (value.isNumber()) {
            return value.doubleValue() != 0;
        }
        return fallback;
    }

    /**
     * A value read as a choice among named options: the name in lower case,
     * or the positional code as written.
     */
    String choice(String field) {
        String text = text(field);
        return text == null ? null : text.trim().toLowerCase(Locale.ROOT);
    }

    static boolean binding(JsonNode value) {
        return value.isObject() && value.has("bindType");
    }

    /**
     * Set.of rejects duplicate elements, so the names passed in one call must be distinct.
     */
    void consume(String... fields) {
        used.addAll(Set.of(fields));
    }

    List<String> unused() {
        List<String> rest = new ArrayList<>();
        for (Map.Entry<String, JsonNode> field : json.properties()) {
            if (!used.contains(field.getKey()) && !STRUCTURE.contains(field.getKey())) {
                rest.add(field.getKey());
            }
        }
        return rest;
    }

    void reportUnused(Notes notes) {
        for (String field : unused()) {
            notes.drop(field, "not imported");
        }
    }

    String name() {
        return json.path("name").asText("");
    }

    /**
     * The tag type in lower case; without one, a folder when the tag has
     * children and no value source, otherwise an atomic tag.
     */
    String tagType() {
        String type = json.path("tagType").asText("");
        if (type.isEmpty()) {
            // A tag with tags but no valueSource and no tagType is a folder; an explicit "Folder"
            // comes back as "folder".
            return json.has("tags") && !json.has("valueSource") ? "folder" : "atomictag";
        }
        return type.toLowerCase(Locale.ROOT);
    }
}
