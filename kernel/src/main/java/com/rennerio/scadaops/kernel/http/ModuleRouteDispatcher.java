/*
 * Serves the routes that modules contribute. register installs a listing route and one catch-all
 * handler per HTTP method, and each handler calls serve. serve opens an authenticated caller, uses
 * a first route lookup only to choose the call's deadline and body cap, binds a session call and
 * builds a Call from the request. handle runs that Call through the Host's guard, the raw dispatch
 * and the Host's screen. raw matches the route again, authorizes the caller, enforces the body
 * limit, runs the module handler and filters the headers it returns. Apart from the 405 and 413
 * answers that raw builds itself, every failure on this path is thrown and ends in server.fail.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.AuditLevel;
import com.rennerio.scadaops.kernel.RouteRegistry;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.Handler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Dispatches the extension surface under {@link #MOUNT} to the routes that modules contribute: one
    handler per HTTP method matches the request against the {@link RouteRegistry}, checks the route's
    permission and body limit, runs the contributed {@link RouteContribution} and maps its
    {@link RouteContribution.Response} onto the wire, minus the response headers the host controls. */
final class ModuleRouteDispatcher {

    /** The decisions this dispatcher leaves to its host. */
    interface Host {

        /**
         * The registry is fetched through this method on every listing and every match; the
         * dispatcher never keeps a copy of it.
         */
        RouteRegistry registry();

        /** Runs the permission gate, throwing when the caller is denied. */
        void authorize(Invocation invocation, NamespacedId permission);

        /** Checks a call before it is dispatched, throwing what it rejects. The default checks nothing. */
        default void guard(Call call, Function<Call, Answer> raw) {
        }

        /** Screens the answer a dispatched route produced. The default passes it through. */
        default Answer screen(Call call, Answer answer) {
            return answer;
        }

        /** Called once a route's handler has answered, with the matched path parameters and the status. */
        default void answered(Call call, RouteContribution.Descriptor route, Map<String, String> path, int status) {
        }
    }

    /** A decoded extension call: the caller invocation, its principal id, the method, the route
     * path after the prefix and the query, headers, content type, declared length and body. */
    record Call(Invocation invocation, UUID actorId, RouteContribution.Method method, String rest,
                Map<String, List<String>> query, Map<String, List<String>> headers, String contentType,
                long contentLength, byte[] body) {
    }

