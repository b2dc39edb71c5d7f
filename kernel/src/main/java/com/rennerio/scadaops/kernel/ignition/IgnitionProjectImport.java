/*
 * Imports one Ignition project export into administration and answers with a JSON report of items,
 * errors, plan or outcome, and pipeline results. `run` checks edit rights, parses the request, and
 * either translates and commits the project or hands over to `withTags`. `withTags` runs the
 * project translation twice around a tag import, so the second pass can resolve signals the tags
 * create. Every write goes through the injected `IgnitionTarget`, and `lookups` builds the name
 * tables both translation passes resolve against. The response's `dryRun` field always reports the
 * requested flag, while `applied` reports what happened.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Invocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One Ignition project export, imported whole: the translated project lands through one
 * {@link ProjectBundles} commit, followed by its pipelines and, when the request carries a
 * {@code tags} block, the project's tag export.
 *
 * <p>This endpoint mutates administration itself, so the caller needs edit rights.
 */
public final class IgnitionProjectImport {

    private static final System.Logger LOG = System.getLogger(IgnitionProjectImport.class.getName());

    private final IgnitionTarget target;

    IgnitionProjectImport(IgnitionTarget target) {
        this.target = Objects.requireNonNull(target);
    }

    public static IgnitionProjectImport over(ResourceAdministration administration) {
        return new IgnitionProjectImport(new AdministrationTarget(administration));
    }

    /**
     * Translates, then (unless dry-run or a translation error) commits the project and its
     * pipelines. A {@code tags} block on the request also imports the project's tag export.
     */
    public ObjectNode run(Invocation invocation, JsonNode body) {
        // Edit rights are checked before the body is parsed.
        target.authorizeEdit(invocation);
        ProjectImportRequest request = ProjectImportRequest.parse(body);
        if (request.withTags()) return withTags(invocation, request);

        ProjectTranslator.Translation translation = ProjectTranslator.translate(request,
            lookups(invocation, request));
        // Translation errors force a plan-only run, but `out` still reports the requested
        // `dryRun`, so a response can read `dryRun: false` with `applied: false`.
        boolean dryRun = request.dryRun() || translation.errors();
        ObjectNode out = WireJson.object();
        out.put("dryRun", request.dryRun());
        out.put("projectId", translation.projectId().toString());
        out.put("projectName", translation.projectName());
        // The items and errors go into the response before the plan or outcome, whether or not
        // anything is committed.
        items(translation, out);
        if (dryRun) {
            ProjectBundles.Plan plan = target.planProject(invocation, translation.bundle());
            out.put("applied", false);
            out.set("plan", ProjectBundles.encode(plan));
        } else {
            apply(invocation, translation, out);
        }
        // `applied` is read back from the response, so the log line matches what the caller sees.
        LOG.log(System.Logger.Level.INFO, "Ignition project import {0}: {1} items, {2} resources, applied {3}",
            translation.projectName(), translation.items().size(),
            translation.bundle().resources().size(), out.path("applied").asBoolean());
        return out;
    }

    /** Commits the project bundle; pipelines only ever follow an applied project. */
    private void apply(Invocation invocation, ProjectTranslator.Translation translation, ObjectNode out) {
        ProjectBundles.Outcome outcome = target.applyProject(invocation, translation.bundle());
        // A commit that still reports an error counts as not applied.
        boolean applied = outcome.committed() && outcome.error() == null;
        out.put("applied", applied);
        out.set("plan", ProjectBundles.encode(outcome));
        // With the project unapplied or no pipelines to write, the response carries no `pipelines`
        // field.
        if (!applied || translation.allPipelines().isEmpty()) return;
        ResourceAdministration.BatchOutcome batch = target.write(invocation, translation.allPipelines());
        // A failed pipeline batch does not undo the committed project; the failure only shows in
        // the log and in the batch's `committed: false`.
        if (!batch.committed()) {
            LOG.log(System.Logger.Level.WARNING, "Ignition project import {0}: the project applied, the pipelines did not",
                translation.projectName());
        }
        out.set("pipelines", pipelines(batch));
    }

