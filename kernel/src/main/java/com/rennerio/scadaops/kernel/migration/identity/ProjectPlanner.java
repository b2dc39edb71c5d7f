/*
 * Builds the import plan for one project body. It derives the scope and project key from the
 * source name and has SessionImports build the project against SessionIds. When the project is not
 * skipped, it plans the embedded tags through TagPlanner. Then assemble turns the project, its
 * pipelines and its bundle resources into plan items, blockers and retire candidates. Session ids
 * are rebuilt and the project imported again when sources moved or tags were planned, so the final
 * project uses those ids. A skipped project still yields a plan, but no bundle and no pipeline
 * writes.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.ignition.IdSource;
import com.rennerio.scadaops.kernel.ignition.SessionImports;
import com.rennerio.scadaops.kernel.ignition.SourceDigest;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Plans a project, its member resources and, optionally, its device tags. */
final class ProjectPlanner extends Planner {

    /**
     * Used only to construct the ProjectBundles that exports the existing project for collision
     * checks.
     */
    private final Clock clock;

    ProjectPlanner(SessionImports imports, ResourceAdministration administration, Invocation invocation,
                   MigrationSession session, List<Identity> identities, JsonNode body, Clock clock) {
        super(imports, administration, invocation, session, identities, body);
        this.clock = clock;
    }

    @Override
    Result run(Map<String, Resolution> resolutions) {
        return plan(resolutions);
    }

    /**
     * Resource type recorded on every pipeline item, whether kept, created or updated.
     */
    static final String PIPELINE = "com.rennerio.scadaops.alarms/notificationPipeline";

    /** A pipeline's plan item and, unless it is unchanged, the body to write for it. */
    record PipelineWrite(ImportPlan.Item item, UUID id, String bodyJson, boolean late) {}

    /** The plan, the content the completion writes, and everything a follower needs. */
    record Result(ImportPlan plan, SessionImports.Project project, ProjectBundles.Bundle bundle,
                  Map<String, Identity> mapped, String scope, Map<String, Identity> moved,
                  TagPlanner.Result tags, List<PipelineWrite> pipelines, Set<String> projectNames,
                  Set<String> pipelineNames, Map<String, String> resourceNames,
                  Set<String> takenResourceNames, Map<String, String> sourceIds) implements Outcome {

        /** Whether `name` is not yet taken by an existing neighbour. */
        @Override public boolean free(ImportPlan.Item item, String name) {
            // Projects and pipelines are checked against the name sets read while planning. Items
            // in the tag plan's scope defer to the tag result. Anything else is a resource: the
            // proposed name is placed beside its current name with TagPlanner.sibling and looked
            // up among the existing project's resource names.
            if (item.kind().equals("PROJECT")) return !projectNames.contains(name);
            if (item.kind().equals("PIPELINE")) return !pipelineNames.contains(name);
            if (tags != null && tags.scope().equals(item.scope())) return tags.free(item, name);
            String current = resourceNames.get(item.key());
            return !takenResourceNames.contains(TagPlanner.sibling(current, name));
        }
    }

    Result plan(Map<String, Resolution> resolutions) {
        // When the body gives no source name, projectName is used, falling back to "project"; for
        // source name Plant the scope is "project:Plant" and the key "PROJECT:Plant".
        String sourceName = SessionImports.projectSourceName(body);
        if (sourceName == null) sourceName = body.path("projectName").asText("project");
        String scope = "project:" + sourceName;
        String projectKey = "PROJECT:" + sourceName;

        Map<String, Identity> mapped = mapped(scope);
        Map<String, UUID> adopted = adopted(resolutions);
        Set<String> released = released(mapped, resolutions);

        // Only id(...) fills a SessionIds' source map, so ids.sources() below holds exactly what
        // the first imports.project call registered.
        SessionIds ids = new SessionIds(session.id(), scope, mapped, adopted);
        UUID projectId = ids.idFor(projectKey);
        SessionImports.Project project =
                imports.project(invocation, body, projectId, ids, Map.of(), released);

        // Sources moved from an earlier identity keep its id.
        Map<String, Identity> moved = moved(mapped, ids.sources());
        if (!moved.isEmpty()) {
            // A new SessionIds starts with no registered sources, which is one reason the project
            // is imported again below.
            ids = new SessionIds(session.id(), scope, mapped, adopted, Map.of(), moved);
        }

        // Embedded tags are planned against the project's id unless the project is skipped.
        Resolution projectResolution = resolutions.get(projectKey);
        // True when the project's resolution is SKIP; in that case no tags are planned and tags
        // stays null.
        boolean keepProject = projectResolution != null && projectResolution.choice() == ImportPlan.Choice.SKIP;
        TagPlanner.Result tags = null;
        Map<UUID, Map<String, UUID>> planned = Map.of();
        if (body.path("tags").isObject() && !keepProject) {
            // Pipeline ids are supplied so tags can reference pipelines that this import will
            // create.
            tags = tagPlan(projectId, pipelineIds(project, ids), resolutions);
            // The tag plan's signal ids, keyed by its provider id, are handed to the second
            // imports.project call.
            planned = Map.of(tags.tags().providerId(), plannedSignals(tags));
        }

        // Without moved sources or a tag plan, the first import already used the final ids and
        // empty planned signals, so it is kept.
        if (!moved.isEmpty() || tags != null) {
            project = imports.project(invocation, body, projectId, ids, planned, released);
        }
        return assemble(new Context(scope, projectKey, sourceName, mapped, moved, ids, project,
                tags, resolutions));
    }

