/*
 * Registers display HTTP routes on Javalin and turns their JSON bodies into backend calls. The
 * open sign-in route exchanges a link token for a new web session tied to that link, sets the
 * session cookie and returns the session envelope. With check true, it only validates the token
 * and returns the link's label. Lock and unlock flip the session's locked flag and refuse display
 * sessions. The admin routes list, create and revoke a project's links, and revoking also closes
 * every session opened with the revoked link.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.DisplayLinks;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.UUID;

/**
 * Display routes: the display-link sign-in, lock and unlock, and listing,
 * creating and revoking a project's display links.
 */
final class DisplayRoutes {

    private final WebBackend backend;
    private final WebSessions sessions;
    private final HttpServer server;

    DisplayRoutes(WebBackend backend, WebSessions sessions, HttpServer server) {
        this.backend = backend;
        this.sessions = sessions;
        this.server = server;
    }

    void register(RoutesConfig r, String v1) {
        r.post(v1 + "/auth/display", server.open(this::exchange, true));
        r.post(v1 + "/auth/lock", server.authed(this::lock));
        r.post(v1 + "/auth/unlock", server.authed(this::unlock));
        r.get(v1 + "/projects/{id}/display-links", server.authed(this::list));
        r.post(v1 + "/projects/{id}/display-links", server.authed(this::create));
        r.delete(v1 + "/projects/{id}/display-links/{linkId}", server.authed(this::revoke));
    }

    private Object exchange(Context ctx, JsonNode body) {
        // A missing or non-text token is passed on as null.
        String token = body.path("token").isTextual() ? body.path("token").textValue() : null;
        boolean check = body.path("check").asBoolean(false);

        WebBackend.DisplayLogin login;
        try {
            if (check) {
                ObjectNode answer = WireJson.object();
                answer.put("label", backend.displayCheck(token, ctx.ip()).label());
                return answer; // no session
            }
            login = backend.displayLogin(token, ctx.ip());
        } catch (Failure ex) {
            // A refused link answers as unauthenticated.
            if (ex.code() == Failure.Code.PERMISSION_DENIED) {
                throw new HttpServer.Unauthenticated();
            }
            // Failures other than PERMISSION_DENIED propagate unchanged.
            throw ex;
        }

        WebSessions.WebSession web = sessions.add(login.session(), backend.workspace());
        // Setting display marks this as a display session; lock, unlock and revoke all test this
        // field.
        web.display = login.link();
        // The link was checked just now, at login.
        web.displayChecked = backend.clock().instant();
        // The cookie carries the new session's token.
        ctx.header("Set-Cookie", server.sessionCookie(web.token));
        return sessionInfo(web);
    }

    /**
     * The session envelope for a display session: a user named {@code display}
     * with no roles, the session's token and expiries, and a {@code display}
     * object describing the link.
     */
    static ObjectNode sessionInfo(WebSessions.WebSession web) {
        DisplayLinks.Link link = web.display;
        ObjectNode node = WireJson.object();

        ObjectNode user = node.putObject("user");
        // The id is the session's user, while username is always "display" and roles is an empty
        // array.
        user.put("id", web.user.toString());
        user.put("username", "display");
        user.put("displayName", link.label());
        user.putArray("roles");
        user.put("external", false);

        node.put("csrfToken", web.csrf);
        node.put("idleExpiresAt", web.session().idleExpiresAt().toString());
        node.put("absoluteExpiresAt", web.session().absoluteExpiresAt().toString());

        // A display session has no resume token.
        node.putNull("resumeToken");

        ObjectNode display = node.putObject("display");
        display.put("linkId", link.id().toString());
        display.put("projectId", link.projectId().toString());
        if (link.viewId() == null) {
            display.putNull("viewId");
        } else {
            display.put("viewId", link.viewId().toString());
        }
        // Parsed from the link's stored params text on each call.
        display.set("params", params(link));
        display.put("label", link.label());
        return node;
    }

