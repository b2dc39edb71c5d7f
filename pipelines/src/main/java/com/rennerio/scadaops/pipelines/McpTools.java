/*
 * Exposes pipelines and the tag namespace as MCP tools. The offered pipeline tools are rebuilt
 * from the engine on every list and every call. Each one forwards its JSON arguments to that
 * pipeline's API trigger and turns the HTTP-style status into a tool result. The three namespace
 * tools parse their arguments through Cfg. They use the model catalog to browse, to resolve paths
 * and instances, or to run a SmartQuery, and read current signal samples per provider, answering a
 * rendered JSON map as both text and structured content. All work fetches the engine through a
 * supplier, so calls fail with UNAVAILABLE while it is absent.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The {@link McpToolProvider} of the pipelines: one tool per active API-triggered pipeline that answers
 * something ({@link PipelineEngine#returns}), and three read tools over the namespace hierarchy and model
 * catalog, usable without any pipeline. The tool list is built on each call, so pipelines activating or
 * changing later show up on the next {@code tools/list}.
 */
final class McpTools implements McpToolProvider {

    private static final System.Logger LOG = System.getLogger(McpTools.class.getName());

    /**
     * Permission ids that permissions() asks for on the namespace tools, alongside
     * PipelineService.RUN for pipeline tools.
     */
    static final NamespacedId MODELS_READ = new NamespacedId("com.rennerio.scadaops/models.read");
    static final NamespacedId SIGNALS_READ = new NamespacedId("com.rennerio.scadaops/signals.read");

    /**
     * Every pipeline tool name starts with PIPELINE_PREFIX, which is how permissions() tells
     * pipeline tools from the fixed namespace tool names below.
     */
    static final String PIPELINE_PREFIX = "pipeline_";
    static final String BROWSE = "namespace_browse";
    static final String READ = "namespace_read";
    static final String QUERY = "namespace_query";

    /** namespace_read paths per call. */
    static final int MAX_PATHS = 100;
    /**
     * Page size for namespace_browse when no limit is given; the accepted range is 1 to 500.
     */
    static final int DEFAULT_LIMIT = 100;
    /** namespace_query entries per call without hierarchy. */
    static final int MAX_ITEMS = 1000;

    /**
     * Input schema used when an API trigger declares none: any JSON object is accepted.
     */
    private static final String ANY_OBJECT = "{\"type\":\"object\"}";

    /**
     * Read on every use rather than held, so a stopped or replaced engine is seen at once; a null
     * answer means pipelines are not running.
     */
    private final Supplier<PipelineEngine> engine;
    /** {@code pipelineId|exposedName} pairs already warned about. */
    private final Set<String> renamed = ConcurrentHashMap.newKeySet();

    McpTools(Supplier<PipelineEngine> engine) {
        this.engine = engine;
    }

    /**
     * For code paths that need the engine, unlike pipelineTools(), which answers an empty list
     * when it is missing.
     */
    private PipelineEngine engine() {
        var current = engine.get();
        if (current == null) throw new Failure(Failure.Code.UNAVAILABLE, "Pipelines are not running");
        return current;
    }

    /** An exposed tool and where to call it. */
    record PipelineTool(UUID pipelineId, String triggerId, McpToolProvider.Tool tool) {
    }

    // — tools —

    @Override
    public List<McpToolProvider.Tool> tools(Invocation caller) {
        // Pipeline tools come first, sorted by name, then the three namespace tools in fixed
        // order.
        var out = new ArrayList<McpToolProvider.Tool>();
        for (var pipelineTool : pipelineTools()) out.add(pipelineTool.tool);
        out.addAll(namespaceTools());
        return out;
    }

    @Override
    public Set<NamespacedId> permissions(String toolName) {
        // Any name not matched below falls through to RUN, so an unknown tool still requires the
        // pipeline run permission.
        if (toolName.startsWith(PIPELINE_PREFIX)) return Set.of(PipelineService.RUN);
        if (toolName.equals(BROWSE)) return Set.of(MODELS_READ);
        if (toolName.equals(READ) || toolName.equals(QUERY)) return Set.of(MODELS_READ, SIGNALS_READ);
        return Set.of(PipelineService.RUN);
    }