    private record Context(String scope, String projectKey, String sourceName,
                           Map<String, Identity> mapped, Map<String, Identity> moved, SessionIds ids,
                           SessionImports.Project project, TagPlanner.Result tags,
                           Map<String, Resolution> resolutions) {}

    /**
     * Items are added in a fixed order: the project, the tag items, every pipeline, then every
     * bundle resource. Blockers and retire candidates are derived from that full list afterwards.
     */
    private Result assemble(Context c) {
        Resolution resolution = c.resolutions().get(c.projectKey());
        Identity projectIdentity = c.mapped().get(c.projectKey());
        String name = name(c.project(), projectIdentity, resolution);

        List<ImportPlan.Item> items = new ArrayList<>();
        // The bundle's project resource is renamed first, so its digest and the written body both
        // use the landing name.
        ProjectBundles.Item project = renamed(c.project().bundle().project(), name);
        IdSource.Source projectSource = new IdSource.Source("PROJECT",
                c.sourceName(), null, null);
        // The source is built from the source name, so the project item's key matches projectKey
        // and its mapped identity.
        ImportPlan.Item projectItem = item(projectSource, project, projectIdentity, resolution, name);
        // Only an UNCHANGED item has its body replaced, here by the head revision's body.
        project = body(project, projectItem);
        // The conflict check runs only without a resolution. Scoping happens after it, so the
        // conflict item also carries the scope.
        projectItem = conflict(projectItem, name, resolution).scoped(c.scope());
        items.add(projectItem);

        boolean skip = resolution != null && resolution.choice() == ImportPlan.Choice.SKIP;

        // The tag plan contributes its own items.
        if (c.tags() != null) items.addAll(c.tags().plan().items());

        // Every pipeline gets an item; only those with a body to write are collected.
        Set<String> pipelineNames = imports.pipelines(invocation).keySet();
        List<PipelineWrite> pipelines = new ArrayList<>();
        for (SessionImports.Pipeline pipeline : c.project().pipelines()) {
            // Kept and unchanged pipelines return no body, so they appear in the plan but are not
            // written.
            PipelineWrite decided = pipeline(c, pipeline, pipelineNames);
            items.add(decided.item());
            if (decided.bodyJson() != null) pipelines.add(decided);
        }

        // A resource whose name another existing resource of the same type holds conflicts.
        Collisions collisions = collisions(c, projectItem, skip);
        List<ProjectBundles.Item> resources = new ArrayList<>();
        Map<String, String> resourceNames = new HashMap<>();
        for (ProjectBundles.Item resource : c.project().bundle().resources()) {
            IdSource.Source source = c.ids().source(resource.resourceId());
            // A resource the id source never handed an id to falls back to a RESOURCE source keyed
            // by its own id.
            if (source == null) source = new IdSource.Source("RESOURCE",
                    resource.resourceId().toString(), null, null);
            Resolution own = c.resolutions().get(source.key());
            Identity identity = c.mapped().get(source.key());
            // Precedence: an explicit RENAME resolution, then the mapped identity's target name;
            // otherwise the resource keeps its name.
            String rename = own != null && own.choice() == ImportPlan.Choice.RENAME ? own.name()
                    : identity == null ? null : identity.targetName();
            resource = renamedResource(resource, rename);
            // Recorded after renaming. Result.free uses it to place a proposed name beside the
            // resource's current name.
            resourceNames.put(source.key(), resourceName(resource));
            ImportPlan.Item item = item(source, resource, identity, own, null);
            // Collisions run before scoping, so a conflict or skip item is also scoped.
            item = collisions.check(item, resource, own).scoped(c.scope());
            items.add(item);
            // A skipped resource stays out of the bundle; an unchanged one carries its head's body.
            boolean keep = own != null && own.choice() == ImportPlan.Choice.SKIP;
            if (!keep) resources.add(body(resource, item));
        }
        ProjectBundles.Bundle bundle =
                new ProjectBundles.Bundle(c.project().bundle().exportedAt(), project, resources);

        // Blockers start from the project's nodes and add those of the tag plan.
        List<ImportPlan.Blocker> blocking = new ArrayList<>(blockers(c.project().items()));
        if (c.tags() != null) blocking.addAll(c.tags().plan().blocking());
        // Missing dependencies are only checked for a project that is not skipped.
        if (!skip) missing(bundle, blocking, plannedIds(c.tags(), pipelines));
        // Unresolved conflicts block, except the tags' own and, for a skipped project, all but
        // the project's.
        for (ImportPlan.Item item : items) {
            // Only conflicts without a chosen resolution can block.
            if (item.action() != ImportPlan.Action.CONFLICT || item.choice() != null) continue;
            // For a skipped project, only the project item's own open conflict blocks.
            if (skip && item != projectItem) continue;
            // Tag conflicts are left to the tag plan's own blocking list.
            if (c.tags() != null && c.tags().scope().equals(item.scope())) continue;
            blocking.add(unresolved(item));
        }
        // Mapped identities that neither this plan nor an earlier move covers are retire candidates.
        Set<String> keys = new HashSet<>(earlierKeys(c.moved()));
        for (ImportPlan.Item item : items) keys.add(item.key());
        List<ImportPlan.Retire> retire = new ArrayList<>(retire(c.mapped(), keys));
        List<SessionImports.Node> nodes = new ArrayList<>(c.project().items());
        if (c.tags() != null) {
            retire.addAll(c.tags().plan().retireCandidates());
            nodes.addAll(c.tags().plan().nodes());
        }
        ImportPlan plan = new ImportPlan(session.id(), "PROJECT", c.scope(),
                items, retire, blocking, nodes);
        // A skipped project returns a null bundle and no pipeline writes, but keeps the full plan
        // and name sets.
        return new Result(plan, c.project(), skip ? null : bundle, c.mapped(), c.scope(), c.moved(),
                c.tags(), skip ? List.of() : pipelines, imports.projects(invocation).keySet(),
                pipelineNames, resourceNames, collisions.names(), sourceIds(c.ids()));
    }