    /** The answer written back for a dispatched call. */
    record Answer(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    /** A route whose handler crashed or answered nothing. */
    static final class RouteFailed extends RuntimeException {

        private static final long serialVersionUID = 1L;

        RouteFailed(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Used only to log route handlers that threw something other than a Failure, just before that
     * exception is wrapped in RouteFailed.
     */
    private static final System.Logger LOG = System.getLogger(ModuleRouteDispatcher.class.getName());

    /** The mount segment every module route hangs under. */
    static final String MOUNT = "/ext";

    /**
     * Names of response headers a module may not set. raw compares these against the lowercased
     * header key, so entries here must stay lowercase. The content type is taken from the
     * response's own field instead.
     */
    private static final Set<String> DROPPED_RESPONSE_HEADERS = Set.of("set-cookie", "content-length",
            "transfer-encoding", "content-type");

    private final Host host;

    ModuleRouteDispatcher(Host host) {
        this.host = host;
    }

    /** The production wiring over the backend's route registry, permission gate and hidden-tag screen. */
    static ModuleRouteDispatcher create(WebBackend backend) {
        // This wiring overrides registry, authorize, screen and answered but keeps the default
        // guard, so nothing is checked before dispatch.
        return new ModuleRouteDispatcher(new Host() {

            @Override
            public RouteRegistry registry() {
                return backend.routes();
            }

            @Override
            public void authorize(Invocation invocation, NamespacedId permission) {
                backend.authorizeHost(invocation, permission);
            }

            @Override
            public Answer screen(Call call, Answer answer) {
                return HiddenTagGuard.screen(backend, call, answer);
            }

            // A chart start through the workflows module's route is recorded as a run, successful when the
            // handler answered with a 2xx status.
            @Override
            public void answered(Call call, RouteContribution.Descriptor route, Map<String, String> path, int status) {
                // The match is on the declared method, the namespace and the unexpanded path
                // template, and it requires an id parameter. Example: a 204 answer gives 204 / 100
                // = 2 and is recorded as a success, while a 409 gives 4 and is recorded as a
                // failure.
                if (route.method() == RouteContribution.Method.POST
                        && "com.rennerio.scadaops.workflows".equals(route.namespace())
                        && "charts/{id}/start".equals(route.path()) && path.containsKey("id")) {
                    backend.recordRun(call.invocation(), AuditLevel.CHART_START,
                            java.util.UUID.fromString(path.get("id")), "chart start", status / 100 == 2);
                }
            }
        });
    }

    /** Registers the extension surface: the route listing plus one route per HTTP method under
        {@link #MOUNT}, each resolving its registered handler by path and method at request time. */
    void register(RoutesConfig r, String v1, HttpServer server) {
        // The listing is wrapped in server.authed, while the per-method handlers below check the
        // session themselves in serve.
        r.get(v1 + MOUNT, server.authed(q -> list()));
        for (RouteContribution.Method method : RouteContribution.Method.values()) {
            // Each handler closes over its own method, so serve knows which verb was routed
            // without reading it from the request.
            Handler handler = ctx -> serve(ctx, method, server);
            switch (method) {
                // In Javalin, the angle-bracket <path> parameter matches the rest of the URL
                // including slashes, so nested module paths all reach this one handler.
                case GET -> r.get(v1 + MOUNT + "/<path>", handler);
                case POST -> r.post(v1 + MOUNT + "/<path>", handler);
                case PUT -> r.put(v1 + MOUNT + "/<path>", handler);
                case PATCH -> r.patch(v1 + MOUNT + "/<path>", handler);
                case DELETE -> r.delete(v1 + MOUNT + "/<path>", handler);
            }
        }
    }

    /** The route listing, in registry order. */
    java.lang.Object list() {
        com.fasterxml.jackson.databind.node.ArrayNode array = com.rennerio.scadaops.kernel.http.WireJson.array();
        // The listing holds one node per mounted route, in the order the registry returns them.
        for (RouteRegistry.Mounted mounted : host.registry().mounted()) {
            RouteContribution.Descriptor d = mounted.route().descriptor();
            com.fasterxml.jackson.databind.node.ObjectNode node = array.addObject();
            node.put("moduleId", mounted.moduleId());
            node.put("method", d.method().name());
            node.put("path", d.mountedPath());
            FeatureWire.put(node, "permission", d.permission() == null ? null : d.permission().value());
            node.put("description", d.description());
            node.put("maxBodyBytes", d.maxBodyBytes());
            // The declared timeout is published in milliseconds; serve uses the same value as the
            // call deadline.
            node.put("timeoutMs", d.timeout().toMillis());
            // The declared schemas travel as JSON where they parse.
            schema(node, "requestSchema", d.requestSchema());
            schema(node, "responseSchema", d.responseSchema());
        }
        return array;
    }

    private static void schema(com.fasterxml.jackson.databind.node.ObjectNode node, String key, String text) {
        // A null or blank schema leaves the key out of the node entirely.
        if (text == null || text.isBlank()) {
            return;
        }
        try {
            node.set(key, com.rennerio.scadaops.kernel.http.WireJson.MAPPER.readTree(text));
        } catch (java.io.IOException invalid) {
            // A schema that is not JSON is published verbatim rather than hidden.
            node.put(key, text);
        }
    }

    /**
     * serve only decodes the request and writes the answer. The routing decisions are made in
     * handle and raw, so they apply to any Call passed to handle.
     */
    private void serve(Context ctx, RouteContribution.Method method, HttpServer server) {
        HttpServer.headers(ctx);

        // Every method except GET counts as mutating. That flag sets the caller mode, decides
        // whether a body is read and decides whether the declared length is kept.
        boolean mutating = method != RouteContribution.Method.GET;
        try (HttpServer.Caller caller = server.caller(ctx, HttpServer.REQUEST_DEADLINE, mutating)) {
            com.rennerio.scadaops.kernel.SessionAuthority.Session session = caller.web().session();
            // Both a session that is no longer open and a closed web session are refused; the
            // Unauthenticated exception is caught below and answered by server.fail.
            if (!session.open() || caller.web().closed()) {
                throw new HttpServer.Unauthenticated();
            }
            String rest = ctx.pathParam("path");
            // This lookup only sizes the deadline and the body cap. raw matches again from the
            // Call, so an unmatched path still gets the default deadline and then its 404 or 405
            // from raw.
            java.util.Optional<RouteRegistry.Match> declared = host.registry().match(method, rest);
            // The call's deadline is the matched route's declared timeout, else the default request deadline.
            java.time.Duration deadline = declared.map(m -> m.mounted().route().descriptor().timeout())
                    .orElse(HttpServer.REQUEST_DEADLINE);
            // Each call gets a fresh random id and an absolute deadline. For example, a route
            // declaring 30 seconds gets the clock's current instant plus 30 seconds.
            try (com.rennerio.scadaops.kernel.SessionAuthority.Call call = session.bind(java.util.UUID.randomUUID(),
                    server.backend().clock().instant().plus(deadline), () -> false)) {
                long length = ctx.req().getContentLengthLong();
                // A declared length over the route's cap skips reading the body; the dispatch then answers 413.
                int cap = declared.map(m -> m.mounted().route().descriptor().maxBodyBytes())
                        .orElse(8388608);
                // getContentLengthLong returns -1 when no length is declared, which passes this
                // test and reads the body; raw then checks the actual byte count. A GET never
                // reads a body.
                byte[] body = mutating && length <= cap ? ctx.bodyAsBytes() : new byte[0];
                // A GET reports a declared length of 0, so only mutating calls can trip the
                // declared-length test in raw.
                Answer answer = handle(new Call(call.invocation(), session.principal(), method, rest,
                        ctx.queryParamMap(), headers(ctx), ctx.contentType(), mutating ? length : 0L, body));
                ctx.status(answer.status());
                ctx.contentType(answer.contentType());
                // These headers come from raw's filtered map, so a module cannot set cookies,
                // length, transfer encoding or content type through them.
                answer.headers().forEach(ctx::header);
                ctx.result(answer.body());
            }
        } catch (Exception ex) {
            // Every failure on the path is written by server.fail rather than by this dispatcher.
            // That includes the NOT_FOUND Failure, permission denials and RouteFailed.
            server.fail(ctx, ex);
        }
    }

    /** Runs one call through the host's guard, the dispatch and the host's screen, in that order. A
        rejection from the guard propagates before the route is dispatched. */
    Answer handle(Call call) {
        // The guard is handed the raw dispatch function, but nothing it returns is used. raw still
        // runs once below unless the guard throws.
        host.guard(call, this::raw);
        // Only returned answers reach screen. The 405 and 413 answers are screened, while anything
        // raw throws bypasses it.
        return host.screen(call, raw(call));
    }

    private Answer raw(Call call) {
        // Matching again from the Call's own method and path keeps handle independent of any match
        // that serve made.
        java.util.Optional<RouteRegistry.Match> found = host.registry().match(call.method(), call.rest());
        if (found.isEmpty()) {
            // A path that is registered under another method gives 405; a path unknown under every
            // method gives a NOT_FOUND Failure.
            if (host.registry().knownPath(call.rest())) {
                return new Answer(405, "application/json",
                        "{\"code\":\"UNSUPPORTED\",\"message\":\"Method not allowed\"}"
                                .getBytes(java.nio.charset.StandardCharsets.UTF_8), Map.of());
            }
            throw new com.rennerio.scadaops.sdk.Failure(com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                    "No such route");
        }
        RouteRegistry.Mounted mounted = found.get().mounted();
        RouteContribution.Descriptor descriptor = mounted.route().descriptor();
        // A route without a permission is gated only by the authenticated session. A denial from
        // authorize propagates as an exception.
        if (descriptor.permission() != null) {
            host.authorize(call.invocation(), descriptor.permission());
        }
        // Both lengths are tested. With a cap of 1024, a declared length of 2048 means serve read
        // no body, yet it still gets 413 here. A length of -1 (none declared) with a 2000-byte
        // body is caught by the second test.
        if (call.contentLength() > descriptor.maxBodyBytes() || call.body().length > descriptor.maxBodyBytes()) {
            return new Answer(413, "application/json", ("{\"code\":\"CAPACITY_EXHAUSTED\",\"message\":\"The body is larger than "
                    + descriptor.maxBodyBytes() + " bytes\"}")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8), Map.of());
        }
        RouteContribution.Request request = new RouteContribution.Request(call.invocation(), call.actorId(),
                call.method(), found.get().params(), call.query(), call.headers(),
                call.contentType(), call.body());
        RouteContribution.Response response;
        // A Failure is rethrown unchanged so its own code reaches server.fail. Any other runtime
        // exception is logged with the route's method and path, then wrapped.
        try {
            response = mounted.route().handle(request);
        } catch (com.rennerio.scadaops.sdk.Failure failure) {
            throw failure;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Module route " + descriptor.method() + " "
                    + descriptor.mountedPath() + " failed", failure);
            throw new RouteFailed("The route failed in its module", failure);
        }
        // A null response is treated as a route failure, not as an empty answer.
        if (response == null) {
            throw new RouteFailed("The route answered nothing", null);
        }
        // This hook runs only after a non-null response and before the headers are filtered.
        // Thrown failures and the 405 and 413 answers never reach it.
        host.answered(call, descriptor, found.get().params(), response.status());
        Map<String, String> headers = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> e : response.headers().entrySet()) {
            // Example: a module header named Set-Cookie lowercases to set-cookie and is dropped,
            // while X-Trace is kept in its original case and position.
            if (!DROPPED_RESPONSE_HEADERS.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                headers.put(e.getKey(), e.getValue());
            }
        }
        return new Answer(response.status(), response.contentType(), response.body(), headers);
    }

    /** Request headers as lowercase keys with every value, plus the caller scheme under a scadaops name. */
    static Map<String, List<String>> headers(Context ctx) {
        // Header names that differ only in case collapse to one lowercase key, and the later
        // name's values replace the earlier ones.
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        java.util.Enumeration<String> names = ctx.req().getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            out.put(name.toLowerCase(Locale.ROOT), java.util.Collections.list(ctx.req().getHeaders(name)));
        }
        // This is put last, so a client-sent header with the same name is overwritten by the
        // scheme the server itself saw.
        out.put("x-scadaops-scheme", List.of(ctx.req().isSecure() ? "https" : "http"));
        return out;
    }

    /** Multi-valued entries collapsed to their first value, or empty when there is none. */
    static Map<String, String> firstValues(Map<String, List<String>> values) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        // The result iterates in the input map's own order.
        values.forEach((k, v) -> out.put(k, v.isEmpty() ? "" : v.getFirst()));
        return out;
    }

    /** A function returning its argument unchanged. */
    static <T> Function<T, T> identity() {
        return t -> t;
    }
}
