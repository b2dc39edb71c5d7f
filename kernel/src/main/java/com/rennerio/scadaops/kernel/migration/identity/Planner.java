/*
 * Base class for import planners. It holds one planning run's inputs and a cache of resource
 * heads. A subclass implements run, which takes remembered resolutions keyed by content key and
 * returns an Outcome. The static helpers turn session nodes into blockers, recover moved sources
 * from recorded identities, list retire candidates and build conflict blockers. The head cache
 * belongs to the instance, so repeated reads of one id cost a single administration call.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ignition.IdSource;
import com.rennerio.scadaops.kernel.ignition.SessionImports;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The shared machinery of import reasoning: identity lookup, cached head reads,
 * blockers, MOVED recovery and retire candidates.
 */
abstract class Planner {

    /** One remembered choice as the planner applies it. */
    record Resolution(ImportPlan.Choice choice, UUID existingId, String name) {
    }

    /** The planned items and whichever pass state the schedule still needs. */
    interface Outcome {

        ImportPlan plan();

        /** Whether a name is free here, counting this plan's own reservations. */
        boolean free(ImportPlan.Item item, String name);

        /** This run's MOVED adjustments. */
        Map<String, Identity> moved();
    }

    /**
     * Kinds whose MOVED recovery also carries over the resources found under them, in moved.
     */
    static final Set<String> FOLDERS = Set.of("FOLDER", "TYPE_FOLDER");

    final SessionImports imports;
    final ResourceAdministration administration;
    final Invocation invocation;
    final MigrationSession session;
    final List<Identity> identities;
    final JsonNode body;
    /**
     * A null value records a NOT_FOUND. HashMap allows null values, which is why head tests
     * containsKey instead of checking get for null.
     */
    private final Map<UUID, ResourceRevision> heads = new HashMap<>();

    Planner(SessionImports imports, ResourceAdministration administration, Invocation invocation,
            MigrationSession session, List<Identity> identities, JsonNode body) {
        this.imports = imports;
        this.administration = administration;
        this.invocation = invocation;
        this.session = session;
        // A copy taken at construction, so later changes to the caller's list do not affect this
        // planner.
        this.identities = List.copyOf(identities);
        this.body = body;
    }

    abstract Outcome run(Map<String, Resolution> resolutions);

    /** This scope's recorded mapping, keyed by content key. */
    Map<String, Identity> mapped(String scope) {
        // Identities of other scopes are dropped; if two share a key in this scope, the later one
        // wins.
        Map<String, Identity> out = new LinkedHashMap<>();
        for (Identity identity : identities) {
            if (identity.scope().equals(scope)) {
                out.put(identity.key(), identity);
            }
        }
        return out;
    }

    /** The ADOPT decisions naming an existing resource, by content key. */
    static Map<String, UUID> adopted(Map<String, Resolution> resolutions) {
        Map<String, UUID> out = new HashMap<>();
        resolutions.forEach((key, resolution) -> {
            // RENAME and SKIP decisions, and ADOPT without an existing id, are left out.
            if (resolution.choice() == ImportPlan.Choice.ADOPT && resolution.existingId() != null) {
                out.put(key, resolution.existingId());
            }
        });
        return out;
    }

    /** Read a resource's latest head once; NOT_FOUND is cached as null, other failures propagate. */
    ResourceRevision head(UUID id) {
        // containsKey is needed so that a cached NOT_FOUND is returned without another read.
        if (heads.containsKey(id)) {
            return heads.get(id);
        }
        ResourceRevision head;
        try {
            head = administration.read(invocation, id);
        } catch (Failure ex) {
            // Only NOT_FOUND is absorbed. Other failures propagate without being cached, so a
            // later call reads again.
            if (ex.code() != Failure.Code.NOT_FOUND) {
                throw ex;
            }
            head = null;
        }
        heads.put(id, head);
        return head;
    }

    /** Live means readable and not retired. */
    static boolean live(ResourceRevision head) {
        // Both an unreadable head (null) and a retired one count as not live.
        return head != null && !head.retired();
    }

    /**
     * Produces one blocker per missing dependency and per note starting "error: ". All have a null
     * key, and none starts with ImportPlan.CONFLICT_REASON, so any of them makes canApply false.
     */
    static List<ImportPlan.Blocker> blockers(List<SessionImports.Node> nodes) {
        List<ImportPlan.Blocker> out = new ArrayList<>();
        for (SessionImports.Node node : nodes) {
            for (String missing : node.missing()) {
                out.add(new ImportPlan.Blocker(null, node.path(),
                        "missing dependency: " + missing));
            }
            for (String line : node.notes()) {
                if (line.startsWith("error: ")) {
                    out.add(new ImportPlan.Blocker(null, node.path(), line));
                }
            }
        }
        return out;
    }

