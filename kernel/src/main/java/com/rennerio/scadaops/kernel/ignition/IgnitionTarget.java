/*
 * Declares the narrow interface the Ignition importer uses to reach the live tag service, and the
 * value records it returns. The importer calls authorizeEdit first, then reads a Namespace
 * snapshot for translation, then imports the bundle and writes scripts. planProject and
 * applyProject take a project bundle. Namespace is an immutable snapshot, because its compact
 * constructor copies every collection.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Everything the importer asks of the live tag service, named once. */
interface IgnitionTarget {

    void authorizeEdit(Invocation invocation);

    Namespace namespace(Invocation invocation, UUID providerId, UUID folderId);

    TagBundleImport.Report importBundle(Invocation invocation, TagBundleImport.Request request);

    /**
     * Existing resources of one type, as name to id; the tag import uses it to check that a script
     * project id exists.
     */
    Map<String, UUID> named(Invocation invocation, NamespacedId type);

    ResourceAdministration.BatchOutcome write(
            Invocation invocation, List<ResourceAdministration.WriteRequest> requests);

    ProjectBundles.Plan planProject(Invocation invocation, ProjectBundles.Bundle bundle);

    ProjectBundles.Outcome applyProject(Invocation invocation, ProjectBundles.Bundle bundle);

    /** An existing UDT instance: its id and the id of its type. */
    record Instance(UUID id, UUID typeId) { }

    /** A named query as the target stores it. */
    record Query(UUID id, String name, String sql, String datasource) { }

    /**
     * The existing target shape the translator reuses by name: the folder's
     * path, the tags, instances, folders, the known types by id, the queries
     * and the pipelines.
     */
    record Namespace(List<String> folderPath, Map<String, UUID> tags,
            Map<String, Instance> instances, Set<String> folders,
            Map<UUID, JsonNode> types, List<Query> queries, Map<String, UUID> pipelines) {

        /**
         * The copies make the snapshot independent of the caller's collections and unmodifiable;
         * List.copyOf, Set.copyOf and Map.copyOf throw on null elements, keys or values, so a
         * namespace never holds nulls.
         */
        public Namespace {
            folderPath = List.copyOf(folderPath);
            tags = Map.copyOf(tags);
            instances = Map.copyOf(instances);
            folders = Set.copyOf(folders);
            types = Map.copyOf(types);
            queries = List.copyOf(queries);
            pipelines = Map.copyOf(pipelines);
        }

        /**
         * This form is for callers without pipelines, which become an empty map.
         */
        public Namespace(List<String> folderPath, Map<String, UUID> tags,
                Map<String, Instance> instances, Set<String> folders,
                Map<UUID, JsonNode> types, List<Query> queries) {
            this(folderPath, tags, instances, folders, types, queries, Map.of());
        }

        /** The id of the type with this name, or null. */
        UUID typeNamed(String name) {
            // A linear scan: a type body without a name yields null and matches only a null
            // argument, and when two types share a name, whichever Map.copyOf iteration reaches
            // first wins, an order that is unspecified.
            for (Map.Entry<UUID, JsonNode> entry : types.entrySet()) {
                if (Objects.equals(entry.getValue().path("name").asText(null), name)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }
}
