/*
 * Maps the module administration and system restart endpoints onto backend.moduleConsole(), which
 * every route fetches again at request time. The constructor touches the console once, only to log
 * trouble early. Most routes use server.authed and pass the invocation, path parameters and
 * decoded body. upload alone uses authedRaw, so it can stream the request body. upload and restart
 * set their own 201 and 202 statuses.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

/** Wires the module administration surface onto {@link HttpServer}: uploads and installs, the
    publisher registry, package removal, module activation, capabilities, deactivation and resource
    deployment, plus the system restart. Every route delegates to the backend's module console. */
final class ModuleRoutes {

    private final WebBackend backend;

    ModuleRoutes(WebBackend backend) {
        this.backend = backend;
        // A module console that cannot start must not stop the server; the failure is only logged.
        try {
            // The returned console is discarded; each route calls moduleConsole() again whenever
            // it is served.
            backend.moduleConsole();
        } catch (RuntimeException ex) {
            System.getLogger(ModuleRoutes.class.getName())
                    .log(System.Logger.Level.WARNING, "Module administration not ready at startup", ex);
        }
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/modules", server.authed(q -> backend.moduleConsole().list(q.invocation())));
        // authedRaw hands over the raw Context and web session instead of a decoded request, so
        // the package body can be passed on as a stream.
        r.post(v1 + "/modules/uploads", server.authedRaw(this::upload));
        r.delete(v1 + "/modules/uploads/{uploadId}", server.authed(this::discard));
        r.post(v1 + "/modules/uploads/{uploadId}/install", server.authed(this::install));
        r.get(v1 + "/modules/publishers", server.authed(q -> backend.moduleConsole().publishers(q.invocation())));
        r.post(v1 + "/modules/publishers/request", server.authed(q ->
                backend.moduleConsole().publisherRequest(q.invocation(), q.body())));
        r.post(v1 + "/modules/publishers", server.authed(q -> backend.moduleConsole().trust(q.invocation(), q.body())));
        // The package digest is taken from the path segment and passed to the console as text.
        r.delete(v1 + "/modules/packages/{digest}", server.authed(q ->
                backend.moduleConsole().remove(q.invocation(), q.http().pathParam("digest"))));
        r.get(v1 + "/modules/{moduleId}/impact", server.authed(q ->
                backend.moduleConsole().impact(q.invocation(), q.http().pathParam("moduleId"))));
        r.post(v1 + "/modules/{moduleId}/activate", server.authed(q ->
                backend.moduleConsole().activate(q.invocation(), q.http().pathParam("moduleId"), q.body())));
        r.post(v1 + "/modules/{moduleId}/capabilities", server.authed(q ->
                backend.moduleConsole().acceptActive(q.invocation(), q.http().pathParam("moduleId"), q.body())));
        r.post(v1 + "/modules/{moduleId}/deactivate", server.authed(q ->
                backend.moduleConsole().deactivate(q.invocation(), q.http().pathParam("moduleId"))));
        r.post(v1 + "/modules/{moduleId}/deploy-resources", server.authed(q ->
                backend.moduleConsole().deployResources(q.invocation(), q.http().pathParam("moduleId"))));
        r.post(v1 + "/system/restart", server.authed(this::restart));
    }

    /** Hands the raw body stream, the declared file name and the declared length to the module console. */
    private java.lang.Object upload(Context http, com.rennerio.scadaops.kernel.http.WebSessions.WebSession web,
                                    Invocation invocation) throws java.io.IOException {
        // getContentLengthLong gives -1 when the request declares no length, and that value is
        // passed on as is.
        long length = http.req().getContentLengthLong();
        // Try-with-resources closes the request stream once the console returns or throws.
        try (java.io.InputStream in = http.bodyInputStream()) {
            com.fasterxml.jackson.databind.node.ObjectNode node =
                    backend.moduleConsole().upload(invocation, in, http.header("X-Filename"), length);
            // 201 is set only after the console accepted the upload. A thrown failure leaves the
            // status to the server's error handling.
            http.status(201);
            return node;
        }
    }

    /**
     * Returns null after the console discards the upload, since there is nothing to send back.
     */
    private java.lang.Object discard(HttpServer.Request q) {
        backend.moduleConsole().discard(q.invocation(), q.http().pathParam("uploadId"));
        return null;
    }

    private java.lang.Object install(HttpServer.Request q) throws java.io.IOException {
        return backend.moduleConsole().install(q.invocation(), q.http().pathParam("uploadId"), q.body());
    }

    private java.lang.Object restart(HttpServer.Request q) {
        com.fasterxml.jackson.databind.node.ObjectNode node =
                backend.moduleConsole().restart(q.invocation(), q.body());
        // 202 is set only after the console returned, so a restart the console refuses by throwing
        // is never reported as accepted.
        q.http().status(202);
        return node;
    }
}
