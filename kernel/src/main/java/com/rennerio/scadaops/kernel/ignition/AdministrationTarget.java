/*
 * Serves tag and project imports from a ResourceAdministration. Authorization, batch writes, tag
 * bundle import and project planning and application are passed straight through; each project
 * call builds a fresh ProjectBundles on the UTC system clock. The read side goes through bodies,
 * which pages through every resource of one type and parses each body. Name, path and folder-chain
 * maps are built from those bodies. namespace first checks that the provider is live, then loads
 * its folders once and derives folder paths, tag and instance paths, types, global queries and
 * pipeline names into one Namespace snapshot.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * IgnitionTarget backed by a {@link ResourceAdministration}: authorized resource reads and
 * listings, name lookups across all providers, batch writes, tag bundle import and project
 * bundle planning and application.
 */
final class AdministrationTarget implements IgnitionTarget {

    /**
     * These type ids are the list filters, and requireLive compares them with a revision's typeId,
     * so they must match what stored content declares.
     */
    static final NamespacedId PROVIDER = new NamespacedId("com.rennerio.scadaops.tags/provider");
    static final NamespacedId FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
    static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");
    static final NamespacedId TYPE = new NamespacedId("com.rennerio.scadaops.tags/type");
    static final NamespacedId INSTANCE = new NamespacedId("com.rennerio.scadaops.tags/instance");
    static final NamespacedId QUERY = new NamespacedId("com.rennerio.scadaops.sql/query");
    static final NamespacedId DATASOURCE = new NamespacedId("com.rennerio.scadaops.sql/datasource");
    static final NamespacedId PIPELINE = new NamespacedId("com.rennerio.scadaops.alarms/notificationPipeline");
    static final NamespacedId PROFILE = new NamespacedId("com.rennerio.scadaops.alarms/notificationProfile");
    static final NamespacedId ROSTER = new NamespacedId("com.rennerio.scadaops.alarms/roster");
    static final NamespacedId SCRIPT = new NamespacedId("com.rennerio.scadaops.scripts/script");
    static final NamespacedId VIEW = new NamespacedId("com.rennerio.scadaops.views/view");

    /** Folder-chain safety bound against cycles. */
    private static final int MAX_DEPTH = 256;

    private final ResourceAdministration administration;

    AdministrationTarget(ResourceAdministration administration) {
        // A null administration fails here rather than on the first delegated call.
        this.administration = Objects.requireNonNull(administration);
    }

    @Override
    public void authorizeEdit(Invocation invocation) {
        administration.authorizeEdit(invocation);
    }

    @Override
    public TagBundleImport.Report importBundle(Invocation invocation, TagBundleImport.Request request) {
        return TagBundleImport.run(administration, invocation, request);
    }

    @Override
    public Map<String, UUID> named(Invocation invocation, NamespacedId type) {
        // Listing order decides which duplicate wins; every resource without a name lands under
        // the empty-string key, so only the first of them survives.
        Map<String, UUID> out = new LinkedHashMap<>();
        // on duplicate names the first listed resource wins
        bodies(invocation, type, null).forEach((id, node) -> out.putIfAbsent(node.path("name").asText(""), id));
        return out;
    }

    @Override
    public ResourceAdministration.BatchOutcome write(Invocation invocation,
            List<ResourceAdministration.WriteRequest> writes) {
        return administration.apply(invocation, writes);
    }

    @Override
    public ProjectBundles.Plan planProject(Invocation invocation, ProjectBundles.Bundle bundle) {
        // Each call gets its own ProjectBundles, so no planner state carries over from plan to
        // apply.
        return new ProjectBundles(administration, Clock.systemUTC())
                .plan(invocation, bundle, false);
    }

    @Override
    public ProjectBundles.Outcome applyProject(Invocation invocation, ProjectBundles.Bundle bundle) {
        return new ProjectBundles(administration, Clock.systemUTC())
                .apply(invocation, bundle, false, false);
    }

    @Override
    public Namespace namespace(Invocation invocation, UUID providerId, UUID startFolderId) {
        // The provider is checked before any listing, so a missing, retired or wrong-typed
        // provider fails fast with its own message.
        requireLive(invocation, providerId, PROVIDER, "Tag provider not found");
        Map<UUID, JsonNode> folders = bodies(invocation, FOLDER, providerId);
        // The start folder must be among the folders whose providerId matches this provider.
        if (startFolderId != null && !folders.containsKey(startFolderId)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Folder not found in the tag provider");
        }
        Set<String> folderPaths = new HashSet<>();
        for (UUID id : folders.keySet()) {
            // Each folder contributes its full root-first path, for example folder B under A gives
            // "A/B"; identical paths collapse in the set.
            folderPaths.add(String.join("/", chain(id, folders)));
        }
        return new Namespace(
                startFolderId == null ? List.of() : chain(startFolderId, folders),
                tags(invocation, providerId, folders),
                instances(invocation, providerId, folders),
                folderPaths,
                bodies(invocation, TYPE, providerId),
                queries(invocation),
                named(invocation, PIPELINE));
    }

