/*
 * Finds and remaps references between the JSON entity bodies of a tag bundle, keyed by UUID. The
 * recursive walkers `collect` and `rewrite` descend through arrays and objects but skip object
 * values under data-only keys. They treat a field as a reference only when its name is listed and
 * its value is a canonical UUID string. Type ancestry is resolved through a caller-supplied lookup
 * from type id to body and followed through parentTypeId, with cycle and length limits. That
 * ancestry yields connection parameter names and the member positions an instance materialises.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.models.ModelIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * The tag taxonomy's entity kinds and the body fields that reference other entities. Reference
 * fields are either rewritten to remapped ids or only collected; anything unnamed is opaque.
 */
final class TagBundleFields {

    static final NamespacedId PROVIDER = new NamespacedId("com.rennerio.scadaops.tags/provider");
    static final NamespacedId FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
    static final NamespacedId GROUP = new NamespacedId("com.rennerio.scadaops.tags/group");
    static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");
    static final NamespacedId TYPE = new NamespacedId("com.rennerio.scadaops.tags/type");
    static final NamespacedId INSTANCE = new NamespacedId("com.rennerio.scadaops.tags/instance");

    /** Reference fields whose ids {@link #rewrite} remaps. */
    static final Set<String> REWRITTEN = Set.of(
            "providerId", "folderId", "parentId", "groupId", "targetId", "sourceId", "typeId",
            "parentTypeId");

    /** Fields naming entities held outside the bundle; their ids are never rewritten. */
    static final Set<String> EXTERNAL = Set.of("connectionId", "queryId", "storeId");

    /** Signal reference fields. */
    static final Set<String> SIGNALS = Set.of("targetId", "sourceId");

    /** Fields whose object values are data: their keys are never treated as reference fields. */
    private static final Set<String> OPAQUE = Set.of("metadata", "parameters", "parameterDefaults");

    private TagBundleFields() {}

