/*
 * Serves HTTP endpoints that list the tools of an MCP client connection and approve or revoke a
 * single tool, each behind the server's authenticated handler. Every route turns the request into
 * a FeatureRoutes.Req, calls the FeatureBackend and renders the returned tools through tool.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Handler;

import java.util.List;
import java.util.Objects;

/** REST routes for reviewing the tools of MCP client connections. */
final class McpClientRoutes {
    private final FeatureBackend backend;

    McpClientRoutes(FeatureBackend backend) {
        this.backend = Objects.requireNonNull(backend);
    }

    /**
     * The connection id and, for approve and revoke, the tool name are taken from the path
     * parameters.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/mcp/connections/{id}/tools", route(server, this::tools));
        // Approval carries the schema hash the user reviewed.
        r.post(v1 + "/mcp/connections/{id}/tools/{name}/approve", route(server, this::approve));
        r.post(v1 + "/mcp/connections/{id}/tools/{name}/revoke", route(server, this::revoke));
    }

    /**
     * Passes the invocation, query and path parameter maps and body from the authenticated request
     * to the handler.
     */
    private static Handler route(HttpServer server, FeatureRoutes.Handler handler) {
        return server.authed(q -> handler.handle(new FeatureRoutes.Req(
                q.invocation(), q.http().queryParamMap(), q.http().pathParamMap(), q.body())));
    }

    /**
     * Returns a JSON array of the stored tools or, with refresh set, of a live query. When the
     * live query fails with UNAVAILABLE or TIMEOUT, the response is an object holding tools and
     * error rather than a bare array; every other failure propagates.
     */
    Object tools(FeatureRoutes.Req q) {
        // A missing or false refresh parameter means no live query.
        if (Boolean.TRUE.equals(q.boolParam("refresh"))) {
            // On an outage or timeout of the live query the stored tool list is
            // returned together with the error.
            try { return encode(backend.mcpTools(q.invocation(), q.id(), true)); }
            catch (Failure f) {
                if (f.code() != Failure.Code.UNAVAILABLE && f.code() != Failure.Code.TIMEOUT) throw f;
                var out = WireJson.object();
                out.set("tools", encode(backend.mcpTools(q.invocation(), q.id(), false)));
                out.put("error", f.getMessage());
                return out;
            }
        }
        return encode(backend.mcpTools(q.invocation(), q.id(), false));
    }

    private static ArrayNode encode(
            List<McpClientService.RemoteTool> tools) {
        var out = WireJson.array();
        for (var t : tools) out.add(tool(t));
        return out;
    }

    Object approve(FeatureRoutes.Req q) {
        // asText(null) yields null when schemaHash is absent, so a missing and a blank hash are
        // both rejected.
        var hash = q.body().path("schemaHash").asText(null);
        if (hash == null || hash.isBlank()) throw WireJson.invalid("schemaHash is required");
        return tool(backend.approveMcpTool(q.invocation(), q.id(), name(q), hash));
    }

    Object revoke(FeatureRoutes.Req q) { return tool(backend.revokeMcpTool(q.invocation(), q.id(), name(q))); }

    /**
     * Rejects a missing name, or one not matching the tool name pattern, before it reaches the
     * backend.
     */
    private static String name(FeatureRoutes.Req q) {
        var value = q.path().get("name");
        if (value == null || !McpToolProvider.NAME.matcher(value).matches()) {
            throw WireJson.invalid("name is not a tool name");
        }
        return value;
    }

    /**
     * A missing output schema is written as JSON null; both schemas are parsed into JSON trees
     * when they parse.
     */
    static ObjectNode tool(McpClientService.RemoteTool t) {
        var n = WireJson.object();
        n.put("name", t.name());
        FeatureWire.put(n, "title", t.title());
        n.put("description", t.description());
        n.set("inputSchema", schema(t.inputSchema()));
        n.set("outputSchema", t.outputSchema() == null ? null : schema(t.outputSchema()));
        n.put("readOnly", t.readOnly());
        n.put("destructive", t.destructive());
        n.put("schemaHash", t.schemaHash());
        n.put("state", t.state().name());
        FeatureWire.put(n, "approvedHash", t.approvedHash());
        FeatureWire.put(n, "approvedBy", t.approvedBy());
        FeatureWire.put(n, "approvedAt", t.approvedAt());
        FeatureWire.put(n, "seenAt", t.seenAt());
        return n;
    }

    private static JsonNode schema(String json) {
        try { return WireJson.MAPPER.readTree(json); }
        // A malformed schema is shown as its raw text.
        catch (Exception parse) { return WireJson.MAPPER.getNodeFactory().textNode(json); }
    }
}