    /**
     * The project and its tags in one run. The project's pipelines are written first, then the
     * tags are imported; the project is translated again against the resulting signal paths and
     * applied only when the tags applied. Scripted pipelines follow an applied project.
     */
    private ObjectNode withTags(Invocation invocation, ProjectImportRequest request) {
        // Pass 1 resolves the project's own translation: the signal targets its inputs chose.
        ProjectTranslator.Translation first = ProjectTranslator.translate(request,
            lookups(invocation, request, Map.of()));
        // The tag request is pinned to the first pass's project id, and pass 2 reuses that id, so
        // the imported scripts join the project that is later applied.
        IgnitionImportRequest tagRequest = tagRequest(request, first.projectId());
        // As in `run`, translation errors from pass 1 make every later step plan-only.
        boolean dryRun = request.dryRun() || first.errors();
        ObjectNode out = WireJson.object();
        out.put("dryRun", request.dryRun());
        out.put("projectId", first.projectId().toString());
        out.put("projectName", first.projectName());
        ResourceAdministration.BatchOutcome pipelines = null;
        // Pipelines are written only on a real run; a dry run leaves out the `pipelines` field.
        if (!dryRun && !first.pipelines().isEmpty()) {
            // Pipelines commit first; a failed batch turns the rest of the run into a dry run.
            pipelines = target.write(invocation, first.pipelines());
            out.set("pipelines", pipelines(pipelines));
            dryRun = !pipelines.committed();
        }
        // The namespace gains the names of every pipeline pass 1 produced, including pipelines not
        // written in this run, so tag translation can resolve references to them.
        IgnitionTarget.Namespace namespace = withPipelines(
            target.namespace(invocation, tagRequest.providerId(), tagRequest.folderId()),
            first.allPipelines());
        IgnitionTranslator.Translation tagTranslation = IgnitionTranslator.translate(tagRequest, namespace);
        // The tag import is a dry run when the run is already plan-only or the tag translation has
        // errors.
        TagBundleImport.Report tagReport = target.importBundle(invocation, new TagBundleImport.Request(
            tagTranslation.bundle(), tagRequest.providerId(), tagRequest.folderId(),
            TagBundleImport.Ids.NEW, tagRequest.conflicts(), dryRun || tagTranslation.errors()));
        // Only a committed, non-dry-run tag import counts; otherwise pass 2 resolves against
        // planned paths instead.
        boolean tagsApplied = tagReport.applied() && !tagReport.dryRun();
        // Unless the tags applied, their planned paths stand in for the signals they would create.
        Map<UUID, Map<String, UUID>> planned = tagsApplied ? Map.of()
            : plannedPaths(tagRequest, namespace, tagTranslation);
        // Pass 2 resolves the project against the grown signal namespace.
        ProjectTranslator.Translation translation = ProjectTranslator.translate(request,
            lookups(invocation, request, planned), first.projectId());
        items(translation, out);
        // The project is committed only when the run is still real, the tags applied and pass 2
        // has no errors; in every other case only its plan is reported.
        boolean apply = !dryRun && tagsApplied && !translation.errors();
        boolean projectApplied = false;
        if (apply) {
            ProjectBundles.Outcome outcome = target.applyProject(invocation, translation.bundle());
            projectApplied = outcome.committed() && outcome.error() == null;
            out.set("plan", ProjectBundles.encode(outcome));
        } else {
            out.set("plan", ProjectBundles.encode(target.planProject(invocation, translation.bundle())));
        }
        out.put("applied", projectApplied);
        // Scripted pipelines are written only after the project commits.
        if (projectApplied && !translation.scriptedPipelines().isEmpty()) {
            out.set("scriptedPipelines", pipelines(target.write(invocation, translation.scriptedPipelines())));
        }
        // The tag report uses the requested `dryRun`, not the one forced by errors or failed
        // pipelines.
        ObjectNode tags = IgnitionTagImport.encode(request.dryRun(), tagTranslation, tagReport);
        tags.set("scripts", new IgnitionTagImport(target)
            .scripts(invocation, tagTranslation.scripts(), tagReport, projectApplied));
        out.set("tags", tags);
        // The tags stay committed when the project fails, so the mismatch is only logged.
        if (tagsApplied && !projectApplied) {
            LOG.log(System.Logger.Level.WARNING, "Ignition project import {0}: the tags applied, the project did not",
                first.projectName());
        }
        LOG.log(System.Logger.Level.INFO, "Ignition project import {0} with tags: {1} items, {2} tag nodes, applied {3}",
            first.projectName(), translation.items().size(), tagTranslation.nodes().size(), projectApplied);
        return out;
    }

