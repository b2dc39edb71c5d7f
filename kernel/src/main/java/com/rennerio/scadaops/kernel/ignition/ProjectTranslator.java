/*
 * Translates an imported project's files into report items, a project bundle and pipeline write
 * requests. The static translate methods build a fresh instance and call run() once, because the
 * maps and lists it fills are not cleared. run() reads project.json, then plans view ids and
 * library names, then translates libraries, named queries and views in that order, and refuses
 * every other resource. After that it adds gateway events and pipelines and assembles the bundle.
 * Views resolve other views and queries through viewContext(), and pipelines resolve libraries and
 * their own ids through pipelineContext(), so those maps must be filled before the lookups happen.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Translates an Ignition project into a report with one {@link Item} per
 * file and resource, a project bundle holding the translated resources, and
 * the pipeline writes.
 */
final class ProjectTranslator {
    /**
     * Type of the bundle's project item; each resource item carries its own administration target
     * instead.
     */
    static final NamespacedId PROJECT = ProjectBundles.PROJECT;

    /**
     * Cap checked in bundle() against the query, script and view items together; the project item
     * itself is not counted.
     */
    static final int MAX_RESOURCES = 999;
    /**
     * Resource type keys compared with typeKey() to route each resource to library(), query() or
     * view().
     */
    static final String QUERIES = "ignition/named-query";
    static final String LIBRARIES = "ignition/script-python";
    static final String VIEWS = "com.inductiveautomation.perspective/views";

    /** One entry of the import report. */
    record Item(String path, String kind, Notes notes) {}

    /** The tags, datasources and names the translation resolves against. */
    record Lookups(ProjectTags tags, NamedQueryTranslator.Datasources datasources, Set<String> projectNames,
            PipelineInput.Names pipelines) {}

    /** The result of a translation. */
    record Translation(UUID projectId, String projectName, ProjectBundles.Bundle bundle,
            List<ResourceAdministration.WriteRequest> pipelines,
            List<ResourceAdministration.WriteRequest> scriptedPipelines, List<Item> items, boolean errors,
            List<PipelineInput.Pipeline> pipelineResults) {
        /**
         * Only pipelineResults is copied into an immutable list; List.copyOf also rejects a null
         * list or null elements.
         */
        Translation {
            pipelineResults = List.copyOf(pipelineResults);
        }

        /** Every pipeline write, late ones included. */
        List<ResourceAdministration.WriteRequest> allPipelines() {
            // Builds a new list on every call, with the ordinary writes first and the late,
            // script-using ones after them.
            var all = new ArrayList<>(pipelines);
            all.addAll(scriptedPipelines);
            return all;
        }
    }

    private final ProjectImportRequest request;
    private final ProjectFiles.Files files;
    private final Lookups lookups;
    private final UUID projectId;
    private final IdSource ids;
    /**
     * One report item per resource, filled by the four passes in run(); a resource that already
     * has an entry is skipped by the pass that calls other().
     */
    private final Map<ProjectResources.Resource, Item> items = new LinkedHashMap<>();
    /**
     * View path to id, planned before any view is read; an entry is removed when that view fails
     * to translate.
     */
    private final Map<String, UUID> views = new HashMap<>();
    /**
     * Query path to imported query, filled only for queries that produced a body, so a view cannot
     * resolve a refused query.
     */
    private final Map<String, ViewTranslator.ImportedQuery> queries = new HashMap<>();
    /**
     * View path to handler library id, assigned the first time the view context asks for it.
     */
    private final Map<String, UUID> handlerLibraries = new LinkedHashMap<>();
    /**
     * Bundle resources; bundle() concatenates them as queries, then scripts, then views.
     */
    private final List<ProjectBundles.Item> queryItems = new ArrayList<>();
    private final List<ProjectBundles.Item> scriptItems = new ArrayList<>();
    private final List<ProjectBundles.Item> viewItems = new ArrayList<>();
    /**
     * Dotted names of every library resource, refused ones included, used only to choose the
     * generated prefixes.
     */
    private final List<String> libraryNames = new ArrayList<>();
    /**
     * Only libraries that translated get an entry here, so pipelines cannot bind to a refused
     * library.
     */
    private final Map<String, UUID> libraryIds = new HashMap<>();
    private final Map<String, UUID> pipelineLibraries = new LinkedHashMap<>();
    /**
     * Writes of pipelines that use scripts, directly or through jumps; they stay apart from the
     * writes returned by pipelines().
     */
    private final List<ResourceAdministration.WriteRequest> scriptedPipelines = new ArrayList<>();
    private final List<PipelineInput.Pipeline> pipelineResults = new ArrayList<>();
    /**
     * Starting prefixes for the generated libraries; plan() prepends underscores until no imported
     * library uses them.
     */
    private String handlerPrefix = "views";
    private String pipelinePrefix = "pipelines";
    /**
     * The first view that translated, in resource order; it becomes the bundle's defaultView.
     */
    private UUID firstView;
    /**
     * Stays null when there is no project.json; projectName(), ignitionName() and bundle() all
     * check for that.
     */
    private JsonNode projectJson;

