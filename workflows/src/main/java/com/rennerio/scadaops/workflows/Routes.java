/*
 * Builds the module's HTTP route table and the handlers behind it. all() wraps each handler with
 * route(), which fixes the route's descriptor and renders the handler's return value as a JSON
 * response. Handlers read the request body through body(), path ids through id() and query
 * parameters directly, then call the engine, validator, registry or store info on the module.
 * act() runs operator actions as the requesting actor, and reconcile() also answers with a fresh
 * inspect() snapshot. Validation merges the validator's problems with tag warnings from
 * missingTags() and tagProblem().
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.workflows.StepType;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The module's HTTP routes. Each route names the permission it requires;
 * argument errors in a handler are reported as an invalid configuration.
 */
final class Routes {

    /**
     * Owner id written into every route descriptor built by route().
     */
    static final String MODULE = "com.rennerio.scadaops.workflows";
    /**
     * The three permissions are the service's own constants, so a route and the matching service
     * operation check the same id.
     */
    static final NamespacedId READ = WorkflowService.READ;
    static final NamespacedId RUN = WorkflowService.RUN;
    static final NamespacedId OPERATE = WorkflowService.OPERATE;

    /**
     * Handlers call module.engine() and the other lookups at request time, not when the route
     * table is built.
     */
    private final WorkflowsModule module;

    Routes(WorkflowsModule module) {
        this.module = module;
    }

