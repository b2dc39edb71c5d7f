/*
 * Turns script calls in the workflow namespace into engine calls. call gets the current engine
 * from the supplier, parses the JSON arguments into a string-keyed map, picks a helper by function
 * name and renders its result back to JSON. The helpers instance, integer and chart check and
 * convert arguments, throwing Failure codes such as INVALID_CONFIGURATION, NOT_FOUND or CONFLICT.
 * await polls the engine's summary every 50 ms against the injected clock until the instance ends
 * or the capped timeout passes. Apart from the engine supplier and the clock, no state lasts
 * across calls.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The {@code workflow} script namespace over the chart engine: start, signal,
 *  pause, resume and cancel instances, and read their status, details and history.
 *  Calls held to a user inspect with that user's viewer. */
final class WorkflowScripts implements ScriptNamespace {

    /**
     * Upper bound in milliseconds for a wait timeout; the descriptor text also prints it, so
     * changing it changes the advertised limit too.
     */
    static final long MAX_WAIT_MS = 120_000;

    /**
     * The catalogue shown to scripts; call's switch must use the same function names, or a listed
     * function fails as UNSUPPORTED.
     */
    static final ScriptNamespace.Descriptor DESCRIPTOR = new ScriptNamespace.Descriptor(
            "workflow", "Start, signal, control and inspect sequential function charts.",
            List.of(
                    new Function("start", "Starts a chart by name or id with input variables; returns the instance id.",
                            List.of(
                                    new Parameter("chart", "string", true, "Chart name or id"),
                                    new Parameter("variables", "object", false, "Input variables (JSON)")),
                            "string"),
                    new Function("signal", "Queues a named signal for an instance; false when the signalId was seen before.",
                            List.of(
                                    new Parameter("instance", "string", true, "Instance id"),
                                    new Parameter("name", "string", true, "Signal name"),
                                    new Parameter("payload", "any", false, "Signal payload (JSON)"),
                                    new Parameter("signalId", "string", false, "Idempotency key")),
                            "boolean"),
                    new Function("pause", "Pauses an instance at its next boundary.",
                            List.of(new Parameter("instance", "string", true, "Instance id")), "null"),
                    new Function("resume", "Resumes a paused instance.",
                            List.of(new Parameter("instance", "string", true, "Instance id")), "null"),
                    new Function("cancel", "Cancels an instance, compensating its completed effects.",
                            List.of(new Parameter("instance", "string", true, "Instance id")), "null"),
                    new Function("status", "The instance summary: state, times, transitions, error; None when unknown.",
                            List.of(new Parameter("instance", "string", true, "Instance id")), "object"),
                    new Function("inspect", "The instance in full: steps, variables, effects, children.",
                            List.of(new Parameter("instance", "string", true, "Instance id")), "object"),
                    new Function("history", "Transition history after a sequence number.",
                            List.of(
                                    new Parameter("instance", "string", true, "Instance id"),
                                    new Parameter("after", "integer", false, "Last sequence seen; default 0"),
                                    new Parameter("limit", "integer", false, "At most this many; default 200")),
                            "array"),
                    new Function("list", "Instances, newest first, of one chart or all; live only unless ended=True.",
                            List.of(
                                    new Parameter("chart", "string", false, "Chart name or id"),
                                    new Parameter("ended", "boolean", false, "Include ended instances"),
                                    new Parameter("limit", "integer", false, "At most this many; default 100")),
                            "array"),
                    new Function("charts", "The charts: id, name, enabled, mode, scheduled.",
                            List.of(), "array"),
                    new Function("wait", "Waits until an instance ends or the timeout passes; returns its summary.",
                            List.of(
                                    new Parameter("instance", "string", true, "Instance id"),
                                    new Parameter("timeoutMs", "integer", false, "At most " + MAX_WAIT_MS + "; default 30000")),
                            "object")));

    /**
     * Read again on every call rather than kept, so a null from the supplier means the module is
     * stopped and call reports UNAVAILABLE.
     */
    private final java.util.function.Supplier<Engine> engine;
    /**
     * Used only by await, whose deadline and loop checks read this clock rather than the system
     * time.
     */
    private final Clock clock;

