/*
 * Builds the reports module's routes and turns each request into a call on the module's engine,
 * registry or run store. Every route is made by raw, and json is a wrapper over raw that turns the
 * handler's map or list into JSON. Handlers read the request body through body(), take each field
 * from the Json.Obj and call done() before doing any work. Routes that read a single run go
 * through find(), which enforces the caller's visibility, while the run listing filters page by
 * page. The only state shared between handlers is the module reference.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.reports.ReportRendererType;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The reports module's operator surface: its routes over the gateway's generic route
 * dispatch.
 *
 * <p>Every route is permission-gated; runs are additionally checked against the engine's
 * {@link TagAccess}, so an operator who merely knows the id of a run is refused.
 */
final class Routes {

    /**
     * Written as the owner into every route descriptor that raw builds.
     */
    static final String MODULE = "com.rennerio.scadaops.reports";

    /**
     * READ gates listing, reading and validation; RUN gates every route that executes sources,
     * renders, stores or retries.
     */
    static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/reports.read");
    static final NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/reports.run");

    private final ReportsModule module;

    Routes(ReportsModule module) {
        this.module = module;
    }

    /**
     * Builds a new list on every call. Paths with {id} are parsed by id(), so a malformed id fails
     * as NOT_FOUND before the handler does any work.
     */
    List<RouteContribution> all() {
        List<RouteContribution> out = new ArrayList<>();
        out.add(json(RouteContribution.Method.GET, "reports", READ, "Every report with its status",
                r -> module.statuses(r.actorId())));
        out.add(json(RouteContribution.Method.GET, "formats", READ,
                "The output formats, built-in and registered by modules (Phase 6au)",
                r -> formats()));
        out.add(json(RouteContribution.Method.GET, "source-kinds", READ,
                "The data-source kinds, built-in and registered by modules (Phase 6au)",
                r -> sourceKinds()));
        out.add(json(RouteContribution.Method.POST, "reports/validate", READ,
                "Validates a report body: {body} -> {valid, problems}", this::validate));
        out.add(json(RouteContribution.Method.POST, "reports/sources/preview", RUN,
                "Rows of one source of a body: {body, source, parameters} -> {columns, rows}",
                this::sourcePreview));
        out.add(raw(RouteContribution.Method.POST, "reports/preview", RUN,
                "Renders a body without storing: {body, parameters, format} -> the document "
                        + "(X-Report-Problems lists problems)",
                this::preview));
        out.add(json(RouteContribution.Method.POST, "reports/{id}/run", RUN,
                "Runs and stores: {parameters, format, deliver} -> the run", this::run));
        out.add(json(RouteContribution.Method.GET, "reports/{id}/runs", READ,
                "Runs of a report, newest first (?limit)", r -> runs(id(r), r)));
        out.add(json(RouteContribution.Method.GET, "runs", READ, "Runs of every report, newest first (?limit)",
                r -> runs(null, r)));
        // Goes through find(), so a run the caller may not see is refused even when its id is
        // known.
        out.add(json(RouteContribution.Method.GET, "runs/{id}", READ, "One run with its sources, problems and deliveries",
                r -> runJson(find(r), true)));
        out.add(raw(RouteContribution.Method.GET, "runs/{id}/artifact", READ, "The run's immutable artifact",
                this::artifact));
        out.add(json(RouteContribution.Method.POST, "runs/{id}/deliveries/{index}/retry", RUN,
                "Retries a delivery with the same artifact", this::retry));
        return out;
    }

    /** Every registered format, built-in or contributed by a module. */
    private Object formats() {
        List<Object> out = new ArrayList<>();
        // Each listing asks the registry with its own five-second invocation from the module.
        for (var d : module.registry().formats(module.invocation(Duration.ofSeconds(5)))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("format", d.format());
            m.put("label", d.label());
            m.put("contentType", d.contentType());
            m.put("extension", d.extension());
            // The builtIn flag comes from membership in ReportDef.BUILT_IN_FORMATS, not from the
            // registry entry.
            m.put("builtIn", ReportDef.BUILT_IN_FORMATS.contains(d.format()));
            out.add(m);
        }
        return out;
    }