    /** The source id recorded for each key that has one. */
    private static Map<String, String> sourceIds(SessionIds ids) {
        // Sources without a source id are left out, so callers see only keys that have one.
        Map<String, String> out = new HashMap<>();
        for (IdSource.Source source : ids.sources().values()) {
            if (source.sourceId() != null) out.put(source.key(), source.sourceId());
        }
        return out;
    }

    /** Plans the embedded tags under the project's id. */
    private TagPlanner.Result tagPlan(UUID projectId, Map<String, UUID> pipelines,
                                      Map<String, Resolution> resolutions) {
        // A deep copy is taken so the shared body is not mutated. The cast holds because plan only
        // calls this when "tags" is an object.
        ObjectNode scoped = ((ObjectNode) body.path("tags")).deepCopy();
        // The tags are tied to this project's id, and dryRun is removed from the copy.
        scoped.put("scriptProjectId", projectId.toString());
        scoped.remove("dryRun");
        return new TagPlanner(imports, administration, invocation, session, identities, scoped)
                .forProject(projectId, pipelines).plan(resolutions);
    }

    private Map<String, UUID> plannedSignals(TagPlanner.Result tags) {
        // Asks SessionImports for the signal ids the planned tag paths, instances and types will
        // receive under the provider.
        return imports.plannedSignals(invocation, tags.tags().providerId(),
                tags.tagPaths(), tags.instances(), tags.types());
    }

