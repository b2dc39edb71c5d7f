/*
 * Turns a session's import bodies into previews resolved against one target: a tag export becomes
 * a Tags record and a project source becomes a Project record. Each carries its translated bundle,
 * per-node outcomes and an errors flag. Each resolving method first asks the target to authorize
 * an edit, then parses the body and builds lookups from the target. It passes them to a translator
 * and copies the result into the immutable records declared here. The target is the only state and
 * is fixed at construction. Callers may pass the pipelines, rosters and names they plan, so later
 * resolutions treat them as existing or absent.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundles;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Translates tag and project imports for a session against one target.
 */
public final class SessionImports {

    /** What an import holds. */
    public enum Kind { TAGS, PROJECT }

    /** Read the kind of an import body, or refuse it. */
    public static Kind kind(JsonNode body) {
        // The order matters: a body with export is read as tags even if it also has archive or
        // files. A non-object body, such as an array or text, fails both checks and is refused.
        if (body.isObject() && body.has("export")) {
            return Kind.TAGS;
        }
        if (body.isObject()
                && (body.has("archive")
                        || body.has("files"))) {
            return Kind.PROJECT;
        }
        throw IgnitionImportRequest.invalid("An import needs export (a tag export) or archive or files (a project)");
    }

    private final IgnitionTarget target;

    SessionImports(IgnitionTarget target) {
        // A null target fails here at construction rather than at the first resolution.
        this.target = Objects.requireNonNull(target);
    }

    /** Resolve against the given target administration. */
    public static SessionImports over(ResourceAdministration administration) {
        return new SessionImports(new AdministrationTarget(administration));
    }

    /** One tree node of a tag preview. */
    public record Node(String path, String kind, String outcome, List<String> notes,
                       List<String> missing) {

        /**
         * The lists are copied so the record never reflects later changes to the caller's lists;
         * List.copyOf also throws on a null list or a null element.
         */
        public Node {
            notes = List.copyOf(notes);
            missing = List.copyOf(missing);
        }
    }

    /** One tag script, shaped for the session stage. */
    public record Script(UUID id, UUID tagId, String name, String path, String bodyJson) {}

    /**
     * A translated tag export with the paths it was resolved from.
     *
     * @param occupied every path that already exists in the resolved namespace
     */
    public record Tags(UUID providerId, UUID folderId, List<String> folderPath,
                       TagBundles.Bundle bundle, List<Node> nodes, boolean errors,
                       List<Script> scripts, Set<String> occupied) {

        /**
         * The occupied set becomes unmodifiable; like the lists, Set.copyOf rejects null elements.
         */
        public Tags {
            folderPath = List.copyOf(folderPath);
            nodes = List.copyOf(nodes);
            scripts = List.copyOf(scripts);
            occupied = Set.copyOf(occupied);
        }
    }

    /**
     * One pipeline a project names.
     *
     * <p>A null body means the pipeline is kept, not written.
     */
    public record Pipeline(String name, UUID id, String bodyJson, boolean late) {

        /**
         * Kept depends only on the body being null; the name and id are still present on a kept
         * pipeline.
         */
        public boolean kept() {
            return bodyJson == null;
        }
    }

    /**
     * A translated project with its items and the pipelines it uses.
     */
    public record Project(UUID projectId, String sourceName, String projectName,
                          ProjectBundles.Bundle bundle, List<Node> items, boolean errors,
                          List<Pipeline> pipelines) {

        public Project {
            items = List.copyOf(items);
            pipelines = List.copyOf(pipelines);
        }
    }

    /**
     * An instance planned earlier in the same import: the id and type the install gives it.
     */
    public record PlannedInstance(UUID id, UUID typeId) {}

    /**
     * Resolve a tag source against the target.
     */
    public Tags tags(Invocation invocation, JsonNode body, IdSource ids) {
        // With no planned pipelines and no own project, a script project must already exist in the
        // target.
        return tags(invocation, body, ids, Map.of(), null);
    }