    /**
     * Builds a new list on each call, in the order the routes are added here; paths such as
     * "instances/{id}/signal" name their path parameters in braces.
     */
    List<RouteContribution> all() {
        List<RouteContribution> out = new ArrayList<>();
        out.add(route(RouteContribution.Method.GET, "kinds", READ, "The registered step kinds",
                r -> kinds()));
        out.add(route(RouteContribution.Method.GET, "store", READ, "The instance store: kind (DATABASE or FILE), location, epoch, failover",
                r -> module.storeInfo()));
        out.add(route(RouteContribution.Method.POST, "charts/validate", READ,
                "Validates a chart body: {body} -> {valid, diagnostics}",
                this::validate));
        out.add(route(RouteContribution.Method.GET, "charts", READ, "Every chart with its runtime status",
                r -> module.chartStatuses(r.actorId())));
        out.add(route(RouteContribution.Method.POST, "charts/{id}/start", RUN,
                "Starts an instance: {variables} -> {instanceId}",
                this::start));
        out.add(route(RouteContribution.Method.GET, "instances", READ,
                "Instances, newest first (?chartId, ?ended=true, ?limit)",
                this::instances));
        out.add(route(RouteContribution.Method.GET, "instances/{id}", READ, "A consistent snapshot of one instance",
                r -> inspect(r)));
        out.add(route(RouteContribution.Method.GET, "instances/{id}/history", READ, "Transition history (?after, ?limit)",
                this::history));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/signal", RUN,
                "Delivers a signal: {name, payload, signalId?} -> {delivered}",
                this::signal));
        // The method reference module.engine()::pause is created inside the handler lambda, so the
        // engine is fetched anew for each request.
        out.add(route(RouteContribution.Method.POST, "instances/{id}/pause", OPERATE, "Pauses at the next boundary",
                r -> act(r, module.engine()::pause)));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/resume", OPERATE, "Resumes a paused instance",
                r -> act(r, module.engine()::resume)));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/cancel", OPERATE,
                "Cancels at the next boundary, compensating completed effects",
                r -> act(r, module.engine()::cancel)));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/breakpoints", OPERATE,
                "Sets the steps the instance pauses before: {steps}",
                this::breakpoints));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/effects/{effectId}/reconcile", OPERATE,
                "Decides an indeterminate effect or a failed compensation: {outcome: DONE|FAILED|RETRY, note}",
                this::reconcile));
        out.add(route(RouteContribution.Method.POST, "instances/{id}/migrate", OPERATE,
                "Moves the instance to the chart's current revision when safe",
                r -> act(r, module.engine()::migrate)));
        return out;
    }

    /**
     * Makes one map per registered descriptor, in the registry's catalog order. The settings
     * schema is parsed, so it is nested in the response as JSON rather than as a quoted string.
     * "control" is true only for kinds listed in BuiltInSteps.CONTROL.
     */
    private Object kinds() {
        List<Object> out = new ArrayList<>();
        for (StepType.Descriptor d : module.registry().catalog()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", d.kind());
            m.put("label", d.label());
            m.put("description", d.description());
            m.put("settingsSchema", Json.parse(d.settingsSchema()));
            m.put("effect", d.effect().name());
            m.put("compensates", d.compensates());
            m.put("control", BuiltInSteps.CONTROL.contains(d.kind()));
            out.add(m);
        }
        return out;
    }


    // --- Validation ---------------------------------------------------------

    /**
     * Authoring diagnostics without creating a chart: the validator's problems
     * plus warnings for tag paths that cannot be resolved. A parse failure
     * becomes a single error diagnostic. Returns {valid, diagnostics}.
     */
    private Object validate(RouteContribution.Request request) {
        // The chart may arrive as a JSON object or as a string holding JSON. For example, {"body":
        // "{\"steps\": []}"} is parsed to the same map as {"body": {"steps": []}}.
        Json.Obj o = body(request);
        Object body = o.raw("body");
        if (body instanceof String text) {
            body = Json.parse(text);
        }
        UUID chartId = o.uuid("chartId");
        // Every field this route accepts is read before done() is called.
        o.done();
        // A missing body (null), an array or a number fails here with INVALID_CONFIGURATION,
        // before any chart parsing.
        if (!(body instanceof Map)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body must be an object");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> diagnostics = new ArrayList<>();
        try {
            // The body is rendered back to text because ChartDef.parse takes JSON text.
            ChartDef def = ChartDef.parse(Json.render(body));
            // Without a chartId, a freshly generated random UUID is passed, so a chart that has no
            // id yet can still be validated.
            for (Validator.Problem p : module.validator().validate(
                    chartId == null ? UUID.randomUUID() : chartId, def)) {
                diagnostics.add(p.json());
            }
            for (Validator.Problem p : missingTags(def)) {
                diagnostics.add(p.json());
            }
        } catch (Failure failure) {
            diagnostics.add(new Validator.Problem("ERROR", null, null, failure.getMessage()).json());
        }
        // The chart counts as valid when no diagnostic has severity "ERROR". Tag checks only give
        // WARNING entries, so two tag warnings alone still leave valid = true.
        out.put("valid", diagnostics.stream()
                .noneMatch(d -> "ERROR".equals(((Map<?, ?>) d).get("severity"))));
        out.put("diagnostics", diagnostics);
        return out;
    }

    // --- Tag diagnostics ------------------------------------------------------

    /**
     * Tags behind a configured step — read-tags addresses and write-tags
     * targets — and the non-variable names in its transition conditions,
     * checked against the running tag namespace, with the field the
     * authoring view can point at.
     *
     * <p>These are warnings, never errors. Only a lookup miss (NOT_FOUND) or
     * INVALID_CONFIGURATION is reported; any other failure means the tag
     * cannot be checked and yields no diagnostic.
     */
    private List<Validator.Problem> missingTags(ChartDef def) {
        List<Validator.Problem> out = new ArrayList<>();
        for (ChartDef.Step step : def.steps()) {
            // Keyed by path, so a path named twice in one step is checked once, in the order it
            // was first seen.
            Map<String, String> paths = new LinkedHashMap<>();   // path -> field to point at
            try {
                // For read-tags the tag paths are the values of the parsed "reads" map; for
                // write-tags they are the keys of the "writes" map.
                if (step.kind().equals("com.rennerio.scadaops/read-tags")) {
                    for (String path : BuiltInSteps.parseAssign(step.settingsJson(), "reads").values()) {
                        paths.put(path, "settings");
                    }
                }
                if (step.kind().equals("com.rennerio.scadaops/write-tags")) {
                    for (String path
                            : BuiltInSteps.parseAssign(step.settingsJson(), "writes", false).keySet()) {
                        paths.put(path, "settings");
                    }
                }
            } catch (RuntimeException ignored) {
                // settings that cannot be parsed give no tag paths to check
            }
            // The index is kept so the field can point at one transition. For example, a condition
            // on the third transition gives "next[2].when".
            for (int i = 0; i < step.next().size(); i++) {
                String when = step.next().get(i).when();
                if (when == null) {
                    continue;
                }
                // Names a condition refers to that are not declared chart variables are treated as
                // tag paths.
                for (String reference : Conditions.references(when, module.functionTypes())) {
                    if (!def.variables().containsKey(reference)) {
                        // putIfAbsent keeps "settings" for a path the step's settings already
                        // name, and keeps the first transition that mentions a path.
                        paths.putIfAbsent(reference, "next[" + i + "].when");
                    }
                }
            }
            // Checks run per step, so a path used in two steps is looked up twice and can warn on
            // each step.
            for (Map.Entry<String, String> path : paths.entrySet()) {
                String problem = tagProblem(path.getKey());
                if (problem != null) {
                    out.add(new Validator.Problem(
                            "WARNING", step.id(), path.getValue(), problem));
                }
            }
        }
        return out;
    }

    /** Why a tag path could not be resolved, or null when it exists or cannot be checked. */
    private String tagProblem(String path) {
        try {
            // The result is discarded; only whether the lookup throws matters.
            module.engine().tags().describe(path);
            return null;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.NOT_FOUND
                    || failure.code() == Failure.Code.INVALID_CONFIGURATION) {
                return "No tag at " + path
                        + ": write the path as the tag browser shows it, without the provider's name "
                        + "(Line1/Flow), or with it in brackets ([Plant]Line1/Flow)";
            }
            return null;       // any other failure: cannot check
        } catch (RuntimeException unavailable) {
            return null;       // the tag lookup is unavailable: nothing to check against
        }
    }

    // --- Instances ----------------------------------------------------------

    private Object start(RouteContribution.Request request) {
        // An empty request body reaches here as "{}", so a start without variables sends "{}" to
        // the engine.
        Json.Obj o = body(request);
        Object variables = o.raw("variables");
        o.done();
        UUID instance = module.engine().start(id(request),
                variables == null ? "{}" : Json.render(variables), request.actorId(),
                null, null, 0);
        return Map.of("instanceId", instance.toString());
    }

    private Object instances(RouteContribution.Request request) {
        // Query parameters arrive as strings. A chartId that is not a UUID, or a non-numeric
        // limit, throws IllegalArgumentException, and route() turns that into
        // INVALID_CONFIGURATION.
        String chart = request.param("chartId");
        String limit = request.param("limit");
        // Only the exact text "true" selects ended instances; "TRUE" or "1" give false.
        boolean ended = "true".equals(request.param("ended"));
        List<Object> out = new ArrayList<>();
        for (WorkflowService.Summary s : module.engine().instances(
                chart == null ? null : UUID.fromString(chart),
                ended, limit == null ? 100 : Integer.parseInt(limit))) {
            out.add(summary(s));
        }
        return out;
    }

    /**
     * Package-visible and static, so it can build summary maps without a Routes instance.
     * Timestamps and ids become strings, a missing endedAt or parentId stays a JSON null, and the
     * transition count is wrapped as a BigDecimal.
     */
    static Map<String, Object> summary(WorkflowService.Summary s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("instanceId", s.instanceId().toString());
        m.put("chartId", s.chartId().toString());
        m.put("chartName", s.chartName());
        m.put("state", s.state().name());
        m.put("startedAt", s.startedAt().toString());
        m.put("updatedAt", s.updatedAt().toString());
        m.put("endedAt", s.endedAt() == null ? null : s.endedAt().toString());
        m.put("parentId", s.parentId() == null ? null : s.parentId().toString());
        m.put("transitions", BigDecimal.valueOf(s.transitions()));
        m.put("error", s.error());
        return m;
    }

    private Object inspect(RouteContribution.Request request) {
        Engine engine = module.engine();
        // The snapshot is built for a viewer made from the requesting actor.
        return engine.inspect(id(request), engine.viewer(request.actorId(), false));
    }

    private Object history(RouteContribution.Request request) {
        String after = request.param("after");
        String limit = request.param("limit");
        Engine engine = module.engine();
        // Reads from position 0 by default and returns up to 200 entries. A malformed after or
        // limit becomes INVALID_CONFIGURATION through route().
        return engine.history(id(request),
                after == null ? 0 : Long.parseLong(after),
                limit == null ? 200 : Integer.parseInt(limit),
                engine.viewer(request.actorId(), false));
    }

    private Object signal(RouteContribution.Request request) {
        Json.Obj o = body(request);
        // name is required with a limit of 64; signalId is optional with a limit of 128 and is
        // null when absent.
        String name = o.required("name", 64);
        Object payload = o.raw("payload");
        String signalId = o.string("signalId", null, 128);
        o.done();
        // The signal is sent inside engine.as for the requesting actor, and its result is returned
        // in the response.
        boolean delivered = module.engine().as(request.actorId(),
                () -> module.engine().signal(id(request), name,
                        Json.render(payload), signalId));
        return Map.of("delivered", delivered);
    }

    private Object breakpoints(RouteContribution.Request request) {
        Json.Obj o = body(request);
        // Defaults to an empty list, with at most 100 steps and a limit of 64 for each. The same
        // list is echoed back in the response.
        List<String> steps = o.strings("steps", List.of(), 100, 64);
        o.done();
        module.engine().breakpoints(id(request), steps);
        return Map.of("steps", steps);
    }

    private Object reconcile(RouteContribution.Request request) {
        Json.Obj o = body(request);
        // outcome is required with a limit of 16; note defaults to "" with a limit of 512.
        String outcome = o.required("outcome", 16);
        String note = o.string("note", "", 512);
        o.done();
        module.engine().reconcile(id(request),
                UUID.fromString(request.pathParams().get("effectId")),
                outcome, note);
        return inspect(request);
    }

    /** Runs the action as the principal and returns the new snapshot. */
    private Object act(RouteContribution.Request request,
            Consumer<UUID> action) {
        // The action runs inside engine.as for the requesting actor. The lambda returns null only
        // to meet the shape that as() accepts.
        module.engine().as(request.actorId(), () -> {
            action.accept(id(request));
            return null;
        });
        // The snapshot is read after the action, so the response shows the instance's state once
        // the action has been applied.
        return inspect(request);
    }

    // --- Plumbing -----------------------------------------------------------

    private static UUID id(RouteContribution.Request request) {
        try {
            // A missing id gives null, and so a NullPointerException; malformed text gives
            // IllegalArgumentException. Both become NOT_FOUND, so a bad id answers the same as an
            // unknown instance.
            return UUID.fromString(request.pathParams().get("id"));
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw new Failure(Failure.Code.NOT_FOUND, "Not a valid id");
        }
    }

    private static Json.Obj body(RouteContribution.Request request) {
        String text = request.text();
        try {
            // A blank body is parsed as "{}", so bodiless POSTs such as pause or start still get
            // an empty object. JSON errors become INVALID_CONFIGURATION with the parser's message.
            return Json.Obj.parse("body", text.isBlank() ? "{}" : text);
        } catch (IllegalArgumentException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    private static RouteContribution route(RouteContribution.Method method, String path,
            NamespacedId permission, String description,
            Function<RouteContribution.Request, Object> handler) {
        // Built once per route and shared by every request that route handles.
        var descriptor = new RouteContribution.Descriptor(MODULE, method, path, permission, description);
        return new RouteContribution() {
            @Override public RouteContribution.Descriptor descriptor() {
                return descriptor;
            }

            @Override public RouteContribution.Response handle(RouteContribution.Request request) {
                try {
                    // Every handler's return value, whether a map, a list or a snapshot, is
                    // rendered to JSON text for a success response.
                    return RouteContribution.Response.ok(Json.render(handler.apply(request)));
                } catch (IllegalArgumentException | ClassCastException | NullPointerException failure) {
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than failing.
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, String.valueOf(failure.getMessage()));
                }
            }
        };
    }
}