    /** Ids of the project's pipelines: a kept pipeline already has one, and a new one gets the id
     *  the session ids give its key. */
    private static Map<String, UUID> pipelineIds(SessionImports.Project project, SessionIds ids) {
        Map<String, UUID> out = new HashMap<>();
        for (SessionImports.Pipeline pipeline : project.pipelines()) {
            // A kept pipeline keeps its existing id. A new one takes idFor("PIPELINE:" + name),
            // the same id the pipeline item later uses.
            out.put(pipeline.name(), pipeline.kept() ? pipeline.id()
                    : ids.idFor("PIPELINE:" + pipeline.name()));
        }
        return out;
    }

    /** Pipeline names held by mapped identities or by resolved, non-skipped pipeline keys. */
    private static Set<String> released(Map<String, Identity> mapped, Map<String, Resolution> resolutions) {
        // The set is passed to both imports.project calls.
        Set<String> out = new HashSet<>();
        for (Identity identity : mapped.values()) {
            if (!identity.kind().equals("PIPELINE")) continue;
            // Both the source path and any target name of a mapped pipeline identity are added.
            out.add(identity.sourcePath());
            if (identity.targetName() != null) out.add(identity.targetName());
        }
        resolutions.forEach((key, resolution) -> {
            // For example, a key "PIPELINE:Alarms" resolved with RENAME or ADOPT adds "Alarms",
            // while SKIP adds nothing.
            if (key.startsWith("PIPELINE:") && resolution.choice() != ImportPlan.Choice.SKIP) {
                out.add(key.substring("PIPELINE:".length()));
            }
        });
        return out;
    }

    /** Plans one pipeline like a resource; its body is returned for writing unless it is unchanged. */
    private PipelineWrite pipeline(Context c, SessionImports.Pipeline pipeline, Set<String> pipelineNames) {
        // This key matches the one pipelineIds used for idFor, so the item and the tag plan agree
        // on the id.
        String key = "PIPELINE:" + pipeline.name();
        Resolution resolution = c.resolutions().get(key);

        // A kept pipeline is never rewritten.
        if (pipeline.kept()) return kept(c, pipeline, resolution, pipelineNames);

        // Falls back to a PIPELINE source named by the pipeline when no source was registered for
        // its id.
        IdSource.Source source = c.ids().source(pipeline.id());
        if (source == null) source = new IdSource.Source("PIPELINE", pipeline.name(), null, null);
        Identity identity = c.mapped().get(key);
        // Without a mapped identity, the one this source moved from is used.
        Identity earlier = identity == null ? c.moved().get(key) : null;
        // The digest is taken from the unrenamed body, unlike resource items, which are digested
        // after renaming.
        String digest = SourceDigest.text(pipeline.bodyJson());
        boolean adopt = resolution != null && resolution.choice() == ImportPlan.Choice.ADOPT;
        // The head is read only when an identity, an earlier identity or an ADOPT choice can point
        // at an existing resource; otherwise the pipeline is created.
        ResourceRevision head = identity == null && earlier == null && !adopt
                ? null : head(pipeline.id());
        boolean unchanged = identity != null && identity.digest().equals(digest);
        ImportPlan.Action action;
        String note = null;
        // UNCHANGED needs a live head, a digest equal to the mapped identity's and no resolution
        // at all. A live head otherwise means UPDATE, and anything else means CREATE.
        if (live(head) && unchanged && resolution == null) {
            action = ImportPlan.Action.UNCHANGED;
        } else if (live(head)) {
            action = ImportPlan.Action.UPDATE;
        } else {
            action = ImportPlan.Action.CREATE;
            // A head that exists but is not live means the resource is being brought back.
            if (head != null) note = "restored: its resource was retired";
        }

        // Kept under its own name unless a resolution or the mapped identity renames it.
        String targetName = pipeline.name();
        if (resolution != null && resolution.choice() == ImportPlan.Choice.RENAME) targetName = resolution.name();
        else if (identity != null && identity.targetName() != null) targetName = identity.targetName();
        String movedFrom = earlier == null ? null : earlier.sourcePath();
        // A move note replaces the restore note; with earlier sourcePath "Old" it reads "MOVED
        // from Old: the same pipeline renamed".
        if (movedFrom != null) note = "MOVED from " + movedFrom + ": the same pipeline renamed";

        ImportPlan.Item item = new ImportPlan.Item(key, "PIPELINE", pipeline.name(), targetName,
                action, pipeline.id(), PIPELINE, null, digest, null, null,
                resolution == null ? null : resolution.choice(), note, c.scope(), false, movedFrom);
        // A null body marks the pipeline as not to be written.
        if (action == ImportPlan.Action.UNCHANGED) return new PipelineWrite(item, pipeline.id(), null, false);
        // The written body carries the target name, and the pipeline's late flag is passed through
        // unchanged.
        return new PipelineWrite(item, pipeline.id(), named(pipeline.bodyJson(), targetName), pipeline.late());
    }

