/*
 * Describes a server that exposes tools. The tools method lists the tools for an actor, and call
 * runs one by name with JSON arguments, returning content blocks, optional structured output and
 * an error flag. A Tool's name is checked against NAME when it is built, and permissions lets a
 * provider require extra permissions for one tool, with none by default.
 */
package com.rennerio.scadaops.sdk.mcp;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** MCP server exposing tools. */
public interface McpToolProvider {
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/mcp-tools");
    /**
     * Accepts 1 to 128 letters, digits, underscores, dots or hyphens. For example, "read_tag.v2"
     * passes, while "read tag" fails on the space.
     */
    Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]{1,128}");
    int MAX_RESULT_CHARS = 100_000;

    record Tool(String name, String title, String description, String inputSchema, String outputSchema,
                boolean readOnly, boolean destructive) {
        public Tool { Objects.requireNonNull(name); Objects.requireNonNull(inputSchema);
            if (!NAME.matcher(name).matches()) throw new IllegalArgumentException("Invalid tool name");
            if (description == null) description = ""; }
    }

    record Content(String type, String text, String mimeType, String data) {
        public Content { Objects.requireNonNull(type); }
        public static Content text(String text) { return new Content("text", Objects.requireNonNull(text), null, null); }
    }

    record ToolResult(List<Content> content, String structured, boolean error) {
        /**
         * List.copyOf makes the content list unmodifiable and throws on a null list or null
         * elements.
         */
        public ToolResult { content = List.copyOf(content); }
    }

    List<Tool> tools(Invocation actor);

    ToolResult call(Invocation actor, String toolName, String argumentsJson);

    /** Permissions specific to one exact tool. */
    default Set<NamespacedId> permissions(String name) { return Set.of(); }
}
