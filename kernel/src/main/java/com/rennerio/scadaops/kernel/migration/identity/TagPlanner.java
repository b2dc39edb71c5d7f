/*
 * Builds the import plan for one Ignition tag export, the tag-export counterpart of ProjectPlanner.
 * The scope is the provider and folder the tags land in. SessionImports translates the export
 * against SessionIds, so recorded, adopted and moved sources keep their resources; the export is
 * translated again when sources moved. Each folder, type, instance and tag of the bundle becomes a
 * plan item: UNCHANGED, UPDATE or CREATE from its recorded identity and the live head, or CONFLICT
 * when a tag or instance would take a path another resource holds. RENAME and SKIP answers change
 * or leave out the bundle's item; ADOPT answers reach SessionIds as adopted ids.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundles;
import com.rennerio.scadaops.kernel.ignition.IdSource;
import com.rennerio.scadaops.kernel.ignition.SessionImports;
import com.rennerio.scadaops.kernel.ignition.SourceDigest;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Plans a tag export: its folders, types, instances and tags. */
final class TagPlanner extends Planner {

    static final String FOLDER = "com.rennerio.scadaops.tags/folder";
    static final String TYPE = "com.rennerio.scadaops.tags/type";
    static final String INSTANCE = "com.rennerio.scadaops.tags/instance";
    static final String TAG = "com.rennerio.scadaops.tags/tag";

    /** Pipelines the same import writes, by name, and the project it writes; empty and null alone. */
    private Map<String, UUID> pipelines = Map.of();
    private UUID ownProject;

    TagPlanner(SessionImports imports, ResourceAdministration administration, Invocation invocation,
               MigrationSession session, List<Identity> identities, JsonNode body) {
        super(imports, administration, invocation, session, identities, body);
    }

    /** The tags of a project import: scripts join the project, and its pipelines count as existing. */
    TagPlanner forProject(UUID projectId, Map<String, UUID> projectPipelines) {
        this.ownProject = projectId;
        this.pipelines = Map.copyOf(projectPipelines);
        return this;
    }

    @Override
    Result run(Map<String, Resolution> resolutions) {
        return plan(resolutions);
    }

    /** One bundle item as planned; skipped items are left out of the written bundle. */
    static final class Planned {
        final IdSource.Source source;
        final UUID id;
        final String type;
        final String targetName;
        final boolean skipped;
        final ImportPlan.Action action;

        Planned(IdSource.Source source, UUID id, String type, String targetName, boolean skipped,
                ImportPlan.Action action) {
            this.source = source;
            this.id = id;
            this.type = type;
            this.targetName = targetName;
            this.skipped = skipped;
            this.action = action;
        }

        /** A plain tag is its own signal. */
        UUID signalId() {
            return type.equals(TAG) ? id : null;
        }
    }

    /** The plan, the bundle to write and what a project plan needs of the tags. */
    record Result(ImportPlan plan, String scope, Map<String, Identity> moved, SessionImports.Tags tags,
                  TagBundles.Bundle bundle, List<Planned> planned, Map<String, UUID> tagPaths,
                  Map<String, SessionImports.PlannedInstance> instances, Map<UUID, JsonNode> types,
                  Set<String> taken) implements Outcome {

        /** Free when neither the target nor this plan holds the sibling path. */
        @Override
        public boolean free(ImportPlan.Item item, String name) {
            return !taken.contains(absolute(tags.folderPath(), sibling(item.path(), name)));
        }
    }

    /** A path under the target folder as the namespace names it, from the provider root. */
    static String absolute(List<String> folderPath, String path) {
        return folderPath.isEmpty() ? path : String.join("/", folderPath) + "/" + path;
    }

    /** {@code name} placed beside {@code current}: the same parent path, the new last segment. */
    static String sibling(String current, String name) {
        int slash = current == null ? -1 : current.lastIndexOf('/');
        return slash < 0 ? name : current.substring(0, slash + 1) + name;
    }