    /** A pipeline the target already has: it conflicts unless skipped, and nothing is written. */
    private PipelineWrite kept(Context c, SessionImports.Pipeline pipeline, Resolution resolution,
                               Set<String> pipelineNames) {
        boolean skip = resolution != null && resolution.choice() == ImportPlan.Choice.SKIP;
        // The suggestion starts as "Alarms imported", then tries "Alarms imported 2", "Alarms
        // imported 3" and so on while the target holds the name, stopping at 999.
        String suggested = pipeline.name() + " imported";
        for (int n = 2; pipelineNames.contains(suggested) && n < 1000; n++) {
            suggested = pipeline.name() + " imported " + n;
        }
        // When not skipped, the item names the kept pipeline's own id as the holder and offers the
        // suggestion. When skipped, it has neither, records SKIP as the choice and explains why in
        // its note.
        ImportPlan.Item item = new ImportPlan.Item("PIPELINE:" + pipeline.name(),
                "PIPELINE", pipeline.name(), pipeline.name(),
                ImportPlan.Action.CONFLICT, pipeline.id(), PIPELINE, null, null,
                skip ? null : pipeline.id(), skip ? null : suggested,
                skip ? ImportPlan.Choice.SKIP : null,
                skip ? "skipped: the existing pipeline stays and the project uses it" : null, c.scope(), false, null);
        return new PipelineWrite(item, pipeline.id(), null, false);
    }

    /** The body renamed to `name`, in canonical form. */
    private static String named(String bodyJson, String name) {
        // Only the name field changes; the result is canonicalised so digests and writes see one
        // form.
        ObjectNode json = object(bodyJson);
        json.put("name", name);
        return CanonicalJson.canonicalObject(json.toString());
    }

    /**
     * These ids exempt missing dependencies that this import will itself create: pipelines with a
     * body to write and tags the tag plan does not skip.
     */
    private static Set<UUID> plannedIds(TagPlanner.Result tags, List<PipelineWrite> pipelines) {
        Set<UUID> out = new HashSet<>();
        for (PipelineWrite pipeline : pipelines) out.add(pipeline.id());
        if (tags == null) return out;
        for (TagPlanner.Planned planned : tags.planned()) {
            if (!planned.skipped) out.add(planned.id);
        }
        return out;
    }

    /** Name collisions with the existing project's resources of the same type. */
    private final class Collisions {
        /**
         * Keyed by "typeId|name". Only the first resource found for a key is kept, because of
         * putIfAbsent in collisions.
         */
        private final Map<String, UUID> byName;
        /**
         * Ids of resources that this import's identities already own; holding a name they want is
         * not a conflict.
         */
        private final Set<UUID> owned;
        /**
         * Bare existing names, used to test suggested sibling names.
         */
        private final Set<String> names = new HashSet<>();

        Collisions(Map<String, UUID> byName, Set<UUID> owned) {
            this.byName = byName;
            this.owned = owned;
            // Keys are "typeId|name"; only the name part is kept.
            for (String key : byName.keySet()) names.add(key.substring(key.indexOf('|') + 1));
        }

        /**
         * A copy, so Result cannot change the set used by free.
         */
        Set<String> names() { return Set.copyOf(names); }

        ImportPlan.Item check(ImportPlan.Item item, ProjectBundles.Item resource, Resolution own) {
            String name = resourceName(resource);
            // A skipped resource is not checked.
            if (own != null && own.choice() == ImportPlan.Choice.SKIP) return skippedResource(item, own);
            UUID holder = byName.get(resource.typeId().value() + "|" + name);
            // No holder, or the resource itself holding the name, means there is no collision.
            if (holder == null || holder.equals(resource.resourceId())) return item;
            if (owned.contains(holder)) return item; // its own existing resource
            // Conflicts with the holder's id and offers a name no existing sibling holds.
            return item.conflict(holder, free(name));
        }