    private ProjectTranslator(ProjectImportRequest request, Lookups lookups, UUID projectId, IdSource ids) {
        this.request = request;
        this.projectId = projectId;
        this.ids = ids;
        this.files = request.files();
        this.lookups = lookups;
    }

    /**
     * Draws a random project id, so two calls never share the ids derived from it.
     */
    static Translation translate(ProjectImportRequest request, Lookups lookups) {
        return translate(request, lookups, UUID.randomUUID());
    }

    static Translation translate(ProjectImportRequest request, Lookups lookups, UUID projectId) {
        return translate(request, lookups, projectId, IdSource.RANDOM);
    }

    /**
     * Each call builds a new translator, because its collected state would otherwise leak between
     * imports.
     */
    static Translation translate(ProjectImportRequest request, Lookups lookups, UUID projectId, IdSource ids) {
        return new ProjectTranslator(request, lookups, projectId, ids).run();
    }

    /** The id the id source gives the resource of this kind and path. */
    private UUID id(String kind, String path) {
        // The two remaining source fields are passed as null; only the kind and the path make up
        // the source.
        return ids.id(new IdSource.Source(kind, path, null, null));
    }

    private Translation run() {
        List<ProjectResources.Resource> resources = ProjectResources.of(files);
        List<Item> report = new ArrayList<>();
        // Runs first, because projectName(), ignitionName() and bundle() read the projectJson
        // field that it sets.
        Item project = projectJson();
        if (project != null) {
            report.add(project);
        }
        // Planning must come before any view is translated, so that forward references between
        // views already have ids.
        plan(resources);
        for (ProjectResources.Resource r : resources) {
            if (r.typeKey().equals(LIBRARIES)) library(r);
        }
        // Queries are translated before views, so that a view referencing a query finds it through
        // viewContext().
        for (ProjectResources.Resource r : resources) {
            if (r.typeKey().equals(QUERIES)) query(r);
        }
        for (ProjectResources.Resource r : resources) {
            if (r.typeKey().equals(VIEWS)) view(r);
        }
        // library(), query() and view() always register an item even when they refuse a resource,
        // so this pass only reaches resources of other types.
        for (ProjectResources.Resource r : resources) {
            if (!items.containsKey(r)) other(r);
        }
        // The report follows resource order after the project.json entry, whatever order the
        // passes ran in.
        for (ProjectResources.Resource r : resources) report.add(items.get(r));
        // events() and pipelines() append to scriptItems, so both must run before bundle() reads
        // that list.
        report.addAll(events());
        List<ResourceAdministration.WriteRequest> pipelines = pipelines(report);
        String name = projectName();
        ProjectBundles.Bundle bundle = bundle(name);
        // A single note marked as an error anywhere in the report flags the whole translation.
        boolean errors = report.stream().anyMatch(i -> i.notes().error());
        return new Translation(projectId, name, bundle, pipelines, scriptedPipelines, report, errors,
                pipelineResults);
    }

    // Planning ---------------------------------------------------------------

    private void plan(List<ProjectResources.Resource> resources) {
        for (ProjectResources.Resource r : resources) {
            // Only views whose view.json has an object root get an id; view() refuses the others.
            if (r.typeKey().equals(VIEWS) && viewable(r)) {
                // View ids are assigned before any view is read, so references
                // between views can be resolved.
                views.put(r.pathText(), id("VIEW", r.pathText()));
            }
            if (r.typeKey().equals(LIBRARIES)) {
                libraryNames.add(String.join(".", r.path()));
            }
        }
        // Generated libraries get a prefix that no imported library name uses.
        while (prefixTaken(handlerPrefix)) handlerPrefix = "_" + handlerPrefix;
        while (prefixTaken(pipelinePrefix)) pipelinePrefix = "_" + pipelinePrefix;
    }