    private Object sourceKinds() {
        List<Object> out = new ArrayList<>();
        for (var d : module.registry().sourceKinds(module.invocation(Duration.ofSeconds(5)))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", d.kind());
            m.put("label", d.label());
            m.put("description", d.description());
            // parsed: embedding the raw string would double-encode it into a quoted string
            m.put("settingsSchema", Json.parse(d.settingsSchema()));
            // As with formats, builtIn is decided locally, here by Sources.isBuiltIn.
            m.put("builtIn", Sources.isBuiltIn(d.kind()));
            out.add(m);
        }
        return out;
    }

    /**
     * Catches any Failure from parsing or from engine validation and turns it into one entry in
     * problems instead of failing the request. Other exceptions still reach the wrapper in raw.
     */
    private Object validate(RouteContribution.Request request) {
        Json.Obj o = body(request);
        Object body = o.raw("body");
        java.util.UUID id = o.uuid("reportId");
        o.done();
        List<String> problems = new ArrayList<>();
        try {
            // The body is taken raw and rendered back to text so that parseStrict receives a JSON
            // document string.
            ReportDef def = ReportDef.parseStrict(Json.render(body));
            problems.addAll(module.engine().validate(id, def));
        } catch (Failure failure) {
            problems.add(failure.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("valid", problems.isEmpty());
        out.put("problems", problems);
        return out;
    }

    /** Executes one source of a body and returns its columns and rows. */
    private Object sourcePreview(RouteContribution.Request request) {
        Json.Obj o = body(request);
        // Unlike in validate, a parse Failure here is not caught, so a bad body fails the whole
        // request.
        ReportDef def = ReportDef.parseStrict(Json.render(o.raw("body")));
        String source = o.required("source", 64);
        Object parameters = o.raw("parameters");
        o.done();
        ReportEngine engine = module.engine();
        // When parameters are absent, the text "{}" is used. Rows are read with the caller's own
        // TagAccess.
        Table t = engine.previewSource(def, source,
                parameters == null ? "{}" : Json.render(parameters), engine.access(request.actorId()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("columns", t.columns());
        out.put("rows", t.rows());
        return out;
    }

    /** A preview of the body being edited: the document is returned, never stored. The
     *  problem list rides a header. */
    private RouteContribution.Response preview(RouteContribution.Request request) {
        Json.Obj o = body(request);
        ReportDef def = ReportDef.parseStrict(Json.render(o.raw("body")));
        Object parameters = o.raw("parameters");
        // The default format is HTML here but PDF for a stored run.
        String format = o.string("format", "HTML", 128);
        java.util.UUID id = o.uuid("reportId");
        o.done();
        ReportEngine engine = module.engine();
        // Parameters are resolved against the definition before rendering, with the same "{}"
        // fallback as a source preview.
        Map<String, Object> params = engine.parameters(def,
                parameters == null ? "{}" : Json.render(parameters));
        ReportEngine.Rendered rendered = engine.render(id, def, params, format,
                module.now(), engine.access(request.actorId()));
        Map<String, String> headers = new LinkedHashMap<>();
        // The problem list is Base64 of its UTF-8 JSON, so any text, including non-ASCII or
        // newlines, fits into an ASCII header value.
        headers.put("X-Report-Problems", Base64.getEncoder()
                .encodeToString(Json.render(rendered.problems()).getBytes(StandardCharsets.UTF_8)));
        // the source extents ride along in a header as well
        headers.put("X-Report-Sources", Base64.getEncoder().encodeToString(
                Json.render(ReportEngine.sourcesJson(rendered.sources()))
                        .getBytes(StandardCharsets.UTF_8)));
        // The document is never stored, so no cache may keep it either.
        headers.put("Cache-Control", "no-store");
        return new RouteContribution.Response(200, rendered.contentType(), rendered.bytes(), headers);
    }

    /** Runs and stores one report: the operator surface over {@link ReportEngine#run}. */
    private Object run(RouteContribution.Request request) {
        Json.Obj o = body(request);
        Object parameters = o.raw("parameters");
        String format = o.string("format", "PDF", 128);
        // Delivery defaults to true, so a manual run delivers unless the body sets deliver to
        // false.
        boolean deliver = o.bool("deliver", true);
        o.done();
        // The report id comes from the path, and the trigger is recorded as "MANUAL".
        RunStore.Run run = module.engine().run(id(request),
                parameters == null ? "{}" : Json.render(parameters),
                format, request.actorId(), "MANUAL", deliver);
        return runJson(run, true);
    }

    /** @param reportId null for "every report the caller may see" (newest first) */
    private Object runs(java.util.UUID reportId, RouteContribution.Request request) {
        String limit = request.param("limit");
        // An absent limit gives 50, while "900" is capped to 500. A non-numeric value throws
        // NumberFormatException, which raw reports as INVALID_CONFIGURATION. A negative value
        // stays negative, and the loop then returns an empty list.
        int wanted = limit == null ? 50 : Math.min(500, Integer.parseInt(limit));
        TagAccess viewer = module.engine().access(request.actorId());
        List<Object> out = new ArrayList<>();
        // filter by permission as we page, up to a bound on the rows scanned
        final int batch = Math.max(wanted, 200);
        // The offset bound caps the scan. With a batch of 200, pages start at offsets 0 through
        // 4800 (25 pages). With 500, there are ten pages. The result may therefore hold fewer than
        // wanted even when more visible runs exist further back.
        for (int offset = 0; out.size() < wanted && offset < MAX_SCANNED; offset += batch) {
            java.util.List<RunStore.Run> page = module.engine().store().runs(reportId, batch, offset);
            for (RunStore.Run run : page) {
                // Stops partway through a page once enough visible runs have been collected.
                if (out.size() >= wanted) break;
                if (viewer.mayView(run, VIEW_TIMEOUT)) out.add(runJson(run, false));
            }
            // A short page means the store has no more rows, so no further page is requested.
            if (page.size() < batch) break;
        }
        return out;
    }

    /** The time allowed for one visibility check. */
    static final java.time.Duration VIEW_TIMEOUT = java.time.Duration.ofSeconds(10);
    /**
     * The highest starting offset the listing will page to, in rows.
     */
    static final int MAX_SCANNED = 5_000;

    /** Looks a run up and enforces visibility as {@code PERMISSION_DENIED} — an operator
     *  may know a run's id and still must not read it. */
    private RunStore.Run find(RouteContribution.Request request) {
        // A malformed path id and an unknown run both end as NOT_FOUND.
        RunStore.Run run = module.engine().store().find(id(request));
        if (run == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No run " + request.pathParams().get("id"));
        }
        // refusal yields null when the run may be viewed. Otherwise its text becomes the
        // PERMISSION_DENIED message.
        String refused = module.engine().access(request.actorId()).refusal(run, VIEW_TIMEOUT);
        if (refused != null) throw new Failure(Failure.Code.PERMISSION_DENIED, refused);
        return run;
    }

    private RouteContribution.Response artifact(RouteContribution.Request request) {
        RunStore.Run run = find(request);
        // A run can exist without stored bytes, for example one that failed. That case is reported
        // as NOT_FOUND.
        byte[] bytes = module.engine().store().artifact(run);
        if (bytes == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "The run produced no artifact");
        }
        ReportRegistry registry = module.registry();
        Map<String, String> headers = new LinkedHashMap<>();
        // Each run of characters outside letters, digits, underscore, dot and hyphen becomes one
        // underscore. "Daily Ops/Report" becomes "Daily_Ops_Report". The first eight characters of
        // the run's UUID and the registry's extension for the format are then appended.
        String name = run.reportName().replaceAll("[^A-Za-z0-9_.-]+", "_")
                + "-" + run.id().toString().substring(0, 8) + "."
                + registry.extension(run.format());
        // Only the exact value "true" makes the response an attachment; anything else, or no
        // value, is inline.
        headers.put("Content-Disposition", ("true".equals(request.param("download")) ? "attachment" : "inline")
                + "; filename=\"" + name + "\"");
        // Carries the hash stored with the run, so a client can check the bytes it received.
        headers.put("X-Artifact-SHA256", run.artifactSha256());
        // The route describes the artifact as immutable, so a private cache may keep it for an
        // hour.
        headers.put("Cache-Control", "private, max-age=3600");
        return new RouteContribution.Response(200, registry.contentType(run.format()),
                bytes, headers);
    }

    private Object retry(RouteContribution.Request request) {
        // The run is looked up and checked before the index is parsed, so a hidden run is refused
        // whatever index is given.
        RunStore.Run run = find(request); // viewer-limited like every other read
        int index;
        try {
            // A missing index makes parseInt(null) throw NumberFormatException, which ends as
            // NOT_FOUND like any non-number.
            index = Integer.parseInt(request.pathParams().get("index"));
        } catch (NumberFormatException bad) {
            throw new Failure(Failure.Code.NOT_FOUND, "Not a delivery index");
        }
        module.engine().retryDelivery(run.id(), index);
        // The run record is the one read before the retry, but runJson reads deliveries fresh from
        // the store, so the reply shows their state after retryDelivery.
        return runJson(run, true);
    }

    /** The wire form of a run; with details it also carries parameters, sources and
     *  problems. */
    Map<String, Object> runJson(RunStore.Run run, boolean details) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("runId", run.id().toString());
        m.put("reportId", run.reportId().toString());
        m.put("reportName", run.reportName());
        m.put("revision", run.revision());
        m.put("startedBy", run.startedBy().toString());
        m.put("trigger", run.trigger());
        m.put("startedAt", run.startedAt().toString());
        m.put("finishedAt", run.finishedAt() == null ? null : run.finishedAt().toString());
        m.put("format", run.format());
        m.put("succeeded", run.succeeded());
        m.put("error", run.error());
        m.put("artifactSha256", run.artifactSha256());
        m.put("artifactBytes", BigDecimal.valueOf(run.artifactBytes()));
        m.put("pages", BigDecimal.valueOf(run.pages()));
        // Parses the stored problems text and counts it only if it is a list. For example,
        // ["a","b"] gives 2, and anything that is not a list gives 0.
        m.put("problemCount", Json.parse(run.problems()) instanceof List<?> list
                ? BigDecimal.valueOf(list.size()) : BigDecimal.ZERO);
        if (details) {
            // These stored JSON texts are parsed so they embed as structures, not as quoted
            // strings.
            m.put("parameters", Json.parse(run.parameters()));
            m.put("sources", Json.parse(run.sources()));
            m.put("problems", Json.parse(run.problems()));
        }
        List<Object> deliveries = new ArrayList<>();
        // Deliveries are read per run in both forms, so a listing of N runs makes N delivery
        // lookups.
        for (RunStore.Delivery d : module.engine().store().deliveriesOf(run.id())) {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("index", BigDecimal.valueOf(d.index()));
            dm.put("kind", d.kind());
            dm.put("target", d.target());
            dm.put("attempts", BigDecimal.valueOf(d.attempts()));
            dm.put("state", d.state());
            dm.put("error", d.error());
            dm.put("lastAt", d.lastAt() == null ? null : d.lastAt().toString());
            dm.put("nextAt", d.nextAt() == null ? null : d.nextAt().toString());
            deliveries.add(dm);
        }
        m.put("deliveries", deliveries);
        return m;
    }

    // ---- plumbing -----------------------------------------------------------------------

    private static java.util.UUID id(RouteContribution.Request request) {
        try {
            // A missing id makes fromString throw NullPointerException and a bad one
            // IllegalArgumentException. Both are reported as NOT_FOUND.
            return java.util.UUID.fromString(request.pathParams().get("id"));
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw new Failure(Failure.Code.NOT_FOUND, "Not a valid id");
        }
    }

    private static Json.Obj body(RouteContribution.Request request) {
        String text = request.text();
        try {
            // A blank body is treated as an empty object, so routes whose fields all have defaults
            // accept an empty request.
            return Json.Obj.parse("body", text.isBlank() ? "{}" : text);
        } catch (IllegalArgumentException failure) {
            // Syntax errors in the body are reported as INVALID_CONFIGURATION with the parser's
            // message.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    private static RouteContribution json(RouteContribution.Method method, String path,
                                          NamespacedId permission, String description,
                                          Function<RouteContribution.Request, Object> handler) {
        // The handler's map or list is rendered to JSON and returned as an ok response.
        return raw(method, path, permission, description,
                r -> RouteContribution.Response.ok(Json.render(handler.apply(r))));
    }

    private static RouteContribution raw(
            RouteContribution.Method method, String path, NamespacedId permission,
            String description,
            Function<RouteContribution.Request, RouteContribution.Response> handler) {
        // Every route gets the same descriptor values: 4 * 1024 * 1024, which is 4,194,304, and
        // sixty seconds.
        RouteContribution.Descriptor descriptor = new RouteContribution.Descriptor(
                MODULE, method, path, permission, description, "", "", 4 * 1024 * 1024,
                java.time.Duration.ofSeconds(60));
        return new RouteContribution() {
            @Override public Descriptor descriptor() {
                return descriptor;
            }

            @Override public Response handle(Request request) {
                try {
                    return handler.apply(request);
                } catch (IllegalArgumentException | ClassCastException | NullPointerException failure) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            String.valueOf(failure.getMessage()));
                }
            }
        };
    }
}