        /** A suggested name that no sibling holds. */
        private String free(String name) {
            // Suggestions build on the last path segment; for "Pumps/Main" they try
            // "Main-imported", then "Main-imported-2" and so on, each placed beside the original
            // name, stopping at 999.
            String base = name.substring(name.lastIndexOf('/') + 1);
            String candidate = base + "-imported";
            for (int n = 2; names.contains(TagPlanner.sibling(name, candidate)) && n < 1000; n++) {
                candidate = base + "-imported-" + n;
            }
            return candidate;
        }
    }

    /** The conflict item of a resource the operator skipped. */
    private static ImportPlan.Item skippedResource(ImportPlan.Item item, Resolution own) {
        // Keeps the item's identity fields and digest but drops any holder and suggestion, records
        // the SKIP choice, and scopes the result again.
        return new ImportPlan.Item(item.key(), item.kind(), item.path(), item.targetPath(),
                ImportPlan.Action.CONFLICT, item.resourceId(), item.resourceType(), null,
                item.digest(), null, null, own.choice(),
                "skipped: the project's resource of that name stays as it is")
                .scoped(item.scope());
    }

    private Collisions collisions(Context c, ImportPlan.Item project, boolean skip) {
        // An empty check is used for a skipped project or one being created, since the latter has
        // no existing resources to compare against.
        if (skip || project.action() == ImportPlan.Action.CREATE) return new Collisions(Map.of(), Set.of());
        // A conflicting project is also not compared, so only UPDATE and UNCHANGED projects export
        // the existing project's resources.
        if (project.action() == ImportPlan.Action.CONFLICT) return new Collisions(Map.of(), Set.of());
        Map<String, UUID> byName = new HashMap<>();
        ProjectBundles.Bundle existing = new ProjectBundles(administration, clock)
                .export(invocation, project.resourceId());
        for (ProjectBundles.Item resource : existing.resources()) {
            byName.putIfAbsent(resource.typeId().value() + "|" + resourceName(resource), resource.resourceId());
        }
        Set<UUID> owned = new HashSet<>();
        // Every identity passed to this planner counts, not only those mapped to this scope.
        for (Identity identity : identities) owned.add(identity.resourceId());
        return new Collisions(byName, owned);
    }

    /** An unchanged resource carries its head revision's body. */
    private ProjectBundles.Item body(ProjectBundles.Item resource, ImportPlan.Item item) {
        // Bodies that will change pass through untouched; an unchanged resource is rebuilt from
        // the head revision's schema version and body.
        if (item.action() != ImportPlan.Action.UNCHANGED) return resource;
        ResourceRevision head = head(resource.resourceId());
        return new ProjectBundles.Item(resource.resourceId(), resource.typeId(),
                head.content().schemaVersion(), head.content().bodyJson());
    }

    private static String resourceName(ProjectBundles.Item resource) {
        // A body without a name yields an empty string, so such resources all share the same
        // "typeId|" collision key.
        return object(resource.bodyJson()).path("name").asText("");
    }

    /** The resource renamed within its parent, unless no name is given. */
    private static ProjectBundles.Item renamedResource(ProjectBundles.Item resource, String name) {
        // A null name means no rename was asked for, so the body keeps its original form.
        if (name == null) return resource;
        ObjectNode json = object(resource.bodyJson());
        // The new name is placed beside the current one with TagPlanner.sibling, so the resource
        // stays under its parent.
        json.put("name", com.rennerio.scadaops.kernel.migration.identity.TagPlanner
                .sibling(json.path("name").asText(""), name));
        return new ProjectBundles.Item(resource.resourceId(), resource.typeId(),
                resource.schemaVersion(), CanonicalJson.canonicalObject(json.toString()));
    }

    /** The name the project lands under: a forced rename, then the name the identity carries, then
     *  the source name. */
    private static String name(SessionImports.Project project, Identity identity, Resolution resolution) {
        // Precedence: a RENAME resolution, then the identity's target name, then the name the
        // imported project carries.
        if (resolution != null && resolution.choice() == ImportPlan.Choice.RENAME) return resolution.name();
        if (identity != null && identity.targetName() != null) return identity.targetName();
        return project.projectName();
    }

