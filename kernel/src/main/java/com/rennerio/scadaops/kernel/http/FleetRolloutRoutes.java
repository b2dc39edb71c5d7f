/*
 * Registers the operator HTTP endpoints for fleet rollouts and backups and turns each request into
 * a call on the backend's rollout, job or backup service, encoding the result as JSON. Rollout
 * handlers take the invocation, the path UUIDs and the acting username from the request. create
 * first builds a RolloutPlan from the body through the static wire helpers, which reject malformed
 * fields with INVALID_CONFIGURATION failures. start and stop wrap the backend's rollout scheduler
 * lifecycle and log runtime failures instead of rethrowing them.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.fleet.FleetDistribution;
import com.rennerio.scadaops.kernel.fleet.FleetLabels;
import com.rennerio.scadaops.kernel.fleet.FleetTarget;
import com.rennerio.scadaops.kernel.fleet.RemoteJobs;
import com.rennerio.scadaops.kernel.fleet.Rollout;
import com.rennerio.scadaops.kernel.fleet.RolloutBackups;
import com.rennerio.scadaops.kernel.fleet.RolloutPlan;
import com.rennerio.scadaops.kernel.fleet.RolloutRecords;
import com.rennerio.scadaops.kernel.fleet.Rollouts;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.List;
import java.util.UUID;

/** Fleet rollouts and backups: the operator endpoints. */
final class FleetRolloutRoutes {
    private final WebBackend backend;

    FleetRolloutRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Every path is prefixed with v1, and every handler is wrapped by server.authed with the same
     * permission constant before Javalin sees it.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/fleet/rollouts", server.authed(WebBackend.DIAGNOSTICS_READ, this::list));
        r.post(v1 + "/fleet/rollouts", server.authed(WebBackend.DIAGNOSTICS_READ, this::create));
        r.get(v1 + "/fleet/rollouts/{id}", server.authed(WebBackend.DIAGNOSTICS_READ, this::detail));
        r.post(v1 + "/fleet/rollouts/{id}/pause", server.authed(WebBackend.DIAGNOSTICS_READ, this::pause));
        r.post(v1 + "/fleet/rollouts/{id}/resume", server.authed(WebBackend.DIAGNOSTICS_READ, this::resume));
        r.post(v1 + "/fleet/rollouts/{id}/cancel", server.authed(WebBackend.DIAGNOSTICS_READ, this::cancel));
        r.post(v1 + "/fleet/rollouts/{id}/targets/{targetId}/retry",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::retry));
        r.post(v1 + "/fleet/rollouts/{id}/targets/{targetId}/rollback",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::rollback));
        r.post(v1 + "/fleet/targets/{id}/backup", server.authed(WebBackend.DIAGNOSTICS_READ, this::backupTarget));
        r.get(v1 + "/fleet/backups", server.authed(WebBackend.DIAGNOSTICS_READ, this::backups));
        r.post(v1 + "/fleet/backups", server.authed(WebBackend.DIAGNOSTICS_READ, this::takeBackup));
    }

    /**
     * A RuntimeException from the scheduler is logged as a warning and swallowed, so the caller's
     * startup goes on without rollouts running.
     */
    static void start(WebBackend backend) {
        try {
            backend.startFleetRollouts();
        } catch (RuntimeException ex) {
            System.getLogger(FleetRolloutRoutes.class.getName())
                    .log(System.Logger.Level.WARNING, "Rollout scheduler not started", ex);
        }
    }

    static void stop(WebBackend backend) {
        try {
            backend.stopFleetRollouts();
        } catch (RuntimeException ex) {
            System.getLogger(FleetRolloutRoutes.class.getName())
                    .log(System.Logger.Level.WARNING, "Rollout scheduler not stopped", ex);
        }
    }

    /**
     * Looked up from the backend on every call rather than cached at construction.
     */
    private Rollouts rollouts() {
        return backend.fleetRollouts();
    }

    private Object list(HttpServer.Request q) {
        ArrayNode items = WireJson.array();
        for (Rollout rollout : rollouts().list(q.invocation())) {
            items.add(RolloutRecords.encode(rollout));
        }
        return items;
    }

    private Object create(HttpServer.Request q) {
        // The body is parsed before anything is created, so an invalid plan fails without touching
        // the rollout service.
        RolloutPlan plan = plan(q.body());
        Rollout rollout = rollouts().create(q.invocation(), plan, actor(q));
        // Marks the response 201 Created before the encoded rollout is returned as its body.
        q.http().status(201);
        return RolloutRecords.encode(rollout);
    }

    private Object detail(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().get(q.invocation(), id(q)));
    }

    private Object pause(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().pause(q.invocation(), id(q), actor(q)));
    }

    private Object resume(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().resume(q.invocation(), id(q)));
    }

    private Object cancel(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().cancel(q.invocation(), id(q), actor(q)));
    }

    private Object retry(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().retry(q.invocation(), id(q), targetId(q)));
    }

    private Object rollback(HttpServer.Request q) {
        return RolloutRecords.encode(rollouts().rollback(q.invocation(), id(q), targetId(q)));
    }

    /** Back up one target on demand. */
    private Object backupTarget(HttpServer.Request q) {
        // Adds a host authorization check against Rollouts.ROLLOUT on top of the authed wrapper;
        // it runs before the target is looked up.
        backend.authorizeHost(q.invocation(), Rollouts.ROLLOUT);
        UUID id = ApiRoutes.uuid(q.http().pathParam("id"));
        // An id that the distribution does not know becomes a NOT_FOUND failure.
        FleetTarget target = distribution().target(id)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Target not found"));
        return RemoteJobs.encode(backend.fleetJobs().backup(q.invocation(), target, null));
    }

    /**
     * Translates an UnsupportedOperationException from the backend into an UNAVAILABLE failure, so
     * the caller gets a Failure code.
     */
    private FleetDistribution distribution() {
        try {
            return backend.fleetDistribution();
        } catch (UnsupportedOperationException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "fleet distribution is not available");
        }
    }

    private Object backups(HttpServer.Request q) {
        ArrayNode items = WireJson.array();
        for (RolloutBackups.Backup backup : backend.fleetBackups().recent(q.invocation())) {
            items.add(backup.json());
        }
        return items;
    }

    private Object takeBackup(HttpServer.Request q) {
        return backend.fleetBackups().take(q.invocation()).json();
    }

    // ===== wire =====

    static RolloutPlan plan(com.fasterxml.jackson.databind.JsonNode body) {
        // A selector picks the fleet; targetIds stays available for an
        // explicit set. One of the two is required.
        var selector = selector(body, "selector");
        // Both selectors are null when their field is absent or JSON null.
        var canarySelector = selector(body, "canarySelector");
        // A canary selector with no explicit canary size defaults the
        // canary size to one.
        boolean canaryGiven = !body.path("canary").isMissingNode()
                && !body.path("canary").isNull();
        // canary is required unless a canarySelector is given without it: a body with
        // canarySelector and no canary gets canary 1, while a body with neither throws "canary
        // must be a whole number". batchSize, maxConcurrency, healthGateSeconds and
        // failureThreshold are always required, and backupFirst defaults to false.
        return new RolloutPlan(
                ApiRoutes.text(body, "name"),
                ApiRoutes.uuid(ApiRoutes.text(body, "projectId")),
                version(body.path("version")),
                targetIds(body.path("targetIds"), selector != null),
                canarySelector != null && !canaryGiven ? 1 : integer(body, "canary"),
                integer(body, "batchSize"),
                integer(body, "maxConcurrency"),
                integer(body, "healthGateSeconds"),
                integer(body, "failureThreshold"),
                body.path("backupFirst").asBoolean(false),
                startAt(body.path("startAt")),
                selector, canarySelector);
    }

    /**
     * Returns null for an absent or null field so callers can test for "no selector"; anything
     * else is handed to FleetLabels.parse with the field name.
     */
    private static java.util.Map<String, String> selector(
            com.fasterxml.jackson.databind.JsonNode body, String field) {
        var node = body.path(field);
        return node.isMissingNode() || node.isNull() ? null : FleetLabels.parse(node, field);
    }

    /**
     * An integral number such as 7 becomes "7", and text such as " 2.1 " becomes "2.1". A missing
     * field, blank text or a fraction such as 1.5 all throw.
     */
    private static String version(com.fasterxml.jackson.databind.JsonNode node) {
        if (node.isIntegralNumber()) {
            return node.asText();
        }
        if (node.isTextual() && !node.textValue().isBlank()) {
            return node.textValue().trim();
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "version is required");
    }

    private static List<UUID> targetIds(com.fasterxml.jackson.databind.JsonNode node, boolean bySelector) {
        // A selector alone is a legal plan.
        if (bySelector && (node.isMissingNode() || node.isNull())) {
            return List.of();
        }
        // Without a selector, anything but an array fails. An empty array passes and yields an
        // empty list.
        if (!node.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "targetIds or selector is required");
        }
        List<UUID> ids = new java.util.ArrayList<>();
        for (var id : node) {
            // asText(null) hands ApiRoutes.uuid a null for JSON null elements, and the number's
            // text for numeric elements.
            ids.add(ApiRoutes.uuid(id.asText(null)));
        }
        return ids;
    }

    private static int integer(com.fasterxml.jackson.databind.JsonNode body, String field) {
        var node = body.path(field);
        // Rejects a missing field, the text "5", 2.5 and 3000000000; canConvertToInt is what
        // rejects integers beyond int range.
        if (!node.isIntegralNumber() || !node.canConvertToInt()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a whole number");
        }
        return node.intValue();
    }

    /** Absent, null, non-text or blank means no start time. */
    private static java.time.Instant startAt(com.fasterxml.jackson.databind.JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (!node.isTextual() || node.textValue().isBlank()) {
            return null;
        }
        try {
            // Text is parsed as an ISO-8601 instant; a string that does not parse becomes an
            // INVALID_CONFIGURATION failure.
            return java.time.Instant.parse(node.textValue());
        } catch (java.time.format.DateTimeParseException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "startAt must be an ISO time");
        }
    }

    private static UUID id(HttpServer.Request q) {
        return ApiRoutes.uuid(q.http().pathParam("id"));
    }

    private static UUID targetId(HttpServer.Request q) {
        return ApiRoutes.uuid(q.http().pathParam("targetId"));
    }

    /**
     * The username of the authenticated web user, or null when the backend has no matching user.
     * Only create, pause and cancel pass it on.
     */
    private String actor(HttpServer.Request q) {
        return backend.user(q.web().user).map(u -> u.username()).orElse(null);
    }
}
