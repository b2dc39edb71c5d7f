/*
 * Orders items by a depth-first search in which each item's body yields the ids it depends on.
 * Dependencies present in the list are emitted before the item, and ids outside the list are
 * ignored. Items are started in input order, so independent items keep their relative order. An
 * item already on the current path is skipped, which breaks cycles, so each id is emitted once.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Orders bundle items so that the items they depend on come first. */
final class TagBundleOrder {

    private TagBundleOrder() {}

    /** Parent types and the types members instantiate come before the types using them. */
    static List<TagBundles.Item> types(List<TagBundles.Item> types) {
        return order(types, TagBundleOrder::typeDependencies);
    }

    /** Tags named by a tag's signal references come before it. */
    static List<TagBundles.Item> tags(List<TagBundles.Item> tags) {
        // A tag's dependencies are the UUIDs held in targetId or sourceId fields at any depth.
        return order(tags, body -> TagBundleFields.values(body, TagBundleFields.SIGNALS));
    }

    private static Set<UUID> typeDependencies(JsonNode body) {
        var ids = new HashSet<UUID>();
        var parent = TagBundleFields.uuid(body.path("parentTypeId"));
        if (parent != null) ids.add(parent);
        for (var member : body.path("members")) {
            var nested = TagBundleFields.uuid(member.path("instanceOf").path("typeId"));
            if (nested != null) ids.add(nested);
        }
        return ids;
    }

    private static List<TagBundles.Item> order(
            List<TagBundles.Item> items, Function<JsonNode, Set<UUID>> dependencies) {
        var byId = new LinkedHashMap<UUID, TagBundles.Item>();
        // Dependencies are resolved through this map, so an id not present in the list adds no
        // ordering constraint.
        for (var item : items) byId.put(item.id(), item);
        var out = new ArrayList<TagBundles.Item>();
        var visiting = new HashSet<UUID>();
        var done = new HashSet<UUID>();
        for (var item : items) visit(item, byId, dependencies, visiting, done, out);
        return out;
    }

    private static void visit(
            TagBundles.Item item, Map<UUID, TagBundles.Item> byId, Function<JsonNode, Set<UUID>> dependencies,
            Set<UUID> visiting, Set<UUID> done, List<TagBundles.Item> out) {
        // Items already placed or on the current path (a cycle) are skipped.
        if (done.contains(item.id()) || !visiting.add(item.id())) return;
        for (var dependency : dependencies.apply(item.body())) {
            var before = byId.get(dependency);
            // For example, with [B, A] where B's parent is A, visiting B first emits A and then B.
            if (before != null) visit(before, byId, dependencies, visiting, done, out);
        }
        visiting.remove(item.id());
        done.add(item.id());
        // An item is emitted only after all its reachable dependencies. In a cycle where A needs B
        // and B needs A, the input [A, B] yields [B, A].
        out.add(item);
    }
}
