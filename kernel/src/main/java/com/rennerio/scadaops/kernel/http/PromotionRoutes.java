/*
 * Maps HTTP routes for the environment name, secret presence, project promotion, publish-target
 * testing and the fleet inventory onto WebBackend calls. Each handler checks authorization, reads
 * path and body values through the ApiRoutes helpers, and returns the backend's result for
 * `server.authed` to send. The promotion handlers call authorizeEdit first. The fleet handlers are
 * registered under DIAGNOSTICS_READ and also call authorizeHost with SERVICE_READ. The single
 * fleet entry route has its own register method, so the caller chooses when it is added relative
 * to the rest.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.EnvironmentPromotion;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.fleet.FleetFilter;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Environment promotion and the fleet dashboard: the environment name,
 * promotion plan/promote, target test, fleet inventory, and the
 * secrets-presence check.
 */
final class PromotionRoutes {

    private final WebBackend backend;

    PromotionRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        // Both GET and PUT answer with the same environments view, so a PUT returns the state
        // after the change.
        r.get(v1 + "/system/environment", server.authed(q -> backend.environments().toJson()));
        r.put(v1 + "/system/environment", server.authed(this::setEnvironment));
        r.post(v1 + "/secrets/exists", server.authed(this::secretsExist));
        r.post(v1 + "/projects/{id}/promotion/plan", server.authed(this::plan));
        r.post(v1 + "/projects/{id}/promote", server.authed(this::promote));
        r.post(v1 + "/projects/{id}/promotion/tags", server.authed(this::sendTags));
        r.post(v1 + "/publish-targets/{id}/test", server.authed(this::testTarget));
        // These routes pass DIAGNOSTICS_READ to `authed`, and their handlers then also require
        // host-level SERVICE_READ, so a caller needs both.
        r.get(v1 + "/fleet", server.authed(WebBackend.DIAGNOSTICS_READ, this::fleet));
        r.post(v1 + "/fleet/refresh", server.authed(WebBackend.DIAGNOSTICS_READ, this::refresh));
    }

    /** Registers the single fleet entry route. */
    void registerFleetEntry(RoutesConfig r, String v1, HttpServer server) {
        // The gateway id is used as a raw string and is not parsed as a UUID, unlike the ids on
        // the other routes.
        r.get(v1 + "/fleet/{id}", server.authed(WebBackend.DIAGNOSTICS_READ, this::fleetEntry));
    }

    private Object setEnvironment(HttpServer.Request q) {
        backend.setEnvironment(q.invocation(), ApiRoutes.text(q.body(), "name"));
        return backend.environments().toJson();
    }

    /** Reports which of the given secret ids exist. */
    private Object secretsExist(HttpServer.Request q) {
        JsonNode ids = q.body().path("ids");
        // A missing or non-array `ids` is rejected. An empty array passes through to the backend.
        if (!ids.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "ids is required");
        }
        List<UUID> parsed = new ArrayList<>();
        for (JsonNode id : ids) {
            // Each element is read as text, with a JSON null read as null, and every id is parsed
            // before the backend is asked anything.
            parsed.add(ApiRoutes.uuid(id.asText(null)));
        }
        return backend.secretsExist(q.invocation(), parsed);
    }

    private Object plan(HttpServer.Request q) {
        // Edit rights are checked before the body is parsed, so an unauthorized caller is refused
        // even when the body is malformed.
        backend.resources().authorizeEdit(q.invocation());
        UUID project = ApiRoutes.uuid(q.http().pathParam("id"));
        UUID target = ApiRoutes.uuid(ApiRoutes.text(q.body(), "targetId"));
        // The plan is returned as JSON. `promote` separately requires a planDigest in its body.
        return backend.promotion().plan(q.invocation(), project, target).json();
    }

    private Object testTarget(HttpServer.Request q) {
        backend.resources().authorizeEdit(q.invocation());
        UUID id = ApiRoutes.uuid(q.http().pathParam("id"));
        ObjectNode answer = WireJson.object();
        // A Failure from the reachability check does not fail the request. It is reported as
        // ok=false with its message, and any other exception still propagates.
        try {
            EnvironmentPromotion promotion = backend.promotion();
            answer.put("environment", promotion.reach(q.invocation(), id));
            answer.put("ok", true);
        } catch (Failure failure) {
            answer.put("ok", false);
            // String.valueOf writes the text "null" when the Failure has no message.
            answer.put("message", String.valueOf(failure.getMessage()));
        }
        return answer;
    }

    private Object sendTags(HttpServer.Request q) {
        backend.resources().authorizeEdit(q.invocation());
        UUID project = ApiRoutes.uuid(q.http().pathParam("id"));
        JsonNode body = q.body();
        UUID target = ApiRoutes.uuid(ApiRoutes.text(body, "targetId"));
        Map<UUID, UUID> mappings = new HashMap<>();
        // Both the keys and the values of the `mappings` object are parsed as UUIDs. A missing
        // `mappings` yields no properties and so an empty map.
        for (Map.Entry<String, JsonNode> entry : body.path("mappings").properties()) {
            mappings.put(ApiRoutes.uuid(entry.getKey()), ApiRoutes.uuid(entry.getValue().asText(null)));
        }
        return backend.promotion().sendTags(q.invocation(), project, target,
                body.path("dryRun").asBoolean(true), mappings);
    }

    private Object promote(HttpServer.Request q) {
        backend.resources().authorizeEdit(q.invocation());
        UUID project = ApiRoutes.uuid(q.http().pathParam("id"));
        JsonNode body = q.body();
        UUID target = ApiRoutes.uuid(ApiRoutes.text(body, "targetId"));
        String digest = ApiRoutes.text(body, "planDigest");
        // The comment is optional: anything other than a JSON string becomes null.
        String comment = body.path("comment").isTextual() ? body.path("comment").textValue() : null;
        // The session carries only the user id; it is resolved to a username here.
        String actor = backend.user(q.web().user).map(u -> u.username()).orElse(null);
        // The actor is null when the session user no longer resolves to a user.
        return backend.promotion().promote(q.invocation(), project, target, digest, comment, actor);
    }

    private Object fleet(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.SERVICE_READ);
        // The filter is built from the query parameters and applied over the whole inventory
        // together with the fleet labels.
        FleetFilter filter = FleetFilter.parse(q.http()::queryParam);
        return filter.apply(backend.fleet().inventory(), backend.fleetLabels());
    }

    private Object refresh(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.SERVICE_READ);
        backend.fleet().poll();
        // The inventory is read after poll returns, so the response shows whatever that poll
        // updated.
        return backend.fleet().inventory();
    }

    private Object fleetEntry(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.SERVICE_READ);
        String id = q.http().pathParam("id");
        // An id absent from the inventory is answered as NOT_FOUND.
        return backend.fleet().entry(id).orElseThrow(() ->
                new Failure(Failure.Code.NOT_FOUND, "Gateway not in the inventory"));
    }
}