    /** The bundle resource renamed to the name it lands under. */
    private static ProjectBundles.Item renamed(ProjectBundles.Item project, String name) {
        // Unlike renamedResource, the name is replaced whole, since a project name has no parent
        // part.
        ObjectNode json = object(project.bodyJson());
        json.put("name", name);
        return new ProjectBundles.Item(project.resourceId(), project.typeId(), project.schemaVersion(),
                CanonicalJson.canonicalObject(json.toString()));
    }

    private ImportPlan.Item item(IdSource.Source source, ProjectBundles.Item project, Identity identity,
                                 Resolution resolution, String targetName) {
        // Shared by the project item and resource items. The digest is taken from the body as
        // passed in, which is already renamed.
        String digest = SourceDigest.text(project.bodyJson());
        boolean adopt = resolution != null && resolution.choice() == ImportPlan.Choice.ADOPT;
        // The head is read only for a mapped identity or an ADOPT choice; without either the item
        // is always CREATE.
        ResourceRevision head = identity == null && !adopt ? null : head(project.resourceId());
        boolean unchanged = identity != null && identity.digest().equals(digest);
        ImportPlan.Action action;
        String note = null;
        // This uses the same action rule as pipeline: any resolution, even one that renames, turns
        // an otherwise unchanged item into UPDATE.
        if (live(head) && unchanged && resolution == null) {
            action = ImportPlan.Action.UNCHANGED;
        } else if (live(head)) {
            action = ImportPlan.Action.UPDATE;
        } else {
            action = ImportPlan.Action.CREATE;
            if (head != null) note = "restored: its resource was retired";
        }
        // The target path defaults to the source path when no landing name is given, which is
        // always the case for resources.
        return new ImportPlan.Item(source.key(), source.kind(), source.path(),
                targetName == null ? source.path() : targetName, action, project.resourceId(),
                project.typeId().value(), null, digest, null, null,
                resolution == null ? null : resolution.choice(), note);
    }

    /** Marks a conflict when another project holds the name, unless the operator resolved it. */
    private ImportPlan.Item conflict(ImportPlan.Item item, String name, Resolution resolution) {
        // Any resolution, including SKIP, suppresses the conflict.
        if (resolution != null) return item;
        UUID holder = imports.projects(invocation).get(name);
        // The project's own resource holding the name is not a conflict.
        if (holder == null || holder.equals(item.resourceId())) return item;
        Set<String> names = imports.projects(invocation).keySet();
        String suggested = name + " imported";
        // With "Plant" held elsewhere, the suggestion is "Plant imported", then "Plant imported 2"
        // and so on, stopping at 999.
        for (int n = 2; names.contains(suggested) && n < 1000; n++) suggested = name + " imported " + n;
        return item.conflict(holder, suggested);
    }

    /** Blocks on dependencies the project plan reports missing, unless this import plans them. */
    private void missing(ProjectBundles.Bundle bundle, List<ImportPlan.Blocker> blocking, Set<UUID> planned) {
        // The report comes from planning the final, renamed bundle, and only dependencies whose
        // status is MISSING are considered.
        ObjectNode references =
                ProjectBundles.encode(imports.planProject(invocation, bundle));
        for (JsonNode dependency : references.path("dependencies")) {
            if (!dependency.path("status").asText().equals("MISSING")) continue;
            UUID id = uuid(dependency.path("id"));
            // A dependency without a readable id is never exempted, even if this import creates
            // something matching it.
            if (id != null && planned.contains(id)) continue;
            // The description is the type id (default "resource") and the key, falling back to the
            // id's text, for example "pipeline Alarms".
            String what = dependency.path("typeId").asText("resource") + " "
                    + dependency.path("key").asText(dependency.path("id").asText());
            String by = String.join(", ", texts(dependency.path("referencedBy")));
            // The blocker is attributed to the comma-joined referrers, or to the dependency itself
            // when there are none.
            blocking.add(new ImportPlan.Blocker(null, by.isEmpty() ? what : by,
                    "missing dependency: " + what));
        }
    }

    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode node : array) out.add(node.asText());
        return out;
    }
}