    WorkflowScripts(java.util.function.Supplier<Engine> engine, Clock clock) {
        this.engine = engine;
        this.clock = clock;
    }

    @Override
    public ScriptNamespace.Descriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public String call(ScriptNamespace.CallContext context, String function, String argumentsJson) {
        // Fetched once, so every step of one call works against the same engine object.
        Engine current = engine.get();
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The workflows module is stopped");
        }
        // Arguments are parsed before dispatch, so even functions with no parameters, such as
        // charts, go through parsing.
        Map<String, Object> args = args(argumentsJson);
        return switch (function) {
            case "start" -> Json.render(start(current, context, args));
            case "signal" -> Json.render(signal(current, args));
            // pause, resume and cancel return nothing, so they yield the literal JSON text null.
            case "pause" -> { current.pause(instance(args)); yield "null"; }
            case "resume" -> { current.resume(instance(args)); yield "null"; }
            case "cancel" -> { current.cancel(instance(args)); yield "null"; }
            case "status" -> Json.render(status(current, instance(args)));
            // Only inspect and history pass the caller's viewer; status, list and wait read the
            // engine without one.
            case "inspect" -> Json.render(current.inspect(instance(args), viewer(current, context)));
            case "history" -> Json.render(current.history(instance(args), integer(args, "after", 0),
                    integer(args, "limit", 200), viewer(current, context)));
            case "list" -> Json.render(list(current, args));
            case "charts" -> Json.render(charts(current));
            case "wait" -> Json.render(await(current, args));
            // An unknown function name is an error, not a silent no-op.
            default -> throw new Failure(Failure.Code.UNSUPPORTED, "Unknown function " + function);
        };
    }

    /** null when the call is not held to a user, else the engine's viewer for that user. */
    private static java.util.Set<String> viewer(Engine engine, ScriptNamespace.CallContext context) {
        return context.heldTo() == null ? null : engine.viewer(context.heldTo(), false);
    }

    private static Map<String, Object> args(String argumentsJson) {
        // A null argument string or any JSON that is not an object, such as an array or number,
        // gives an empty map, so required arguments then fail in their own helpers.
        Object parsed = argumentsJson == null ? null : Json.parse(argumentsJson);
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        if (parsed instanceof Map<?, ?> m) {
            // Keys are turned into strings with String.valueOf, so later lookups by name always
            // use strings.
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
        }
        return out;
    }

    private static String start(Engine engine, ScriptNamespace.CallContext context, Map<String, Object> args) {
        UUID chart = chart(engine, args.get("chart"));
        Object variables = args.get("variables");
        // Absent variables become an empty JSON object below; anything present but not an object,
        // such as [1, 2], is refused.
        if (variables != null && !(variables instanceof Map<?, ?>)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "variables must be an object");
        }
        // A call not held to a user runs as StepRegistry.MODULE_ACTOR; otherwise the holding user
        // is the actor.
        UUID actor = context.heldTo() == null
                ? StepRegistry.MODULE_ACTOR : context.heldTo();
        // The returned UUID is sent back as its string form, which is what scripts pass later as
        // instance.
        return engine.start(chart, variables == null ? "{}" : Json.render(variables),
                actor, null, null, 0).toString();
    }

    private static boolean signal(Engine engine, Map<String, Object> args) {
        Object name = args.get("name");
        // The name must be a non-blank string; a number or "  " is refused before the instance is
        // looked up.
        if (!(name instanceof String n) || n.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name is required");
        }
        Object signalId = args.get("signalId");
        // The payload is always rendered, even when absent, and a non-string signalId is turned
        // into a string with String.valueOf.
        return engine.signal(instance(args), n, Json.render(args.get("payload")),
                signalId == null ? null : String.valueOf(signalId));
    }

    private static Map<String, Object> status(Engine engine, UUID instance) {
        WorkflowService.Summary summary = engine.summary(instance);
        // An unknown instance gives null, which call renders as JSON null rather than throwing.
        return summary == null ? null : Routes.summary(summary);
    }

    private static List<Object> list(Engine engine, Map<String, Object> args) {
        Object chart = args.get("chart");
        // With no chart every chart is listed; a given chart goes through chart(), so a wrong name
        // fails instead of listing nothing.
        UUID chartId = chart == null ? null : chart(engine, chart);
        // Only a boolean true includes ended instances; the string "true" or the number 1 does
        // not.
        boolean ended = Boolean.TRUE.equals(args.get("ended"));
        List<Object> out = new ArrayList<>();
        for (WorkflowService.Summary summary : engine.instances(chartId, ended, integer(args, "limit", 100))) {
            out.add(Routes.summary(summary));
        }
        return out;
    }

    private static List<Object> charts(Engine engine) {
        List<Object> out = new ArrayList<>();
        // Output order follows the order of the engine's charts map.
        for (Engine.Chart chart : engine.charts().values()) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("id", chart.id().toString());
            m.put("name", chart.def().name());
            m.put("enabled", chart.def().enabled());
            m.put("mode", chart.def().mode().name());
            // A chart counts as scheduled exactly when its definition has a non-null schedule.
            m.put("scheduled", chart.def().schedule() != null);
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> await(Engine engine, Map<String, Object> args) {
        UUID instance = instance(args);
        // The timeout is clamped to 0..MAX_WAIT_MS: -5 becomes 0, 500000 becomes 120000 and 10000
        // stays; with 0 the loop reads the summary once and returns it.
        long timeout = Math.min(Math.max(integer(args, "timeoutMs", 30_000), 0), MAX_WAIT_MS);
        Instant deadline = clock.instant().plusMillis(timeout);
        while (true) {
            // The summary is read again on every pass, so an instance that disappears while
            // waiting causes NOT_FOUND partway through.
            WorkflowService.Summary summary = engine.summary(instance);
            if (summary == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "No instance " + instance);
            }
            // Ended is checked first; once the deadline passes, the summary is returned even if
            // the instance has not ended, so callers must check its ended state.
            if (summary.ended() || !clock.instant().isBefore(deadline)) {
                return Routes.summary(summary);
            }
            try {
                // 50 ms between polls; the default 30000 ms timeout allows about 600 reads.
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is set again before throwing CANCELED, so code further up the
                // stack still sees the interruption.
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.CANCELED, "Interrupted while waiting");
            }
        }
    }

    /** A chart named on the wire: by id, else by name (must be unique). */
    static UUID chart(Engine engine, Object given) {
        // Non-string values such as numbers and blank strings are refused before any lookup.
        if (!(given instanceof String text) || text.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "chart must be a name or id");
        }
        try {
            // Text that parses as a UUID but matches no chart falls through to the name lookup, so
            // a chart whose name looks like a UUID is still found.
            UUID id = UUID.fromString(text);
            if (engine.chart(id) != null) {
                return id;
            }
        } catch (IllegalArgumentException notAnId) {
            // fall through to name lookup
        }
        UUID found = null;
        // The loop goes over every chart instead of stopping at the first match, so it can catch
        // duplicates: two charts named Fill give CONFLICT.
        for (Engine.Chart chart : engine.charts().values()) {
            if (chart.def().name().equals(text)) {
                if (found != null) {
                    throw new Failure(Failure.Code.CONFLICT, "Several charts are named " + text);
                }
                found = chart.id();
            }
        }
        if (found == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No chart " + text);
        }
        return found;
    }

    private static UUID instance(Map<String, Object> args) {
        Object given = args.get("instance");
        // A non-string value and a string that is not a UUID both give the same error message.
        if (given instanceof String text) {
            try {
                return UUID.fromString(text);
            } catch (IllegalArgumentException bad) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "instance must be an id");
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "instance must be an id");
    }

    private static int integer(Map<String, Object> args, String key, int fallback) {
        Object v = args.get(key);
        if (v == null) {
            return fallback;
        }
        if (v instanceof Number n) {
            // Fractional numbers are truncated toward zero, so 2.9 becomes 2; no range is checked
            // here, so a negative limit reaches the engine unchanged.
            return n.intValue();
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, key + " must be an integer");
    }
}