    /**
     * Resolve a tag source against the target, a device body resolving against the pipelines
     * this same import is writing as well as the target's.
     */
    public Tags tags(Invocation invocation, JsonNode body, IdSource ids,
            Map<String, UUID> pipelines, UUID ownProject) {
        // Authorization runs before parsing, so an unauthorized caller gets that failure even for
        // a malformed body.
        target.authorizeEdit(invocation);
        IgnitionImportRequest request = IgnitionImportRequest.parse(body);
        // The project the scripts bind to must exist, unless it is the one this import writes.
        UUID project = request.scriptProjectId();
        // For example, with ownProject P and a script project P, the existence lookup below is
        // skipped because this import writes P itself.
        boolean own = project != null && project.equals(ownProject);
        // The check is against the target's project ids, which are the values of the name map, not
        // the names.
        if (project != null && !own
                && !target.named(invocation, ProjectBundles.PROJECT).containsValue(project)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Script project not found");
        }
        // The request's provider and folder choose the namespace, and then the planned pipelines
        // are merged into it.
        IgnitionTarget.Namespace namespace = withPipelines(
                target.namespace(invocation, request.providerId(), request.folderId()), pipelines);
        IgnitionTranslator.Translation translation =
                IgnitionTranslator.translate(request, namespace, ids);

        List<Node> nodes = new ArrayList<>();
        for (IgnitionTranslator.Node node : translation.nodes()) {
            // The translator's outcome enum is kept only as its name string.
            nodes.add(new Node(node.path(), node.kind(), node.outcome().name(), node.notes(),
                    node.missing()));
        }
        List<Script> scripts = new ArrayList<>();
        for (TagEventScripts.Script script : translation.scripts()) {
            // The body is stored as canonical JSON text, so equal script bodies compare equal as
            // strings.
            scripts.add(new Script(script.id(), script.tagId(), script.body().path("name").asText(),
                    script.exportPath(), CanonicalJson.canonicalObject(script.body().toString())));
        }
        // Every path already present in the namespace.
        Set<String> occupied = new HashSet<>(namespace.folders());
        // Folder paths, tag paths and instance paths are merged into one set, so a path found in
        // more than one collection appears once.
        occupied.addAll(namespace.tags().keySet());
        occupied.addAll(namespace.instances().keySet());
        return new Tags(request.providerId(), request.folderId(), namespace.folderPath(),
                translation.bundle(), nodes, translation.errors(), scripts, occupied);
    }

    /**
     * The target namespace, with the pipelines an earlier import will have written counted
     * as existing.
     */
    private static IgnitionTarget.Namespace withPipelines(IgnitionTarget.Namespace resolved,
            Map<String, UUID> planned) {
        // With nothing planned, the resolved namespace is returned as it is, without a copy.
        if (planned.isEmpty()) {
            return resolved;
        }
        Map<String, UUID> pipelines = new HashMap<>(resolved.pipelines());
        // A planned id replaces a target pipeline of the same name; for example, target Line1→A
        // and planned Line1→B resolve Line1 to B.
        pipelines.putAll(planned);
        return new IgnitionTarget.Namespace(resolved.folderPath(), resolved.tags(),
                resolved.instances(), resolved.folders(), resolved.types(), resolved.queries(), pipelines);
    }

    /**
     * The signal paths of a namespace made of the tags, instances and types this import
     * plans, with the provider's current types.
     */
    public Map<String, UUID> plannedSignals(Invocation invocation, UUID providerId,
            Map<String, UUID> tagIds, Map<String, PlannedInstance> instancePaths,
            Map<UUID, JsonNode> types) {
        // Only the provider's types are taken from this namespace; its tags, instances and folders
        // are not used.
        IgnitionTarget.Namespace resolved = target.namespace(invocation, providerId, null);
        Map<UUID, JsonNode> merged = new HashMap<>(resolved.types());
        // A planned type replaces the provider's current type with the same id.
        merged.putAll(types);
        // The instances this import will create enter the paths.
        Map<String, IgnitionTarget.Instance> planned = new HashMap<>();
        instancePaths.forEach((path, instance) ->
                planned.put(path, new IgnitionTarget.Instance(instance.id(), instance.typeId())));
        // The built namespace holds only the planned tags, the planned instances and the merged
        // types, with empty folders, queries and pipelines. The signal paths therefore come only
        // from what this import plans.
        IgnitionTarget.Namespace namespace = new IgnitionTarget.Namespace(List.of(), tagIds,
                planned, Set.of(), merged, List.of(), Map.of());
        return ProjectTags.signalPaths(namespace);
    }

    /**
     * The ids of the tags and instances already at each path of the namespace a tag import lands
     * in, so a plan can name the holder of a path it would take.
     */
    public Map<String, UUID> holders(Invocation invocation, UUID providerId, UUID folderId) {
        IgnitionTarget.Namespace namespace = target.namespace(invocation, providerId, folderId);
        Map<String, UUID> out = new HashMap<>(namespace.tags());
        namespace.instances().forEach((path, instance) -> out.put(path, instance.id()));
        return out;
    }

