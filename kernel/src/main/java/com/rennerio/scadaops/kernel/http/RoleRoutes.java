/*
 * Maps the role, zone, permission-catalogue and effective-access endpoints onto a single
 * AccessAdministration built over the backend. The handlers parse path ids, the confirm flag and
 * optional query ids locally, reporting a malformed UUID as INVALID_CONFIGURATION. The create and
 * clone routes set status 201 before returning the created object.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.AccessAdministration;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.UUID;

/**
 * The authorization model: roles and zones as administration objects, the
 * permission catalogue, effective access per user and the "who can" query.
 */
final class RoleRoutes {

    private final AccessAdministration access;

    RoleRoutes(WebBackend backend) {
        // A single AccessAdministration instance serves every route registered below.
        this.access = new AccessAdministration(backend);
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/permissions",
                server.authed(q -> access.permissions(q.invocation(), q.http().queryParam("q"))));
        r.get(v1 + "/roles", server.authed(q -> access.roles(q.invocation())));
        r.get(v1 + "/roles/names", server.authed(q -> access.roleNames()));
        // 201 is set on the context before the call, and the returned object becomes the response
        // body.
        r.post(v1 + "/roles", server.authed(q -> { q.http().status(201); return access.createRole(q.invocation(), q.body()); }));
        r.get(v1 + "/roles/{id}", server.authed(q -> access.role(q.invocation(), id(q))));
        r.patch(v1 + "/roles/{id}", server.authed(q -> access.updateRole(q.invocation(), id(q), q.body())));
        r.post(v1 + "/roles/{id}/clone", server.authed(q -> { q.http().status(201); return access.cloneRole(q.invocation(), id(q), q.body()); }));
        r.get(v1 + "/roles/{id}/usage", server.authed(q -> access.roleUsage(q.invocation(), id(q))));
        // Deletes pass the confirm flag, read from the query string, through to
        // AccessAdministration.
        r.delete(v1 + "/roles/{id}", server.authed(q -> access.deleteRole(q.invocation(), id(q), confirm(q))));

        r.get(v1 + "/zones", server.authed(q -> access.zones(q.invocation())));
        r.post(v1 + "/zones", server.authed(q -> { q.http().status(201); return access.createZone(q.invocation(), q.body()); }));
        r.patch(v1 + "/zones/{id}", server.authed(q -> access.updateZone(q.invocation(), id(q), q.body())));
        r.delete(v1 + "/zones/{id}", server.authed(q -> access.deleteZone(q.invocation(), id(q), confirm(q))));

        r.get(v1 + "/access/users/{id}", server.authed(q -> access.effective(q.invocation(), id(q))));
        // `permission` and `path` are passed as raw strings, possibly null. `resource` and
        // `provider` are parsed into optional UUIDs.
        r.get(v1 + "/access/who-can", server.authed(q -> access.whoCan(q.invocation(),
                q.http().queryParam("permission"),
                optional(q.http().queryParam("resource")),
                optional(q.http().queryParam("provider")),
                q.http().queryParam("path"))));
    }

    private static UUID id(HttpServer.Request q) {
        return uuid(q.http().pathParam("id"));
    }

    private static boolean confirm(HttpServer.Request q) {
        // Only the exact lowercase "true" confirms. "TRUE", "1" or no parameter at all count as
        // false.
        return "true".equals(q.http().queryParam("confirm"));
    }

    private static UUID optional(String text) {
        // An absent or blank parameter yields null, so "?resource=" is treated like no resource at
        // all.
        return text == null || text.isBlank() ? null : uuid(text);
    }

    /** A malformed id is the caller's error, not an escaped IllegalArgument. */
    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException bad) {
            // The message does not echo the rejected text.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid id");
        }
    }
}
