/*
 * Builds the type catalog documents: a built-in leaf type per scalar kind, folder and unknown
 * object types, one object type per resolvable tag type with a JSON Schema of its value, and four
 * relationship types with their reverses. tagTypes resolves each summary and calls schema. schema
 * keeps only the type's own members and wraps its parent's schema with them under allOf. members
 * flattens instance members into slash-separated property paths. Parent chains and nested
 * instances share one depth counter capped at MAX_NESTING, so cyclic or very deep references end.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ResolvedMember;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.TypeSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** The type catalog surface; a node's {@code typeElementId} names an entry here. */
final class I3xTypes {

    static final String I3X_NAMESPACE = "https://cesmii.org/i3x";
    /**
     * Relationship ids; RELATIONSHIPS pairs each one with its reverse.
     */
    static final String HAS_PARENT = "HasParent";
    static final String HAS_CHILDREN = "HasChildren";
    static final String HAS_COMPONENT = "HasComponent";
    static final String COMPONENT_OF = "ComponentOf";
    /**
     * Built-in object type ids used for folders and for references that cannot be resolved.
     */
    static final String FOLDER = "ih-folder";
    static final String UNKNOWN = "UnknownType";

    /** How deep parent types and nested instance types are followed. */
    private static final int MAX_NESTING = 16;

    /** Each relationship and its reverse. */
    static final Map<String, String> RELATIONSHIPS = relationships();

    private I3xTypes() {
    }

    /** One exposed type: identity, version, and its JSON Schema. */
    record ObjectType(String elementId, String displayName, String sourceTypeId,
            String version, ObjectNode schema) {

        ObjectNode json(String namespace) {
            // The schema is deep-copied so a caller editing the returned node leaves the shared
            // ObjectType unchanged.
            ObjectNode node = WireJson.object();
            node.put("elementId", elementId);
            node.put("displayName", displayName);
            node.put("namespaceUri", namespace);
            node.put("sourceTypeId", sourceTypeId);
            node.put("version", version);
            node.set("schema", schema.deepCopy());
            return node;
        }
    }

    /** The models namespace of one installation. */
    static String modelsNamespace(UUID installation) {
        // The installation UUID appears in its standard hyphenated string form between the fixed
        // prefix and suffix.
        return "urn:scadaops:" + installation + ":models";
    }

    /** The relationship type the core model declares for {@code id}. */
    static ObjectNode relationshipType(String id) {
        ObjectNode node = WireJson.object();
        node.put("elementId", id);
        node.put("displayName", id);
        node.put("namespaceUri", I3X_NAMESPACE);
        node.put("relationshipId", id);
        // Taken from RELATIONSHIPS; an id outside that map gets a JSON null reverseOf.
        node.put("reverseOf", RELATIONSHIPS.get(id));
        return node;
    }

    /** The built-in leaf type id for a scalar kind. */
    static String leaf(TypedValue.Kind kind) {
        // Example: FLOAT64 gives ih-float64; Locale.ROOT keeps the lowercasing the same whatever
        // the default locale is.
        return "ih-" + kind.name().toLowerCase(Locale.ROOT);
    }

    /** The JSON Schema scalar type for a kind. */
    static String jsonType(TypedValue.Kind kind) {
        // Kinds not listed map to string.
        return switch (kind) {
            case BOOLEAN -> "boolean";
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> "integer";
            case FLOAT32, FLOAT64, DECIMAL -> "number";
            case ARRAY -> "array";
            case STRUCT -> "object";
            case MISSING, NULL -> "null";
            default -> "string";
        };
    }

    private static ObjectNode nullable(TypedValue.Kind kind) {
        // Example: INT32 gives {"type":["integer","null"]}, so a member value may also be null.
        ObjectNode schema = WireJson.object();
        ArrayNode types = schema.putArray("type");
        types.add(jsonType(kind));
        types.add("null");
        return schema;
    }

    /** Built-in leaf types plus the object types folders and unresolvable references use. */
    static List<ObjectType> builtins() {
        List<ObjectType> out = new ArrayList<>();
        for (TypedValue.Kind kind : TypedValue.Kind.values()) {
            // MISSING and NULL get no leaf type; every other kind gets ih-<kind> with its kind
            // name as display name and source id.
            if (kind == TypedValue.Kind.MISSING || kind == TypedValue.Kind.NULL) {
                continue;
            }
            ObjectNode schema = WireJson.object();
            schema.put("type", jsonType(kind));
            out.add(new ObjectType(leaf(kind), kind.name(), kind.name(), "1.0.0", schema));
        }
        // Folders and unknown references get a bare object schema with no properties.
        out.add(new ObjectType(FOLDER, "Folder", "Folder", "1.0.0", object()));
        out.add(new ObjectType(UNKNOWN, UNKNOWN, UNKNOWN, "1.0.0", object()));
        return out;
    }

