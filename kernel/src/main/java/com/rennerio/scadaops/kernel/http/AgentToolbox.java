/*
 * Builds the tool set for one agent run and answers the run's tool calls. The constructor
 * registers the built-in tools in a fixed order: connection tools, then the pipeline or modeling
 * set chosen by the agent kind, then write tools if allowed, and lists the MCP tools last so their
 * names can be checked against every built-in name. A call goes to a built-in handler first,
 * otherwise to the MCP provider that listed the tool, whose result is screened by tag security
 * before it is rendered. Resource reads record each id's revision in a shared map, which model
 * validation reuses and observed() copies out. close() releases the workspace opened at
 * construction.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AgentStore;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.McpSettings;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The tools of an agent run: built-in views over connections, pipelines and
 * models, optional write requests, and the read-only MCP tools the run's
 * invocation may list. All calls are made under the run's invocation.
 *
 * <p>Resources read through the tools are recorded with their revision in
 * {@link #observed()}.
 */
final class AgentToolbox implements AgentRuns.Toolbox {
    private static final System.Logger LOG = System.getLogger(AgentToolbox.class.getName());
    /**
     * Passed unchanged to the MCP server whenever tools are listed for a run.
     */
    static final McpSettings MCP_TOOLS = new McpSettings(true, false, true, false);

    /**
     * Page size for one browse call; the tool fetches only this first page and reports in "more"
     * whether further nodes exist.
     */
    static final int BROWSE_LIMIT = 200;
    /**
     * Upper bound of the instance limit; smaller or larger requested limits are clamped into
     * 1..200.
     */
    static final int MAX_INSTANCES = 200;

    /**
     * Pairs the spec shown to the model with the function that turns the call's JSON arguments
     * into the JSON answer.
     */
    private record Tool(AgentRuns.ToolSpec spec, Function<JsonNode, JsonNode> handler) {}

    private final WebBackend backend;
    private final FeatureRoutes routes;
    private final AgentProposals proposals;
    private final Invocation invocation;
    private final WebBackend.Workspace workspace;
    /**
     * Insertion order is kept, so tools() lists the built-ins in registration order and a second
     * add under the same name replaces the first tool.
     */
    private final Map<String, Tool> builtIn = new LinkedHashMap<>();
    /**
     * Keyed by tool name; filled only after all built-ins exist, so names that collide with a
     * built-in are never present here.
     */
    private final Map<String, McpServer.Listed> mcp = new LinkedHashMap<>();
    /**
     * Resource id to the revision last read by resource(); a later read of the same id overwrites
     * the entry.
     */
    private final Map<UUID, Digest> observed = new ConcurrentHashMap<>();

    AgentToolbox(WebBackend backend, McpServer server, AgentProposals proposals,
            AgentStore.Agent agent, Invocation invocation) {
        // Without CommandTools the run never gets write tools, whatever the invocation may do.
        this(backend, server, proposals, agent, invocation, null, null);
    }

    AgentToolbox(WebBackend backend, McpServer server, AgentProposals proposals,
            AgentStore.Agent agent, Invocation invocation, CommandTools writes,
            UUID runId) {
        this.backend = backend;
        this.routes = new FeatureRoutes(backend.features());
        this.proposals = proposals;
        this.invocation = invocation;
        this.workspace = backend.workspace();
        // Built-ins must be registered before listMcp, whose collision filter reads their names.
        common();
        if (agent == AgentStore.Agent.PIPELINE) {
            pipelineTools();
        } else {
            modelingTools();
        }
        // Both conditions are needed: a CommandTools instance and a successful authorization of
        // SignalProvider.WRITE for this invocation.
        try {
            if (writes != null && mayWrite()) {
                writeTools(writes, runId);
            }
        } catch (RuntimeException ex) {
            workspace.close();
            throw ex;
        }
        listMcp(server);
    }

    /**
     * Write tools exist only for invocations authorized for signal writes;
     * any failure other than a denied permission is passed on.
     */
    private boolean mayWrite() {
        try {
            // Authorization signals refusal by throwing, so reaching the next line means the
            // invocation may write.
            backend.authorizeTool(invocation, SignalProvider.WRITE);
            return true;
        } catch (Failure f) {
            if (f.code() == Failure.Code.PERMISSION_DENIED) return false;
            throw f;
        }
    }

