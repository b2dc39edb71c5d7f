/*
 * Turns a pipeline request body into a compiled graph, accepting either the graph shape or the
 * linear shape. read parses the JSON and picks the shape from the format field; a linear body goes
 * through convert, which builds fixed trigger, source and transform nodes plus one write node per
 * destination and wires them with edges. Parse failures never throw out of read: they come back as
 * diagnostics inside Parsed with a null graph. compile then hands the graph and those diagnostics
 * to GraphCompiler, or wraps the diagnostics around an empty graph. rewrite and reference
 * translate braced paths in linear expressions into graph paths.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the pipeline request body in either of two shapes: the linear {@link PipelineDef}
 * or the graph {@link Graph}. The envelope decides: a {@code format} field means a graph,
 * anything else is treated as the linear shape.
 *
 * <p>A linear body is <em>converted</em> to an equivalent graph — trigger, read/transform,
 * one write stage per destination, wired together — and compiled by the same path as a
 * graph body.
 */
final class PipelineBody {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private PipelineBody() {}

    /** What a body read yields: a graph, and every reason it had to be turned down. */
    record Parsed(Graph graph, List<PipelineService.Diagnostic> diagnostics, boolean legacy) {}

    /**
     * Parses a body. A structural problem (not JSON, not an object) becomes a diagnostic
     * against no node rather than an exception, so it arrives with the rest of the report.
     */
    static Parsed read(String json) {
        Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (IllegalArgumentException e) {
            // The parser's message becomes a diagnostic with no field, so malformed JSON is
            // reported like any other problem.
            return failed(null, e.getMessage());
        }
        if (!(parsed instanceof Map)) {
            return failed(null, "the body must be a JSON object");
        }
        @SuppressWarnings("unchecked")
        var body = (Map<String, Object>) parsed;
        // A `format` field declares the shape and must be "graph". Without it the body is
        // read as the linear shape.
        var format = body.get("format");
        if (format != null) {
            // Any other value is rejected, including a non-string one such as a number, since
            // equals on a String never matches it.
            if (!"graph".equals(format)) {
                return failed("format", "must be graph");
            }
            var read = Graph.read(body);
            // legacy is false here because the body already used the graph shape.
            return new Parsed(read.graph(), read.diagnostics(), false);
        }
        try {
            // The linear shape is parsed again from the raw string by PipelineDef.parse rather
            // than from the map above; success yields no diagnostics and legacy set to true.
            return new Parsed(convert(PipelineDef.parse(json)), List.of(), true);
        } catch (Failure f) {
            return failed(null, f.getMessage());
        }
    }

    private static Parsed failed(String field, String message) {
        // The diagnostic names no node; a null graph is the signal compile uses to substitute an
        // empty one, and legacy is always false on this path.
        return new Parsed(null, List.of(Graph.error(null, null, null, field, message)), false);
    }

    /** Read, convert when linear, and compile. */
    static GraphCompiler.Compiled compile(String json, ZoneId zone) {
        // Same as the three-argument form with no extensions supplied.
        return compile(json, zone, Extensions.EMPTY);
    }

    static GraphCompiler.Compiled compile(String json, ZoneId zone, Extensions extensions) {
        var parsed = read(json);
        if (parsed.graph() == null) {
            // Nothing could be read: surface the reasons with an empty graph so the caller
            // still gets a Compiled to unpack.
            var empty = new Graph("", null, false, List.of(), List.of(), List.of(),
                    PipelineDef.Delivery.DEFAULT, Graph.Settings.DEFAULT);
            return new GraphCompiler.Compiled(empty, Map.of(), Map.of(), List.of(), Map.of(),
                    parsed.diagnostics(), false);
        }
        // read's diagnostics are passed along with the graph to GraphCompiler.compile.
        return GraphCompiler.compile(parsed.graph(), parsed.diagnostics(), zone, extensions);
    }