    Result plan(Map<String, Resolution> resolutions) {
        String scope = "tags:" + body.path("providerId").asText("")
            + (body.path("folderId").isTextual() ? "/" + body.path("folderId").asText() : "");
        Map<String, Identity> mapped = mapped(scope);
        Map<String, UUID> adopted = adopted(resolutions);
        SessionIds ids = new SessionIds(session.id(), scope, mapped, adopted);
        SessionImports.Tags tags = imports.tags(invocation, body, ids, pipelines, ownProject);
        Map<String, Identity> moved = moved(mapped, ids.sources());
        if (!moved.isEmpty()) {
            ids = new SessionIds(session.id(), scope, mapped, adopted, Map.of(), moved);
            tags = imports.tags(invocation, body, ids, pipelines, ownProject);
        }
        Map<String, UUID> holders = imports.holders(invocation, tags.providerId(), tags.folderId());
        Set<UUID> owned = new HashSet<>();
        for (Identity identity : identities) owned.add(identity.resourceId());

        TagBundles.Bundle bundle = tags.bundle();
        List<ImportPlan.Item> items = new ArrayList<>();
        List<Planned> planned = new ArrayList<>();
        Set<String> taken = new HashSet<>(tags.occupied());
        Map<String, List<TagBundles.Item>> kept = new LinkedHashMap<>();
        Map<String, UUID> tagPaths = new HashMap<>();
        Map<String, SessionImports.PlannedInstance> instances = new HashMap<>();
        Map<UUID, JsonNode> types = new HashMap<>();
        for (Section section : List.of(new Section("FOLDER", FOLDER, bundle.folders()),
                new Section("TYPE", TYPE, bundle.types()), new Section("INSTANCE", INSTANCE, bundle.instances()),
                new Section("TAG", TAG, bundle.tags()))) {
            List<TagBundles.Item> out = kept.computeIfAbsent(section.type(), t -> new ArrayList<>());
            for (TagBundles.Item resource : section.items()) {
                IdSource.Source source = ids.source(resource.id());
                if (source == null) source = new IdSource.Source(section.kind(),
                    resource.body().path("name").asText(resource.id().toString()), null, null);
                Resolution own = resolutions.get(source.key());
                boolean skip = own != null && own.choice() == ImportPlan.Choice.SKIP;
                Identity identity = mapped.get(source.key());
                String targetName = own != null && own.choice() == ImportPlan.Choice.RENAME ? own.name()
                    : identity == null ? null : identity.targetName();
                String targetPath = targetName == null ? source.path() : sibling(source.path(), targetName);
                ImportPlan.Item item = item(source, resource, section.type(), identity, moved.get(source.key()),
                    own, targetPath);
                String absolute = absolute(tags.folderPath(), targetPath);
                UUID holder = holders.get(absolute);
                boolean leaf = section.kind().equals("TAG") || section.kind().equals("INSTANCE");
                if (leaf && !skip && own == null && holder != null && !holder.equals(resource.id())
                        && !owned.contains(holder)) {
                    item = item.conflict(holder, free(tags.folderPath(), source.path(), taken));
                }
                items.add(item.scoped(scope));
                planned.add(new Planned(source, resource.id(), section.type(), targetName, skip, item.action()));
                if (skip) continue;
                taken.add(absolute);
                out.add(renamed(resource, targetName));
                switch (section.kind()) {
                    case "TAG" -> tagPaths.put(absolute, resource.id());
                    case "INSTANCE" -> instances.put(absolute, new SessionImports.PlannedInstance(resource.id(),
                        uuid(resource.body().path("typeId"))));
                    case "TYPE" -> types.put(resource.id(), resource.body());
                    default -> { }
                }
            }
        }
        TagBundles.Bundle written = new TagBundles.Bundle(bundle.exportedAt(), bundle.providerId(),
            bundle.providerName(), bundle.folderPath(), bundle.groups(), kept.get(FOLDER), kept.get(TYPE),
            kept.get(INSTANCE), kept.get(TAG), bundle.requires());

        List<ImportPlan.Blocker> blocking = new ArrayList<>(blockers(tags.nodes()));
        for (ImportPlan.Item item : items) {
            if (item.action() == ImportPlan.Action.CONFLICT && item.choice() == null) blocking.add(unresolved(item));
        }
        Set<String> keys = new HashSet<>(earlierKeys(moved));
        for (ImportPlan.Item item : items) keys.add(item.key());
        ImportPlan plan = new ImportPlan(session.id(), "TAGS", scope, items, retire(mapped, keys), blocking,
            tags.nodes());
        return new Result(plan, scope, moved, tags, written, List.copyOf(planned), tagPaths, instances, types,
            Set.copyOf(taken));
    }

    private record Section(String kind, String type, List<TagBundles.Item> items) {}

    /** The action of one bundle item, by the same rule as ProjectPlanner's items. */
    private ImportPlan.Item item(IdSource.Source source, TagBundles.Item resource, String type, Identity identity,
                                 Identity earlier, Resolution resolution, String targetPath) {
        String digest = source.digest() != null ? source.digest() : SourceDigest.of(resource.body());
        boolean adopt = resolution != null && resolution.choice() == ImportPlan.Choice.ADOPT;
        ResourceRevision head = identity == null && earlier == null && !adopt ? null : head(resource.id());
        boolean unchanged = identity != null && identity.digest().equals(digest);
        ImportPlan.Action action;
        String note = null;
        if (live(head) && unchanged && resolution == null) {
            action = ImportPlan.Action.UNCHANGED;
        } else if (live(head)) {
            action = ImportPlan.Action.UPDATE;
        } else {
            action = ImportPlan.Action.CREATE;
            if (head != null) note = "restored: its resource was retired";
        }
        String movedFrom = identity == null && earlier != null ? earlier.sourcePath() : null;
        if (movedFrom != null) note = "MOVED from " + movedFrom;
        UUID signal = type.equals(TAG) ? resource.id() : null;
        return new ImportPlan.Item(source.key(), source.kind(), source.path(), targetPath, action, resource.id(),
            type, signal, digest, null, null, resolution == null ? null : resolution.choice(), note, null, false,
            movedFrom);
    }

    /** A name beside {@code path} that neither the target nor this plan holds. */
    private static String free(List<String> folderPath, String path, Set<String> taken) {
        String base = path.substring(path.lastIndexOf('/') + 1);
        String candidate = base + "-imported";
        for (int n = 2; taken.contains(absolute(folderPath, sibling(path, candidate))) && n < 1000; n++) {
            candidate = base + "-imported-" + n;
        }
        return candidate;
    }

    private static TagBundles.Item renamed(TagBundles.Item item, String name) {
        if (name == null) return item;
        ObjectNode body = item.body().deepCopy();
        body.put("name", name);
        return new TagBundles.Item(item.id(), body);
    }
}