    /** The tag block re-shaped as a tag-import request, pinned to the project the scripts join. */
    private static IgnitionImportRequest tagRequest(ProjectImportRequest request, UUID projectId) {
        // The tag block is deep-copied so forcing `scriptProjectId` and `dryRun` never changes the
        // request's own node; any values the block gave for these two are overwritten. The cast
        // requires the block to be a JSON object.
        ObjectNode body = (ObjectNode) request.tags().deepCopy();
        body.put("scriptProjectId", projectId.toString());
        body.put("dryRun", request.dryRun());
        return IgnitionImportRequest.parse(body);
    }

    /**
     * The names of the pipelines the project translation writes, added to the namespace's
     * pipeline names; names already there keep their ids.
     */
    private static IgnitionTarget.Namespace withPipelines(IgnitionTarget.Namespace namespace,
                                                         List<ResourceAdministration.WriteRequest> pipelines) {
        // `putIfAbsent` means a name already in the namespace keeps its existing id, and a
        // pipeline with no readable name is skipped.
        Map<String, UUID> named = new java.util.HashMap<>(namespace.pipelines());
        for (ResourceAdministration.WriteRequest pipeline : pipelines) {
            String name = name(pipeline.bodyJson());
            if (name != null) named.putIfAbsent(name, pipeline.resourceId());
        }
        return new IgnitionTarget.Namespace(namespace.folderPath(), namespace.tags(),
            namespace.instances(), namespace.folders(), namespace.types(),
            namespace.queries(), named);
    }