    /** The offered pipeline tools: one per active pipeline with an API trigger whose graph answers something. */
    List<PipelineTool> pipelineTools() {
        // No engine means no pipeline tools rather than an error, so tools/list keeps offering the
        // namespace tools.
        var current = engine.get();
        if (current == null) return List.of();
        var offered = new ArrayList<PipelineEngine.Pipeline>();
        for (var pipeline : current.pipelines()) {
            // A pipeline is offered only if all three hold: it is active, it has an API trigger,
            // and its compiled graph returns something.
            if (pipeline.active() && apiTrigger(pipeline) != null && PipelineEngine.returns(pipeline.compiled))
                offered.add(pipeline);
        }
        // Sorting by id makes name conflicts resolve the same way on every call: the pipeline with
        // the smallest id keeps the plain name.
        offered.sort(Comparator.comparing(pipeline -> pipeline.id));
        var byName = new LinkedHashMap<String, PipelineTool>();
        for (var pipeline : offered) {
            var name = toolName(pipeline.graph().name());
            if (byName.containsKey(name)) {
                var conflict = name;
                // On a clash, the first 8 characters of the pipeline UUID are appended, e.g.
                // "Report" with id 3f2a9c1b-... becomes pipeline_Report_3f2a9c1b.
                name = toolName(pipeline.graph().name() + "_" + pipeline.id.toString().substring(0, 8));
                // The set add succeeds only the first time for a given pipeline and name, so the
                // warning is logged once instead of on every tools/list.
                if (renamed.add(pipeline.id + "|" + name))
                    LOG.log(System.Logger.Level.WARNING, "MCP tool name " + conflict + " is taken; pipeline " + pipeline.id + " is offered as " + name);
            }
            var trigger = apiTrigger(pipeline);
            // The cast relies on API triggers carrying ApiTrigger.Spec options.
            var spec = (ApiTrigger.Spec) trigger.options();
            var description = pipeline.graph().description();
            // A missing or blank graph description is replaced by a generic one naming the
            // pipeline.
            if (description == null || description.isBlank())
                description = "Runs the pipeline " + pipeline.graph().name() + " and answers what it returns.";
            var tool = new McpToolProvider.Tool(name, pipeline.graph().name(), description,
                spec.inputSchema() == null ? ANY_OBJECT : spec.inputSchema(), null, false, false);
            // The trigger id is kept with the tool so pipeline() calls the same trigger that
            // apiTrigger() chose here.
            byName.put(name, new PipelineTool(pipeline.id, trigger.id(), tool));
        }
        var out = new ArrayList<>(byName.values());
        // Final order is by exposed tool name, not by pipeline id.
        out.sort(Comparator.comparing(pipelineTool -> pipelineTool.tool.name()));
        return out;
    }

    /** The pipeline's API trigger with the smallest id, or null. */
    private static TriggerSpec apiTrigger(PipelineEngine.Pipeline pipeline) {
        // Pipelines without a compiled graph have no usable trigger and are never offered.
        var compiled = pipeline.compiled;
        if (compiled == null) return null;
        TriggerSpec found = null;
        for (var trigger : compiled.triggers().values()) {
            if (trigger.kind() != TriggerSpec.Kind.API) continue;
            // Choosing the smallest trigger id keeps the choice stable when a pipeline has several
            // API triggers.
            if (found == null || trigger.id().compareTo(found.id()) < 0) found = trigger;
        }
        return found;
    }