    /**
     * Lays nodes out left to right at x 360, 720 and 1080, with write nodes stacked downward in
     * destination order; every write node is fed from transform, so destinations fan out in
     * parallel from one transform.
     */
    static Graph convert(PipelineDef def) {
        var triggers = List.of(trigger(def.trigger()));
        var stages = new ArrayList<Graph.StageNode>();
        var edges = new ArrayList<PipelineService.Edge>();

        stages.add(stage("source", "READ_MODEL", "Model source", 360, 0, source(def.source())));
        stages.add(stage("transform", "TRANSFORM", "Transform", 720, 0, transform(def)));
        edges.add(new PipelineService.Edge("trigger", "out", "source"));
        edges.add(new PipelineService.Edge("source", "out", "transform"));

        // Seeding the fixed node ids first means a destination named "source" gets id source_2
        // instead of colliding with the read stage.
        var ids = new HashSet<String>(Set.of("trigger", "source", "transform"));
        var row = 0;
        for (var d : def.destinations()) {
            var id = writeId(d.name(), ids);
            // Every kind other than HTTP becomes a WRITE_SQL stage.
            var kind = d.kind() == PipelineDef.DestinationKind.HTTP ? "WRITE_HTTP" : "WRITE_SQL";
            // The post-increment gives y 0 to the first destination, 160 to the second, 320 to the
            // third.
            stages.add(stage(id, kind, d.name(), 1080, 160 * row++, destination(d)));
            edges.add(new PipelineService.Edge("transform", "out", id));
        }
        return new Graph(def.name(), null, def.enabled(), triggers, stages, edges,
                def.delivery(), Graph.Settings.DEFAULT);
    }

    /**
     * A destination's node id. A name that does not fit the id shape is compacted to it
     * rather than rejected, and the result is deduplicated against {@code ids} (which it is
     * added to): two destinations called {@code "db"} become ids {@code db} and {@code db_2}.
     */
    static String writeId(String name, Set<String> ids) {
        var id = name;
        // Fits a letter followed by up to 63 letters, digits, underscores or hyphens, so at most
        // 64 characters; such names are kept as they are.
        if (!id.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            // Each disallowed character becomes an underscore, e.g. "my db!" becomes "my_db_".
            id = name.replaceAll("[^A-Za-z0-9_-]", "_");
            if (!Character.isLetter(id.charAt(0))) {
                // A name that starts with a digit or other non-letter gets a "d" prefix: "1st"
                // becomes "d1st".
                id = "d" + id;
            }
            // Truncating after the prefix keeps the 64-character limit even when the "d" pushed
            // the id to 65.
            if (id.length() > 64) {
                id = id.substring(0, 64);
            }
        }
        var unique = id;
        var n = 2;
        // Set.add returns false for an id already taken; the suffix is always added to the base
        // id, giving db, db_2, db_3 rather than db_2_3.
        while (!ids.add(unique)) {
            unique = id + "_" + n++;
        }
        return unique;
    }

    private static Graph.TriggerNode trigger(PipelineDef.Trigger t) {
        var config = new LinkedHashMap<String, Object>();
        // Only INTERVAL triggers carry config; any other kind gets an empty map.
        if (t.kind() == PipelineDef.TriggerKind.INTERVAL) {
            config.put("everyMs", BigDecimal.valueOf(t.everyMs()));
            config.put("align", t.align());
        }
        return new Graph.TriggerNode("trigger", t.kind().name(), config);
    }

    private static Graph.StageNode stage(String id, String type, String label,
                                         int x, int y, Map<String, Object> config) {
        // Integer coordinates are stored as BigDecimal, like the other numeric config values built
        // here.
        return new Graph.StageNode(id, type, label, BigDecimal.valueOf(x),
                BigDecimal.valueOf(y), false, config);
    }

    private static Map<String, Object> source(PipelineDef.Source s) {
        var c = new LinkedHashMap<String, Object>();
        // Optional fields are left out when null rather than written as null; members is copied
        // into a new list.
        if (s.providerId() != null) {
            c.put("providerId", s.providerId().toString());
        }
        c.put("typeId", s.typeId().toString());
        c.put("includeSubtypes", s.includeSubtypes());
        if (s.pathPrefix() != null) {
            c.put("pathPrefix", s.pathPrefix());
        }
        c.put("members", new ArrayList<>(s.members()));
        var read = new LinkedHashMap<String, Object>();
        read.put("kind", s.read().kind().name());
        // windowMs and aggregates are written only for HISTORY reads, with each aggregate stored
        // by its key.
        if (s.read().kind() == PipelineDef.ReadKind.HISTORY) {
            read.put("windowMs", BigDecimal.valueOf(s.read().windowMs()));
            var aggregates = new ArrayList<>();
            for (var a : s.read().aggregates()) {
                aggregates.add(a.key);
            }
            read.put("aggregates", aggregates);
        }
        read.put("timeBasis", s.read().timeBasis().name());
        c.put("read", read);
        // emit is always EACH for a converted pipeline.
        c.put("emit", "EACH");
        return c;
    }