    private void writeTools(CommandTools writes, UUID runId) {
        // The raw arguments go to CommandTools unchanged, tagged as coming from an agent and with
        // this run's id, so checking them and the approval flow happen there.
        add("request_signal_write",
                "Requests a write of one value to a tag (signalId, or path with providerId) with a reason. The request always waits for a person's approval; it changes nothing by itself and you cannot approve it. The answer is the command's id and state.",
                "{\"type\":\"object\",\"properties\":{\"signalId\":{\"type\":\"string\",\"description\":\"The signal (tag) id\"},"
                        + "\"path\":{\"type\":\"string\",\"description\":\"A provider-relative tag path such as Line1/TargetFlow (instead of signalId)\"},"
                        + "\"providerId\":{\"type\":\"string\",\"description\":\"The tag provider (id or name) of path; optional when only one provider has the path\"},"
                        + "\"value\":{\"description\":\"The value to write, in the tag's data type\"},"
                        + "\"reason\":{\"type\":\"string\",\"description\":\"Why the value is written\"}},"
                        + "\"required\":[\"value\",\"reason\"]}",
                a -> writes.write(invocation, CommandStore.Source.AGENT, runId, a));
        // Status lookups are scoped by the invocation; the handler does no filtering itself.
        add("command_status", "The state of a write request of this run by commandId.",
                "{\"type\":\"object\",\"properties\":{\"commandId\":{\"type\":\"string\"}},\"required\":[\"commandId\"]}",
                a -> writes.status(invocation, a));
    }

    @Override
    public List<AgentRuns.ToolSpec> tools() {
        // Built-ins first, then MCP tools, each group in insertion order.
        List<AgentRuns.ToolSpec> out = new ArrayList<>();
        for (Tool t : builtIn.values()) out.add(t.spec());
        for (McpServer.Listed l : mcp.values()) {
            out.add(new AgentRuns.ToolSpec(l.tool().name(), l.tool().description(), l.tool().inputSchema()));
        }
        return out;
    }

