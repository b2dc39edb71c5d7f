/*
 * Serves the external sign-in endpoints and the admin-side identity-provider manager, passing the
 * profile id from the path to ExternalLogins, which does all provider work. A successful password,
 * callback or negotiate sign-in becomes an internal web session: it is added to WebSessions, given
 * a resume from the backend and sent back as the session cookie. The browser-navigated endpoints
 * (callback, logout, negotiate) never answer with an API error; every outcome is a 303 redirect,
 * failures going to /login with a short code from code(Failure). A state cookie set by start must
 * come back on the callback, where it is compared with the provider's state and then cleared.
 * Admin routes authorize the caller before reading anything.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AccessStore;
import com.rennerio.scadaops.kernel.ExternalLogins;
import com.rennerio.scadaops.kernel.IdentityProviderConfig;
import com.rennerio.scadaops.kernel.IdentityProviderRegistry;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.NamespacedId;

import io.javalin.config.RoutesConfig;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The identity-provider endpoints of the versioned gateway: the public
 * sign-in entries under {@code /auth/providers} ({@link #AUTH}) and the
 * admin-side identity-provider manager under {@code /identity-providers}
 * ({@link #ADMIN}).
 */
final class IdentityProviderRoutes {

    /** The public sign-in paths of this resource, relative to the version prefix. */
    static final String AUTH = "/auth/providers";

    /** The admin-side paths of this resource, relative to the version prefix. */
    static final String ADMIN = "/identity-providers";

    /**
     * Permission checked by status, kinds and preview, which only read or compute.
     */
    static final NamespacedId USERS_READ =
            new NamespacedId("com.rennerio.scadaops/users.read");
    /**
     * Permission required only by test, the one admin route that checks a profile against its
     * provider.
     */
    static final NamespacedId USERS_EDIT =
            new NamespacedId("com.rennerio.scadaops/users.edit");

    /** Seconds from leaving for the provider to an answer coming back. */
    private static final int STATE_COOKIE_SECONDS = 300;

    /**
     * Used for runtime failures that would otherwise reach the browser only as a bare code, and
     * for logout answers that cannot be confirmed.
     */
    private static final System.Logger LOG =
            System.getLogger(IdentityProviderRoutes.class.getName());

    private final WebBackend backend;
    /**
     * Holds the web sessions: callback, password and negotiate add to it, and logout closes
     * entries from it.
     */
    private final WebSessions sessions;
    /**
     * Supplies the route wrappers, the session cookie and the TLS flag, which decides the scheme
     * in requestBase and the state cookie's attributes.
     */
    private final HttpServer server;

    IdentityProviderRoutes(WebBackend backend, WebSessions sessions, HttpServer server) {
        this.backend = backend;
        this.sessions = sessions;
        this.server = server;
    }

    /**
     * The open routes return a body for the wrapper to send, the openDirect ones write status and
     * headers themselves so they can answer with redirects, and the authed ones receive a request
     * whose invocation is used for permission checks.
     */
    void register(RoutesConfig r, String v1) {
        r.get(v1 + AUTH, server.open((ctx, body) -> offers(), false));
        r.post(v1 + AUTH + "/{id}/start", server.open(this::start, true));
        // Username and password for the providers that cannot show a page.
        r.post(v1 + AUTH + "/{id}/password", server.open(this::password, true));
        // GET and POST share one handler because some providers post their answer as form fields.
        r.get(v1 + AUTH + "/{id}/callback", server.openDirect(this::callback));
        r.post(v1 + AUTH + "/{id}/callback", server.openDirect(this::callback));
        // Logout, reached by redirect from the provider; no session gate.
        r.get(v1 + AUTH + "/{id}/logout", server.openDirect(this::logout));
        r.post(v1 + AUTH + "/{id}/logout", server.openDirect(this::logout));
        // SPNEGO sign-in.
        r.get(v1 + AUTH + "/{id}/negotiate", server.openDirect(this::negotiate));
        r.get(v1 + ADMIN, server.authed(this::status));
        // The identity-provider kinds this installation serves, with
        // their settings schemas.
        r.get(v1 + ADMIN + "/kinds", server.authed(this::kinds));
        r.post(v1 + ADMIN + "/{id}/test", server.authed(this::test));
        r.post(v1 + ADMIN + "/{id}/preview", server.authed(this::preview));
    }