    private Map<String, UUID> tags(Invocation invocation, UUID providerId, Map<UUID, JsonNode> folders) {
        Map<String, UUID> out = new HashMap<>();
        // HashMap put means that when two tags share a path, the one listed last wins, unlike
        // named.
        bodies(invocation, TAG, providerId).forEach((id, node) -> out.put(path(node, folders), id));
        return out;
    }

    private Map<String, Instance> instances(Invocation invocation, UUID providerId, Map<UUID, JsonNode> folders) {
        Map<String, Instance> out = new HashMap<>();
        bodies(invocation, INSTANCE, providerId).forEach((id, node) -> {
            // Instances without a valid typeId UUID are left out of the namespace.
            UUID typeId = uuid(node.path("typeId"));
            if (typeId != null) {
                out.put(path(node, folders), new Instance(id, typeId));
            }
        });
        return out;
    }

    // global queries only; bodies carrying a project id are skipped
    private List<Query> queries(Invocation invocation) {
        // Data sources are listed across all providers because queries point at them by id alone.
        Map<UUID, JsonNode> datasources = bodies(invocation, DATASOURCE, null);
        List<Query> out = new ArrayList<>();
        bodies(invocation, QUERY, null).forEach((id, node) -> {
            if (node.hasNonNull("projectId")) {
                return; // project-scoped
            }
            // A missing or invalid datasourceId gives a null key, and the lookup yields no data
            // source, so the query's data source name is null.
            JsonNode datasource = datasources.get(uuid(node.path("datasourceId")));
            out.add(new Query(id, node.path("name").asText(""), node.path("sql").asText(""),
                    datasource == null ? null : datasource.path("name").asText(null)));
        });
        return out;
    }

    /** Requires a visible, live (not retired) resource of one type; any miss is NOT_FOUND. */
    private void requireLive(Invocation invocation, UUID id, NamespacedId type, String message) {
        ResourceRevision current;
        try {
            // Only NOT_FOUND is reworded with the caller's message; other failures, such as a
            // permission error, propagate unchanged.
            current = administration.read(invocation, id);
        } catch (Failure e) {
            if (e.code() == Failure.Code.NOT_FOUND) {
                throw new Failure(Failure.Code.NOT_FOUND, message);
            }
            throw e;
        }
        // A retired resource or one of another type is reported as the same NOT_FOUND, so callers
        // cannot tell the cases apart.
        if (current.retired() || !current.content().typeId().equals(type)) {
            throw new Failure(Failure.Code.NOT_FOUND, message);
        }
    }

    /** id → parsed body for every listed resource of one type (optionally one provider), paged by 1000. */
    private Map<UUID, JsonNode> bodies(Invocation invocation, NamespacedId type, UUID providerId) {
        Map<UUID, JsonNode> out = new LinkedHashMap<>();
        UUID after = null;
        while (true) {
            // Paging continues from the last listed id; 2500 resources take pages of 1000, 1000
            // and 500, and an exact multiple of 1000 costs one extra empty request.
            List<ResourceStore.Listed> page = administration.list(invocation, type, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                JsonNode body = json(listed.revision().content().bodyJson());
                // The provider filter is applied after fetching, so a full page can add fewer than
                // 1000 entries and still lead to another request.
                if (providerId != null && !providerId.equals(uuid(body.path("providerId")))) {
                    continue;
                }
                out.put(listed.revision().content().resourceId(), body);
            }
            if (page.size() < 1000) {
                return out;
            }
            // The cursor comes from the raw page, not the filtered output, so skipped resources
            // still advance it.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** The tag path: folder chain + item name, "/"-joined. */
    private static String path(JsonNode item, Map<UUID, JsonNode> folders) {
        List<String> names = new ArrayList<>();
        // An item without a folderId sits at the root, so its path is just its name.
        UUID folderId = uuid(item.path("folderId"));
        if (folderId != null) {
            names.addAll(chain(folderId, folders));
        }
        names.add(item.path("name").asText(""));
        return String.join("/", names);
    }

    /** Root-prefixed folder-name chain; broken chains end at the first missing folder. */
    static List<String> chain(UUID folderId, Map<UUID, JsonNode> folders) {
        List<String> names = new ArrayList<>();
        UUID current = folderId;
        // The walk stops at a null parent, a folder not in the map, or MAX_DEPTH names; a cycle A
        // to B to A yields 256 names.
        while (current != null && folders.containsKey(current) && names.size() < MAX_DEPTH) {
            JsonNode folder = folders.get(current);
            // Prepending builds root-first order: leaf C under B under A yields [A, B, C].
            names.addFirst(folder.path("name").asText(""));
            current = uuid(folder.path("parentId"));
        }
        return names;
    }

    private static JsonNode json(String body) {
        try {
            // A stored body that is not valid JSON aborts the whole listing with an unchecked
            // exception.
            return WireJson.MAPPER.readTree(body);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A body's UUID field, or null when it is not text or not a valid UUID. */
    static UUID uuid(JsonNode node) {
        // An absent field is a missing node, which is not textual, so it also yields null.
        if (!node.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(node.textValue());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