    /** A pipeline body's name, or {@code null} when the body does not parse or has none. */
    private static String name(String body) {
        try {
            // A body without `name` gives a missing node, and `asText(null)` on it returns null.
            return WireJson.MAPPER.readTree(body).path("name").asText(null);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The tag translation's supported tag paths, absolute under the provider, each with a
     * stand-in id derived from its path.
     */
    private static Map<UUID, Map<String, UUID>> plannedPaths(IgnitionImportRequest request,
                                                            IgnitionTarget.Namespace namespace,
                                                            IgnitionTranslator.Translation translation) {
        Map<String, UUID> paths = new java.util.HashMap<>();
        String prefix = String.join("/", namespace.folderPath());
        for (IgnitionTranslator.Node node : translation.nodes()) {
            // Only TAG nodes whose outcome is not UNSUPPORTED are planned; folders and other kinds
            // never enter the table.
            if (!node.kind().equals("TAG") || node.outcome() == Notes.Outcome.UNSUPPORTED) continue;
            String path = prefix.isEmpty() ? node.path() : prefix + "/" + node.path();
            // `nameUUIDFromBytes` is deterministic, so the same path always gets the same planned
            // id. Example: folder path `[Plant]` and node `Line1/Speed` give key
            // `Plant/Line1/Speed` and an id derived from `planned/Plant/Line1/Speed`.
            paths.put(path, UUID.nameUUIDFromBytes(
                ("planned/" + path).getBytes(StandardCharsets.UTF_8)));
        }
        // The planned paths apply only to the tag request's provider; `lookups` overlays them on
        // that provider alone.
        return Map.of(request.providerId(), paths);
    }

    private static ObjectNode pipelines(ResourceAdministration.BatchOutcome batch) {
        ObjectNode node = WireJson.object();
        node.put("committed", batch.committed());
        ArrayNode results = node.putArray("results");
        for (ResourceAdministration.ItemOutcome item : batch.results()) {
            ObjectNode result = results.addObject();
            result.put("resourceId", item.resourceId().toString());
            result.put("ok", item.ok());
            // The `error` object appears only when the item carries a code, and the code doubles
            // as the message when no message is given.
            if (item.code() != null) {
                ObjectNode error = result.putObject("error");
                error.put("code", item.code());
                error.put("message", item.message() == null ? item.code() : item.message());
            }
        }
        return node;
    }

    private static void items(ProjectTranslator.Translation translation, ObjectNode out) {
        // The `errors` array lists only notes starting with `error: `, with that prefix removed,
        // while each item's `notes` keeps every line unchanged. Example: note `error: no
        // datasource` adds an error with message `no datasource`.
        ArrayNode items = out.putArray("items");
        ArrayNode errors = out.putArray("errors");
        for (ProjectTranslator.Item item : translation.items()) {
            for (String line : item.notes().lines()) {
                if (!line.startsWith("error: ")) continue;
                ObjectNode error = errors.addObject();
                error.put("path", item.path());
                error.put("message", line.substring("error: ".length()));
            }
        }
        for (ProjectTranslator.Item item : translation.items()) {
            ObjectNode node = items.addObject();
            node.put("path", item.path());
            node.put("kind", item.kind());
            node.put("outcome", item.notes().outcome().name());
            ArrayNode notes = node.putArray("notes");
            item.notes().lines().forEach(notes::add);
        }
    }

    private ProjectTranslator.Lookups lookups(Invocation invocation, ProjectImportRequest request) {
        return lookups(invocation, request, Map.of());
    }

    /**
     * One signal table per tag provider the request names: the live namespace's signal paths,
     * overlaid with the planned paths for that provider.
     */
    ProjectTranslator.Lookups lookups(Invocation invocation, ProjectImportRequest request,
                                      Map<UUID, Map<String, UUID>> planned) {
        // The set removes providers named more than once and keeps their order; the default
        // provider is added when set.
        Set<UUID> providers = new LinkedHashSet<>(request.tagProviders().values());
        if (request.defaultTagProvider() != null) providers.add(request.defaultTagProvider());
        Map<UUID, Map<String, UUID>> signals = new java.util.HashMap<>();
        for (UUID provider : providers) {
            // Each provider's namespace is read from its root, since the folder is null.
            Map<String, UUID> paths = ProjectTags.signalPaths(
                target.namespace(invocation, provider, null));
            // A planned path replaces a live signal with the same path, so pass 2 resolves it to
            // the planned id.
            paths.putAll(planned.getOrDefault(provider, Map.of()));
            signals.put(provider, paths);
        }
        ProjectTags tags = new ProjectTags(request.tagProviders(),
            request.defaultTagProvider(), signals);
        NamedQueryTranslator.Datasources datasources = new NamedQueryTranslator.Datasources(
            request.datasources(), request.defaultDatasourceId(),
            Set.copyOf(target.named(invocation, AdministrationTarget.DATASOURCE).values()));
        PipelineInput.Names names = new PipelineInput.Names(
            target.named(invocation, AdministrationTarget.PROFILE),
            target.named(invocation, AdministrationTarget.ROSTER),
            target.named(invocation, AdministrationTarget.PIPELINE));
        // Only the names of existing projects are passed on, not their ids.
        Set<String> projects = target.named(invocation, ProjectBundles.PROJECT).keySet();
        return new ProjectTranslator.Lookups(tags, datasources, projects, names);
    }
}