    /** The value as a canonically spelled UUID, or {@code null} when it is not one. */
    static UUID uuid(JsonNode value) {
        // Only textual nodes qualify, so a number or object is never read as an id.
        if (value == null || !value.isTextual()) return null;
        var text = value.textValue();
        try {
            var id = UUID.fromString(text);
            // The round-trip check rejects spellings that fromString accepts but that differ from
            // the lowercase canonical form, such as uppercase hex; those values are neither
            // collected nor rewritten.
            return id.toString().equals(text) ? id : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Every canonical-UUID value whose field name is in {@code fields}, at any depth. */
    static Set<UUID> values(JsonNode body, Set<String> fields) {
        // Insertion order keeps ids in depth-first discovery order, and a repeated id is kept
        // once.
        var found = new LinkedHashSet<UUID>();
        collect(body, fields, found);
        return found;
    }

    private static void collect(JsonNode node, Set<String> fields, Set<UUID> found) {
        if (node.isArray()) {
            for (var item : node) collect(item, fields, found);
        } else if (node.isObject()) {
            for (var field : node.properties()) {
                // An opaque key is skipped only when its value is an object; an array or scalar
                // under the same key is still searched.
                if (OPAQUE.contains(field.getKey()) && field.getValue().isObject()) continue;
                // A listed field holding a UUID stops descent there; a listed field holding
                // anything else, such as a nested object, is descended into like any other field.
                var id = fields.contains(field.getKey()) ? uuid(field.getValue()) : null;
                if (id != null) found.add(id);
                else collect(field.getValue(), fields, found);
            }
        }
    }

    /** Rewrites every reference field holding a remapped id, at any depth, in place. */
    static void rewrite(JsonNode node, Map<UUID, UUID> ids) {
        if (node.isArray()) {
            for (var item : node) rewrite(item, ids);
        } else if (node instanceof ObjectNode target) {
            // Iterates a copy of the entries, so the set calls below never run while the node's
            // live property view is being walked.
            for (var field : List.copyOf(target.properties())) {
                if (OPAQUE.contains(field.getKey()) && field.getValue().isObject()) continue;
                var id = REWRITTEN.contains(field.getKey()) ? uuid(field.getValue()) : null;
                // Ids absent from the map stay unchanged. Only REWRITTEN names qualify, so
                // EXTERNAL fields keep their ids even when the map contains them.
                if (id == null || !ids.containsKey(id)) rewrite(field.getValue(), ids);
                else target.set(field.getKey(), TextNode.valueOf(ids.get(id).toString()));
            }
        }
    }

    /** The field naming an entity's containing folder; a folder names its parent folder. */
    static String parentField(NamespacedId type) {
        // Every type other than FOLDER gets "folderId".
        return type.equals(FOLDER) ? "parentId" : "folderId";
    }

    /** Whether the type is a folder, tag or instance. */
    static boolean namespaced(NamespacedId type) {
        return type.equals(FOLDER) || type.equals(TAG) || type.equals(INSTANCE);
    }

    /** The body's name, or an empty string when it has none. */
    static String name(JsonNode body) {
        // A missing or null name falls back to the default.
        return body.path("name").asText("");
    }

    /**
     * The connections a body references: instance parameters follow the type they implement, type
     * parameters follow their own declaration and the ancestors'.
     */
    static Set<UUID> connectionValues(NamespacedId kind, JsonNode body, Function<UUID, JsonNode> types) {
        var found = new LinkedHashSet<UUID>();
        // For an instance, the names come from its type's ancestry through typeId, while the
        // values are read from the instance's own parameters object.
        if (kind.equals(INSTANCE)) {
            addValues(
                    body.path("parameters"),
                    connectionParameters(uuid(body.path("typeId")), types),
                    found);
        } else if (kind.equals(TYPE)) {
            // A type's own connection parameters also contribute their inline default when it is a
            // UUID.
            for (var parameter : body.path("parameters")) {
                if (parameter.path("connection").asBoolean(false)) {
                    addIfUuid(parameter.path("default"), found);
                }
            }
            // Inherited names plus the type's own names select keys in parameterDefaults. For
            // example, if the parent declares "db" and the body declares "hist", both
            // parameterDefaults.db and parameterDefaults.hist are read. Any other kind yields an
            // empty set.
            var names = connectionParameters(uuid(body.path("parentTypeId")), types);
            names.addAll(declaredConnections(body));
            addValues(body.path("parameterDefaults"), names, found);
        }
        return found;
    }

    private static void addValues(JsonNode values, Set<String> names, Set<UUID> found) {
        // An absent key yields a missing node, which uuid rejects.
        for (var name : names) addIfUuid(values.path(name), found);
    }

    private static void addIfUuid(JsonNode value, Set<UUID> found) {
        var id = uuid(value);
        if (id != null) found.add(id);
    }

    /** Names a type and its ancestors declare as connections; broken ancestry truncates, never throws. */
    static Set<String> connectionParameters(UUID typeId, Function<UUID, JsonNode> types) {
        var names = new HashSet<String>();
        var seen = new HashSet<UUID>();
        var current = typeId;
        // Revisiting an id makes seen.add fail, which ends a cycle. For example, with A whose
        // parent is B and B whose parent is A, the walk reads A and B and then stops. The size
        // check caps the walk at 16 types.
        while (current != null && seen.add(current) && seen.size() <= 16) {
            var type = types.apply(current);
            // An unknown type ends the walk, keeping the names gathered so far.
            if (type == null) break;
            names.addAll(declaredConnections(type));
            current = uuid(type.path("parentTypeId"));
        }
        return names;
    }

    private static Set<String> declaredConnections(JsonNode type) {
        var names = new HashSet<String>();
        for (var parameter : type.path("parameters")) {
            // An absent connection flag counts as false.
            if (parameter.path("connection").asBoolean(false)) names.add(parameter.path("name").asText());
        }
        return names;
    }

    /** A position in a type's member tree, identified by its instance and its chain of member ids. */
    record Member(UUID instanceId, List<UUID> chain) {

        /** The signal id this member owns on its instance. */
        UUID signalId() {
            return ModelIds.memberSignalId(instanceId, chain);
        }

        /** This chain as rooted at another instance, keeping member identity. */
        Member under(UUID instance) {
            // The chain is kept unchanged, so the same member under another instance derives its
            // signal id from that instance.
            return new Member(instance, chain);
        }
    }

    /** Every member position an instance of {@code typeId} materialises, ancestors first. */
    static List<Member> members(UUID instanceId, UUID typeId, Function<UUID, JsonNode> types) {
        var out = new ArrayList<Member>();
        // The walk starts at the type's top level, with an empty prefix and depth zero.
        expand(instanceId, List.of(), typeId, types, out, 0);
        return out;
    }

    private static void expand(
            UUID instance, List<UUID> prefix, UUID typeId, Function<UUID, JsonNode> types,
            List<Member> out, int depth) {
        // Bounds the recursion against runaway or cyclic nesting.
        if (depth > 8 || prefix.size() >= 16) return;
        // Members come from the whole ancestry, with the root ancestor's members first.
        for (var member : chainMembers(typeId, types)) {
            var id = uuid(member.path("id"));
            // A member without a valid id is skipped, together with everything nested under it.
            if (id == null) continue;
            var chain = new ArrayList<>(prefix);
            chain.add(id);
            // Each position is recorded before its nested members. For example, member m1
            // instantiating a type with member n1 yields [m1] and then [m1, n1].
            out.add(new Member(instance, List.copyOf(chain)));
            // A member instantiating a type contributes that type's members beneath it.
            var nested = uuid(member.path("instanceOf").path("typeId"));
            // The depth grows by one per nesting level, so expansion stops once it passes eight
            // levels.
            if (nested != null) expand(instance, chain, nested, types, out, depth + 1);
        }
    }

    private static List<JsonNode> chainMembers(UUID typeId, Function<UUID, JsonNode> types) {
        var chain = new ArrayList<JsonNode>();
        var seen = new HashSet<UUID>();
        var current = typeId;
        // The same cycle and 16-type limits as in connectionParameters apply here.
        while (current != null && seen.add(current) && seen.size() <= 16) {
            var type = types.apply(current);
            if (type == null) break;
            // Prepending puts the root ancestor first. For C extends B extends A, the members come
            // out in the order A's, B's, then C's.
            chain.addFirst(type);
            current = uuid(type.path("parentTypeId"));
        }
        var members = new ArrayList<JsonNode>();
        for (var type : chain) {
            for (var member : type.path("members")) members.add(member);
        }
        return members;
    }
}