    private boolean viewable(ProjectResources.Resource r) {
        // Parses with a discarded Notes, so a broken view.json is not reported here; view()
        // refuses it instead.
        if (r.path().isEmpty() || r.file("view.json") == null) return false;
        JsonNode json = parse(files.text(r.file("view.json")), new Notes());
        return json.path("root").isObject();
    }

    private boolean prefixTaken(String prefix) {
        for (String name : libraryNames) {
            // Counts an exact match or a dotted child, so viewsx does not block views but views.a
            // does.
            if (name.equals(prefix) || name.startsWith(prefix + ".")) return true;
        }
        return false;
    }

    // project.json -----------------------------------------------------------

    private Item projectJson() {
        String text = files.text("project.json");
        // Without project.json the report has no project entry and projectJson stays null.
        if (text == null) return null;
        Notes notes = new Notes();
        // parse() returns an empty object on bad JSON after recording a refusal, so the reads
        // below still work.
        projectJson = parse(text, notes);
        Props props = new Props(projectJson);
        // These three fields are applied later by bundle(), so they are kept out of the
        // not-imported notes.
        props.consume("title", "description", "enabled");
        String parent = props.text("parent");
        if (parent != null && !parent.isBlank()) {
            // Inheritance is not imported; the parent's resources have to be
            // imported into this project.
            notes.drop("parent", "inherits from " + parent
                    + ": inheritance is not imported; import the parent's resources into this project");
        }
        if (props.bool("inheritable", false)) {
            notes.info("inheritable: SCADAOps projects can be inherited without this flag");
        }
        // Each field that no call above read gets its own info note.
        for (String field : props.unused()) notes.info(field + ": not imported");
        return new Item("project.json", "PROJECT", notes);
    }

    /** The SCADAOps project name: the request's, else the folder's, else the title. */
    private String projectName() {
        // A requested name is only made unique; it is not sanitised or shortened.
        if (request.projectName() != null) return unique(request.projectName());
        String title = projectJson == null ? null : projectJson.path("title").asText(null);
        String base = files.folder() != null ? files.folder() : title;
        // Characters outside letters, digits, space, underscore, dot and hyphen become
        // underscores; for example My/Proj! gives My_Proj_.
        String name = base == null ? "Ignition import" : base.replaceAll("[^A-Za-z0-9 _.-]", "_").strip();
        // An empty name becomes P, and _x becomes P_x, so the name always starts with a letter or
        // digit.
        if (name.isEmpty() || !Character.isLetterOrDigit(name.charAt(0))) name = "P" + name;
        // The name is truncated before unique() runs, so an added suffix can take it past 120
        // characters.
        if (name.length() > 120) name = name.substring(0, 120);
        return unique(name);
    }

    private String unique(String name) {
        String unique = name;
        var n = 2;
        // The suffix counts up from the base name: if Plant and Plant 2 are both taken, the result
        // is Plant 3.
        while (lookups.projectNames().contains(unique)) {
            unique = name + " " + n++;
        }
        return unique;
    }

    /**
     * The name {@link #projectName()} bases on when none is requested, or
     * {@code null} when there is neither a folder nor a usable title.
     */
    static String sourceName(ProjectImportRequest request) {
        ProjectFiles.Files files = request.files();
        if (files.folder() != null) return files.folder();
        String text = files.text("project.json");
        if (text == null) return null;
        String title = parse(text, new Notes()).path("title").asText(null);
        return title == null || title.isBlank() ? null : title;
    }

    /** The Ignition project name: the folder, else the title, else the fallback. */
    private String ignitionName(String fallback) {
        // Used for the bundle's ignition block; bundle() passes the final project name as the
        // fallback.
        if (files.folder() != null) return files.folder();
        String title = projectJson == null ? null : projectJson.path("title").asText(null);
        return title == null || title.isBlank() ? fallback : title;
    }

    // Script libraries -------------------------------------------------------

