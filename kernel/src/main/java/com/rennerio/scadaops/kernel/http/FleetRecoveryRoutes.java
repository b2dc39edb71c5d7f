/*
 * Restores backups either on this site or on a remote fleet target, each in two steps: a plan call
 * and then a restore call that must include a planDigest. Local routes go straight to SiteRestore
 * with the backup id from the path. Target routes take the target id from the path and the
 * backupId from the body, require both rollout and edit host permissions, and resolve the target
 * through FleetDistribution; an unsupported distribution becomes an UNAVAILABLE failure.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.fleet.FleetDistribution;
import com.rennerio.scadaops.kernel.fleet.FleetTarget;
import com.rennerio.scadaops.kernel.fleet.RemoteJobs;
import com.rennerio.scadaops.kernel.fleet.Rollouts;
import com.rennerio.scadaops.kernel.fleet.SiteRestore;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.UUID;

/** Local site backup restore and remote fleet target restore endpoints. */
final class FleetRecoveryRoutes {
    private final WebBackend backend;

    FleetRecoveryRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig routes, String prefix, HttpServer server) {
        routes.post(prefix + "/fleet/backups/{id}/restore/plan",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::localPlan));
        routes.post(prefix + "/fleet/backups/{id}/restore",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::localRestore));
        routes.get(prefix + "/fleet/targets/{id}/backups",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::targetBackups));
        routes.post(prefix + "/fleet/targets/{id}/restore/plan",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::targetPlan));
        routes.post(prefix + "/fleet/targets/{id}/restore",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::targetRestore));
    }

    private Object localPlan(HttpServer.Request request) {
        // Local plan and restore make no host permission check here. The path id names the backup,
        // and SiteRestore.json encodes the result.
        return SiteRestore.json(backend.siteRestore()
                .plan(request.invocation(), id(request)));
    }

    private Object localRestore(HttpServer.Request request) {
        // The digest is checked before the restore call, so a missing or oversized digest fails
        // without touching the backup.
        String digest = planDigest(request.body());
        return SiteRestore.json(backend.siteRestore()
                .restore(request.invocation(), id(request), digest));
    }

    private Object targetBackups(HttpServer.Request request) {
        authorize(request);
        return backend.fleetRestore().backups(request.invocation(), target(request));
    }

    private Object targetPlan(HttpServer.Request request) {
        authorize(request);
        UUID backupId = backupId(request.body());
        return backend.fleetRestore().plan(request.invocation(), target(request), backupId);
    }

    private Object targetRestore(HttpServer.Request request) {
        authorize(request);
        JsonNode body = request.body();
        UUID backupId = backupId(body);
        String digest = planDigest(body);
        return RemoteJobs.encode(backend.fleetRestore().restore(
                request.invocation(), target(request), backupId, digest));
    }

    private void authorize(HttpServer.Request request) {
        // Both permissions must pass before any target route does its work.
        backend.authorizeHost(request.invocation(), Rollouts.ROLLOUT);
        backend.authorizeHost(request.invocation(), Rollouts.EDIT);
    }

    private FleetTarget target(HttpServer.Request request) {
        UUID id = id(request);
        // An unknown target id gives NOT_FOUND before any backup listing, planning or restore
        // starts.
        return distribution().target(id)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Target not found"));
    }

    private FleetDistribution distribution() {
        try {
            return backend.fleetDistribution();
        } catch (UnsupportedOperationException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "fleet distribution is not available");
        }
    }

    private static UUID id(HttpServer.Request request) {
        return ApiRoutes.uuid(request.http().pathParam("id"));
    }

    private static UUID backupId(JsonNode body) {
        return ApiRoutes.uuid(ApiRoutes.text(orEmpty(body), "backupId"));
    }

    /**
     * Substitutes an empty object for a missing body, so path() and field lookups behave as they
     * would on an empty object instead of dereferencing null.
     */
    private static JsonNode orEmpty(JsonNode body) {
        return body == null
                ? com.rennerio.scadaops.kernel.http.WireJson.object()
                : body;
    }

    /**
     * Accepts only a non-blank text value, trimmed, of at most 128 characters. "  abc  " becomes
     * "abc", while a number, a blank string or an absent field all give "planDigest is required".
     */
    private static String planDigest(JsonNode body) {
        JsonNode node = orEmpty(body).path("planDigest");
        if (node.isTextual() && !node.textValue().isBlank()) {
            String digest = node.textValue().trim();
            if (digest.length() > 128) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "planDigest is too long");
            }
            return digest;
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "planDigest is required");
    }
}
