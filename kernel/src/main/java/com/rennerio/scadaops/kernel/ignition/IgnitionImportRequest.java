/*
 * Parses and checks the JSON body of one Ignition tag import into an immutable request. `parse`
 * requires an object with a `providerId`, refuses any `ids` other than `NEW`, and reads each
 * remaining field through a small reader. Each reader treats a missing or JSON-null field as
 * absent or as its default, and throws the `Failure` built by `invalid` for a field of the wrong
 * shape. Ids must be canonical UUID text, checked by `canonical`. The compact constructor makes
 * the name maps unmodifiable; `folderId`, `defaultHistoryStoreId` and `scriptProjectId` may stay
 * null.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.sdk.Failure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The parsed, validated wire form of one tag import request. {@link #parse} rejects malformed
 * requests, including any {@code ids} other than {@code NEW}.
 */
record IgnitionImportRequest(JsonNode export, UUID providerId, UUID folderId,
                             Map<String, UUID> connections, Map<String, UUID> groups,
                             UUID defaultHistoryStoreId, TagBundleImport.Conflicts conflicts,
                             boolean dryRun, UUID scriptProjectId) {

    IgnitionImportRequest {
        Objects.requireNonNull(export);
        Objects.requireNonNull(providerId);
        // `Map.copyOf` throws NullPointerException on a null map, key or value, and gives an
        // unmodifiable map, so the record's maps never change after construction.
        connections = Map.copyOf(connections);
        groups = Map.copyOf(groups);
        Objects.requireNonNull(conflicts);
    }

    static IgnitionImportRequest parse(JsonNode json) {
        // Every `throw invalid(...)` here throws the `Failure` that `invalid` returns, so
        // `Failure` is itself throwable.
        if (!json.isObject()) throw invalid("An import request object is required");
        UUID provider = uuid(json, "providerId");
        if (provider == null) throw invalid("providerId is required");
        // A missing or JSON-null `ids` reads as the default `NEW`; any other value, such as `1`,
        // reads as its text and is refused.
        String ids = json.path("ids").asText("NEW");
        if (!ids.equals("NEW")) {
            throw invalid("ids must be NEW: an Ignition import always gets new ids");
        }
        return new IgnitionImportRequest(export(json.path("export")), provider,
            uuid(json, "folderId"), names(json, "connections"), names(json, "groups"),
            uuid(json, "defaultHistoryStoreId"), conflicts(json.path("conflicts")),
            dryRun(json.path("dryRun")), uuid(json, "scriptProjectId"));
    }

    /** Accepts both a folder object holding tags and a bare array of tags. */
    private static JsonNode export(JsonNode export) {
        // The whole export is returned as given, so a folder object keeps its other fields; an
        // absent `export` is a missing node, which is neither an object nor an array and is
        // refused.
        JsonNode tags = export.isObject() ? export.path("tags") : export;
        if (!tags.isArray()) {
            throw invalid("export is not an Ignition tag export: a folder object with tags "
                + "or an array of tags is required");
        }
        // An empty tag array passes, since only the tags that exist are checked.
        for (JsonNode tag : tags) {
            if (!tag.isObject() || !tag.path("name").isTextual()) {
                throw invalid("export is not an Ignition tag export: every tag needs a name");
            }
        }
        return export;
    }

    static Map<String, UUID> names(JsonNode json, String field) {
        JsonNode map = json.path(field);
        Map<String, UUID> out = new LinkedHashMap<>();
        if (map.isMissingNode() || map.isNull()) return out;
        if (!map.isObject()) throw invalid(field + " must map names to ids");
        // Keys keep their JSON order in the returned map; every value must be a canonical UUID, or
        // the whole request fails.
        for (Map.Entry<String, JsonNode> entry : map.properties()) {
            out.put(entry.getKey(), canonical(entry.getValue(), field));
        }
        return out;
    }

    private static TagBundleImport.Conflicts conflicts(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) return TagBundleImport.Conflicts.ABORT;
        try {
            // `valueOf` matches case-sensitively, so `abort` or a non-text value is refused.
            return TagBundleImport.Conflicts.valueOf(node.asText());
        } catch (IllegalArgumentException ex) {
            throw invalid("conflicts must be ABORT, OVERWRITE or SKIP");
        }
    }

    static boolean dryRun(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) return false;
        // Only a JSON boolean counts; the string `"true"` is refused.
        if (!node.isBoolean()) throw invalid("dryRun must be a boolean");
        return node.booleanValue();
    }

    static UUID uuid(JsonNode json, String field) {
        JsonNode node = json.path(field);
        return node.isMissingNode() || node.isNull() ? null : canonical(node, field);
    }

    private static UUID canonical(JsonNode node, String field) {
        try {
            UUID id = UUID.fromString(node.asText(""));
            // `UUID.fromString` also accepts short or upper-case forms, and `toString` prints the
            // lower-case, zero-padded form. Comparing the two therefore refuses `1-2-3-4-5` and
            // upper-case hex, leaving only the canonical text.
            if (!id.toString().equals(node.asText())) throw new IllegalArgumentException();
            return id;
        } catch (IllegalArgumentException ex) {
            throw invalid(field + " must hold canonical UUIDs");
        }
    }

    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