    @Override
    public AgentRuns.ToolAnswer call(String tool, JsonNode arguments) {
        // Built-in names are checked first; because MCP tools with the same name were dropped,
        // each name resolves to exactly one tool.
        Tool native_ = builtIn.get(tool);
        if (native_ != null) {
            // Built-in answers are never flagged as errors; their failures surface as thrown
            // Failure exceptions instead.
            return new AgentRuns.ToolAnswer(native_.handler().apply(arguments).toString(), false);
        }
        McpServer.Listed server = mcp.get(tool);
        if (server == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown tool: " + tool);
        String argumentText = arguments.toString();
        // The call goes through the modules registry with the provider that listed the tool, under
        // the run's invocation, and the arguments travel as their JSON text.
        McpToolProvider.ToolResult result = backend.modules().call(invocation, server.provider(),
                provider -> provider.call(invocation, tool, argumentText));
        if (result == null) throw new Failure(Failure.Code.UNAVAILABLE, "The tool answered nothing");
        // Screening uses a tag-security reader for this invocation, so the model only sees what
        // the invoker may read.
        result = NamespaceToolScreen.screen(backend.tagSecurity().reader(invocation), tool, result);
        // The error flag comes from the screened result, so a failing MCP tool is reported as an
        // error answer instead of an exception.
        return new AgentRuns.ToolAnswer(render(result).toString(), result.error());
    }

    @Override
    public Map<UUID, Digest> observed() {
        // An immutable snapshot; reads made after this call do not appear in it.
        return Map.copyOf(observed);
    }

    @Override
    public void close() {
        // Closes the workspace shared by the connection list, name lookup and browse calls.
        workspace.close();
    }

    private void listMcp(McpServer server) {
        List<McpServer.Listed> listed;
        try {
            listed = server.tools(invocation, MCP_TOOLS);
        } catch (RuntimeException ex) {
            // A failure to list MCP tools leaves the run with its built-in tools only.
            LOG.log(System.Logger.Level.WARNING, "MCP tools not listed for an agent run", ex);
            return;
        }
        // If two listed tools share a name, the later one replaces the earlier value while keeping
        // the first one's position in the map.
        for (McpServer.Listed t : offered(listed, builtIn.keySet())) mcp.put(t.tool().name(), t);
    }

    /** Only read-only tools, and none whose name collides with a built-in tool. */
    static List<McpServer.Listed> offered(List<McpServer.Listed> listed, Set<String> reserved) {
        // For example, read-only tools "a" and "connections_list" plus a writing tool "b" with
        // reserved {"connections_list"} yield only "a".
        List<McpServer.Listed> out = new ArrayList<>();
        for (McpServer.Listed l : listed) {
            if (l.tool().readOnly() && !reserved.contains(l.tool().name())) out.add(l);
        }
        return out;
    }

    private static ObjectNode render(McpToolProvider.ToolResult result) {
        ObjectNode out = WireJson.object();
        out.put("isError", result.error());
        StringBuilder text = new StringBuilder();
        // Text parts are concatenated without separators and parts without text are skipped, so
        // "a", a non-text part and "b" give "ab".
        for (McpToolProvider.Content c : result.content()) if (c.text() != null) text.append(c.text());
        out.put("text", text.toString());
        JsonNode structured = null;
        if (result.structured() != null) {
            try {
                structured = WireJson.MAPPER.readTree(result.structured());
            } catch (Exception ignored) {
                // a structure that cannot be parsed is answered as null
            }
        }
        // The output always carries a "structured" key, as null when nothing was given or the text
        // could not be parsed.
        if (structured == null) out.putNull("structured"); else out.set("structured", structured);
        return out;
    }

    private void add(String name, String description, String schema, Function<JsonNode, JsonNode> f) {
        builtIn.put(name, new Tool(new AgentRuns.ToolSpec(name, description, schema), f));
    }

    private static final String NO_ARGUMENTS = "{\"type\":\"object\",\"properties\":{}}";

    private void common() {
        // The handler ignores its arguments.
        add("connections_list", "Lists the connections: id, name, type and health (no settings).",
                "{\"type\":\"object\",\"properties\":{}}", a -> connections());
        // The handler accepts a connection id or an exact connection name; the 200 in the
        // description is BROWSE_LIMIT.
        add("connection_browse",
                "Browses the address space of a connection (an id or name): the children of path, or of the root without path. At most 200 nodes.",
                "{\"type\":\"object\",\"properties\":{\"connectionId\":{\"type\":\"string\"},"
                        + "\"path\":{\"type\":\"string\"}},\"required\":[\"connectionId\"]}",
                this::browse);
    }

    private void pipelineTools() {
        // Handled by catalog(): an empty or absent kinds list gives brief entries, a non-empty
        // list gives the full entries of matching kinds.
        add("pipeline_catalog", "The stage and trigger kinds. Without kinds: each kind with its label and description. With kinds: those kinds with their configuration schemas and ports.",
                "{\"type\":\"object\",\"properties\":{\"kinds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}}}",
                this::catalog);
        add("pipelines_list", "Lists the pipelines: id, name, enabled, trigger kind and state.",
                "{\"type\":\"object\",\"properties\":{}}", a -> pipelines());
        // Reads through resource(), which also records the pipeline's revision in observed.
        add("pipeline_get", "Reads a pipeline: its id, name, revision and body.",
                "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}},\"required\":[\"id\"]}",
                a -> resource(a, FeatureBackend.PIPELINE));
        // The request body is rebuilt by validatePipeline before it reaches the route.
        add("pipeline_validate",
                "Validates a pipeline body (and, for a change, its pipelineId) as the editor does.",
                "{\"type\":\"object\",\"properties\":{\"body\":{\"type\":\"object\"},\"pipelineId\":{\"type\":\"string\"}},"
                        + "\"required\":[\"body\"]}",
                this::validatePipeline);
    }

    private void modelingTools() {
        add("tag_providers", "Lists the tag providers: id and name.",
                "{\"type\":\"object\",\"properties\":{}}", a -> providers());
        add("model_types", "Lists the model types, of one tag provider with providerId.",
                "{\"type\":\"object\",\"properties\":{\"providerId\":{\"type\":\"string\"}}}", this::types);
        add("model_type_get", "Reads a model type: its id, name, revision and body.",
                "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}},\"required\":[\"id\"]}",
                a -> resource(a, AgentProposals.TAG_TYPE));
        // The default and bound in the description match the clamping in instances().
        add("model_instances",
                "Lists model instances, of one type with typeId, at most limit (default 50, at most 200).",
                "{\"type\":\"object\",\"properties\":{\"typeId\":{\"type\":\"string\"},\"providerId\":{\"type\":\"string\"},"
                        + "\"path\":{\"type\":\"string\"},\"limit\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":200}}}",
                this::instances);
        // The observed map is passed along, so the check sees the revisions this run has read
        // through model_type_get and pipeline_get.
        add("model_validate",
                "Validates model changes as a proposal would be: {changes: [{op, type, id, baseRevision?, body}]}.",
                "{\"type\":\"object\",\"properties\":{\"changes\":{\"type\":\"array\",\"items\":{\"type\":\"object\"}}},"
                        + "\"required\":[\"changes\"]}",
                a -> proposals.check(invocation, AgentStore.ProposalKind.MODEL, a, observed).validation());
    }

    private JsonNode connections() {
        ArrayNode out = WireJson.array();
        // Listed through the run's workspace, under the run's invocation.
        for (WebBackend.ConnectionSummary c : backend.connections(invocation, workspace)) {
            ObjectNode n = out.addObject();
            n.put("id", c.resourceId().toString());
            n.put("name", c.name());
            n.put("type", c.typeId().value());
            n.put("health", c.health());
        }
        return out;
    }

    private UUID connection(String reference) {
        // An id first, otherwise the name of a connection.
        try {
            // A text that parses as a UUID is used directly and is never looked up by name.
            return UUID.fromString(reference);
        } catch (IllegalArgumentException ignored) {
            for (WebBackend.ConnectionSummary c : backend.connections(invocation, workspace)) {
                // Names match exactly and case-sensitively; the first connection with that name
                // wins.
                if (c.name().equals(reference)) return c.resourceId();
            }
            throw new Failure(Failure.Code.NOT_FOUND, "No connection named " + reference);
        }
    }

    private JsonNode browse(JsonNode a) {
        UUID id = connection(required(a, "connectionId"));
        String path = optional(a, "path");
        // At most BROWSE_LIMIT nodes come back; path null browses the root.
        ConnectorProvider.NodePage page = backend.browse(invocation, workspace, id, path, null, BROWSE_LIMIT);
        ObjectNode out = WireJson.object();
        ArrayNode nodes = out.putArray("nodes");
        for (ConnectorProvider.Node node : page.nodes()) {
            ObjectNode n = nodes.addObject();
            n.put("nodeId", node.nodeId());
            n.put("displayName", node.displayName());
            n.put("kind", node.kind().name());
            // Optional fields are left out when absent instead of being written as null.
            if (node.address() != null) n.put("address", node.address().id());
            n.put("hasChildren", node.hasChildren());
            n.put("writable", node.writable());
            if (node.description() != null) n.put("description", node.description());
        }
        out.put("more", page.continuation() != null);
        if (page.continuation() != null) {
            // The tool never requests a later page, so an open continuation is released at once.
            backend.releaseContinuation(invocation, workspace, id, page.continuation());
        }
        return out;
    }

    // --- pipelines: catalog, list, read and validation --------------------------

    private JsonNode catalog(JsonNode a) {
        ObjectNode full = PipelineWire.catalog(backend.features().pipelineCatalog(invocation));
        JsonNode kinds = a.path("kinds");
        Set<String> wanted = new HashSet<>();
        // A kinds value that is not an array is ignored, which gives the brief listing of every
        // kind.
        if (kinds.isArray()) for (JsonNode k : kinds) wanted.add(k.asText());
        ObjectNode out = WireJson.object();
        for (String section : List.of("triggers", "stages")) {
            ArrayNode items = out.putArray(section);
            for (JsonNode k : full.path(section)) {
                String kind = k.path("kind").asText();
                // With wanted kinds, an unknown kind simply matches nothing and both arrays stay
                // empty.
                if (wanted.isEmpty()) items.add(brief(k));
                else if (wanted.contains(kind)) items.add(k);
            }
        }
        return out;
    }

    private static ObjectNode brief(JsonNode entry) {
        ObjectNode out = WireJson.object();
        out.put("kind", entry.path("kind").asText());
        // category appears only when the catalog entry has one; label and description fall back to
        // empty text.
        if (entry.has("category")) out.put("category", entry.path("category").asText());
        out.put("label", entry.path("label").asText());
        out.put("description", entry.path("description").asText());
        return out;
    }

    private JsonNode pipelines() {
        ArrayNode out = WireJson.array();
        // The same route the HTTP API uses, called with no query and an empty body; its result is
        // a JSON array.
        JsonNode listed = (JsonNode) routes.pipelines(request(Map.of(), WireJson.object()));
        for (JsonNode p : listed) {
            ObjectNode n = out.addObject();
            n.put("id", p.path("resourceId").asText());
            n.put("name", p.path("name").asText());
            n.put("enabled", p.path("enabled").asBoolean());
            // asText(null) makes a missing trigger or state a JSON null instead of empty text.
            n.put("trigger", p.path("trigger").asText(null));
            n.put("state", p.path("state").asText(null));
        }
        return out;
    }

    private JsonNode resource(JsonNode a, NamespacedId type) {
        // A malformed id fails as invalid configuration before any read.
        UUID id = uuid(required(a, "id"), "id");
        ResourceRevision head = backend.resources().read(invocation, id);
        // A retired resource and one of another type both read as not found, so pipeline_get
        // cannot read a model type and the reverse.
        if (head.retired() || !head.content().typeId().equals(type)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No " + type.value() + " " + id);
        }
        // The revision is recorded only after the checks, so only resources actually returned are
        // tracked.
        observed.put(id, head.revision());
        ObjectNode out = WireJson.object();
        out.put("id", id.toString());
        out.put("name", ResourceStore.name(head.content().bodyJson()));
        out.put("revision", head.revision().hex());
        out.set("body", WireJson.parse(head.content().bodyJson()));
        return out;
    }

    private JsonNode validatePipeline(JsonNode a) {
        // A missing body or one that is not an object is rejected before the route runs.
        if (!a.path("body").isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body must be a pipeline object");
        }
        ObjectNode body = WireJson.object();
        body.set("body", a.get("body"));
        // pipelineId is forwarded only when present and not null, marking a change to an existing
        // pipeline.
        if (a.hasNonNull("pipelineId")) body.set("pipelineId", a.get("pipelineId"));
        ObjectNode result = (ObjectNode) routes.validatePipeline(request(Map.of(), body));
        // The route's "graph" member is dropped from the answer.
        result.remove("graph");
        return result;
    }

    // --- models: providers, types and instances ---------------------------------

    private JsonNode providers() {
        ArrayNode out = WireJson.array();
        // Lists up to 1000 tag providers with no further filters.
        for (ResourceStore.Listed p : backend.resources().list(invocation, FeatureBackend.TAG_PROVIDER,
                null, null, 1000)) {
            ObjectNode n = out.addObject();
            n.put("id", p.revision().content().resourceId().toString());
            n.put("name", p.name());
        }
        return out;
    }

    private JsonNode types(JsonNode a) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        String provider = optional(a, "providerId");
        // Without providerId the route receives no provider filter and lists the model types of
        // all providers.
        if (provider != null) query.put("provider", List.of(provider));
        return (JsonNode) routes.types(request(query, WireJson.object()));
    }

    private JsonNode instances(JsonNode a) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        putQuery(query, "type", optional(a, "typeId"));
        putQuery(query, "provider", optional(a, "providerId"));
        putQuery(query, "path", optional(a, "path"));
        // Only numeric JSON counts: a missing limit or the string "10" gives 50, and 3.7 gives 3.
        int limit = a.path("limit").canConvertToInt() ? a.path("limit").intValue() : 50;
        // For example, 500 becomes 200, 0 or -4 becomes 1, and 50 stays 50.
        query.put("limit", List.of(Integer.toString(Math.max(1, Math.min(MAX_INSTANCES, limit)))));
        return (JsonNode) routes.instances(request(query, WireJson.object()));
    }

    private static void putQuery(Map<String, List<String>> query, String name, String value) {
        // Absent arguments add no query key, so the route applies no filter for them.
        if (value != null) query.put(name, List.of(value));
    }

    private FeatureRoutes.Req request(Map<String, List<String>> query, JsonNode body) {
        return new FeatureRoutes.Req(invocation, query, Map.of(), body);
    }

    private static String required(JsonNode a, String field) {
        String value = optional(a, field);
        // Missing, null and empty values are all rejected the same way, because optional maps each
        // of them to null.
        if (value == null) throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " is required");
        return value;
    }

    private static String optional(JsonNode a, String field) {
        JsonNode value = a.get(field);
        if (value == null || value.isNull()) return null;
        // Non-text values become their text form, so a number 7 reads as "7"; an object or array
        // reads as empty text and so counts as absent.
        String text = value.asText();
        return text.isEmpty() ? null : text;
    }

    private static UUID uuid(String text, String field) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException bad) {
            // The answer names the field, not the rejected text.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a resource id");
        }
    }
}