    private void library(ProjectResources.Resource r) {
        Notes notes = new Notes();
        // The item is registered before any check, so a refused library still appears in the
        // report and is not sent to other().
        items.put(r, new Item(r.dir(), "LIBRARY", notes));
        String code = r.file("code.py") == null ? null : files.text(r.file("code.py"));
        // A code.py that is listed but unreadable is treated the same as a missing one.
        if (code == null) {
            notes.refuse(binary(r, "the folder has no code.py"));
            return;
        }
        String problem = IgnitionScripts.libraryProblem(r.path());
        if (problem != null) {
            notes.refuse(problem);
            return;
        }
        // Library names join the path segments with dots; the same name keys libraryIds and the id
        // source.
        String name = String.join(".", r.path());
        // fixed() may add notes to this library's item while it rewrites the source.
        String source = IgnitionScripts.fixed(code, notes);
        ObjectNode body = IgnitionScripts.body(projectId, name, "LIBRARY", true, source);
        UUID id = id("LIBRARY", name);
        libraryIds.put(name, id);
        scriptItems.add(item(id, AdministrationTarget.SCRIPT, body));
    }

    private static String binary(ProjectResources.Resource r, String otherwise) {
        // Gives the data.bin explanation when that is the only file, and the caller's reason
        // otherwise.
        return r.binaryOnly()
                ? "only data.bin is present, which has no public format: re-save it in an Ignition 8.1 Designer"
                : otherwise;
    }

    // Named queries ----------------------------------------------------------

    private void query(ProjectResources.Resource r) {
        Notes notes = new Notes();
        items.put(r, new Item(r.dir(), "QUERY", notes));
        // The query name may differ from its path; an info note records the name that was used.
        String name = IgnitionScripts.name(r.pathText());
        if (!name.equals(r.pathText())) notes.info("named " + name);
        String sql = r.file("query.sql") == null ? null : files.text(r.file("query.sql"));
        // Metadata is built from resource.json together with every other JSON file in the folder.
        JsonNode metadata = NamedQueryTranslator.metadata(resourceJson(r, notes), siblings(r, notes), notes);
        NamedQueryTranslator.Result result =
                NamedQueryTranslator.translate(name, sql, metadata, r.binaryOnly(), projectId, lookups.datasources(), notes);
        // Without a body the query keeps only its notes and is never registered, so views that
        // reference it find nothing.
        if (result.body() == null) return;
        UUID id = id("QUERY", r.pathText());
        queries.put(r.pathText(), new ViewTranslator.ImportedQuery(id, result.params()));
        queryItems.add(item(id, AdministrationTarget.QUERY, result.body()));
    }

    private JsonNode resourceJson(ProjectResources.Resource r, Notes notes) {
        String file = r.file("resource.json");
        // A missing resource.json yields an empty object and no note.
        return file == null ? WireJson.object() : parse(files.text(file), notes);
    }

    /** The other JSON files of the resource, read as query metadata. */
    private List<JsonNode> siblings(ProjectResources.Resource r, Notes notes) {
        List<JsonNode> out = new ArrayList<>();
        // Every JSON file other than resource.json is parsed; a file that fails adds a refusal to
        // this query's notes.
        r.files().forEach((name, path) -> {
            if (!name.endsWith(".json") || name.equals("resource.json")) return;
            out.add(parse(files.text(path), notes));
            notes.info("query metadata read from " + name);
        });
        return out;
    }

    // Perspective views ------------------------------------------------------

    private void view(ProjectResources.Resource r) {
        Notes notes = new Notes();
        items.put(r, new Item(r.dir(), "VIEW", notes));
        String file = r.file("view.json");
        // The id is null when plan() found no usable view.json root, and that case is refused
        // together with a missing file.
        UUID id = views.get(r.pathText());
        if (file == null || id == null) {
            notes.refuse(binary(r, "the folder has no view.json"));
            return;
        }
        JsonNode json = parse(files.text(file), notes);
        String name = viewName(r.pathText());
        if (!name.equals(r.pathText())) notes.info("named " + name);
        // The context passed here lets the view translator resolve views, queries, tags and
        // handler library ids while it works.
        ViewTranslator.Result result = ViewTranslator.translate(r.pathText(), name, json, projectId, viewContext(), notes);
        if (result.body() == null) {
            views.remove(r.pathText()); // references to it no longer resolve
            return;
        }
        viewItems.add(item(id, AdministrationTarget.VIEW, result.body()));
        // Only views that translated are counted, so a failed first view does not become the
        // default.
        if (firstView == null) firstView = id;
        // A view without script handlers gets no handler library.
        if (!result.handlers().isEmpty()) handlerLibrary(r.pathText(), result.handlers(), notes);
    }

