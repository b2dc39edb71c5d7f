/*
 * Maps the API-key routes onto WebBackend calls, parsing path segments and bodies and shaping key
 * records as JSON. The self-service routes pass a null owner. The per-user routes go through
 * owner(), which also maps the literal "me" to null, so both forms end up at the same backend
 * calls. create refuses callers flagged as bearer, validates name, expiry and roles, and returns
 * 201 with the only copy of the key value. list and revoke reuse key() and so never expose it.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ApiKeys;
import com.rennerio.scadaops.kernel.Roles;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * {@code /users/me/api-keys} and the per-user view of them:
 * {@code /users/{id}/api-keys}.
 *
 * <p>A key is created via {@code POST}, listed via {@code GET} without its value, and
 * revoked via {@code DELETE}. The value is only ever returned in the creation response.
 */
final class ApiKeyRoutes {

    private final WebBackend backend;

    ApiKeyRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * {@code /users/me/...} is self-service; {@code /users/{id}/...} lists and revokes
     * another user's keys — {@code me} there is the literal path segment, never a UUID.
     */
    void register(RoutesConfig routes, String v1, HttpServer server) {
        routes.post(v1 + "/users/me/api-keys", server.authed(this::create));
        routes.get(v1 + "/users/me/api-keys", server.authed(q -> list(q, null)));
        routes.delete(v1 + "/users/me/api-keys/{keyId}", server.authed(q -> revoke(q, null)));

        // Even if this route receives "me", owner() still maps it to the caller's own keys.
        routes.get(v1 + "/users/{id}/api-keys", server.authed(q -> list(q, owner(q))));
        routes.delete(v1 + "/users/{id}/api-keys/{keyId}", server.authed(q -> revoke(q, owner(q))));
    }

    /** {@code me} maps to {@code null}, the caller's own keys. */
    private static UUID owner(HttpServer.Request q) {
        String id = q.http().pathParam("id");
        // Any other segment must parse through ApiRoutes.uuid, which rejects values that are not
        // ids.
        return id.equals("me") ? null : ApiRoutes.uuid(id);
    }

    /** {@code POST /users/me/api-keys} -> 201 + {@code {...key, key}}. */
    private Object create(HttpServer.Request q) {
        // A caller authenticated by an API key may not mint further keys.
        if (q.web().bearer) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "An API key cannot create API keys");
        }

        JsonNode body = q.body();
        // A name that is missing or not a string becomes null, and the backend decides what that
        // means.
        String name = body.path("name").isTextual() ? body.path("name").textValue() : null;
        // An expiresAt that is not a string, or that is an empty string, means no expiry.
        Instant expiresAt = instant(body.path("expiresAt").isTextual()
                ? body.path("expiresAt").textValue() : null);

        Set<UUID> roles = new LinkedHashSet<>();
        JsonNode listed = body.path("roles");
        // Missing or JSON-null roles give an empty set. A value that is present but not an array
        // is rejected.
        if (!listed.isMissingNode() && !listed.isNull()) {
            if (!listed.isArray()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "roles must be a list of role ids");
            }
            for (JsonNode role : listed) {
                // Repeated role ids collapse into one entry, and each must parse through
                // Roles.uuid.
                roles.add(Roles.uuid(role.asText(null), "role"));
            }
        }

        ApiKeys.Created created = backend.createApiKey(q.invocation(), name, expiresAt, roles);
        // The status is set only after the backend call succeeds, so a failure never reaches the
        // client as 201.
        q.http().status(201);
        // The only response that carries the key value.
        return key(created.key()).put("key", created.value());
    }

    /** {@code GET .../api-keys} -> the keys, no values. */
    private Object list(HttpServer.Request q, UUID forUser) {
        List<ApiKeys.Key> keys = backend.apiKeys(q.invocation(), forUser);
        ArrayNode array = WireJson.array();
        // expired is computed when the list is requested, against the backend clock, and is not
        // stored with the key.
        Instant now = backend.clock().instant();
        for (ApiKeys.Key key : keys) {
            array.add(key(key).put("expired", key.expired(now)));
        }
        return array;
    }

    /** {@code DELETE .../{keyId}} -> no body. */
    private Object revoke(HttpServer.Request q, UUID forUser) {
        backend.revokeApiKey(q.invocation(), forUser, ApiRoutes.uuid(q.http().pathParam("keyId")));
        // A null return means an empty body.
        return null;
    }

    /** The wire shape of a key record. Never carries the key value. */
    static ObjectNode key(ApiKeys.Key key) {
        ObjectNode node = WireJson.object();
        node.put("id", key.id().toString());
        node.put("userId", key.userId().toString());
        node.put("name", key.name());
        node.put("prefix", key.prefix());
        node.put("createdAt", key.createdAt().toString());
        put(node, "expiresAt", key.expiresAt());
        put(node, "lastUsedAt", key.lastUsedAt());
        ArrayNode roles = node.putArray("roles");
        // Sorted for a stable order.
        key.roles().stream().map(UUID::toString).sorted().forEach(roles::add);
        return node;
    }

    /**
     * A missing instant is written as JSON null rather than left out, so clients always see the
     * field.
     */
    private static void put(ObjectNode node, String field, Instant value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toString());
        }
    }

    private static Instant instant(String text) {
        // Empty text is treated like absent text; anything else must parse as an ISO-8601 instant,
        // or an INVALID_CONFIGURATION Failure is thrown.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "expiresAt must be an ISO-8601 instant");
        }
    }
}
