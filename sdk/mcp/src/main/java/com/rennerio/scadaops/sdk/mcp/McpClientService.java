/*
 * Defines consumer-side access to the tools of a remote MCP connection. A caller lists a
 * connection's tools, looks one up by name, or calls it with a JSON argument string, and gets back
 * the same ToolResult type that providers return. Each RemoteTool carries a schema hash, a
 * ToolState and approval fields.
 */
package com.rennerio.scadaops.sdk.mcp;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Consumer-side MCP access. */
public interface McpClientService {
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/mcp-client");
    NamespacedId USE = new NamespacedId("com.rennerio.scadaops/mcp.use");
    enum ToolState { APPROVED, PENDING, REMOVED }
    record RemoteTool(String name, String title, String description, String inputSchema, String outputSchema,
                        boolean readOnly, boolean destructive, String schemaHash, ToolState state,
                        String approvedHash, UUID approvedBy, Instant approvedAt, Instant seenAt) {
        /**
         * Name, input schema, schema hash and state are required, and a null description becomes
         * an empty string; title, output schema and the approval fields may stay null.
         */
        public RemoteTool { Objects.requireNonNull(name); Objects.requireNonNull(inputSchema); Objects.requireNonNull(schemaHash); Objects.requireNonNull(state); if(description==null) description=""; }
    }
    List<RemoteTool> inventory(Invocation actor, UUID connection);
    Optional<RemoteTool> tool(Invocation actor, UUID connection, String tool);
    McpToolProvider.ToolResult call(Invocation actor, UUID connection, String tool, String json);
}
