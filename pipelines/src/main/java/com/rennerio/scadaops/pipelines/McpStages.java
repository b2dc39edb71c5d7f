/*
 * Builds and runs a pipeline stage that calls one tool on an MCP connection for each event. The
 * constructor reads and validates the stage configuration and compiles the arguments tree once.
 * accept then renders that tree against the event and the run metadata, serialises it to JSON,
 * calls the tool, and places the result into the event or in its place. Failures from the call go
 * through handle, which applies onError, except tool-reported errors, which always fail the stage.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The MCP stage: one tool call per event against a configured MCP connection.
 *
 * <p>Arguments are shaped by string placeholders. An exact {@code {path}} is a typed lookup
 * that keeps numbers and booleans as they are; anything mixed is rendered as text.
 *
 * <p>In a dry run a tool that is not annotated read-only is suppressed rather than called,
 * and a tool that is not approved is refused. */
final class McpStages {
    private McpStages() {}

    static final class McpTool extends Stage {
        final UUID connectionId;
        final String tool;
        final Object arguments;       // compiled (see below)
        final String target;
        final String onError;         // ERROR | PASS | NULL

        McpTool(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            this.connectionId = c.uuid("connectionId");
            if (connectionId == null) throw c.bad("connectionId", "is required");
            this.tool = c.required("tool", 128);
            if (!McpToolProvider.NAME.matcher(tool).matches())
                throw c.bad("tool", "is not an MCP tool name");
            // Absent arguments compile as an empty map, so a call never lacks an arguments object.
            Object raw = c.raw("arguments");
            if (raw != null && !(raw instanceof Map<?, ?>))
                throw c.bad("arguments", "must be an object");
            try {
                this.arguments = compile(raw == null ? new LinkedHashMap<String, Object>() : raw, 0);
            } catch (IllegalArgumentException e) {
                // Nesting errors from compile surface as a configuration error on arguments.
                throw c.bad("arguments", e.getMessage());
            }
            this.target = c.path("target", false);
            this.onError = c.choice("onError", "ERROR", "ERROR", "PASS", "NULL");
            c.done();
        }

        @Override
        void accept(Run run, String from, Object event, Stage.Out out) {
            Object result;
            try {
                result = call(run, event);
            } catch (StageFailure failure) {
                handle(run, event, failure, out);
                return;
            }
            // place runs outside the try, so a target that cannot be set fails the stage whatever
            // onError says.
            out.emit("out", place(event, result));
        }

        private Object call(Run run, Object event) {
            McpClientService service = run.services().mcp().orElseThrow(
                    () -> new StageFailure("the MCP module is not running"));
            // Rendered first because both the suppressed record and the real call use this same
            // JSON.
            String json = Json.render(render(arguments, event, run.meta()));
            // readOnly is consulted only in a dry run, so the tool lookup and the approval check
            // happen only then; an unknown or unapproved tool fails the stage there.
            if (run.dryRun && !readOnly(run, service)) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("connectionId", connectionId.toString());
                d.put("tool", tool);
                d.put("arguments", Json.parse(json));
                run.suppressed(id, d);
                run.note(id, "the tool is not annotated read-only; the call is not made in a test");
                // This marker map becomes the stage's result and is placed like a real one.
                return Map.of("suppressed", true);
            }
            McpToolProvider.ToolResult r;
            try {
                r = service.call(run.services().invocation(), connectionId, tool, json);
            } catch (Failure failure) {
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
            // The tool's own text goes into the failure detail.
            if (r.error()) {
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("toolError", true);
                detail.put("text", text(r));
                // Marked as a tool error so that onError does not apply to it.
                throw new StageFailure("the tool " + tool + " reported an error", detail);
            }
            // A structured result is parsed from JSON; otherwise the joined text blocks are the
            // result.
            if (r.structured() != null) return Json.parse(r.structured());
            return text(r);
        }

