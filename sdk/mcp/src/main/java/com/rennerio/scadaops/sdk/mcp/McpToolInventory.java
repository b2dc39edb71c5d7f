/*
 * Manages tool approval for one connection: tools lists its tools, optionally only the pending
 * ones; approve takes the schema hash being approved; revoke withdraws a tool, and each returns a
 * RemoteTool.
 */
package com.rennerio.scadaops.sdk.mcp;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.UUID;

public interface McpToolInventory {
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/mcp-inventory");
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/connections.read");
    List<McpClientService.RemoteTool> tools(Invocation actor, UUID connection, boolean pendingOnly);
    McpClientService.RemoteTool approve(Invocation actor, UUID connection, String tool, String schemaHash);
    McpClientService.RemoteTool revoke(Invocation actor, UUID connection, String tool);
}