    /** The view name: the path with every segment reduced to name-safe characters. */
    private static String viewName(String path) {
        // Each segment is cleaned separately; for example Main Screen/#Overview becomes Main
        // Screen/_Overview, and an empty segment becomes _.
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            String clean = segment.replaceAll("[^A-Za-z0-9 _.-]", "_").strip();
            // A segment that starts with a hyphen or a dot gets a leading underscore, so -a
            // becomes _-a.
            if (clean.isEmpty() || (!Character.isLetterOrDigit(clean.charAt(0)) && clean.charAt(0) != '_')) {
                clean = "_" + clean;
            }
            segments.add(clean);
        }
        String name = String.join("/", segments);
        // Names longer than 256 characters are cut off at that length.
        return name.length() > 256 ? name.substring(0, 256) : name;
    }

    private ViewTranslator.Context viewContext() {
        return new ViewTranslator.Context() {
            @Override public UUID viewId(String path) {
                // Leading slashes and surrounding whitespace are removed, so /Main and Main
                // resolve to the same view.
                return views.get(stripSlash(path));
            }

            @Override public ViewTranslator.ImportedQuery query(String path) {
                return queries.get(stripSlash(path));
            }

            @Override public ProjectTags tags() {
                return lookups.tags();
            }

            @Override public UUID handlerLibrary(String viewPath) {
                // Assigned on first use; the library is written under the same id.
                return handlerLibraries.computeIfAbsent(viewPath, p -> id("HANDLER_LIBRARY", p));
            }
        };
    }

    private static String stripSlash(String path) {
        // A null path is treated as an empty string.
        String p = path == null ? "" : path.strip();
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    /** Writes the event handlers a translated view set aside as one script library per view. */
    private void handlerLibrary(String viewPath, List<ViewTranslator.Handler> handlers, Notes notes) {
        // Built from the planned prefix, so the name cannot fall under an imported library's
        // dotted name.
        String name = ViewTranslator.libraryName(handlerPrefix, viewPath);
        StringBuilder source = new StringBuilder("# Event scripts of the Ignition view ").append(viewPath)
                .append(", migrated by the SCADAOps project import.\n");
        // Handler sources follow the header comment, each one preceded by a newline.
        for (ViewTranslator.Handler handler : handlers) source.append('\n').append(handler.source());
        ObjectNode body = IgnitionScripts.body(projectId, name, "LIBRARY", true, source.toString());
        // Reuses the id handed out through viewContext(), so the references the view holds point
        // at this library.
        scriptItems.add(item(handlerLibraries.get(viewPath), AdministrationTarget.SCRIPT, body));
        notes.info("script events are functions of the library " + name);
    }

    // Everything else --------------------------------------------------------

    private void other(ProjectResources.Resource r) {
        Notes notes = new Notes();
        // Every resource that reaches this method is refused, with a reason chosen by reason().
        notes.refuse(reason(r));
        items.put(r, new Item(r.dir(), "RESOURCE", notes));
    }

    private static String reason(ProjectResources.Resource r) {
        String module = r.module(), type = r.type();
        // The specific cases are checked first; the client and designer test comes late so that it
        // does not capture the cases above it.
        if (r.typeKey().equals("ignition/event-scripts")) {
            return "gateway event scripts are stored in data.bin, which has no public format: paste them from the Designer into gatewayEvents";
        }
        // Any type containing pipeline is matched here, whatever its module.
        if (type.contains("pipeline")) return "alarm pipelines have no public file format: describe them in pipelines";
        if (module.equals("com.inductiveautomation.vision")) return "Vision windows and templates are not imported";
        if (module.equals("com.inductiveautomation.reporting")) return "reports are not imported";
        if (module.equals("com.inductiveautomation.sfc")) return "SFCs are not imported";
        if (module.equals("com.inductiveautomation.sqlbridge")) return "transaction groups are not imported";
        if (module.equals("com.inductiveautomation.perspective")) {
            return "Perspective " + type + " (session events, page configuration, styles, session props) are not imported";
        }
        if (type.contains("client") || type.contains("designer")) return "client and designer event scripts are not imported";
        String why = "the resource type " + r.typeKey() + " has no SCADAOps equivalent";
        // When data.bin is the only file, a second clause explains why it cannot be read.
        return r.binaryOnly() ? why + "; it is stored as data.bin, which has no public format" : why;
    }

    // Gateway events ---------------------------------------------------------

    private List<Item> events() {
        List<Item> out = new ArrayList<>();
        // Every gateway event gets a report item, but only events with a body become script items,
        // each keyed by its event path.
        for (GatewayEvents.Event event : GatewayEvents.translate(request.gatewayEvents(), projectId, lookups.tags())) {
            out.add(new Item(event.path(), "EVENT_SCRIPT", event.notes()));
            if (event.body() != null) {
                scriptItems.add(item(id("EVENT_SCRIPT", event.path()), AdministrationTarget.SCRIPT, event.body()));
            }
        }
        return out;
    }

    // Pipelines --------------------------------------------------------------

    private List<ResourceAdministration.WriteRequest> pipelines(List<Item> report) {
        List<ResourceAdministration.WriteRequest> writes = new ArrayList<>();
        // When the pipelines input is not an array there are no pipeline report items, no writes
        // and no results.
        if (!request.pipelines().isArray()) return writes;
        List<PipelineInput.Pipeline> pipelines =
                PipelineInput.translate(request.pipelines(), lookups.pipelines(), pipelineContext());
        // The late set is computed over all pipelines before any write is routed.
        Set<UUID> late = latePipelines(pipelines);
        // Results keep every pipeline, including those without a body.
        pipelineResults.addAll(pipelines);
        for (PipelineInput.Pipeline pipeline : pipelines) {
            report.add(new Item("pipelines/" + pipeline.name(), "PIPELINE", pipeline.notes()));
            if (pipeline.body() == null) continue;
            // Script blocks become a library; late pipelines are kept apart
            // from the other writes.
            if (!pipeline.handlers().isEmpty()) pipelineLibrary(pipeline);
            ResourceAdministration.WriteRequest write = new ResourceAdministration.WriteRequest(pipeline.id(),
                    AdministrationTarget.PIPELINE, null, null, CanonicalJson.canonicalObject(pipeline.body().toString()));
            if (late.contains(pipeline.id())) {
                scriptedPipelines.add(write);
            } else {
                writes.add(write);
            }
        }
        return writes;
    }

    private PipelineInput.Context pipelineContext() {
        return new PipelineInput.Context() {
            @Override public UUID pipelineId(String name) {
                // Random ids derive from the project id and the name; otherwise
                // the digest of the pipeline's input is part of the source.
                return ids == IdSource.RANDOM
                        ? derived("pipeline/" + name)
                        : ids.id(SourceDigest.source("PIPELINE", name, pipelineInput(name)));
            }

            @Override public UUID library(String name) {
                // Returns null for a library that was refused or never imported.
                return libraryIds.get(name);
            }

            @Override public UUID generated(String pipelineName) {
                // Repeated calls for one pipeline name return the id assigned the first time,
                // which pipelineLibrary() later reads.
                return pipelineLibraries.computeIfAbsent(pipelineName, n -> pipelineLibraryId(n));
            }
        };
    }

    private UUID pipelineLibraryId(String pipelineName) {
        return ids == IdSource.RANDOM
                ? derived("pipeline-library/" + pipelineName)
                : id("PIPELINE_LIBRARY", pipelineName);
    }

    /** The raw input of a pipeline, for its digest; an empty object when it is not declared. */
    private JsonNode pipelineInput(String name) {
        for (JsonNode pipeline : request.pipelines()) {
            // The first declaration whose stripped name matches wins; an unnamed entry compares as
            // an empty string.
            if (pipeline.path("name").asText("").strip().equals(name)) return pipeline;
        }
        return WireJson.object();
    }

    /** The UUIDv3 of {@code what} within this project, stable across runs. */
    private UUID derived(String what) {
        // For example, pipeline/Alarms hashes the string projectId/pipeline/Alarms, so the same
        // inputs always yield the same id.
        return UUID.nameUUIDFromBytes((projectId + "/" + what).getBytes(StandardCharsets.UTF_8));
    }

    /** The ids of the pipelines that use scripts, directly or by jumping to one that does. */
    private static Set<UUID> latePipelines(List<PipelineInput.Pipeline> pipelines) {
        // Pipelines without a body are never late, even when they use scripts.
        Set<UUID> late = new HashSet<>();
        for (PipelineInput.Pipeline pipeline : pipelines) {
            if (pipeline.body() != null && pipeline.scripts()) late.add(pipeline.id());
        }
        boolean grew = true;
        // Repeats until a pass adds nothing; for example, if A uses scripts, B jumps to A and C
        // jumps to B, then A, B and C all end up late.
        while (grew) {
            grew = false;
            for (PipelineInput.Pipeline pipeline : pipelines) {
                if (pipeline.body() == null || late.contains(pipeline.id())) continue;
                if (pipeline.jumps().stream().anyMatch(late::contains)) {
                    grew = late.add(pipeline.id());
                }
            }
        }
        return late;
    }

    /** Writes the script blocks a pipeline set aside as a function library, like the handlers of a view. */
    private void pipelineLibrary(PipelineInput.Pipeline pipeline) {
        String name = ViewTranslator.libraryName(pipelinePrefix, pipeline.name());
        StringBuilder source = new StringBuilder("# Script blocks of the Ignition alarm pipeline ")
                .append(pipeline.name()).append(", migrated by the SCADAOps project import.\n");
        for (ViewTranslator.Handler handler : pipeline.handlers()) source.append('\n').append(handler.source());
        ObjectNode body = IgnitionScripts.body(projectId, name, "LIBRARY", true, source.toString());
        // The id was assigned through pipelineContext().generated() while the pipeline was being
        // translated.
        UUID id = pipelineLibraries.get(pipeline.name());
        scriptItems.add(item(id, AdministrationTarget.SCRIPT, body));
        // The note goes to the pipeline's own notes, so it appears in that pipeline's report item.
        pipeline.notes().info("script blocks are functions of the library " + name);
    }

    // The bundle -------------------------------------------------------------

    private ProjectBundles.Bundle bundle(String name) {
        ObjectNode body = WireJson.object();
        body.put("name", name);
        String title = projectJson == null ? null : projectJson.path("title").asText(null);
        // A title that is blank or longer than 256 characters is left out without a note; a
        // description has the same rule at 4096 characters.
        if (title != null && !title.isBlank() && title.length() <= 256) body.put("title", title);
        String description = projectJson == null ? null : projectJson.path("description").asText(null);
        if (description != null && !description.isBlank() && description.length() <= 4096) body.put("description", description);
        // enabled is written only when project.json has the field, and falls back to true when its
        // value cannot be read as a boolean.
        if (projectJson != null && projectJson.has("enabled")) body.put("enabled", projectJson.path("enabled").asBoolean(true));
        if (firstView != null) body.put("defaultView", firstView.toString());
        body.set("ignition", ignition(name));

        List<ProjectBundles.Item> resources = new ArrayList<>();
        resources.addAll(queryItems);
        resources.addAll(scriptItems);
        resources.addAll(viewItems);
        // The check runs after every list is complete, so one oversized import fails as a whole
        // with its count in the message.
        if (resources.size() > MAX_RESOURCES) {
            throw IgnitionImportRequest.invalid("The project holds " + resources.size()
                    + " resources, more than " + MAX_RESOURCES + " in one import");
        }
        // The project item uses the project id itself as its id, and the bundle is stamped with
        // the current time.
        return new ProjectBundles.Bundle(Instant.now(), item(projectId, PROJECT, body), resources);
    }

    private ObjectNode ignition(String name) {
        ObjectNode ignition = WireJson.object();
        ignition.put("projectName", ignitionName(name));
        ObjectNode providers = ignition.putObject("tagProviders");
        // Each tag provider alias maps to its id as a string.
        request.tagProviders().forEach((alias, id) -> providers.put(alias, id.toString()));
        if (request.defaultTagProvider() != null) {
            ignition.put("defaultTagProvider", request.defaultTagProvider().toString());
        }
        return ignition;
    }

    // Shared -----------------------------------------------------------------

    private static ProjectBundles.Item item(UUID id, NamespacedId type, ObjectNode body) {
        // Every item gets version 1 and the canonical form of its body.
        return new ProjectBundles.Item(id, type, 1, CanonicalJson.canonicalObject(body.toString()));
    }

    private static JsonNode parse(String text, Notes notes) {
        try {
            // Null text parses as an empty object without any refusal, so a missing file is not
            // reported here; a parse failure or a JSON value that is not an object falls through
            // to the refusal below.
            JsonNode json = WireJson.MAPPER.readTree(text == null ? "{}" : text);
            if (json != null && json.isObject()) {
                return json;
            }
        } catch (IOException ignored) {
            // reported just below
        }
        notes.refuse("a JSON file is not a JSON object");
        return WireJson.object();
    }
}
