/*
 * Provides read-only fleet audit and per-target diagnostics routes, plus the limit parsing used by
 * the audit query. Audit passes the optional targetId and rolloutId query parameters through as
 * raw strings and caps the number of entries with limit.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

/** Read-only fleet audit and diagnostics endpoints. */
final class FleetOperationsRoutes {
    /**
     * Used when the limit query parameter is absent or blank.
     */
    static final int DEFAULT_AUDIT_LIMIT = 100;

    private final WebBackend backend;

    FleetOperationsRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig routes, String prefix, HttpServer server) {
        routes.get(prefix + "/fleet/audit",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::audit));
        routes.get(prefix + "/fleet/{id}/diagnostics",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::diagnostics));
    }

    private Object diagnostics(HttpServer.Request request) {
        // Diagnostics also require host SERVICE_READ, and the path id is passed as a string rather
        // than parsed as a UUID.
        backend.authorizeHost(request.invocation(), WebBackend.SERVICE_READ);
        return backend.fleetDiagnostics().diagnostics(request.http().pathParam("id"));
    }

    private Object audit(HttpServer.Request request) {
        Context ctx = request.http();
        int limit = limit(ctx.queryParam("limit"));
        return backend.fleetAudit(request.invocation(), ctx.queryParam("targetId"),
                ctx.queryParam("rolloutId"), limit);
    }

    /**
     * Accepts 1 to 500 after trimming: " 250 " gives 250, while "0", "501" and "ten" all end in
     * the same INVALID_CONFIGURATION failure, because the range check throws NumberFormatException
     * into the shared catch.
     */
    static int limit(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_AUDIT_LIMIT;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed < 1 || parsed > 500) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
        }
    }
}