    /**
     * Gateway pipelines by name.
     */
    public Map<String, UUID> pipelines(Invocation invocation) {
        return target.named(invocation, AdministrationTarget.PIPELINE);
    }

    /** The source name of a project import. */
    public static String projectSourceName(JsonNode body) {
        // This only parses the body to read its name; it does no authorization and never touches
        // the target.
        return ProjectTranslator.sourceName(ProjectImportRequest.parse(body));
    }

    /**
     * Resolve a project source against the target.
     */
    public Project project(Invocation invocation, JsonNode body, UUID projectId, IdSource ids) {
        // This uses no planned rosters and releases no pipeline names.
        return project(invocation, body, projectId, ids, Map.of(), Set.of());
    }

    /**
     * Resolve a project source with the {@code taken} pipeline names released from the
     * lookups.
     */
    public Project project(Invocation invocation, JsonNode body, UUID projectId, IdSource ids,
            Map<UUID, Map<String, UUID>> plannedRosters, Set<String> taken) {
        target.authorizeEdit(invocation);
        ProjectImportRequest request = ProjectImportRequest.parse(body);
        // The lookups come from IgnitionProjectImport over the same target, with the planned
        // rosters counted in.
        ProjectTranslator.Lookups lookups =
                new IgnitionProjectImport(target).lookups(invocation, request, plannedRosters);
        // Released names are dropped from the pipeline lookups.
        java.util.Map<String, UUID> pipelines = new HashMap<>(lookups.pipelines().pipelines());
        // A released name is removed from the gateway pipeline map. For example, with taken
        // {"Fill"}, a project reference to Fill no longer binds to the gateway's existing Fill id.
        pipelines.keySet().removeAll(taken);
        PipelineInput.Names names = new PipelineInput.Names(lookups.pipelines().profiles(),
                lookups.pipelines().rosters(), pipelines);
        // The rebuilt lookups keep the tags and datasources, pass an empty set in the third
        // position, and carry the trimmed pipeline names.
        ProjectTranslator.Lookups resolved = new ProjectTranslator.Lookups(lookups.tags(),
                lookups.datasources(), Set.of(), names);
        ProjectTranslator.Translation translation =
                ProjectTranslator.translate(request, resolved, projectId, ids);

        List<Node> items = new ArrayList<>();
        for (ProjectTranslator.Item item : translation.items()) {
            items.add(new Node(item.path(), item.kind(), item.notes().outcome().name(),
                    item.notes().lines(), item.notes().missing()));
        }
        return new Project(translation.projectId(), ProjectTranslator.sourceName(request),
                translation.projectName(), translation.bundle(), items, translation.errors(),
                pipelines(translation));
    }

    /**
     * The pipelines a project uses. A pipeline without a body is kept, not written.
     */
    private static List<Pipeline> pipelines(ProjectTranslator.Translation translation) {
        // A pipeline written among the scripted pipelines is late.
        Set<UUID> late = new HashSet<>();
        // The ids of the pipelines written among the scripted pipelines; a result whose id is in
        // this set is marked late.
        for (ResourceAdministration.WriteRequest write : translation.scriptedPipelines()) {
            late.add(write.resourceId());
        }
        List<Pipeline> out = new ArrayList<>();
        for (PipelineInput.Pipeline pipeline : translation.pipelineResults()) {
            // A result with no id is skipped entirely, so it appears as neither kept nor written.
            if (pipeline.id() == null) {
                continue;
            }
            // A null body carries through as null, which makes the pipeline kept; any other body
            // is stored as canonical JSON text.
            String body = pipeline.body() == null ? null
                    : CanonicalJson.canonicalObject(pipeline.body().toString());
            out.add(new Pipeline(pipeline.name(), pipeline.id(), body,
                    late.contains(pipeline.id())));
        }
        return out;
    }

    /** Gateway projects by name. */
    public Map<String, UUID> projects(Invocation invocation) {
        return target.named(invocation, ProjectBundles.PROJECT);
    }

    /**
     * Delegates straight to the target; no translation or parsing happens here.
     */
    public ProjectBundles.Plan planProject(Invocation invocation, ProjectBundles.Bundle bundle) {
        return target.planProject(invocation, bundle);
    }

    /**
     * Delegates straight to the target with the bundle unchanged.
     */
    public ProjectBundles.Outcome applyProject(Invocation invocation, ProjectBundles.Bundle bundle) {
        return target.applyProject(invocation, bundle);
    }
}