    /** A MCP tool name from a pipeline name: pipeline_ plus [A-Za-z0-9_.-], other characters to underscores. */
    static String toolName(String pipelineName) {
        var out = new StringBuilder(PIPELINE_PREFIX);
        for (int i = 0; i < pipelineName.length(); i++) {
            var c = pipelineName.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '_');
        }
        // The 128-character cap includes the prefix, so at most 119 characters of the pipeline
        // name survive.
        return out.length() > 128 ? out.substring(0, 128) : out.toString();
    }

    /**
     * Fixed tool definitions; each JSON schema text mirrors the limits the handlers enforce, such
     * as 100 paths, limit 1 to 500 and timeoutMs 100 to 60000.
     */
    private static List<McpToolProvider.Tool> namespaceTools() {
        return List.of(
            new McpToolProvider.Tool(BROWSE, "Browse the namespace",
                "Lists the children of a namespace path: the tag providers without providerId, else the folders, "
                    + "instances and tags directly below path ('' is the provider root; segments separated by /).",
                """
                    {"type":"object","properties":{"providerId":{"type":"string",\
                    "description":"A tag provider id or name; absent: list the providers (or the only provider when path is set)"},\
                    "path":{"type":"string","description":"A provider-relative path such as Line1/Pump01"},\
                    "cursor":{"type":"string","description":"nextCursor of the previous page"},\
                    "limit":{"type":"integer","minimum":1,"maximum":500,"default":100}},"additionalProperties":false}""",
                null, true, false),
            new McpToolProvider.Tool(READ, "Read current values",
                "Reads the current values of tags, with quality and time, by provider-relative path. An instance "
                    + "path reads all of its members.",
                """
                    {"type":"object","properties":{"paths":{"type":"array","minItems":1,"maxItems":100,\
                    "items":{"type":"string"},"description":"Paths such as Line1/Pump01/Temp"},\
                    "providerId":{"type":"string","description":"A tag provider id or name; may be left out when one provider is live"}},\
                    "required":["paths"],"additionalProperties":false}""",
                null, true, false),
            new McpToolProvider.Tool(QUERY, "Query the namespace",
                "Runs a namespace query and answers the matches with their values: query.from is a pattern such as "
                    + "Line1.*.Temp or **.Pump* (segments separated by pathDelimiter, default .; * one segment, ** any; "
                    + "[condition] filters), query.where an optional condition over path, name, kind, model, value and "
                    + "metadata, query.select some of value, path, name, model, metadata.",
                """
                    {"type":"object","properties":{"query":{"type":"object","properties":{"from":{"type":"string"},\
                    "providerId":{"type":"string"},"where":{"type":"string"},\
                    "select":{"type":"array","items":{"enum":["value","path","name","model","metadata"]}},\
                    "as":{"enum":["LIST","HIERARCHY"]},"pathDelimiter":{"type":"string"},\
                    "timeoutMs":{"type":"integer","minimum":100,"maximum":60000}},"required":["from"]}},\
                    "required":["query"],"additionalProperties":false}""",
                null, true, false));
    }

    // — invocation —

    @Override
    public ToolResult call(Invocation caller, String name, String arguments) {
        // Parsed before the try, so malformed arguments surface directly as the Failure thrown by
        // arguments().
        var args = arguments(arguments);
        try {
            return switch (name) {
                case BROWSE -> structured(browse(args));
                case READ -> structured(read(args));
                case QUERY -> structured(query(args));
                // Any name not matching a namespace tool is looked up as a pipeline tool; pipeline
                // tools get the raw argument text, not the parsed map.
                default -> pipeline(name, arguments);
            };
        } catch (StageFailure failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        } catch (Cfg.Invalid invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.field + " " + invalid.getMessage());
        }
    }

    /** Parses the tool arguments as a JSON object; null or blank arguments are an empty object. */
    private static Map<String, Object> arguments(String arguments) {
        Object parsed;
        try {
            // Json.parse signals bad syntax with IllegalArgumentException, which is turned into a
            // Failure here.
            parsed = arguments == null || arguments.isBlank() ? Map.of() : Json.parse(arguments);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "arguments are not valid JSON");
        }
        // A JSON array, string or number is rejected; only an object can carry named tool
        // arguments.
        if (!(parsed instanceof Map<?, ?>)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "arguments must be an object");
        return (Map<String, Object>) parsed;
    }

    // — pipeline tools —

    private ToolResult pipeline(String name, String arguments) {
        // The tool list is rebuilt here too, so a pipeline deactivated since tools/list answers
        // NOT_FOUND.
        var tool = pipelineTools().stream().filter(candidate -> candidate.tool.name().equals(name)).findFirst()
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown tool"));
        // the tool arguments go to the pipeline's API trigger as the body
        var result = engine().callApiAuthenticated(new PipelineService.ApiCall(
            tool.pipelineId, tool.triggerId, null, arguments));
        // 200 carries a JSON body; 204 means the graph produced no answer; any other status is
        // reported as an error result rather than thrown.
        return switch (result.status()) {
            case 200 -> {
                // only a JSON object is also passed on as structured content
                var parsed = Json.parse(result.bodyJson());
                // Arrays and scalars are returned only as text, since structured content must be a
                // JSON object.
                var structured = parsed instanceof Map<?, ?> ? result.bodyJson() : null;
                yield new ToolResult(List.of(McpToolProvider.Content.text(result.bodyJson())), structured, false);
            }
            case 204 -> new ToolResult(List.of(McpToolProvider.Content.text("The pipeline returned nothing.")), null, false);
            default -> new ToolResult(List.of(McpToolProvider.Content.text("The pipeline failed ("
                + result.status() + "): " + (result.message() == null ? "no message" : result.message()))), null, true);
        };
    }

    // — hierarchy tools —

    private static ToolResult structured(Map<String, Object> value) {
        // The same rendered JSON is used for the text content and the structured content.
        var json = Json.render(value);
        return new ToolResult(List.of(McpToolProvider.Content.text(json)), json, false);
    }

    private Map<String, Object> browse(Map<String, Object> args) {
        // Fields are read with their size limits first; done() is called after every expected
        // field has been read.
        var c = new Cfg("", args);
        var providerRef = c.string("providerId", null, 256);
        var path = c.string("path", null, 4096);
        var cursor = c.string("cursor", null, 4096);
        int limit = (int) c.integer("limit", DEFAULT_LIMIT, 1, 500);
        c.done();
        var services = engine().services();
        var catalog = catalog(services);
        UUID provider = null;
        String parent = "";
        // with a provider or a path, browse below it in that provider; else list the providers
        if (providerRef != null || path != null) {
            provider = Tags.provider(services, providerRef);
            parent = path == null ? "" : Tags.normalize(path);
            while (parent.endsWith("/")) parent = parent.substring(0, parent.length() - 1);
        }
        NamespacePage page;
        try {
            page = catalog.browse(services.invocation(), provider, parent, cursor, limit);
        } catch (Failure failure) {
            // A missing path becomes a configuration error naming the normalized path; other
            // catalog failures pass through unchanged.
            if (failure.code() == Failure.Code.NOT_FOUND)
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "no namespace path '" + parent + "'");
            throw failure;
        }
        var nodes = new ArrayList<>();
        for (var node : page.nodes()) nodes.add(node(services, node));
        var out = new LinkedHashMap<String, Object>();
        // Provider identity and path are echoed only when browsing inside a provider, not when
        // listing providers.
        if (provider != null) {
            out.put("providerId", provider.toString());
            out.put("provider", Tags.providerName(services, provider));
            out.put("path", parent);
        }
        out.put("nodes", nodes);
        // Passed back as cursor to fetch the next page; the catalog decides when it is absent.
        out.put("nextCursor", page.nextCursor());
        return out;
    }

    /**
     * Converts a catalog node to a JSON map; the provider name, model and dataType keys appear
     * only when they apply.
     */
    private static Map<String, Object> node(Services services, NamespaceNode node) {
        var out = new LinkedHashMap<String, Object>();
        out.put("name", node.name());
        out.put("path", node.path());
        out.put("kind", node.kind().name());
        out.put("providerId", node.providerId().toString());
        if (node.kind() == NamespaceNode.Kind.PROVIDER)
            out.put("provider", Tags.providerName(services, node.providerId()));
        if (node.typeName() != null) out.put("model", node.typeName());
        if (node.dataType() != null) out.put("dataType", node.dataType().name());
        out.put("hasChildren", node.hasChildren());
        return out;
    }

    private Map<String, Object> read(Map<String, Object> args) {
        var c = new Cfg("", args);
        // At most MAX_PATHS paths of up to 4096 characters each; an empty list is rejected just
        // below.
        var paths = c.strings("paths", MAX_PATHS, 4096);
        var providerRef = c.string("providerId", null, 256);
        c.done();
        if (paths.isEmpty()) throw c.bad("paths", "must name at least one path");
        var services = engine().services();
        var catalog = catalog(services);
        var provider = Tags.provider(services, providerRef);
        // Paths are normalized, then deduplicated keeping first-seen order, e.g. ["A","A","B"]
        // becomes ["A","B"], so each appears once in values.
        var normalized = new ArrayList<>(new LinkedHashSet<>(paths.stream().map(Tags::normalize).toList()));
        var signals = Tags.resolve(services, provider, normalized);
        // a path that is no tag may be an instance: resolve it so every member is read
        Map<String, ResolvedInstance> instances = new LinkedHashMap<>();
        // Only paths that did not resolve to a signal are tried as instances; the empty provider
        // root is skipped.
        for (var path : normalized)
            if (!signals.containsKey(path) && !path.isEmpty()) {
                var node = SmartQuery.nodeAt(catalog, services, provider, path);
                if (node != null && node.kind() == NamespaceNode.Kind.INSTANCE)
                    catalog.instance(services.invocation(), node.id()).ifPresent(instance -> instances.put(path, instance));
            }
        // Tag signals and every instance member are gathered into one id list so all samples are
        // fetched in a single batched pass.
        var ids = new ArrayList<SignalProvider.SignalId>();
        for (var descriptor : signals.values()) ids.add(new SignalProvider.SignalId(descriptor.providerId(), descriptor.signalId()));
        for (var instance : instances.values())
            for (var member : instance.members())
                ids.add(new SignalProvider.SignalId(member.providerId(), member.signalId()));
        Map<SignalProvider.SignalId, Object> samples = samples(services, ids);
        var values = new LinkedHashMap<String, Object>();
        // Output keeps the request order: a tag gets its sample, an instance gets its model and
        // members, and anything else gets BAD_NOT_FOUND.
        for (var path : normalized) {
            var descriptor = signals.get(path);
            if (descriptor != null) {
                values.put(path, sampleOf(samples, descriptor));
                continue;
            }
            var instance = instances.get(path);
            if (instance == null) {
                values.put(path, Tags.value(null, "BAD_NOT_FOUND", null));
                continue;
            }
            var members = new LinkedHashMap<String, Object>();
            for (var memberDescriptor : instance.members()) {
                // Members for which ModelSource.memberName returns null are left out of the
                // instance's members map.
                var member = ModelSource.memberName(memberDescriptor, path);
                if (member != null) SmartQuery.setMember(members, member, sampleOf(samples, memberDescriptor));
            }
            var item = new LinkedHashMap<String, Object>();
            item.put("model", instance.summary().typeName());
            item.put("members", members);
            values.put(path, item);
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("providerId", provider.toString());
        out.put("provider", Tags.providerName(services, provider));
        out.put("values", values);
        return out;
    }

    private static Object sampleOf(Map<SignalProvider.SignalId, Object> samples,
                                   SignalDescriptor descriptor) {
        var sample = samples.get(new SignalProvider.SignalId(descriptor.providerId(), descriptor.signalId()));
        // A signal that produced no sample, e.g. because its provider is not configured, is
        // reported with quality BAD.
        return sample == null ? Tags.value(null, "BAD", null) : sample;
    }

    /** Current samples for a set of signals, read per provider in chunks of 256. */
    private static Map<SignalProvider.SignalId, Object> samples(Services services,
                                                                List<SignalProvider.SignalId> ids) {
        // Duplicates are removed before grouping, so an id shared by a tag and an instance member
        // is read only once.
        Map<UUID, List<SignalProvider.SignalId>> byProvider = new LinkedHashMap<>();
        for (var id : new LinkedHashSet<>(ids))
            byProvider.computeIfAbsent(id.providerId(), key -> new ArrayList<>()).add(id);
        Map<SignalProvider.SignalId, Object> out = new LinkedHashMap<>();
        if (byProvider.isEmpty()) return out;
        var signals = Tags.signals(services);
        for (var entry : byProvider.entrySet()) {
            var definition = services.providers().get(entry.getKey());
            // Ids of an unknown provider are skipped here, so sampleOf later reports them as BAD.
            if (definition == null) continue;
            var session = signals.open(services.invocation(), definition);
            try {
                var list = entry.getValue();
                // Chunks of 256: 600 ids for one provider are read as 0–256, 256–512 and 512–600.
                for (int start = 0; start < list.size(); start += 256)
                    for (var r : signals.read(services.invocation(), session,
                            list.subList(start, Math.min(list.size(), start + 256))))
                        out.put(r.id(), Tags.sample(r));
            } finally {
                // The session is closed even when a read throws, before the failure propagates.
                signals.close(session);
            }
        }
        return out;
    }

    private Map<String, Object> query(Map<String, Object> args) {
        var c = new Cfg("", args);
        // The nested query object gets its own Cfg with the "query." prefix so errors name fields
        // such as query.from.
        var queryCfg = Cfg.of("query.", c.raw("query"), "query");
        c.done();
        var spec = SmartQuery.Spec.parse(queryCfg, true);
        queryCfg.done();
        var services = engine().services();
        // SmartQuery may already cut its own match set short; that flag is carried into truncated
        // below.
        var matched = SmartQuery.run(services, spec, true, true, true);
        var nodes = SmartQuery.outputs(spec, matched.nodes());
        boolean truncated = matched.truncated();
        // a flat list is capped at MAX_ITEMS; a hierarchy is not
        if (!spec.hierarchy() && nodes.size() > MAX_ITEMS) {
            nodes = nodes.subList(0, MAX_ITEMS);
            truncated = true;
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("count", nodes.size());
        out.put("truncated", truncated);
        out.put("result", SmartQuery.result(spec, nodes));
        return out;
    }

    /**
     * Fails with UNAVAILABLE when no model catalog service is present, as browse and read both
     * need it.
     */
    private static ModelCatalog catalog(Services services) {
        return services.catalog().orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No model catalog is running"));
    }

}
