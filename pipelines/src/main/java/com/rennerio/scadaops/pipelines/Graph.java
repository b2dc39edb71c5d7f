/*
 * Holds a pipeline's shape as triggers, stages and edges, along with delivery and settings, and
 * converts it to and from a JSON body map. read() parses loosely: each field, node and edge
 * problem becomes a diagnostic rather than an exception. Unreadable parts fall back to empty
 * lists, defaults or "" so a Graph is always returned. toJson() renders the same shape back with
 * numbers as BigDecimal. The compact constructor fixes the node and edge lists as unmodifiable
 * copies.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pipeline shape: triggers and stages as nodes, flow edges between stage ports.
 */
record Graph(String name, String description, boolean enabled,
             List<Graph.TriggerNode> triggers, List<Graph.StageNode> stages, List<PipelineService.Edge> edges,
             PipelineDef.Delivery delivery, Graph.Settings settings) {

    /**
     * A letter followed by up to 63 letters, digits, underscores or hyphens, so an id is 1 to 64
     * characters.
     */
    static final String ID_PATTERN = "[A-Za-z][A-Za-z0-9_-]{0,63}";
    /** Caps bounding validation work and storage growth from caller-supplied JSON. */
    static final int MAX_STAGES = 128;
    /**
     * objects() keeps at most this many entries and reports the excess once.
     */
    static final int MAX_TRIGGERS = 16;
    static final int MAX_EDGES = 512;

    record TriggerNode(String id, String kind, Map<String, Object> config) {}

    record StageNode(String id, String kind, String name, BigDecimal x, BigDecimal y, boolean disabled,
                     Map<String, Object> config) {}

    /**
     * List.copyOf gives unmodifiable lists and rejects null elements, so the node lists cannot
     * change after construction.
     */
    Graph {
        triggers = List.copyOf(triggers);
        stages = List.copyOf(stages);
        edges = List.copyOf(edges);
    }

    TriggerNode trigger(String id) {
        // Linear scan; the first node with the id wins and null means none, since read() does not
        // reject repeated ids.
        for (var trigger : triggers) if (trigger.id().equals(id)) return trigger;
        return null;
    }

    StageNode stage(String id) {
        for (var stage : stages) if (stage.id().equals(id)) return stage;
        return null;
    }

    Graph withEnabled(boolean enabled) {
        // Rebuilds the record with only `enabled` changed; all other fields are shared.
        return new Graph(name, description, enabled, triggers, stages, edges, delivery, settings);
    }

    /* -------------------------------- shape parsing -------------------------------- */

    /**
     * Behaviour knobs: invocation size, timeout, call depth, paths to redact, and whether inputs
     * are recorded.
     */
    record Settings(int maxEventsPerInvocation, long timeoutMs, int maxCallDepth,
                    List<String> redact, boolean recordInputs) {

        static final int DEFAULT_CALL_DEPTH = 8, MAX_CALL_DEPTH = 16, MAX_REDACT = 64;
        /**
         * Matches the defaults settings() applies, with no redaction and recordInputs false.
         */
        static final Settings DEFAULT = new Settings(10_000, 60_000, DEFAULT_CALL_DEPTH, List.of());

        Settings {
            // A null redact list becomes empty, so callers never need a null check.
            redact = redact == null ? List.of() : List.copyOf(redact);
        }

        /** Defaults redaction to none and recording to off. */
        Settings(int maxEventsPerInvocation, long timeoutMs, int maxCallDepth) {
            this(maxEventsPerInvocation, timeoutMs, maxCallDepth, List.of());
        }
        /**
         * Delegates with recordInputs false.
         */
        Settings(int maxEventsPerInvocation, long timeoutMs, int maxCallDepth, List<String> redact) {
            this(maxEventsPerInvocation, timeoutMs, maxCallDepth, redact, false);
        }
    }

    /** Parsing result: the typed graph plus accumulated shape diagnostics. */
    record Read(Graph graph, List<PipelineService.Diagnostic> diagnostics) {}

    /** Typed JSON accessor that collects field errors without aborting the whole graph read. */
    private interface Reader<T> {
        T read();
    }

    @SuppressWarnings("unchecked")
    static Read read(Map<String, Object> body) {
        var out = new ArrayList<PipelineService.Diagnostic>();
        var cfg = new Cfg("", body);
        String name = field(out, () -> cfg.required("name", 256), "name");
        String description = field(out, () -> cfg.string("description", null, 4096), "description");
        Boolean on = field(out, () -> cfg.bool("enabled", true), "enabled");
        // The format value is not checked; toJson() always writes "graph".
        cfg.raw("format");

        var triggers = triggers(cfg.raw("triggers"), out);
        var stages = stages(cfg.raw("stages"), out);
        var edges = edges(cfg.raw("edges"), out);
        var delivery = field(out, () -> delivery(cfg.object("delivery")), "delivery");
        var settings = field(out, () -> settings(cfg.object("settings")), "settings");
        try {
            // Runs after every field read, and a failure is recorded as a diagnostic like any
            // other field error.
            cfg.done();
        } catch (Cfg.Invalid e) {
            out.add(error(null, null, null, e.field, e.getMessage()));
        }

        // A name that failed to read becomes "", and enabled defaults to true when missing or
        // invalid.
        var graph = new Graph(name == null ? "" : name, description, on == null || on,
                triggers, stages, edges,
                delivery == null ? PipelineDef.Delivery.DEFAULT : delivery,
                settings == null ? Settings.DEFAULT : settings);
        return new Read(graph, out);
    }

    /** One graph field under a diagnostic boundary, so one malformed field does not hide the
     *  others. */
    private static <T> T field(List<PipelineService.Diagnostic> out, Reader<T> read, String name) {
        // Cfg.Invalid names its own field; any other IllegalArgumentException is attributed to
        // `name`. Either way null is returned and read() substitutes a default.
        try {
            return read.read();
        } catch (Cfg.Invalid e) {
            out.add(error(null, null, null, e.field, e.getMessage()));
        } catch (IllegalArgumentException e) {
            out.add(error(null, null, null, name, e.getMessage()));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(Object raw, String field, int max,
                                                     List<PipelineService.Diagnostic> out) {
        var result = new ArrayList<Map<String, Object>>();
        // An absent list is allowed and yields an empty result without a diagnostic.
        if (raw == null) return result;
        if (!(raw instanceof List<?> items)) {
            out.add(error(null, null, null, field, "must be an array")); return result;
        }
        if (items.size() > max)
            out.add(error(null, null, null, field, "has more than " + max));
        // Example: 20 triggers against a cap of 16 give one "has more than 16" diagnostic, and
        // only the first 16 are read.
        for (int i = 0; i < Math.min(items.size(), max); i++) {
            if (items.get(i) instanceof Map<?, ?> map) result.add((Map<String, Object>) map);
            else out.add(error(null, null, null, field + "[" + i + "]", "must be an object"));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<TriggerNode> triggers(Object raw, List<PipelineService.Diagnostic> out) {
        var result = new ArrayList<TriggerNode>();
        for (var node : objects(raw, "triggers", MAX_TRIGGERS, out)) {
            var id = node.get("id") instanceof String s ? s : null;
            var kind = node.get("kind") instanceof String s ? s : null;
            // A node without a string id is skipped entirely, because its other diagnostics could
            // not be tied to a trigger.
            if (id == null) { out.add(error(null, null, null, "triggers",
                    "every trigger needs an id")); continue; }
            if (kind == null) out.add(error(id, null, null, "kind", "is required"));
            for (var key : node.keySet()) if (!Set.of("id", "kind", "config").contains(key))
                out.add(error(id, null, null, key, "is not a known trigger field"));
            // A missing kind is kept as "", after its diagnostic, so the node still appears in the
            // graph.
            result.add(new TriggerNode(id, kind == null ? "" : kind, config(
                    node.get("config"), id, null, out)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<StageNode> stages(Object raw, List<PipelineService.Diagnostic> out) {
        var result = new ArrayList<StageNode>();
        for (var node : objects(raw, "stages", MAX_STAGES, out)) {
            var id = node.get("id") instanceof String s ? s : null;
            if (id == null) {
                out.add(error(null, null, null, "stages", "every stage needs an id"));
                continue;
            }
            result.add(stage(id, node, out));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static StageNode stage(String id, Map<String, Object> node,
                                   List<PipelineService.Diagnostic> out) {
        var kind = node.get("kind") instanceof String s ? s : null;
        if (kind == null) out.add(error(null, id, null, "kind", "is required"));
        var rawName = node.get("name");
        // A missing name defaults to the stage id.
        var name = rawName instanceof String s ? s : id;
        if (rawName != null && !(rawName instanceof String))
            out.add(error(null, id, null, "name", "must be a string"));
        if (name.length() > 256)
            out.add(error(null, id, null, "name", "is longer than 256"));
        var x = BigDecimal.ZERO;
        var y = BigDecimal.ZERO;
        var position = node.get("position");
        if (position instanceof Map<?, ?> values) {
            // Only BigDecimal coordinates are taken; other types leave the coordinate at zero.
            if (values.get("x") instanceof BigDecimal value) x = value;
            if (values.get("y") instanceof BigDecimal value) y = value;
        } else if (position != null) {
            out.add(error(null, id, null, "position", "must be {x, y}"));
        }
        var disabled = node.get("disabled");
        if (disabled != null && !(disabled instanceof Boolean))
            out.add(error(null, id, null, "disabled", "must be true or false"));
        for (var key : node.keySet()) if (!Set.of("id", "kind", "name", "position", "disabled", "config")
                .contains(key)) out.add(error(null, id, null, key, "is not a known stage field"));
        var config = config(node.get("config"), null, id, out);
        // A non-Boolean `disabled` value is reported and then treated as false.
        return new StageNode(id, kind == null ? "" : kind, name,
                x, y, Boolean.TRUE.equals(disabled), config);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(Object raw, String trigger, String stage,
                                              List<PipelineService.Diagnostic> out) {
        if (raw == null) return new LinkedHashMap<>();
        // The map is returned as given, not copied.
        if (raw instanceof Map<?, ?> map) return (Map<String, Object>) map;
        out.add(error(trigger, stage, null, "config", "must be an object"));
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<PipelineService.Edge> edges(Object raw, List<PipelineService.Diagnostic> out) {
        var result = new ArrayList<PipelineService.Edge>();
        var items = objects(raw, "edges", MAX_EDGES, out);
        for (int i = 0; i < items.size(); i++) {
            var node = items.get(i);
            var from = node.get("from");
            // A missing port defaults to "out".
            var port = node.get("port") == null ? "out" : node.get("port");
            var to = node.get("to");
            // An edge missing any of the three strings is skipped, and its unknown fields are not
            // checked.
            if (!(from instanceof String fromStage) || !(port instanceof String portName)
                    || !(to instanceof String toStage)) {
                out.add(error(null, null, null, "edges[" + i + "]", "needs from, port and to strings"));
                continue;
            }
            for (var key : node.keySet()) if (!Set.of("from", "port", "to").contains(key))
                out.add(error(null, null, null, "edges[" + i + "]." + key,
                        "is not a known edge field"));
            result.add(new PipelineService.Edge(fromStage, portName, toStage));
        }
        return result;
    }

    static PipelineDef.Delivery delivery(Cfg cfg) {
        var defaults = PipelineDef.Delivery.DEFAULT;
        // The range 1 to 100 fits in an int, so the cast cannot truncate.
        int maxAttempts = (int) cfg.integer("maxAttempts", defaults.maxAttempts(), 1, 100);
        long initial = cfg.integer("initialBackoffMs", defaults.initialBackoffMs(), 100, 3_600_000);
        // The lower bound is `initial`, and the default is raised to at least `initial`. Example:
        // an initialBackoffMs of 120000 lifts a smaller default maximum to 120000.
        long max = cfg.integer("maxBackoffMs",
                Math.max(initial, defaults.maxBackoffMs()), initial, 86_400_000);
        long queued = cfg.integer("maxQueued", defaults.maxQueued(), 100, 10_000_000);
        // Called after every known key has been read, so done() sees the full set of fields.
        cfg.done();
        return new PipelineDef.Delivery(maxAttempts, initial, max, queued);
    }

    static Settings settings(Cfg cfg) {
        int max = (int) cfg.integer("maxEventsPerInvocation", 10_000, 1, 1_000_000);
        long timeout = cfg.integer("timeoutMs", 60_000, 100, 3_600_000);
        int depth = (int) cfg.integer("maxCallDepth", Settings.DEFAULT_CALL_DEPTH, 1, Settings.MAX_CALL_DEPTH);
        var redact = cfg.strings("redact", Settings.MAX_REDACT, 1024);
        for (var entry : redact) {
            // The first redact entry that Redaction reports as a problem rejects the whole
            // settings object, and the message quotes that entry.
            var problem = Redaction.problem(entry);
            if (problem != null) throw cfg.bad("redact", "'" + entry + "' " + problem);
        }
        var recordInputs = cfg.bool("recordInputs", false);
        cfg.done();
        return new Settings(max, timeout, depth, redact, recordInputs);
    }

    /* -------------------------------- diagnostics -------------------------------- */

    static PipelineService.Diagnostic error(String trigger, String stage,
                                            PipelineService.Edge edge, String field, String message) {
        // The trigger, stage and edge arguments locate the problem, and any of them may be null
        // for graph-level fields.
        return new PipelineService.Diagnostic(PipelineService.Severity.ERROR, trigger, stage, edge, field, message);
    }

    static PipelineService.Diagnostic warning(String trigger, String stage,
                                              PipelineService.Edge edge, String field, String message) {
        return new PipelineService.Diagnostic(PipelineService.Severity.WARNING, trigger, stage, edge, field, message);
    }

    /* -------------------------------- JSON form -------------------------------- */

    Map<String, Object> toJson() {
        var out = new LinkedHashMap<String, Object>();
        out.put("format", "graph");
        out.put("name", name);
        if (description != null) out.put("description", description);
        out.put("enabled", enabled);

        var t = new ArrayList<Object>();
        for (var trigger : triggers) {
            var node = new LinkedHashMap<String, Object>();
            node.put("id", trigger.id());
            node.put("kind", trigger.kind());
            // The config map is written as stored, not copied.
            node.put("config", trigger.config());
            t.add(node);
        }
        out.put("triggers", t);

        var s = new ArrayList<Object>();
        for (var stage : stages) s.add(stageJson(stage));
        out.put("stages", s);

        var e = new ArrayList<Object>();
        for (var edge : edges) {
            var node = new LinkedHashMap<String, Object>();
            node.put("from", edge.from());
            node.put("port", edge.port());
            node.put("to", edge.to());
            e.add(node);
        }
        out.put("edges", e);

        out.put("delivery", deliveryJson(delivery));
        var st = new LinkedHashMap<String, Object>();
        // Numbers are written as BigDecimal, the same type read() expects for numeric fields such
        // as positions.
        st.put("maxEventsPerInvocation", BigDecimal.valueOf(settings.maxEventsPerInvocation()));
        st.put("timeoutMs", BigDecimal.valueOf(settings.timeoutMs()));
        st.put("maxCallDepth", BigDecimal.valueOf(settings.maxCallDepth()));
        // Emitted only when set, so a default spec stays small.
        if (!settings.redact().isEmpty()) st.put("redact", new ArrayList<>(settings.redact()));
        // Written only when true, so false and absent read back the same way.
        if (settings.recordInputs()) st.put("recordInputs", true);
        out.put("settings", st);
        return out;
    }

    private static Map<String, Object> stageJson(StageNode stage) {
        var node = new LinkedHashMap<String, Object>();
        node.put("id", stage.id());
        node.put("kind", stage.kind());
        node.put("name", stage.name());
        var position = new LinkedHashMap<String, Object>();
        position.put("x", stage.x());
        position.put("y", stage.y());
        node.put("position", position);
        // Written only when true, because read() treats an absent value as false.
        if (stage.disabled()) {
            node.put("disabled", true);
        }
        node.put("config", stage.config());
        return node;
    }

    /**
     * Writes all four delivery values, including defaults, unlike the optional settings entries.
     */
    static Map<String, Object> deliveryJson(PipelineDef.Delivery delivery) {
        var out = new LinkedHashMap<String, Object>();
        out.put("maxAttempts", BigDecimal.valueOf(delivery.maxAttempts()));
        out.put("initialBackoffMs", BigDecimal.valueOf(delivery.initialBackoffMs()));
        out.put("maxBackoffMs", BigDecimal.valueOf(delivery.maxBackoffMs()));
        out.put("maxQueued", BigDecimal.valueOf(delivery.maxQueued()));
        return out;
    }
}
