/*
 * Builds and runs the pipeline stages that read data. Each reader parses its configuration in its
 * constructor through Cfg, ending with cfg.done(). At run time, accept reads from the reader's
 * source and passes the result to the shared deliver or deliverAll, which emit on the "out" port.
 * read parses the shared live/history block used by the model and tag readers, and failure formats
 * SDK failures. Failures from the services are rethrown as StageFailure, so a failing read fails
 * the stage.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The read stages: one {@link Read} base that owns the {@code target} / {@code each} deliver
 * semantics every reader shares, the read and error mapping helpers, then the model, tag, SQL and
 * HTTP readers. A failing read fails the stage.
 */
final class ReadStages {
    private ReadStages() {
    }

    /**
     * What every reading stage has in common: where the result lands, and whether a list of
     * results is emitted as one event or one event per item.
     */
    abstract static class Read extends Stage {
        /**
         * Null when no target is configured; the result then replaces the event instead of being
         * set inside it.
         */
        final String target;
        final boolean each;

        /**
         * eachDefault chooses the default of the "emit" option: the model reader defaults to EACH,
         * the tag, SQL and HTTP readers to ARRAY.
         */
        Read(Graph.StageNode node, Cfg cfg, boolean eachDefault) {
            super(node.id(), node.kind());
            target = cfg.path("target", false);
            each = cfg.choice("emit", eachDefault ? "EACH" : "ARRAY", "EACH", "ARRAY")
                    .equals("EACH");
        }

        /** Emits the result itself, or a copy of the event with the result set at {@code target}. */
        void deliver(Object event, Object result, Out out) {
            // With a target, the result is set on Paths.copy of the event rather than on the
            // incoming event itself.
            out.emit("out", target == null ? result
                    : Paths.set(Paths.copy(event), target, result));
        }

        /** Emits the results as one list unless {@code each}, otherwise one event per item. */
        void deliverAll(Object event, List<?> results, Out out) {
            if (!each) {
                // The results are wrapped in a new list, so the emitted list is a separate list
                // from the caller's.
                deliver(event, new ArrayList<>(results), out);
                return;
            }
            // In EACH mode an empty result emits nothing at all, while ARRAY mode emits one event
            // holding an empty list.
            for (Object item : results) {
                deliver(event, item, out);
            }
        }
    }

    /**
     * Parses a read block. kind defaults to LIVE. windowMs defaults to one hour and is bounded
     * between one second and 31 days. Up to 12 aggregates may be named, defaulting to avg, min,
     * max and count. Repeated names are kept once, in first order, and an unknown name fails the
     * configuration. A LIVE read still validates windowMs and aggregates, but it is built with
     * window 0 and no aggregates.
     */
    static PipelineDef.Read read(Cfg cfg) {
        String kind = cfg.choice("kind", "LIVE", "LIVE", "HISTORY");
        long window = cfg.integer("windowMs", 3_600_000, 1_000, 31L * 24 * 3_600_000);
        List<String> names = cfg.strings("aggregates", 12, 32);
        if (names.isEmpty()) {
            names = List.of("avg", "min", "max", "count");
        }
        List<PipelineDef.Aggregate> aggregates = new ArrayList<>();
        for (String n : names) {
            PipelineDef.Aggregate found = aggregate(n);
            if (found == null) {
                throw cfg.bad("aggregates", "has unsupported aggregate '" + n + "'");
            }
            if (!aggregates.contains(found)) {
                aggregates.add(found);
            }
        }
        String basis = cfg.choice("timeBasis", "SOURCE_TIME", "SOURCE_TIME", "RECEIVE_TIME");
        cfg.done();
        // The choice above admits only two names, and valueOf takes the one given as an enum
        // constant name.
        var timeBasis = HistoryProvider.TimeBasis.valueOf(basis);
        return kind.equals("LIVE")
                ? new PipelineDef.Read(PipelineDef.ReadKind.LIVE, 0, List.of(), timeBasis)
                : new PipelineDef.Read(PipelineDef.ReadKind.HISTORY, window, List.copyOf(aggregates),
                timeBasis);
    }

