/*
 * Parses a chart's JSON body into an immutable record and rejects anything outside the language.
 * parse reads each top-level field through Json.Obj with defaults and bounds, and hands schedule,
 * variables, steps and each step's transitions to private helpers. It converts any
 * IllegalArgumentException, ClassCastException or NullPointerException into an
 * invalid-configuration Failure. Steps keep their settings as rendered JSON text and their
 * transitions in authored order. SCHEMA repeats the parser's limits as text, and schemaDigest
 * hashes that exact text.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Schedule;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.workflows.StepType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A sequential function chart: a start step, steps that chain forward by
 * evaluating authored conditions, a declared set of variables (inputs from
 * the caller, outputs to the result), optional compensating steps, and the
 * shared scheduling contract.
 *
 * <p>The JSON Schema ({@link #SCHEMA}) describes the language, and
 * {@link #schemaDigest()} identifies it.</p>
 */
record ChartDef(
    String name,
    String description,
    boolean enabled,
    UUID projectId,
    Mode mode,
    Schedule schedule,
    long restartDelayMs,
    Map<String, Variable> variables,
    List<Step> steps,
    /** The start step. */
    String entryStep,
    int maxCallDepth,
    long maxTransitions
) {

    /**
     * Parsed from the "mode" field by constant name, defaulting to CALLABLE when the field is
     * absent.
     */
    enum Mode {
        CALLABLE,
        RUN_ALWAYS
    }

    /**
     * defaultJson is the raw parsed default, checked against type during parsing, or null when
     * none was given; input and output default to false.
     */
    record Variable(TypedValue.Kind type, Object defaultJson, boolean input,
                    boolean output) {
    }

    /**
     * A bare string in "next" becomes a Transition with a null when and an empty label, and a
     * blank when is also stored as null, so a null when always marks an unconditional edge.
     */
    record Transition(String to, String when, String label) {
    }

    /**
     * @param compensationStep the step of this chart that compensates this
     *                         one's effect
     * @param next             outgoing transitions in listed order
     */
    record Step(String id, String label, String kind, String settingsJson,
                List<Transition> next, String compensationStep, long timeoutMs,
                int retries, long retryDelayMs) {
    }

    /**
     * Copies both collections so the record cannot be changed through the caller's map or list;
     * Map.copyOf and List.copyOf throw NullPointerException on null keys, values or elements, and
     * the map copy's iteration order is unspecified.
     */
    ChartDef {
        variables = Map.copyOf(variables);
        steps = List.copyOf(steps);
    }

    /**
     * Linear search in list order that returns null when no step has the id, so callers must
     * check; for a parsed chart ids are unique, so the first match is the only one.
     */
    Step step(String id) {
        for (var s : steps) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    // --- Parsing (every failure -> invalid configuration) ---

    static final int MAX_STEPS = 1_000;
    /**
     * These limits are enforced by the helpers below and are repeated as maxItems, maxProperties
     * and maxLength in SCHEMA, so changing one side alone makes the digest describe a different
     * language.
     */
    static final int MAX_VARIABLES = 256;
    static final int MAX_TRANSITIONS_PER_STEP = 100;
    static final int MAX_EXPRESSION = 4096;
    /**
     * Lower bound for restartDelayMs; parse accepts 1000 to 86400000 ms and uses 5000 when the
     * field is absent.
     */
    static final long MIN_RESTART_DELAY_MS = 1_000L;
    /**
     * Used when maxCallDepth (bounded 1 to 32) or maxTransitions (bounded 1 to 1,000,000) is
     * omitted.
     */
    static final int DEFAULT_CALL_DEPTH = 4;
    static final long DEFAULT_MAX_TRANSITIONS = 10_000L;

    /**
     * Worked example: a body with only name, steps and entryStep parses to enabled, CALLABLE, no
     * project, no schedule, a 5000 ms restart delay, no variables, call depth 4 and 10000
     * transitions. o.done() is called only after every known field has been read.
     */
    static ChartDef parse(String bodyJson) {
        try {
            var o = Json.Obj.parse("chart", bodyJson);
            var name = o.required("name", 256);
            var description = o.string("description", "", 4096);
            var enabled = o.bool("enabled", true);
            var projectId = o.uuid("projectId");
            var mode = o.enumeration("mode", Mode.class, Mode.CALLABLE);
            var schedule = schedule(o.raw("schedule"));
            var restartDelay = o.integer("restartDelayMs", 5_000,
                MIN_RESTART_DELAY_MS, 86_400_000);
            var variables = variables(o.object("variables"));
            var steps = steps(o.raw("steps"));
            var entryStep = o.required("entryStep", 64);
            // The cast cannot truncate because the call bounds the value to 1..32.
            var maxCallDepth = (int) o.integer("maxCallDepth", DEFAULT_CALL_DEPTH,
                1, 32);
            var maxTransitions = o.integer("maxTransitions", DEFAULT_MAX_TRANSITIONS,
                1, 1_000_000);
            o.done();
            // steps() accepts a zero-length array, so the emptiness rule is enforced here after
            // the whole body has been read.
            if (steps.isEmpty()) {
                throw new IllegalArgumentException("chart.steps must not be empty");
            }
            return new ChartDef(name, description, enabled, projectId, mode, schedule,
                restartDelay, variables, steps, entryStep, maxCallDepth,
                maxTransitions);
        } catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
            // Errors from the helpers, Json.Obj and Schedule.fromMap all end here, keeping their
            // message.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }

    /**
     * A missing or JSON-null schedule means none. Any other non-map value is rejected. The map is
     * passed to Schedule.fromMap with the JVM's default time zone, and its errors are rethrown
     * with a "chart.schedule " prefix so the message names the field.
     */
    private static Schedule schedule(Object raw) {
        if (raw == null) {
            return null;
        }
        if (!(raw instanceof java.util.Map<?, ?>)) {
            throw new IllegalArgumentException("chart.schedule must be an object");
        }
        try {
            @SuppressWarnings("unchecked")
            var map = (Map<String, Object>) raw;
            return Schedule.fromMap(map, ZoneId.systemDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("chart.schedule " + e.getMessage());
        }
    }

    /**
     * A missing variables object gives an empty map. Names must match VARIABLE, e.g. "_count"
     * passes and "2x" fails. The 257th valid name fails the size check because out already holds
     * 256 entries.
     */
    private static Map<String, Variable> variables(Json.Obj o) {
        var out = new LinkedHashMap<String, Variable>();
        if (o == null) {
            return out;
        }
        for (var name : o.keys()) {
            if (!VARIABLE.matcher(name).matches()) {
                throw new IllegalArgumentException(
                    "chart.variables: '" + name + "' is not a valid name");
            }
            if (out.size() >= MAX_VARIABLES) {
                throw new IllegalArgumentException(
                    "chart.variables has more than " + MAX_VARIABLES);
            }
            var v = o.object(name);
            if (v == null) {
                throw new IllegalArgumentException(
                    "chart.variables." + name + " must be an object");
            }
            // A null fallback makes an absent type detectable right below.
            var type = v.enumeration("type", TypedValue.Kind.class, null);
            if (type == null) {
                throw new IllegalArgumentException(
                    "chart.variables." + name + ".type is required");
            }
            switch (type) {
                // Variables are scalars only.
                case MISSING, NULL, STRUCT, ARRAY, BYTES ->
                    throw new IllegalArgumentException(
                        "chart.variables." + name + ".type " + type + " is not supported");
                // Any kind not listed above is accepted.
                default -> {
                }
            }
            // The default stays raw JSON in the record; Values.typed is called only to check it,
            // and a missing default skips the check.
            Object fallback = v.raw("default");
            if (fallback != null) {
                Values.typed(fallback, type); // validates the default against the type
            }
            var input = v.bool("input", false);
            var output = v.bool("output", false);
            v.done();
            out.put(name, new Variable(type, fallback, input, output));
        }
        return out;
    }

    /**
     * Requires a JSON array of at most 1000 items. Each item is wrapped in a Json.Obj named like
     * "chart.steps[3]", which prefixes the where() used in its error messages.
     */
    private static List<Step> steps(Object raw) {
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("chart.steps must be an array");
        }
        if (list.size() > MAX_STEPS) {
            throw new IllegalArgumentException("chart.steps has more than " + MAX_STEPS);
        }
        var out = new ArrayList<Step>();
        var seen = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            var s = new Json.Obj("chart.steps[" + i + "]", list.get(i));
            var id = s.required("id", 64);
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException(
                    s.where() + ".id must match " + ID.pattern());
            }
            // HashSet.add returns false on the second occurrence, so ids must be unique across the
            // chart, compared case-sensitively.
            if (!seen.add(id)) {
                throw new IllegalArgumentException(s.where() + ".id '" + id + "' repeats");
            }
            var label = s.string("label", "", 128);
            var kind = s.required("kind", 128);
            // Kinds are checked against StepType.KIND_PATTERN; the error text describes the
            // required publisher/name shape.
            if (!StepType.KIND_PATTERN.matcher(kind).matches()) {
                throw new IllegalArgumentException(
                    s.where() + ".kind must be <publisher>/<name>");
            }
            // Absent settings become an empty object and any non-object, such as an array, is
            // rejected; the accepted map is stored as JSON text produced by Json.render.
            var settings = s.raw("settings");
            if (settings == null) {
                settings = Map.of();
            }
            if (!(settings instanceof Map)) {
                throw new IllegalArgumentException(s.where() + ".settings must be an object");
            }
            var next = transitions(s);
            var compensationStep = s.string("compensationStep", null, 64);
            // Bounds: timeoutMs 0 to 86400000 with 0 as default, retries 0 to 10 with 0 as
            // default, retryDelayMs 0 to 3600000 with 1000 as default.
            var timeoutMs = s.integer("timeoutMs", 0, 0, 86_400_000);
            var retries = (int) s.integer("retries", 0, 0, 10);
            var retryDelayMs = s.integer("retryDelayMs", 1_000, 0, 3_600_000);
            s.done();
            out.add(new Step(id, label, kind, Json.render(settings), next,
                compensationStep, timeoutMs, retries, retryDelayMs));
        }
        return out;
    }

    /**
     * Missing "next" gives no transitions. Items may mix forms: ["b", {"to":"c","when":"x > 1"}]
     * yields Transition("b", null, "") then Transition("c", "x > 1", ""), in that order. At most
     * 100 items are allowed.
     */
    private static List<Transition> transitions(Json.Obj step) {
        var raw = step.raw("next");
        if (raw == null) {
            return List.of();
        }
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException(step.where() + ".next must be an array");
        }
        if (list.size() > MAX_TRANSITIONS_PER_STEP) {
            throw new IllegalArgumentException(
                step.where() + ".next has more than " + MAX_TRANSITIONS_PER_STEP);
        }
        var out = new ArrayList<Transition>();
        for (int i = 0; i < list.size(); i++) {
            var item = list.get(i);
            if (item instanceof String to) {
                out.add(new Transition(to, null, ""));
                continue;
            }
            var t = new Json.Obj(step.where() + ".next[" + i + "]", item);
            var to = t.required("to", 64);
            var when = t.string("when", null, MAX_EXPRESSION);
            // Whitespace-only conditions are treated the same as a missing when.
            if (when != null && when.isBlank()) {
                when = null;
            }
            var label = t.string("label", "", 128);
            t.done();
            out.add(new Transition(to, when, label));
        }
        return out;
    }

    // --- The language's schema; identified by its digest ---

    static final Pattern ID = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");
    /**
     * Step ids start with a letter and may contain hyphens; variable names may start with an
     * underscore but never contain hyphens; both allow up to 64 characters in total.
     */
    static final Pattern VARIABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");

    /**
     * Its exact characters, including the text block's whitespace, are what schemaDigest hashes,
     * so even reformatting this text changes the digest.
     */
    static final String SCHEMA = """
        {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"Sequential function chart",
         "type":"object","required":["name","steps","entryStep"],"additionalProperties":false,
         "properties":{
          "name":{"type":"string","minLength":1,"maxLength":256},
          "description":{"type":"string","maxLength":4096},
          "enabled":{"type":"boolean","default":true},
          "projectId":{"type":["string","null"],"format":"uuid"},
          "mode":{"enum":["CALLABLE","RUN_ALWAYS"],"default":"CALLABLE"},
          "schedule":{"type":["object","null"],"description":"A shared schedule that starts an instance at each slot"},
          "restartDelayMs":{"type":"integer","minimum":1000,"maximum":86400000,"default":5000},
          "variables":{"type":"object","maxProperties":256,"additionalProperties":{"type":"object",
            "required":["type"],"additionalProperties":false,"properties":{
            "type":{"enum":["BOOLEAN","STRING","ENUM","TIMESTAMP","DURATION","INT8","UINT8","INT16","UINT16","INT32","UINT32","INT64","UINT64","DECIMAL","FLOAT32","FLOAT64"]},
            "default":{},"input":{"type":"boolean"},"output":{"type":"boolean"}}}},
          "steps":{"type":"array","minItems":1,"maxItems":1000,"items":{"type":"object",
            "required":["id","kind"],"additionalProperties":false,"properties":{
            "id":{"type":"string","pattern":"^[A-Za-z][A-Za-z0-9_-]{0,63}$"},
            "label":{"type":"string","maxLength":128},
            "kind":{"type":"string","pattern":"^[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}$"},
            "settings":{"type":"object"},
            "next":{"type":"array","maxItems":100,"items":{"anyOf":[{"type":"string"},{"type":"object",
              "required":["to"],"additionalProperties":false,"properties":{
              "to":{"type":"string"},"when":{"type":["string","null"],"maxLength":4096},"label":{"type":"string","maxLength":128}}}]}},
            "compensationStep":{"type":["string","null"]},
            "timeoutMs":{"type":"integer","minimum":0,"maximum":86400000,"default":0},
            "retries":{"type":"integer","minimum":0,"maximum":10,"default":0},
            "retryDelayMs":{"type":"integer","minimum":0,"maximum":3600000,"default":1000}}}},
          "entryStep":{"type":"string"},
          "maxCallDepth":{"type":"integer","minimum":1,"maximum":32,"default":4},
          "maxTransitions":{"type":"integer","minimum":1,"maximum":1000000,"default":10000}}}""";

    /**
     * SHA-256 of SCHEMA's UTF-8 bytes, rendered by HexFormat.of() as 64 lower-case hex characters.
     * Java platforms are required to provide SHA-256, so the catch only rethrows.
     */
    static Digest schemaDigest() {
        try {
            var hash = MessageDigest.getInstance("SHA-256")
                .digest(SCHEMA.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