    /**
     * MOVED targets for a pass, keyed by the new source key. Two recoveries: by
     * source id, an unseen mapping of the same kind whose source id this run saw
     * under an unmapped key; and by path prefix, a resource under a folder
     * recovered that way, found at its path under the folder's earlier path.
     */
    static Map<String, Identity> moved(Map<String, Identity> mapped, Map<String, IdSource.Source> seen) {
        Map<String, Identity> bySourceId = new HashMap<>();
        for (Identity identity : mapped.values()) {
            // Candidates are mappings that have a source id and whose key was not seen this run.
            // putIfAbsent keeps the first mapping for each kind and source id.
            if (identity.sourceId() != null && !seen.containsKey(identity.key())) {
                bySourceId.putIfAbsent(identity.kind() + "|" + identity.sourceId(), identity);
            }
        }
        Map<String, Identity> out = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (IdSource.Source source : seen.values()) {
            // A new source qualifies when it has a source id and its key has no mapping yet.
            if (source.sourceId() != null && !mapped.containsKey(source.key())) {
                Identity identity = bySourceId.get(source.kind() + "|" + source.sourceId());
                // used lets each earlier mapping be claimed by only one new key. For example, an
                // unseen mapping FOLDER:a/x with source id 7, and a new unmapped FOLDER:a/y with
                // source id 7, give FOLDER:a/y mapped to that identity.
                if (identity != null && used.add(identity.key())) {
                    out.put(source.key(), identity);
                }
            }
        }
        // folder cascade: new folder path -> its earlier source path
        Map<String, String> folders = new LinkedHashMap<>();
        for (Map.Entry<String, Identity> entry : out.entrySet()) {
            if (FOLDERS.contains(entry.getValue().kind())) {
                // Maps the folder's path in this run to its recorded earlier path, for example "b"
                // to "a".
                folders.put(seen.get(entry.getKey()).path(), entry.getValue().sourcePath());
            }
        }
        if (folders.isEmpty()) {
            return out;
        }
        for (IdSource.Source source : seen.values()) {
            // Sources that are already mapped, or were already recovered by source id, are
            // skipped.
            if (mapped.containsKey(source.key()) || out.containsKey(source.key())) {
                continue;
            }
            String earlier = earlierPath(source.path(), folders);
            // The earlier key is built as kind + ":" + path, the same form as Identity.key. With
            // "a" moved to "b", a source "b/t" looks up the mapping at "a/t".
            Identity identity = earlier == null ? null : mapped.get(source.kind() + ":" + earlier);
            // The earlier key must also be unseen this run, so a resource still present at its old
            // path is not claimed.
            if (identity != null && !seen.containsKey(identity.key()) && used.add(identity.key())) {
                out.put(source.key(), identity);
            }
        }
        return out;
    }

    /** The source path this new-run path had before its deepest renamed ancestor. */
    private static String earlierPath(String path, Map<String, String> folders) {
        // The longest matching folder prefix wins. With folders "b" to "a" and "b/c" to "z", the
        // path "b/c/t" gives "z/t".
        String best = null;
        String earlier = null;
        for (Map.Entry<String, String> folder : folders.entrySet()) {
            // Adding "/" keeps a folder "a" from matching the path "ab/t".
            String prefix = folder.getKey() + "/";
            // Skips a prefix no longer than the best so far, so of two equal-length matches the
            // first in map order is kept.
            if (!path.startsWith(prefix) || (best != null && best.length() >= prefix.length())) {
                continue;
            }
            best = prefix;
            earlier = folder.getValue() + "/" + path.substring(prefix.length());
        }
        // Null when no recovered folder contains the path.
        return earlier;
    }

    /**
     * The recorded keys claimed by moves, so a caller can tell which old mappings were carried
     * forward.
     */
    static Set<String> earlierKeys(Map<String, Identity> moved) {
        Set<String> out = new HashSet<>();
        for (Identity identity : moved.values()) {
            out.add(identity.key());
        }
        return out;
    }

    /** Mapped entries not planned under their recorded key this run, in mapping order. */
    static List<ImportPlan.Retire> retire(Map<String, Identity> mapped, Set<String> planned) {
        List<ImportPlan.Retire> out = new ArrayList<>();
        for (Identity identity : mapped.values()) {
            // planned holds the keys planned this run, and the result keeps mapping order. A moved
            // identity whose old key is not in planned becomes a retire candidate here.
            if (!planned.contains(identity.key())) {
                out.add(new ImportPlan.Retire(identity.key(), identity.kind(), identity.sourcePath(),
                        identity.resourceId(), identity.resourceType()));
            }
        }
        return out;
    }

    /**
     * The reason starts with ImportPlan.CONFLICT_REASON, so encode still allows the apply. A null
     * targetPath or existingId appears as "null" in the text.
     */
    static ImportPlan.Blocker unresolved(ImportPlan.Item item) {
        return new ImportPlan.Blocker(item.key(), item.targetPath(),
                "unresolved conflict: " + item.targetPath() + " is held by " + item.existingId()
                        + "; choose ADOPT, RENAME or SKIP");
    }

    static ObjectNode object(String json) {
        try {
            // The cast throws ClassCastException if the JSON is not an object, and a parse
            // IOException is rethrown unchecked.
            return (ObjectNode) WireJson.MAPPER.readTree(json);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static UUID uuid(JsonNode node) {
        // A non-text node or a malformed UUID yields null instead of throwing.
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