    /**
     * Matches either the aggregate's key or its constant name, with exact case; null when neither
     * matches.
     */
    private static PipelineDef.Aggregate aggregate(String text) {
        for (PipelineDef.Aggregate candidate : PipelineDef.Aggregate.values()) {
            if (candidate.key.equals(text) || candidate.name().equals(text)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A Failure becomes "CODE: message"; any other exception gives its message, or its toString
     * when the message is null.
     */
    static String failure(RuntimeException e) {
        return e instanceof Failure f ? f.code() + ": " + f.getMessage()
                : e.getMessage() == null ? e.toString() : e.getMessage();
    }

    static final class ReadModel extends Read {
        final PipelineDef.Source source;

        ReadModel(Graph.StageNode node, Cfg cfg) {
            super(node, cfg, true);
            UUID provider = cfg.uuid("providerId");
            UUID type = cfg.uuid("typeId");
            // typeId is required, while providerId may be left null.
            if (type == null) throw cfg.bad("typeId", "is required");
            boolean subtypes = cfg.bool("includeSubtypes", false);
            String prefix = cfg.string("pathPrefix", null, 1024);
            List<String> members = cfg.strings("members", 256, 256);
            PipelineDef.Read read = ReadStages.read(cfg.object("read"));
            boolean lineage = cfg.bool("lineage", false);
            // maxAgeSeconds is bounded between 0 and one year of seconds; staleMembers OMIT sets
            // the omit flag, MARK (the default) clears it.
            int maxAge = (int) cfg.integer("maxAgeSeconds", 0, 0, 365L * 24 * 3_600);
            boolean omit = cfg.choice("staleMembers", "MARK", "MARK", "OMIT").equals("OMIT");
            cfg.done();
            source = new PipelineDef.Source(provider, type, subtypes, prefix, members, read,
                    lineage, maxAge, omit);
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            ModelSource.Collected collected;
            try {
                // Each incoming event triggers a full collection for the pipeline, keyed by the
                // run's pipeline, invocation and time.
                collected = new ModelSource(run.services()).collect(
                        (String) run.meta().get("pipeline"), source, run.pipelineId,
                        run.invocationId, run.time);
            } catch (Failure failure) {
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
            // Collection diagnostics are recorded against this stage's id before any event is
            // emitted.
            for (String d : collected.diagnostics()) run.diagnostic(id, d);
            List<Object> events = new ArrayList<>();
            for (Record r : collected.records()) events.add(r.event());
            deliverAll(event, events, out);
        }
    }

    static final class ReadTags extends Read {
        final String provider;
        final List<String> paths;
        final PipelineDef.Read read;

        ReadTags(Graph.StageNode node, Cfg cfg) {
            super(node, cfg, false);
            provider = cfg.string("providerId", null, 256);
            // Paths are normalized once at configuration time; at least one is required.
            paths = cfg.strings("paths", 256, 1024).stream().map(Tags::normalize).toList();
            if (paths.isEmpty()) throw cfg.bad("paths", "must name at least one tag");
            read = ReadStages.read(cfg.object("read"));
            cfg.done();
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            try {
                UUID providerId = Tags.provider(run.services(), provider);
                // A history read covers the window ending at run.time: with the default window it
                // spans from run.time minus 3,600,000 ms up to run.time.
                Map<String, Object> values = read.kind() == PipelineDef.ReadKind.LIVE
                        ? Tags.readLive(run.services(), providerId, paths, run.heldTo())
                        : Tags.readHistory(run.services(), providerId, paths, read,
                        run.time.minusMillis(read.windowMs()), run.time, run.heldTo());
                // The whole path-to-value map is delivered as one value through deliver, so the
                // emit option has no effect on this reader.
                deliver(event, values, out);
            } catch (Failure failure) {
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
        }
    }

    static final class ReadSql extends Read {
        final String query;
        final Map<String, Expr> params = new LinkedHashMap<>();

        ReadSql(Graph.StageNode node, Cfg cfg) {
            super(node, cfg, false);
            query = cfg.required("queryId", 256);
            Map<String, String> raw = cfg.stringMap("params", 64, 4096);
            for (var e : raw.entrySet()) {
                try {
                    // Parameter expressions are compiled at configuration time, so a bad
                    // expression fails as a configuration error on "params.<name>".
                    params.put(e.getKey(), Expr.compile(e.getValue()));
                } catch (IllegalArgumentException invalid) {
                    throw new Cfg.Invalid("params." + e.getKey(), invalid.getMessage());
                }
            }
            cfg.done();
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            // Whether the SQL module is running is checked on every event, not at configuration.
            var sql = run.services().sql().orElseThrow(() ->
                    new StageFailure("the SQL module is not running"));
            Map<String, Object> values = new LinkedHashMap<>();
            for (var e : params.entrySet()) {
                // Each parameter is evaluated against the current event, the run's metadata and
                // the run's current time.
                values.put(e.getKey(), e.getValue().evaluate(event, run.meta(), run.now()));
            }
            SqlService.QueryResult result;
            try {
                result = sql.run(run.services().invocation(), queryId(run, sql), values);
            } catch (Failure failure) {
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
            switch (result.kind()) {
                case "SCALAR" -> deliver(event, Paths.copy(result.scalar()), out);
                // An update delivers its affected count as an object.
                case "UPDATE" -> {
                    Map<String, Object> affected = new LinkedHashMap<>();
                    affected.put("affected", Paths.copy(result.affected()));
                    deliver(event, affected, out);
                }
                // Rows become objects keyed by column name.
                default -> deliverAll(event, rows(result), out);
            }
        }

        /**
         * A UUID string is used as the query id. Any other text is looked up by name on every
         * event, and the stage fails when no query has that name.
         */
        private UUID queryId(Run run, SqlService sql) {
            try {
                return UUID.fromString(query);
            } catch (IllegalArgumentException name) {
                // Not an id: look the query up by name, with no scope.
                return sql.resolve(run.services().invocation(), null, query).orElseThrow(() ->
                        new StageFailure("no named query '" + query + "'"));
            }
        }

        private static List<Object> rows(SqlService.QueryResult result) {
            List<Object> rows = new ArrayList<>();
            for (List<Object> row : result.rows()) {
                Map<String, Object> object = new LinkedHashMap<>();
                // Cells pair with columns by index, up to the shorter of the two: three columns
                // and a two-cell row give two keys. A repeated column name keeps the later cell.
                for (int i = 0; i < result.columns().size() && i < row.size(); i++) {
                    object.put(result.columns().get(i).name(), Paths.copy(row.get(i)));
                }
                rows.add(object);
            }
            return rows;
        }
    }

    static final class ReadHttp extends Read {
        final Template url;
        final String method;
        final Map<String, String> headers;
        final UUID bearer;
        final long timeoutMs;
        final Expr body;

        ReadHttp(Graph.StageNode node, Cfg cfg) {
            super(node, cfg, false);
            url = cfg.template("url", true);
            String text = url.source();
            if (!text.startsWith("http://") && !text.startsWith("https://")
                    && !text.startsWith("{")) {
                throw cfg.bad("url", "must be an http(s) URL");
            }
            method = cfg.choice("method", "GET", "GET", "POST");
            headers = WriteStages.headers(cfg);
            bearer = cfg.uuid("bearerSecretId");
            // The timeout defaults to 10 seconds and is bounded between 500 ms and 300 seconds.
            timeoutMs = cfg.integer("timeoutMs", 10_000, 500, 300_000);
            body = cfg.has("body") ? cfg.expression("body") : null;
            // A body is accepted only with method POST.
            if (body != null && method.equals("GET")) throw cfg.bad("body", "needs method POST");
            cfg.done();
        }

        @Override
        Set<UUID> secrets() {
            // Reports the bearer secret's id, when one is configured.
            return bearer == null ? Set.of() : Set.of(bearer);
        }

        private String payload(Run run, Object event) {
            // Without a body expression the whole event is posted as JSON. A string result is sent
            // as is, and any other value is rendered to JSON.
            if (body == null) return Json.render(event);
            Object value = body.evaluate(event, run.meta(), run.now());
            return value instanceof String s ? s : Json.render(value);
        }

        @Override
        void accept(Run run, String from, Object event, Out out) {
            String target = url.renderUrl(event, run.meta());
            HttpRequest.Builder request;
            try {
                request = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofMillis(timeoutMs));
            } catch (IllegalArgumentException e) {
                throw new StageFailure("invalid URL " + target);
            }
            request.header("Accept", "application/json");
            if (method.equals("POST")) {
                request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                        .ofString(payload(run, event)));
            } else {
                request.GET();
            }
            // Configured headers are added after Accept and Content-Type.
            headers.forEach(request::header);
            if (bearer != null) {
                String token = run.services().secret(bearer);
                // When the secret yields no token, the request is still sent, without an
                // Authorization header.
                if (token != null) request.header("Authorization", "Bearer " + token);
            }
            deliver(event, send(run, request.build()), out);
        }

        private Object send(Run run, HttpRequest request) {
            HttpResponse<String> response;
            try {
                response = run.env.http().send(request, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                throw new StageFailure("HTTP request failed: " + e.getMessage(), e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers further up still see the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new StageFailure("HTTP request interrupted");
            }
            int status = response.statusCode();
            if (status < 200 || status >= 300) {
                // Any status outside 200–299 fails the stage; the message names only the host, not
                // the full URL.
                throw new StageFailure("HTTP " + status + " from " + request.uri().getHost());
            }
            String body = response.body() == null ? "" : response.body();
            String type = response.headers().firstValue("Content-Type").orElse("")
                    .toLowerCase(Locale.ROOT);
            // A blank body delivers null.
            if (body.isBlank()) return null;
            try {
                return Json.parse(body);
            } catch (IllegalArgumentException notJson) {
                if (type.contains("json")) throw new StageFailure("response is not valid JSON");
                return body;
            }
        }
    }
}