    /**
     * Throws UNAVAILABLE when external sign-in is off; offers and kinds test for null themselves
     * so they can answer with an empty list instead.
     */
    private ExternalLogins logins() {
        ExternalLogins logins = backend.externalLogins();
        if (logins == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "External sign-in is not available");
        }
        return logins;
    }

    // ---- the public sign-in entries -----------------------------------

    /**
     * The identity providers offered on the login page. Unauthenticated
     * by construction — this runs before anyone has signed in — and reveals
     * only which providers exist, under which names.
     */
    Object offers() {
        ArrayNode array = WireJson.array();
        ExternalLogins logins = backend.externalLogins();
        // With external sign-in off the login page gets an empty list rather than an error, so it
        // can still render.
        if (logins == null) {
            return array;
        }
        for (ExternalLogins.Offer offer : logins.offers()) {
            ObjectNode node = array.addObject();
            node.put("id", offer.id().toString());
            node.put("name", offer.name());
            node.put("label", offer.label());
            node.put("kind", offer.kind());
            // How the login page signs in with this provider.
            node.put("flow", offer.flow().name());
        }
        return array;
    }

    /**
     * Verifies username and password through the identity provider,
     * opens an internal session for the account found, and sets the
     * cookie like every other sign-in.
     */
    private Object password(io.javalin.http.Context ctx, JsonNode body) {
        UUID id = id(ctx);
        // path() gives a missing node for an absent field, and asText(null) then yields null, so a
        // missing field and a missing body both end at the check below; empty strings pass it.
        String username = body == null ? null : body.path("username").asText(null);
        String password = body == null ? null : body.path("password").asText(null);
        if (username == null || password == null) {
            // A missing field is not a wrong credential: nothing was tried.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "username and password required");
        }
        ExternalLogins.Outcome outcome;
        try {
            // The password travels on as a char array together with the client address and the
            // request origin.
            outcome = logins().authenticate(id, username, password.toCharArray(),
                    ctx.ip(), requestBase(ctx));
        } catch (Failure failure) {
            // A refusal leaves as the usual failed login, whatever was wrong.
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                // Only PERMISSION_DENIED is turned into the generic login failure; every other
                // code propagates unchanged.
                throw new ApiRoutes.LoginFailed();
            }
            throw failure;
        }
        // The resume is issued for the same session before the cookie goes out, so the answer
        // describes a complete session.
        WebSessions.WebSession web = sessions.add(outcome.session(), backend.workspace());
        web.resume = backend.issueResume(outcome.session());
        ctx.header("Set-Cookie", server.sessionCookie(web.token));
        return ApiRoutes.sessionInfo(backend, web);
    }

    /** Starts the authorization and answers where the sign-in form must go. */
    private Object start(io.javalin.http.Context ctx, JsonNode body) {
        UUID id = id(ctx);
        String returnTo = body == null ? null : body.path("returnTo").asText(null);
        // returnTo is optional and handed on unchecked; begin receives it alongside the origin the
        // callback must come back to.
        ExternalLogins.Start start =
                logins().begin(id, requestBase(ctx), ctx.ip(), returnTo);
        // The state cookie lives for STATE_COOKIE_SECONDS (300 s); a provider answer arriving
        // later no longer carries it. The redirect target goes back in JSON, not as a 303, because
        // this route is posted by script.
        ctx.header("Set-Cookie", stateCookie(start.state(), STATE_COOKIE_SECONDS));
        ObjectNode node = WireJson.object();
        node.put("redirect", start.redirect().toString());
        return node;
    }

    /**
     * Receives the provider's answer, as a GET or as a POST with form
     * fields; the rest of this exchange is identical for both.
     */
    private void callback(io.javalin.http.Context ctx) {
        UUID id;
        try {
            id = id(ctx);
        } catch (Failure failure) {
            // With no usable id, no provider is named in the login URL.
            redirectToLogin(ctx, null, "refused");
            return;
        }
        java.util.Map<String, String> query = new java.util.LinkedHashMap<>();
        for (var e : ctx.queryParamMap().entrySet()) {
            if (!e.getValue().isEmpty()) {
                // Only the first value of each repeated parameter is kept.
                query.put(e.getKey(), e.getValue().getFirst());
            }
        }
        if (ctx.method() == io.javalin.http.HandlerType.POST) {
            // The POST binding carries the answer as form fields, not as a
            // query string — the same parameters, another carrier.
            for (var e : ctx.formParamMap().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    // Added after the query string, so a form field overrides a query parameter of
                    // the same name.
                    query.put(e.getKey(), e.getValue().getFirst());
                }
            }
        }
        // SAML returns its state as RelayState, the others as state.
        String state = callbackState(query);
        // Both values go to complete, which is where they are compared.
        String cookieState = ctx.cookie(stateCookieName());

        ExternalLogins.Outcome outcome;
        try {
            outcome = logins().complete(id, state, cookieState, query, requestBase(ctx));
        } catch (Failure failure) {
            // Known failures become the short code the login page shows, for example TIMEOUT
            // giving "/login?error=unavailable&provider=<id>".
            redirectToLogin(ctx, id, code(failure));
            return;
        } catch (RuntimeException failure) {
            // Unexpected failures are logged whole for the operator.
            LOG.log(System.Logger.Level.ERROR, "External sign-in failed", failure);
            redirectToLogin(ctx, id, "failed");
            return;
        }

        WebSessions.WebSession web = sessions.add(outcome.session(), backend.workspace());
        web.resume = backend.issueResume(outcome.session());
        // The provider and its session are remembered so its logout can
        // find this session again.
        web.provider = id;
        web.providerSession = outcome.providerSession();
        // addHeader, not header, because two Set-Cookie headers must both reach the browser;
        // header() would replace the session cookie with the clearing one.
        ctx.res().addHeader("Set-Cookie", server.sessionCookie(web.token));
        // The handshake is spent: it must not survive into the next one.
        ctx.res().addHeader("Set-Cookie", stateCookie("", 0));
        // The return address comes from the outcome, not from this request.
        redirect(ctx, outcome.returnTo());
    }

    /**
     * Logout requests and answers of the provider arrive here. Closes the
     * internal sessions the provider's request names and sends the browser
     * on — to the provider's answer address when it gave one.
     */
    private void logout(io.javalin.http.Context ctx) {
        UUID id;
        try {
            id = id(ctx);
        } catch (Failure failure) {
            redirect(ctx, "/login?error=refused");
            return;
        }
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        for (var e : ctx.queryParamMap().entrySet()) {
            if (!e.getValue().isEmpty()) {
                params.put(e.getKey(), e.getValue().getFirst());
            }
        }
        // As in callback, form fields are merged after the query string and win on equal names.
        if (ctx.method() == io.javalin.http.HandlerType.POST) {
            for (var e : ctx.formParamMap().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    params.put(e.getKey(), e.getValue().getFirst());
                }
            }
        }
        // Whether the provider sent a request of its own decides how a
        // failure is answered.
        boolean providerRequest =
                params.containsKey("SAMLRequest") || params.containsKey("logout_token");
        ExternalLogins.LogoutAnswer answer;
        try {
            answer = logins().logout(id, params, requestBase(ctx));
        } catch (Failure failure) {
            if (providerRequest) {
                // A request we cannot verify proves nothing about any
                // session: refused outright.
                redirectToLogin(ctx, id, code(failure));
                return;
            }
            // An answer to our own logout that cannot be confirmed is
            // reported as unconfirmed.
            LOG.log(System.Logger.Level.INFO,
                    "Logout answer of profile " + id + " not confirmed: " + failure.getMessage());
            redirect(ctx, "/login?signedOut=1&logout=unconfirmed");
            return;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "Logout request failed", failure);
            if (providerRequest) {
                redirectToLogin(ctx, id, "failed");
            } else {
                redirect(ctx, "/login?signedOut=1&logout=unconfirmed");
            }
            return;
        }
        // Not a provider request, so no session is closed here; only whether the answer was
        // confirmed changes the target.
        if (!answer.requested()) {
            // An answer that could not be confirmed is reported as such.
            redirect(ctx, answer.confirmed()
                    ? "/login?signedOut=1" : "/login?signedOut=1&logout=unconfirmed");
            return;
        }
        java.util.function.Predicate<String> ends = answer.ends();
        // A session matches only if it was opened through this same profile, has a recorded
        // provider session, and that session is one the answer's predicate ends; a session with a
        // null providerSession is never closed here. Each closed session's resume is revoked too,
        // so it cannot be resumed.
        for (WebSessions.WebSession web : sessions.closeWhere(
                w -> id.equals(w.provider)
                        && w.providerSession != null
                        && ends.test(w.providerSession))) {
            backend.revokeResume(web.resume);
        }
        // Where the provider expects an answer, the browser is sent there.
        redirect(ctx, answer.respond() == null
                ? "/login?signedOut=1" : answer.respond().toString());
    }

    /**
     * SPNEGO sign-in through a Kerberos handshake.
     *
     * <p>Without a {@code Negotiate} {@code Authorization} header: a 401
     * that demands it, carrying a page that leads back to the login page,
     * because a browser that cannot or will not negotiate must not end
     * up looking at a bare status line. A token that cannot be decoded:
     * refused.
     */
    private void negotiate(io.javalin.http.Context ctx) {
        UUID id;
        try {
            id = id(ctx);
        } catch (Failure failure) {
            redirect(ctx, "/login?error=refused");
            return;
        }
        String authorization = ctx.header("Authorization");
        // Compares the first 10 characters, "Negotiate " with its trailing space, ignoring case.
        if (authorization == null
                || !authorization.regionMatches(true, 0, "Negotiate ", 0, 10)) {
            // The page every browser can read, carrying the header that
            // asks for negotiation. A client that does not negotiate
            // follows the meta-refresh back to the login page.
            String fallback = "/login?error=negotiate&amp;provider=" + id;
            ctx.status(401);
            ctx.header("WWW-Authenticate", "Negotiate");
            ctx.header("Cache-Control", "no-store");
            ctx.contentType("text/html; charset=utf-8");
            ctx.result("<!doctype html><html><head>"
                    + "<meta http-equiv=\"refresh\" content=\"0;url=" + fallback + "\">"
                    + "<title>Sign-in</title></head><body><p>This browser did not offer a"
                    + " desktop sign-in. <a href=\"" + fallback + "\">Back to the login"
                    + " page</a></p></body></html>");
            return;
        }
        byte[] token;
        try {
            // The token starts right after the 10-character prefix; malformed Base64 is refused
            // like a rejected token.
            token = java.util.Base64.getDecoder().decode(authorization.substring(10).trim());
        } catch (IllegalArgumentException bad) {
            redirectToLogin(ctx, id, "refused");
            return;
        }
        ExternalLogins.Negotiation negotiation;
        try {
            negotiation = logins().negotiate(id, token, ctx.ip(), requestBase(ctx));
        } catch (Failure failure) {
            redirectToLogin(ctx, id, code(failure));
            return;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "Negotiated sign-in failed", failure);
            redirectToLogin(ctx, id, "failed");
            return;
        }
        ExternalLogins.Outcome outcome = negotiation.outcome();
        WebSessions.WebSession web = sessions.add(outcome.session(), backend.workspace());
        web.resume = backend.issueResume(outcome.session());
        // Only the provider is recorded, no provider session, so the logout route never closes a
        // session opened this way.
        web.provider = id;
        ctx.res().addHeader("Set-Cookie", server.sessionCookie(web.token));
        // The counter-token rides on the redirect only when the handshake produced a non-empty
        // one.
        if (negotiation.reply() != null && negotiation.reply().length > 0) {
            // The counter-token goes on the redirect that follows.
            ctx.header("WWW-Authenticate",
                    "Negotiate " + java.util.Base64.getEncoder().encodeToString(
                            negotiation.reply()));
        }
        // The return address comes from the query string and goes through
        // ExternalLogins.safeReturn first.
        redirect(ctx, ExternalLogins.safeReturn(ctx.queryParam("returnTo")));
    }

    /** The state a provider answered, whatever binding carried it. */
    static String callbackState(java.util.Map<String, String> params) {
        String state = params.get("state");
        // When both are present, state wins over RelayState.
        return state != null ? state : params.get("RelayState");
    }

    private void redirectToLogin(io.javalin.http.Context ctx, UUID provider, String code) {
        // The handshake cookie is cleared; the login page gets only a code.
        ctx.header("Set-Cookie", stateCookie("", 0));
        // For example code "refused" with a provider id gives
        // "/login?error=refused&provider=<id>"; without an id the provider part is left out.
        StringBuilder target = new StringBuilder("/login?error=").append(code);
        if (provider != null) {
            target.append("&provider=").append(provider);
        }
        redirect(ctx, target.toString());
    }

    private static void redirect(io.javalin.http.Context ctx, String location) {
        // 303 makes the browser follow with a GET even when it arrived by POST, so a reload does
        // not repeat the provider's form post.
        ctx.status(303);
        ctx.header("Location", location);
        ctx.result("");
    }

    static String code(Failure failure) {
        // Reduces the failure to a fixed set of words, so the login URL carries no failure
        // message; codes not listed become "failed".
        return switch (failure.code()) {
            case PERMISSION_DENIED -> "refused";
            case UNAVAILABLE, TIMEOUT -> "unavailable";
            case INVALID_CONFIGURATION -> "configuration";
            case CAPACITY_EXHAUSTED -> "busy";
            case CONFLICT -> "conflict";
            case NOT_FOUND -> "unknown";
            default -> "failed";
        };
    }

    private String requestBase(io.javalin.http.Context ctx) {
        return requestBase(server, ctx);
    }

    /**
     * The origin a callback is aimed at, as this request reached the
     * server. The host comes from the request itself, so the gateway makes
     * no assumption about the operator's domain names. {@code null} for a
     * host that cannot be part of an address.
     */
    static String requestBase(HttpServer server, io.javalin.http.Context ctx) {
        String host = ctx.header("Host");
        if (host == null || host.isBlank() || !host.matches("[A-Za-z0-9.:\\[\\]-]{1,255}")) {
            return null;
        }
        return (server.config().tls() ? "https://" : "http://") + host;
    }

    // The handshake state rides in its own cookie, with the __Host- prefix
    // under TLS.
    private String stateCookieName() {
        // The __Host- prefix is accepted by browsers only with Secure, Path=/ and no Domain, which
        // stateCookie supplies under TLS.
        return server.config().tls() ? "__Host-ih_login" : "ih_login";
    }

    private String stateCookie(String value, int maxAge) {
        StringBuilder cookie = new StringBuilder(stateCookieName()).append('=').append(value);
        // Under TLS SameSite=None lets the cookie ride on the provider's cross-site POST back to
        // the callback; browsers accept None only with Secure, so without TLS Lax is used, which
        // still covers top-level GET redirects.
        cookie.append("; Path=/; HttpOnly; SameSite=").append(server.config().tls() ? "None" : "Lax");
        // A Max-Age of 0, as used with an empty value, deletes the cookie.
        cookie.append("; Max-Age=").append(maxAge);
        if (server.config().tls()) {
            cookie.append("; Secure");
        }
        return cookie.toString();
    }

    // ---- the admin-side identity-provider manager ---------------------

    private Object status(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), USERS_READ);
        ArrayNode array = WireJson.array();
        // Unlike offers, external sign-in being off is an error here.
        for (ExternalLogins.Status status : logins().status()) {
            ObjectNode node = array.addObject();
            profile(node, status.profile());
            node.put("available", status.available());
            if (status.kindLabel() == null) {
                node.putNull("kindLabel");
            } else {
                node.put("kindLabel", status.kindLabel());
            }
            // The address to announce to that provider, derived from the
            // address this request reached, not from the configuration.
            String callback = ExternalLogins.callbackUrl(status.profile(),
                    requestBase(q.http()) == null ? "https://gateway.invalid" : requestBase(q.http()));
            node.put("callbackUrl", callback);
            // The logout address is the callback address with its last segment replaced, for
            // example ".../callback" becoming ".../logout"; any other shape gets null.
            if (callback.endsWith("/callback")) {
                node.put("logoutUrl", callback.substring(0, callback.length()
                        - "callback".length()) + "logout");
            } else {
                node.putNull("logoutUrl");
            }
        }
        return array;
    }

    private static void profile(ObjectNode node, IdentityProviderConfig profile) {
        node.put("id", profile.id().toString());
        node.put("name", profile.name());
        node.put("label", profile.label());
        node.put("kind", profile.kind());
        node.put("enabled", profile.enabled());
        node.put("createUsers", profile.createUsers());
        node.put("linkExistingByUsername", profile.linkExistingByUsername());
        // Each mapped group gets its roles as sorted UUID strings, and the default roles are
        // sorted as well, so the output is the same for the same profile.
        ObjectNode mappings = node.putObject("roleMappings");
        for (String group : profile.mappedGroups()) {
            ArrayNode roles = mappings.putArray(group);
            // Relies on roleMappings holding an entry for every name mappedGroups returns.
            profile.roleMappings().get(group).stream()
                    .map(UUID::toString).sorted().forEach(roles::add);
        }
        ArrayNode defaults = node.putArray("defaultRoles");
        profile.defaultRoles().stream().map(UUID::toString).sorted().forEach(defaults::add);
    }

    private Object kinds(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), USERS_READ);
        ArrayNode array = WireJson.array();
        // The registry is consulted only while external sign-in exists; otherwise the list is
        // empty, not an error.
        IdentityProviderRegistry registry = backend.externalLogins() == null
                ? null : registryOf();
        if (registry == null) {
            return array;
        }
        for (IdentityProviderType.Descriptor kind : registry.catalog()) {
            ObjectNode node = array.addObject();
            node.put("kind", kind.kind());
            node.put("label", kind.label());
            node.put("description", kind.description());
            // The schema is parsed so it is embedded as JSON rather than as a string.
            node.set("settingsSchema", WireJson.parse(kind.settingsSchema()));
            // The sign-in flow of the kind; REDIRECT when no type is known.
            IdentityProviderType type = registry.type(kind.kind());
            node.put("flow", (type == null
                    ? com.rennerio.scadaops.sdk.IdentityProviderType.Flow.REDIRECT
                    : type.flow()).name());
        }
        return array;
    }

    private IdentityProviderRegistry registryOf() {
        return backend.identityProviders();
    }

    private Object test(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), USERS_EDIT);
        UUID id = id(q.http());
        ObjectNode node = WireJson.object();
        try {
            logins().check(id, requestBase(q.http()));
            node.put("ok", true);
            node.putNull("code");
            // The words cover the least this check can know: SAML only
            // reads its own settings, and only a sign-in shows that the
            // two sides belong together.
            node.put("message",
                    "The settings pass the check. OpenID Connect and LDAP:"
                            + " the provider answered and agrees with them."
                            + " SAML: only the certificates' dates are checked"
                            + " here, no request goes to the provider."
                            + " Whether the provider signs with these certificates,"
                            + " names this entity id and knows this gateway (its"
                            + " client or application and the callback URL) only"
                            + " a sign-in shows: sign in once to check that.");
        } catch (Failure failure) {
            // An unknown or malformed profile id stays an error response; every other failure
            // becomes an ok:false report with its code.
            if (failure.code() == Failure.Code.NOT_FOUND) {
                throw failure;
            }
            node.put("ok", false);
            node.put("code", failure.code().name());
            // Falls back to the code name when the failure carries no message.
            node.put("message", failure.getMessage() == null
                    ? failure.code().name() : failure.getMessage());
        }
        return node;
    }

    private Object preview(HttpServer.Request q) {
        // Reading is enough here, since nothing is saved and the roles are computed only from the
        // groups sent.
        backend.authorizeHost(q.invocation(), USERS_READ);
        UUID id = id(q.http());
        JsonNode groupsNode = q.body().path("groups");
        if (!groupsNode.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "groups must be an array");
        }
        // The groups are taken as sent — a list of names, nothing else —
        // and what this reports is computed from them alone.
        Set<String> groups = new LinkedHashSet<>();
        for (JsonNode group : groupsNode) {
            if (!group.isTextual()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "groups are names");
            }
            groups.add(group.textValue());
        }
        // Checked only after the whole array has been scanned, so a non-text entry is reported
        // first even in an oversized list.
        if (groups.size() > 256) {
            // A bound also on what is evaluated and sent back.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many groups");
        }
        Set<UUID> roles = logins().preview(id, groups);
        ObjectNode node = WireJson.object();
        ArrayNode array = node.putArray("roles");
        AccessStore.Snapshot snapshot = backend.access().snapshot();
        // Roles are listed in UUID order, each named from one access snapshot taken before the
        // loop.
        for (UUID r : new java.util.TreeSet<>(roles)) {
            array.addObject().put("role", r.toString()).put("name", snapshot.roleName(r));
        }
        // signIn is true exactly when at least one role results.
        node.put("signIn", !roles.isEmpty());
        return node;
    }

    private static UUID id(io.javalin.http.Context ctx) {
        try {
            // A malformed id answers NOT_FOUND, the same as an unknown profile, so callers treat
            // both alike.
            return UUID.fromString(ctx.pathParam("id"));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.NOT_FOUND, "Sign-in profile not found");
        }
    }

}