    /**
     * Wraps the linear transform's fields in a MERGE transform, each written under
     * {@code fields.<name>} with its expression passed through {@link #rewrite}.
     */
    private static Map<String, Object> transform(PipelineDef def) {
        // Whether the read is LIVE decides if bare members get a .value suffix in rewrite.
        var live = def.source().read().kind() == PipelineDef.ReadKind.LIVE;
        var fields = new ArrayList<>();
        for (var e : def.transform().fields().entrySet()) {
            var f = new LinkedHashMap<String, Object>();
            // A field named temp is written to path fields.temp.
            f.put("path", "fields." + e.getKey());
            f.put("expression", rewrite(e.getValue(), live));
            fields.add(f);
        }
        var c = new LinkedHashMap<String, Object>();
        c.put("fields", fields);
        c.put("mode", "MERGE");
        // A converted transform always uses onError NULL.
        c.put("onError", "NULL");
        return c;
    }

    private static Map<String, Object> destination(PipelineDef.Destination d) {
        var c = new LinkedHashMap<String, Object>();
        if (d.kind() == PipelineDef.DestinationKind.HTTP) {
            c.put("url", d.url());
            c.put("method", d.method());
            // Headers are written only when present, copied into an insertion-ordered map.
            if (!d.headers().isEmpty()) {
                c.put("headers", new LinkedHashMap<>(d.headers()));
            }
            if (d.bearerSecretId() != null) {
                c.put("bearerSecretId", d.bearerSecretId().toString());
            }
            c.put("timeoutMs", BigDecimal.valueOf(d.timeoutMs()));
            c.put("batch", d.batch());
        } else {
            // Unset SQL connection fields are omitted; table is always written.
            if (d.jdbcUrl() != null) {
                c.put("jdbcUrl", d.jdbcUrl());
            }
            if (d.user() != null) {
                c.put("user", d.user());
            }
            if (d.passwordSecretId() != null) {
                c.put("passwordSecretId", d.passwordSecretId().toString());
            }
            c.put("table", d.table());
        }
        return c;
    }

    /**
     * Maps the linear contract's expression onto the graph's. Only references inside
     * braces are rewritten (see {@link #reference}); comments and quoted literals are
     * copied unchanged.
     */
    static String rewrite(String source, boolean live) {
        var out = new StringBuilder();
        var i = 0;
        while (i < source.length()) {
            var c = source.charAt(i);
            if (c == '"' || c == '\'') {
                // String literal: copied whole — a `}` or a dotted word inside quotes is
                // content, not a path.
                var end = literalEnd(source, i);
                out.append(source, i, end);
                i = end;
                continue;
            }
            // A line comment is copied up to but not including the newline, which the default
            // branch then copies.
            if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '/') {
                var end = source.indexOf('\n', i);
                end = end < 0 ? source.length() : end;
                out.append(source, i, end);
                i = end;
                continue;
            }
            if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '*') {
                var end = source.indexOf("*/", i + 2);
                // An unterminated block comment runs to the end of the source.
                end = end < 0 ? source.length() : end + 2;
                out.append(source, i, end);
                i = end;
                continue;
            }
            // A brace only opens a reference when a closing brace follows it; otherwise it is
            // copied as a plain character. Live example: "{temp} * 2" becomes "{values.temp.value}
            // * 2".
            if (c == '{' && source.indexOf('}', i) > 0) {
                // The content between braces is a path and gets rewritten.
                var close = source.indexOf('}', i);
                // The first closing brace ends the reference, and the path is stripped of
                // surrounding whitespace.
                out.append('{')
                        .append(reference(source.substring(i + 1, close).strip(), live))
                        .append('}');
                i = close + 1;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Returns the index just past the closing quote, or the source length when the literal is
     * unterminated.
     */
    private static int literalEnd(String source, int start) {
        var quote = source.charAt(start);
        var i = start + 1;
        while (i < source.length()) {
            var c = source.charAt(i);
            // A backslash skips the next character so an escaped quote does not end the literal.
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == quote) {
                return i + 1;
            }
            i++;
        }
        return source.length();
    }

    /**
     * A braced reference's meaning in the linear contract, moved to the graph's:
     * {@code fields} and {@code instance} paths pass through, other dotted paths get a
     * {@code values.} prefix, and a bare member also gets a {@code .value} suffix when live.
     */
    private static String reference(String path, boolean live) {
        if (path.startsWith("fields.") || path.equals("fields")) {
            return path;
        }
        if (path.startsWith("instance.") || path.equals("instance")) {
            return path;
        }
        // Examples: fields.x stays fields.x; pump.speed becomes values.pump.speed; bare speed
        // becomes values.speed.value when live and values.speed otherwise.
        var dot = path.indexOf('.');
        if (dot >= 0) {
            return "values." + path;
        }
        return live ? "values." + path + ".value" : "values." + path;
    }
}
