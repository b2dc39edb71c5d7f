/*
 * Exposes pipelines to scripts as the "pipeline" namespace. Each call fetches the engine afresh
 * from the supplier and fails UNAVAILABLE when it is null. It parses the JSON argument object into
 * an ordered map, dispatches on the function name to run or list, and renders the resulting map or
 * list back to JSON text. run accepts either a UUID string or a pipeline name and turns the
 * engine's receipt into plain data. list projects the engine's callable pipelines to four fields
 * each.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The {@code pipeline} script namespace: a script runs a pipeline by name or id and reads the run
 * receipt back as data, or lists the pipelines that can be called.
 */
final class PipelineScripts implements ScriptNamespace {
    /**
     * Only "pipeline" is marked required, and run enforces that itself: it throws
     * INVALID_CONFIGURATION when the value is absent, blank or not a string.
     */
    static final ScriptNamespace.Descriptor DESCRIPTOR = new ScriptNamespace.Descriptor(
            "pipeline", "Run and list the gateway's pipelines.", List.of(
            new ScriptNamespace.Function("run", "Runs a pipeline now by name or id and waits for it; "
                    + "returns the run receipt.", List.of(new ScriptNamespace.Parameter(
                    "pipeline", "string", true, "Pipeline name or id"),
                    new ScriptNamespace.Parameter("input", "object", false, "The trigger event (JSON)"),
                    new ScriptNamespace.Parameter("trigger", "string", false, "Trigger id; default the "
                            + "MANUAL trigger")), "object"),
            new ScriptNamespace.Function("list", "The pipelines that can be called: id, name, enabled, "
                    + "hasReturn.", List.of(), "array")));

    /**
     * Read on every call rather than captured once, so a module stopped after construction is seen
     * at call time as a null engine.
     */
    private final Supplier<PipelineEngine> engine;

    PipelineScripts(Supplier<PipelineEngine> engine) {
        this.engine = engine;
    }

    @Override
    public ScriptNamespace.Descriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public String call(ScriptNamespace.CallContext context, String function, String argsJson) {
        PipelineEngine current = engine.get();
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The pipelines module is stopped");
        }
        // Arguments are parsed before dispatch even for list, which ignores them.
        Map<String, Object> args = args(argsJson);
        return switch (function) {
            case "run" -> Json.render(run(current, args, context.heldTo()));
            case "list" -> Json.render(list(current));
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "Unknown function " + function);
        };
    }

    /**
     * A null argument string, or JSON whose top level is not an object, yields an empty map, so
     * run then fails on the missing pipeline. Keys are converted to strings and keep their order.
     */
    private static Map<String, Object> args(String json) {
        Object parsed = json == null ? null : Json.parse(json);
        Map<String, Object> out = new LinkedHashMap<>();
        if (parsed instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
        }
        return out;
    }

    private static Map<String, Object> run(PipelineEngine engine, Map<String, Object> args, UUID heldTo) {
        Object pipeline = args.get("pipeline");
        if (!(pipeline instanceof String name) || name.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "pipeline must be a name or id");
        }
        // Resolution happens before the optional arguments are read, so an unknown pipeline fails
        // with NOT_FOUND whatever else was passed.
        UUID id = resolve(engine, name);
        Object trigger = args.get("trigger");
        // A non-string trigger is passed as its String.valueOf text. An absent trigger stays null
        // and leaves the choice of trigger to the engine.
        String triggerId = trigger == null ? null : String.valueOf(trigger);
        Object input = args.get("input");
        // The engine takes the trigger event as JSON text, so the parsed input is rendered back to
        // JSON.
        String inputJson = input == null ? null : Json.render(input);
        PipelineService.RunReceipt receipt = engine.runFromScript(id, triggerId, inputJson, heldTo);
        // Only when the call is held to a principal does a refusal become an error. The first
        // diagnostic containing "refused: " throws PERMISSION_DENIED with the text from that
        // marker onward, so "stage 3 refused: no access" gives "refused: no access". Unheld calls
        // return the same findings as data in diagnostics.
        if (heldTo != null) {
            for (String finding : receipt.diagnostics()) {
                int at = finding.indexOf("refused: ");
                if (at >= 0) {
                    throw new Failure(Failure.Code.PERMISSION_DENIED, finding.substring(at));
                }
            }
        }
        // Ids and instants become strings so the receipt renders as plain JSON data.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pipelineId", receipt.pipelineId().toString());
        out.put("runId", receipt.runId().toString());
        out.put("startedAt", receipt.startedAt().toString());
        out.put("finishedAt", receipt.finishedAt().toString());
        out.put("records", receipt.records());
        out.put("queued", receipt.queued());
        out.put("diagnostics", receipt.diagnostics());
        return out;
    }

    /**
     * Parsing as a UUID is tried first, so a pipeline whose name is itself UUID-shaped can be
     * reached only by its id. Any other text is looked up by name, and NOT_FOUND is thrown when
     * nothing matches.
     */
    private static UUID resolve(PipelineEngine engine, String name) {
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException notAnId) {
            Optional<UUID> byName = engine.pipelineByName(name);
            if (byName.isEmpty()) {
                throw new Failure(Failure.Code.NOT_FOUND, "No pipeline named '" + name + "'");
            }
            return byName.get();
        }
    }

    /**
     * One ordered map per callable pipeline, in the engine's order; an empty engine gives an empty
     * array.
     */
    private static List<Map<String, Object>> list(PipelineEngine engine) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (PipelineService.CallablePipeline p : engine.callable()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", p.id().toString());
            item.put("name", p.name());
            item.put("enabled", p.enabled());
            item.put("hasReturn", p.hasReturn());
            out.add(item);
        }
        return out;
    }
}