    private Object unlock(HttpServer.Request q) {
        // After the sign-in check, a display session is refused.
        ApiRoutes.requireSignedIn(q);
        if (q.web().display != null) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "A display does not lock");
        }
        JsonNode password = q.body().path("password");
        // A non-text password is passed as null. The flag is cleared only after backend.unlock
        // returns, so a failure thrown there leaves the session locked.
        backend.unlock(q.invocation(), password.isTextual() ? password.textValue() : null, q.http().ip());
        q.web().locked = false;
        return null;
    }

    private Object lock(HttpServer.Request q) {
        ApiRoutes.requireSignedIn(q);
        if (q.web().display != null) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "A display does not lock");
        }
        // Locking calls no backend; it only sets the flag checked against LOCKED_ROUTES.
        q.web().locked = true;
        return null;
    }

    // ── admin ─────────────────────────────────────────────────────────────────

    private Object list(HttpServer.Request q) {
        ArrayNode array = WireJson.array();
        Instant now = backend.clock().instant();
        for (DisplayLinks.Link link : backend.displayLinks(q.invocation(), project(q))) {
            // expired is computed against one clock reading taken before the loop, so every link
            // in the answer uses the same instant.
            array.add(encode(link).put("expired", link.expired(now)));
        }
        return array;
    }

    private Object create(HttpServer.Request q) {
        JsonNode body = q.body();
        // viewId is read only when it is text, params is passed as the raw node, and a blank
        // network becomes null.
        DisplayLinks.Request request = new DisplayLinks.Request(
                text(body, "label"),
                body.path("viewId").isTextual() ? ApiRoutes.uuid(body.path("viewId").textValue()) : null,
                body.get("params"),
                instant(text(body, "expiresAt")),
                emptyToNull(text(body, "network")));

        DisplayLinks.Created created = backend.createDisplayLink(q.invocation(), project(q), request);
        // The status is set before the body is returned.
        q.http().status(201);
        // The token is returned only here.
        return encode(created.link()).put("token", created.token());
    }

    private Object revoke(HttpServer.Request q) {
        UUID id = ApiRoutes.uuid(q.http().pathParam("linkId"));
        // Sessions are closed only if the backend revocation returns without throwing.
        backend.revokeDisplayLink(q.invocation(), project(q), id);
        // Close the sessions signed in with the revoked link.
        sessions.closeWhere(web -> web.display != null && web.display.id().equals(id));
        return null;
    }

    private static UUID project(HttpServer.Request q) {
        return ApiRoutes.uuid(q.http().pathParam("id"));
    }

    static ObjectNode encode(DisplayLinks.Link link) {
        ObjectNode node = WireJson.object();
        node.put("id", link.id().toString());
        node.put("projectId", link.projectId().toString());
        node.put("label", link.label());
        // encode() writes the prefix but never the token; it is shared by list and create.
        node.put("prefix", link.prefix());
        if (link.viewId() == null) {
            node.putNull("viewId");
        } else {
            node.put("viewId", link.viewId().toString());
        }
        node.set("params", params(link));
        if (link.network() == null) {
            node.putNull("network");
        } else {
            node.put("network", link.network());
        }
        node.put("createdBy", link.createdBy().toString());
        node.put("createdAt", link.createdAt().toString());
        put(node, "expiresAt", link.expiresAt());
        put(node, "lastUsedAt", link.lastUsedAt());
        return node;
    }

    private static JsonNode params(DisplayLinks.Link link) {
        if (link.params() == null) {
            // A link with no stored params reads as an empty object.
            return WireJson.object();
        }
        try {
            return WireJson.MAPPER.readTree(link.params());
        } catch (IOException unreadable) {
            // Unreadable params read as none.
            return WireJson.object();
        }
    }

    private static void put(ObjectNode node, String field, Instant value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toString());
        }
    }

    private static String text(JsonNode body, String field) {
        return body.path(field).isTextual() ? body.path(field).textValue() : null;
    }

    private static String emptyToNull(String value) {
        // For example, a network of "  " becomes null, the same as an absent one.
        return value == null || value.isBlank() ? null : value;
    }

    private static Instant instant(String text) {
        // An absent or empty expiry gives null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException ex) {
            // An unreadable expiry must not silently become a link that never expires.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "expiresAt must be an ISO-8601 instant");
        }
    }
}
