/*
 * Rewrites a tag-bundle import request so that role references given by name in readRoles and
 * writeRoles arrays become role ids. resolved first walks every item body with collect to gather
 * the names, then asks the Resolver once for their ids. It then deep-copies each body through map
 * and rewrite to swap the ids in. The original request and its JSON are left untouched, and a new
 * Request carries the rewritten bundle with every other field as given.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Invocation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Tag-bundle import's role handling. By-name role references are resolved
 * to the target's role ids; UUID-shaped values and everything that is not
 * a role name pass through verbatim.
 */
final class ImportRoles {

    /** A role id in reference position, as opposed to a role name. */
    static final java.util.regex.Pattern ROLE_ID = java.util.regex.Pattern.compile(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** The grant fields that hold role references. */
    private static final List<String> FIELDS = List.of("readRoles", "writeRoles");

    private ImportRoles() { }

    /** Resolves by-name role references. */
    @FunctionalInterface
    interface Resolver {
        /**
         * Receives the collected names and the request's dryRun flag and returns name-to-id
         * entries; rewrite leaves any name absent from the map as written.
         */
        Map<String, UUID> resolve(Invocation invocation,
                                  Set<String> names, boolean dryRun);
    }

    /**
     * The request with every by-name role reference resolved. A bundle with
     * no names passes through unchanged.
     */
    static TagBundleImport.Request resolved(Resolver resolver,
                                            Invocation invocation,
                                            TagBundleImport.Request request) {
        var bundle = request.bundle();
        // Insertion order keeps names first-seen across groups, folders, types, instances and
        // tags, and repeated names collapse into one.
        var names = new LinkedHashSet<String>();
        for (var list : lists(bundle)) {
            for (var item : list) {
                collect(item.body(), names);
            }
        }
        if (names.isEmpty()) {
            // The same Request instance comes back, and the resolver is never called.
            return request;
        }
        var ids = resolver.resolve(invocation, names, request.dryRun());
        // All five item lists are rebuilt, while exportedAt, provider, folder path and requires
        // carry over as they are.
        var mapped = new TagBundles.Bundle(bundle.exportedAt(), bundle.providerId(),
                bundle.providerName(), bundle.folderPath(),
                map(bundle.groups(), ids), map(bundle.folders(), ids),
                map(bundle.types(), ids), map(bundle.instances(), ids),
                map(bundle.tags(), ids), bundle.requires());
        return new TagBundleImport.Request(mapped, request.providerId(),
                request.folderId(), request.ids(), request.conflicts(),
                request.dryRun(), request.mappings());
    }

    /**
     * Deterministic: the same role name always yields the same id.
     */
    static UUID planned(String name) {
        // Builds a name-based MD5 (version 3) UUID over a fixed prefix plus Roles.nameKey(name),
        // so two names with the same nameKey get the same id on every run.
        return UUID.nameUUIDFromBytes(
            ("scadaops-import-role:" + Roles.nameKey(name)).getBytes(StandardCharsets.UTF_8));
    }

    private static List<List<TagBundles.Item>> lists(TagBundles.Bundle b) {
        return List.of(b.groups(), b.folders(), b.types(), b.instances(), b.tags());
    }

    /** Names only in reference position: string elements of a grant field. */
    static void collect(JsonNode node, Set<String> names) {
        // A missing body contributes nothing.
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            for (String field : FIELDS) {
                // path yields a missing node when the field is absent, and that node iterates as
                // empty.
                for (JsonNode r : node.path(field)) {
                    // Only UUID-shaped values are ids; other text is a name to resolve.
                    if (r.isTextual() && !ROLE_ID.matcher(r.asText()).matches()) {
                        // The match is case-sensitive and accepts only lowercase hex, so an
                        // uppercase UUID string is collected as a name.
                        names.add(r.asText());
                    }
                }
            }
            // Recursion reaches objects at any depth, so grant fields inside nested structures are
            // found too.
            node.forEach(child -> collect(child, names));
        } else if (node.isArray()) {
            node.forEach(child -> collect(child, names));
        }
    }

    private static List<TagBundles.Item> map(List<TagBundles.Item> items,
                                             Map<String, UUID> ids) {
        var out = new ArrayList<TagBundles.Item>(items.size());
        for (var item : items) {
            // Each body is deep-copied before rewriting, so the caller's bundle stays unchanged;
            // item ids and order are kept.
            var copy = item.body().deepCopy();
            rewrite(copy, ids);
            out.add(new TagBundles.Item(item.id(), copy));
        }
        return out;
    }

    private static void rewrite(JsonNode node, Map<String, UUID> ids) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            var object = (ObjectNode) node;
            for (String field : FIELDS) {
                var list = object.get(field);
                if (list != null && list.isArray()) {
                    // putArray puts a fresh empty array under the same field, while list still
                    // refers to the old elements being read.
                    var replaced = object.putArray(field);
                    var seen = new LinkedHashSet<String>();
                    for (JsonNode r : list) {
                        // Elements that are not text are written back as they are.
                        if (!r.isTextual()) {
                            replaced.add(r);
                            continue;
                        }
                        var text = r.asText();
                        // Only names map to ids: a UUID-shaped value is
                        // already an id.
                        var id = ROLE_ID.matcher(text).matches()
                            ? null : ids.get(text);
                        var value = id == null ? text : id.toString();
                        // Duplicates after mapping are dropped in first-seen order; for example,
                        // if Ops resolves to id X, the list Ops, X becomes just X.
                        if (seen.add(value)) {
                            replaced.add(value);
                        }
                    }
                }
            }
            // Recursion runs after the swap, so it also walks the new arrays.
            object.forEach(child -> rewrite(child, ids));
        } else if (node.isArray()) {
            node.forEach(child -> rewrite(child, ids));
        }
    }
}