    private static ObjectNode object() {
        ObjectNode schema = WireJson.object();
        schema.put("type", "object");
        return schema;
    }

    /** One object type per resolvable type summary, keyed by the type's UUID. */
    static List<ObjectType> tagTypes(List<TypeSummary> summaries, Function<UUID, ResolvedType> resolve) {
        List<ObjectType> out = new ArrayList<>();
        for (TypeSummary summary : summaries) {
            ResolvedType type = resolve.apply(summary.typeId());
            // Summaries whose type does not resolve are left out of the catalog rather than given
            // an empty schema.
            if (type == null) {
                continue;
            }
            // The version is a fixed 1.0.0 plus the first 12 hex digits of the revision, so it
            // changes when those digits change.
            out.add(new ObjectType(
                    summary.typeId().toString(),
                    summary.name(),
                    summary.name(),
                    "1.0.0+" + summary.revision().hex().substring(0, 12),
                    schema(type, resolve, 0)));
        }
        return out;
    }

    /**
     * The type's value schema: its own members under "properties", composed with its ancestors
     * by "allOf" so inherited members are not restated.
     */
    static ObjectNode schema(ResolvedType type, Function<UUID, ResolvedType> resolve, int depth) {
        UUID parentId = type.summary().parentTypeId();
        // At MAX_NESTING the parent is not followed, and the type is emitted with all its members
        // as its own.
        ResolvedType parent = parentId == null || depth >= MAX_NESTING ? null : resolve.apply(parentId);
        Set<UUID> ancestry = new HashSet<>(type.ancestry());
        List<ResolvedMember> own = new ArrayList<>();
        for (ResolvedMember member : type.members()) {
            // With a parent present, members declared by any ancestor are skipped because the
            // parent's schema already holds them.
            if (parent != null && ancestry.contains(member.declaredBy())) {
                continue;
            }
            own.add(member);
        }
        ObjectNode schema = object();
        ObjectNode properties = schema.putObject("properties");
        // An empty prefix makes top-level property names exactly the member paths.
        members(properties, "", own, resolve, depth);
        if (parent == null) {
            return schema;
        }
        ObjectNode combined = WireJson.object();
        ArrayNode all = combined.putArray("allOf");
        // Example: C with parent B with parent A gives allOf[allOf[A, B's own], C's own].
        all.add(schema(parent, resolve, depth + 1));
        all.add(schema);
        return combined;
    }

    private static void members(ObjectNode properties, String prefix, List<ResolvedMember> members,
            Function<UUID, ResolvedType> resolve, int depth) {
        for (ResolvedMember member : members) {
            String path = prefix + member.path();
            if (member.kind() != ResolvedMember.Kind.INSTANCE) {
                // A plain member is a nullable leaf; an instance member is flattened below
                // into its nested type's members under a path prefix.
                properties.set(path, nullable(member.dataType()));
                continue;
            }
            // Depth continues from the caller's, so instance nesting and parent chains share the
            // MAX_NESTING limit; an unresolved or too-deep instance contributes no properties.
            ResolvedType nested = depth >= MAX_NESTING ? null : resolve.apply(member.nestedTypeId());
            if (nested != null) {
                // Example: instance member motor whose type has member speed becomes property
                // motor/speed; nested types contribute all members, inherited ones included, since
                // no allOf is built for them.
                members(properties, path + "/", nested.members(), resolve, depth + 1);
            }
        }
    }

    private static Map<String, String> relationships() {
        // Insertion-ordered and wrapped unmodifiable, so RELATIONSHIPS iterates in the written
        // order and callers cannot change it.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(HAS_PARENT, HAS_CHILDREN);
        map.put(HAS_CHILDREN, HAS_PARENT);
        map.put(HAS_COMPONENT, COMPONENT_OF);
        map.put(COMPONENT_OF, HAS_COMPONENT);
        return Collections.unmodifiableMap(map);
    }
}
