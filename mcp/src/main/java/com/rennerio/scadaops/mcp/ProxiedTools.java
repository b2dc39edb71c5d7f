/*
 * Presents the approved remote tools of running connections as the gateway's own MCP tools and
 * forwards calls to them. tools and call both rebuild the offered map from
 * module.runningConnections on every request, so what is exposed follows current settings and
 * approvals with no cached state. call maps the prefixed name back to the owning McpConnection and
 * the remote tool's own name.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The approved tools of this gateway's enabled connections that expose them, offered as its
 * own MCP tools under the name connection_&lt;name&gt;_&lt;tool&gt;.
 */
final class ProxiedTools implements McpToolProvider {

    private final McpModule module;

    ProxiedTools(final McpModule module) {
        this.module = module;
    }

    /**
     * Pairs an offered name with the running connection and the remote tool it stands for.
     */
    private record Target(McpConnection connection, McpClientService.RemoteTool tool) {}

    @Override
    public List<Tool> tools(final Invocation invocation) {
        invocation.check(module.clock());
        final List<Tool> out = new ArrayList<>();
        for (final var e : offered().entrySet()) {
            final var tool = e.getValue().tool();
            out.add(new Tool(e.getKey(), tool.title(), tool.description(),
                    tool.inputSchema(), tool.outputSchema(),
                    tool.readOnly(), tool.destructive()));
        }
        return out;
    }

    @Override
    public Set<NamespacedId> permissions(final String toolName) {
        // The same fixed set is returned for every name, including names that are not offered.
        return PERMISSIONS;
    }

    private static final Set<NamespacedId> PERMISSIONS =
            Set.of(McpClientService.USE, ConnectorProvider.READ);

    @Override
    public ToolResult call(final Invocation invocation, final String toolName,
            final String argumentsJson) {
        invocation.check(module.clock());
        // The map is freshly rebuilt, so a tool revoked or disabled after listing gives NOT_FOUND
        // here.
        final Target target = offered().get(toolName);
        if (target == null) {
            // Unknown, unapproved or not exposed.
            throw new Failure(Failure.Code.NOT_FOUND, "no tool " + toolName);
        }
        // The remote server receives the tool's own unprefixed name.
        return target.connection().call(invocation, target.tool().name(), argumentsJson);
    }

    // --- the offered set -----------------------------------------------------

    private Map<String, Target> offered() {
        final List<McpConnection> connections = new ArrayList<>(module.runningConnections());
        // Sorting by name, then id, makes collisions resolve the same way on every call. For
        // example, "a b" and "a_b" both give the prefix connection_a_b_, and "a b" sorts first
        // because a space precedes an underscore, so it keeps the shared tool names.
        connections.sort(Comparator.comparing((McpConnection c) -> c.settings.name())
                .thenComparing(c -> c.id));
        final Map<String, Target> out = new LinkedHashMap<>();
        for (final McpConnection c : connections) {
            if (!c.settings.enabled() || !c.settings.exposeTools()) continue;
            final String prefix = "connection_" + sanitize(c.settings.name()) + "_";
            for (final McpClientService.RemoteTool tool : c.inventory()) {
                if (tool.state() != McpClientService.ToolState.APPROVED) continue;
                final String name = prefix + tool.name();
                // Names that fail the NAME pattern, or that an earlier connection has already
                // taken, are skipped.
                if (!NAME.matcher(name).matches() || out.containsKey(name)) continue;
                out.put(name, new Target(c, tool));
            }
        }
        return out;
    }

    /** Replaces every character outside [A-Za-z0-9_-] with an underscore. */
    static String sanitize(final String name) {
        // " Plant #1 " is stripped to "Plant #1" and becomes "Plant__1".
        return name.strip().replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
