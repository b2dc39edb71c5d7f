/*
 * Builds a graph of UDT type definitions from two sources, the types in the import keyed by path
 * and the types already in the target keyed by id. Inherited members and nested instances are then
 * flattened into member paths and signal ids. The constructor creates a shape for every type first
 * and only then links bases and nested member types, so a reference resolves whatever order the
 * types arrive in. Lookups by reference prefer the import and fall back to the target by name.
 * members() flattens one inheritance chain, and signals() walks nested instances down to the leaf
 * members.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.models.ModelIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// The members of UDT types, from the import and from the target, after inheritance.
final class TypeShapes {

    /**
     * Caps the inheritance chain that members() walks; bases beyond it are ignored.
     */
    private static final int MAX_BASES = 16;
    /// The deepest nesting of UDT instances that is followed.
    private static final int MAX_NESTING = 8;

    /// One member a type declares; nested is the type of an instance member, when known.
    record MemberShape(UUID id, String path, boolean instance, Shape nested) {
    }

    /// One type definition, imported or from the target, with its base and its own members.
    static final class Shape {
        final UUID id;
        /**
         * True for a type from the import, keyed by path; false for one from the target, whose
         * typePath is null.
         */
        final boolean imported;
        final String typePath;
        /**
         * Set once during linking; null for a type with no known base.
         */
        Shape base;
        /**
         * Only the members declared on this type, not the inherited ones.
         */
        final List<MemberShape> own = new ArrayList<>();

        Shape(UUID id, boolean imported, String typePath) {
            this.id = id;
            this.imported = imported;
            this.typePath = typePath;
        }
    }

    /**
     * Import shapes keyed by type path.
     */
    private final Map<String, Shape> imported = new HashMap<>();
    /**
     * Target shapes keyed by type id.
     */
    private final Map<UUID, Shape> target = new HashMap<>();
    /**
     * When two target types share a name, the later one in iteration replaces the earlier one.
     */
    private final Map<String, UUID> targetNames = new HashMap<>();

    TypeShapes(ImportIndex index, Map<UUID, JsonNode> targetTypes) {
        // A target type without a name is indexed under the empty string.
        targetTypes.forEach((id, body) -> targetNames.put(body.path("name").asText(""), id));
        index.types().forEach((path, type) -> imported.put(path, new Shape(type.entry().id(), true, path)));
        targetTypes.keySet().forEach(id -> target.put(id, new Shape(id, false, null)));
        // Linking runs only after both maps hold every shape, so a base or nested type that comes
        // later is still found.
        index.types().forEach((path, type) -> link(imported.get(path), type));
        targetTypes.forEach((id, body) -> link(target.get(id), body));
    }

    /// A type path as a target type name: slashes become underscores.
    static String typeName(String typePath) {
        // For example "Pumps/Centrifugal" becomes "Pumps_Centrifugal".
        return typePath.replace('/', '_');
    }

    /// The shape a type reference names, looked up in the import first and then by name in the
    /// target; null when neither knows it.
    Shape byReference(String reference) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        Shape shape = imported.get(reference);
        if (shape != null) {
            return shape;
        }
        // The name lookup reaches only target types; import types are found by their exact path
        // above.
        UUID id = targetNames.get(typeName(reference));
        return id == null ? null : target.get(id);
    }

    Shape byId(UUID id) {
        // Only target shapes are found by id.
        return target.get(id);
    }

    private void link(Shape shape, ImportIndex.Type type) {
        shape.base = byReference(type.baseType());
        for (ImportIndex.Member member : type.members()) {
            // A member is an instance whenever it names a nested type, even if that type is
            // unknown and nested stays null.
            shape.own.add(new MemberShape(member.id(), member.path(), member.nestedType() != null,
                    byReference(member.nestedType())));
        }
    }

    private void link(Shape shape, JsonNode body) {
        // A missing or unknown parent id leaves the base null.
        shape.base = target.get(AdministrationTarget.uuid(body.path("parentTypeId")));
        for (JsonNode member : body.path("members")) {
            UUID id = AdministrationTarget.uuid(member.path("id"));
            if (id == null) {
                continue;
            }
            String folder = member.path("folder").asText("");
            String name = member.path("name").asText("");
            // A member in folder "Status" named "Run" gets the path "Status/Run"; with no folder
            // the path is just the name.
            String path = folder.isEmpty() ? name : folder + "/" + name;
            JsonNode instanceOf = member.path("instanceOf");
            Shape nested = target.get(AdministrationTarget.uuid(instanceOf.path("typeId")));
            // Here a member is an instance when instanceOf is an object; nested is null when its
            // typeId is not a target type.
            shape.own.add(new MemberShape(id, path, instanceOf.isObject(), nested));
        }
    }

    /// Every member of a type after inheritance, keyed by path. The farthest base comes first and
    /// the first declaration of a path wins.
    static Map<String, MemberShape> members(Shape shape) {
        List<Shape> chain = new ArrayList<>();
        // The loop also stops at a shape already in the chain, so a cycle of bases ends instead of
        // looping forever.
        for (Shape s = shape; s != null && chain.size() < MAX_BASES && !chain.contains(s); s = s.base) {
            // Prepending puts the farthest base first: for A based on B based on C, the chain is
            // C, B, A.
            chain.addFirst(s);
        }
        Map<String, MemberShape> members = new LinkedHashMap<>();
        for (Shape s : chain) {
            for (MemberShape m : s.own) {
                // With that chain, a path that both C and A declare keeps C's member.
                members.putIfAbsent(m.path(), m);
            }
        }
        return members;
    }

    /// Every leaf member path of an instance of [type], mapped to its signal id; nested instances
    /// are followed.
    static Map<String, UUID> signals(UUID instanceId, Shape type) {
        Map<String, UUID> out = new LinkedHashMap<>();
        // Starts at depth 0 with an empty id chain and an empty path prefix.
        collect(instanceId, type, new ArrayList<>(), "", out, 0);
        return out;
    }

    private static void collect(UUID instance,
                                Shape type,
                                List<UUID> chain,
                                String prefix,
                                Map<String, UUID> out,
                                int depth) {
        // An unknown nested type, or nesting deeper than MAX_NESTING, contributes nothing.
        if (type == null || depth >= MAX_NESTING) {
            return;
        }
        for (MemberShape member : members(type).values()) {
            // The chain holds the member ids from the instance root down to this member; it is
            // pushed here and popped below so that siblings reuse the same list.
            chain.add(member.id());
            String path = prefix + member.path();
            if (member.instance()) {
                // An instance member Motor whose type has a leaf Speed yields the path
                // "Motor/Speed" with the chain [Motor id, Speed id].
                collect(instance, member.nested(), chain, path + "/", out, depth + 1);
            } else {
                // Only leaf members get an entry; the signal id comes from the instance and the
                // whole chain of member ids.
                out.put(path, ModelIds.memberSignalId(instance, chain));
            }
            chain.removeLast();
        }
    }
}