        private boolean readOnly(Run run, McpClientService service) {
            Optional<McpClientService.RemoteTool> remote;
            try {
                remote = service.tool(run.services().invocation(), connectionId, tool);
            } catch (Failure failure) {
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
            McpClientService.RemoteTool found = remote.orElseThrow(() -> new StageFailure(
                    "NOT_FOUND: the connection has no tool " + tool));
            if (found.state() != McpClientService.ToolState.APPROVED) {
                throw new StageFailure("PERMISSION_DENIED: the tool " + tool + " is "
                        + found.state() + ", not approved");
            }
            return found.readOnly();
        }

        private void handle(Run run, Object event, StageFailure failure, Stage.Out out) {
            if (failure.detail() != null && Boolean.TRUE.equals(failure.detail().get("toolError")))
                throw failure;
            // PASS emits the original event, and NULL places null at target, or emits null when
            // there is no target. ERROR or any other value rethrows.
            switch (onError) {
                case "PASS" -> {
                    run.diagnostic(id, failure.getMessage() + "; the event passed unchanged");
                    out.emit("out", event);
                }
                case "NULL" -> {
                    run.diagnostic(id, failure.getMessage() + "; the result was set to null");
                    out.emit("out", place(event, null));
                }
                default -> throw failure;
            }
        }

        private Object place(Object event, Object value) {
            // Without a target the result replaces the event. With one, the result is set at that
            // path on Paths.copy of the event, and a path that cannot be set becomes a
            // StageFailure.
            if (target == null) return value;
            try {
                return Paths.set(Paths.copy(event), target, value);
            } catch (IllegalArgumentException e) {
                throw new StageFailure(e.getMessage());
            }
        }
    }

    /** The text an MCP result carries: its text blocks joined with a newline, cut to
     * 100 000 characters. Blocks without text are left out. */
    static String text(McpToolProvider.ToolResult r) {
        List<String> parts = new ArrayList<>();
        for (McpToolProvider.Content c : r.content()) {
            if (c.text() != null) parts.add(c.text());
        }
        // For blocks a, (no text), b the result is a, newline, b.
        String joined = String.join("\n", parts);
        return joined.length() > 100_000 ? joined.substring(0, 100_000) : joined;
    }

    // ---- argument shaping ------------------------------------------------------------------

    /** A string that was exactly one placeholder: rendered as its value, type preserved. */
    private record Reference(String path) {}

    /** Finds the placeholders once, when the stage is built. A string that is exactly one
     * placeholder is kept as its path, a constant string as itself, any other string as its
     * {@link Template}. */
    private static Object compile(Object value, int depth) {
        // The top-level arguments object is depth 0, so a value nested 17 levels below it is
        // rejected.
        if (depth > 16)
            throw new IllegalArgumentException("is nested more than "
                    + 16 + " levels");
        if (value instanceof String text) {
            Template t = Template.parse(text);
            String stripped = text.strip();
            // A single whole placeholder such as " { site.id } " becomes Reference("site.id").
            // "{a}-{b}" also starts and ends with braces but has a second opening brace, so it
            // stays a Template.
            if (stripped.startsWith("{") && stripped.endsWith("}")
                    && stripped.indexOf('{', 1) < 0 && !t.constant()) {
                return new Reference(stripped.substring(1, stripped.length() - 1).strip());
            }
            // Strings that Template reports as constant are kept verbatim and are not rendered per
            // event.
            return t.constant() ? text : t;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet())
                out.put(String.valueOf(e.getKey()), compile(e.getValue(), depth + 1));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object e : list) out.add(compile(e, depth + 1));
            return out;
        }
        // Anything that is not a string, map or list passes through unchanged, e.g. numbers and
        // booleans.
        return value;
    }

    private static Object render(Object compiled, Object event, Map<String, Object> meta) {
        // Each event re-renders the compiled tree from scratch, resolving References through
        // Expr.lookup against the event and the run metadata.
        if (compiled instanceof Reference ref) return Expr.lookup(event, meta, ref.path());
        if (compiled instanceof Template t) return t.render(event, meta);
        if (compiled instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet())
                out.put((String) e.getKey(), render(e.getValue(), event, meta));
            return out;
        }
        if (compiled instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object e : list) out.add(render(e, event, meta));
            return out;
        }
        // Constant strings and other scalars are returned as compiled.
        return compiled;
    }
}
