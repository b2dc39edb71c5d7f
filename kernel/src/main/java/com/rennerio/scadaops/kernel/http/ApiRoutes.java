/*
 * Maps the versioned REST API onto backend operations. register binds each path and verb to a
 * handler wrapped by one of the HttpServer adapters (open, authed, authedRaw, openDirect,
 * authedOrProbe), and hands whole route groups to companion route classes. Handlers read the JSON
 * body, query and path parameters, call WebBackend and its stores, and build Jackson nodes in the
 * wire shape; bad input becomes a Failure with INVALID_CONFIGURATION. Shared helpers carry the
 * cross-cutting rules: hiddenTags and the screens withhold what the caller may not read, conflict
 * turns store conflicts into 409 answers carrying the current head, and uuid and text validate
 * input. The only mutable state is the edit-presence tracker and the per-scope runtime stamp
 * cache.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AccessStore;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.ConnectorTree;
import com.rennerio.scadaops.kernel.DesktopReleases;
import com.rennerio.scadaops.kernel.DisplayLinks;
import com.rennerio.scadaops.kernel.ExtensionRegistry;
import com.rennerio.scadaops.kernel.ExternalLogins;
import com.rennerio.scadaops.kernel.ProjectApps;
import com.rennerio.scadaops.kernel.ProjectBundles;
import com.rennerio.scadaops.kernel.ProjectFolder;
import com.rennerio.scadaops.kernel.ProjectPublisher;
import com.rennerio.scadaops.kernel.ProjectReleases;
import com.rennerio.scadaops.kernel.PublishScheduler;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.ResourceApply;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.Roles;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.TemplateScheduler;
import com.rennerio.scadaops.kernel.UserDirectory;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** The typed REST surface: every route maps to a backend operation. */
final class ApiRoutes {

    /**
     * Used only by authorName, to log at debug level when a revision author cannot be resolved.
     */
    private static final System.Logger LOG = System.getLogger(ApiRoutes.class.getName());

    /**
     * Every route path below is built on this prefix. desktopRelease writes the same prefix
     * literally into its download URLs, so the two must change together.
     */
    private static final String V1 = "/api/v1";

    /**
     * The single entry point to stores, security, schedulers and clock. The route classes built in
     * register receive it too.
     */
    private final WebBackend backend;
    private final WebSessions sessions;
    /**
     * Consulted only by status, for the count of live signals.
     */
    private final LiveValueHub hub;
    /**
     * Supplies the route adapters, the session cookie, the request base for logout redirects and
     * the live stream count.
     */
    private final HttpServer server;
    /**
     * Edit-presence state for every resource, shared by the heartbeat and leave routes for as long
     * as this route set lives.
     */
    private final EditorPresence presence;

    /**
     * The presence tracker is built here on the backend's clock, not passed in, so each ApiRoutes
     * instance keeps its own presence picture.
     */
    ApiRoutes(WebBackend backend, WebSessions sessions, LiveValueHub hub,
              HttpServer server) {
        this.backend = backend;
        this.sessions = sessions;
        this.hub = hub;
        this.server = server;
        this.presence = new EditorPresence(backend.clock());
    }

    /** Registers every REST route. */
    void register(RoutesConfig r) {
        // --- auth -------------------------------------------------------------
        r.post(V1 + "/auth/login", server.open(this::login, true));
        // Logout and the other self-service routes below call requireSignedIn, so an API key is
        // refused even though the adapter authenticated it.
        r.post(V1 + "/auth/logout", server.authed(this::logout));
        // The caller's IP is passed so heldRolesHere and permissionsHere can answer for the
        // address the request comes from.
        r.get(V1 + "/auth/session",
                server.authedOrProbe(q -> sessionInfo(backend, q.web(), q.http().ip())));
        r.post(V1 + "/auth/password", server.authed(this::changePassword));
        // The landing answer depends on the signed-in user id held by the web session, not only on
        // the invocation.
        r.get(V1 + "/auth/landing", server.authed(q -> backend.landingFor(q.invocation(), q.web().user)));
        // Open by design: the resume token itself is the credential.
        r.post(V1 + "/auth/resume", server.open(this::resume, true));
        // These groups register their own paths under the same prefix and share this route set's
        // sessions and server.
        new IdentityProviderRoutes(backend, sessions, server).register(r, V1);
        new DisplayRoutes(backend, sessions, server).register(r, V1);

        // --- users ------------------------------------------------------------
        new LibraryRoutes(backend, server).register(r, V1);

        // Listing, creating and patching users all answer through the same user() wire shape.
        r.get(V1 + "/users", server.authed(this::users));
        r.post(V1 + "/users", server.authed(this::createUser));
        // Resolve many user ids to names in one call.
        r.post(V1 + "/users/names", server.authed(this::userNames));
        r.patch(V1 + "/users/{id}", server.authed(this::patchUser));
        // API keys get their own route class; their requests reach handlers with a bearer web
        // session, which requireSignedIn checks.
        new ApiKeyRoutes(backend).register(r, V1, server);

        // --- system -----------------------------------------------------------
        r.get(V1 + "/health", server.open((c, b) -> health(), false));
        // Authenticated, unlike health, because it exposes versions, module states and stream
        // counts.
        r.get(V1 + "/status", server.authed(this::status));

        // --- resources --------------------------------------------------------
        r.get(V1 + "/resource-types", server.authed(this::resourceTypes));
        // Listing, single reads, revisions and presence all pass through hiddenTags, so a tag the
        // caller cannot read stays invisible on every path.
        r.get(V1 + "/resources", server.authed(this::listResources));
        // POST commits a full write with an optional base revision; PUT on an id applies a body
        // without one; the batch route takes up to 1000 writes in one call.
        r.post(V1 + "/resources", server.authed(this::putResource));
        r.post(V1 + "/resources:batch", server.authed(this::batch));
        r.get(V1 + "/resources/{id}", server.authed(this::getResource));
        r.put(V1 + "/resources/{id}", server.authed(this::applyResource));
        // Datasources take their own apply route: the raw body goes straight to the backend rather
        // than through applyResource's parsing.
        r.put(V1 + "/sql/datasources/{id}",
                server.authed(q -> backend.applyDatasource(q.invocation(), uuid(q.http().pathParam("id")), q.body())));
        r.post(V1 + "/resources/{id}/validate", server.authed(this::validateResource));
        r.post(V1 + "/resources/{id}/retire", server.authed(this::retireResource));
        r.get(V1 + "/resources/{id}/revisions", server.authed(this::resourceRevisions));
        r.get(V1 + "/resources/{id}/revisions/{revision}", server.authed(this::resourceRevision));
        r.put(V1 + "/resources/{id}/presence", server.authed(this::presenceHeartbeat));
        r.delete(V1 + "/resources/{id}/presence", server.authed(this::presenceLeave));
        // Both export routes share exportProject, so the zip carries the same screened content as
        // the JSON export.
        r.get(V1 + "/projects/{id}/export", server.authed(this::exportProject));
        // The export as a zip folder.
        r.get(V1 + "/projects/{id}/export.zip", server.authed(this::exportProjectFolder));
        // The other direction: a project folder zip back into an import bundle.
        r.post(V1 + "/projects/folder/bundle", server.authedRaw(this::folderBundle));
        // Dry-run rides the same call as a query flag — it answers the plan without committing.
        r.post(V1 + "/projects/import", server.authedRaw(this::importProject));
        // Publishing, publications, snapshots and rollback all go through the backend's single
        // ProjectPublisher.
        r.post(V1 + "/projects/{id}/publish", server.authed(this::publishProject));
        r.get(V1 + "/projects/{id}/publications", server.authed(this::publications));
        r.get(V1 + "/projects/{id}/snapshots", server.authed(this::snapshots));
        r.post(V1 + "/projects/{id}/rollback", server.authed(this::rollbackProject));
        r.get(V1 + "/projects/{id}/schedules", server.authed(this::schedules));
        r.get(V1 + "/models/templates/status", server.authed(this::templateStatuses));
        r.get(V1 + "/projects/{id}/runtime", server.authed(this::projectRuntime));
        // Preferences are keyed by the session's user id and a name query parameter; the same path
        // serves read, write and delete.
        r.get(V1 + "/users/me/preferences", server.authed(this::preference));
        r.put(V1 + "/users/me/preferences", server.authed(this::putPreference));
        r.delete(V1 + "/users/me/preferences", server.authed(this::removePreference));
        r.get(V1 + "/apps", server.authed(this::apps));
        r.get(V1 + "/apps/{key}", server.authed(this::app));
        r.get(V1 + "/apps/{key}/manifest.webmanifest",
                server.authed(q -> backend.appManifest(q.invocation(), openApp(q))));
        // Releases: history, release now, and revert.
        r.get(V1 + "/projects/{id}/releases", server.authed(this::projectReleases));
        // One route serves both a fresh release and a revert, chosen by the body's fromReleaseId.
        r.post(V1 + "/projects/{id}/release", server.authed(this::releaseProject));

        // Desktop release files: upload, list, delete, serve. The download needs no session.
        r.get(V1 + "/desktop/releases", server.authed(this::desktopReleases));
        r.put(V1 + "/desktop/releases/{name}", server.authedRaw(this::storeDesktopRelease));
        r.delete(V1 + "/desktop/releases/{name}", server.authed(this::deleteDesktopRelease));
        // openDirect writes the file to the response itself rather than returning a value to
        // serialise.
        r.get(V1 + "/desktop/releases/{name}", server.openDirect(this::downloadDesktopRelease));

        // --- devices ----------------------------------------------------------
        r.get(V1 + "/connections", server.authed(this::connections));
        // Every connection route passes the caller's invocation, and most also the session's
        // workspace, to the backend.
        r.post(V1 + "/connections/{id}/test", server.authed(this::testConnection));
        // The device's self-description as the connection has gathered it.
        r.get(V1 + "/connections/{id}/device", server.authed(this::deviceIdentity));
        r.post(V1 + "/connections/{id}/browse", server.authed(this::browse));
        r.post(V1 + "/connections/{id}/browse/release", server.authed(this::releaseBrowse));
        r.post(V1 + "/connections/{id}/browse/tree", server.authed(this::browseTree));
        r.post(V1 + "/connections/{id}/read", server.authed(this::readAddresses));
        r.post(V1 + "/connections/{id}/browse/types", server.authed(this::pointTypes));
        r.post(V1 + "/connections/{id}/validate-addresses", server.authed(this::validateAddresses));
        // OPC UA: server certificate trust, client certificates, endpoint discovery.
        r.get(V1 + "/connections/{id}/server-certificate", server.authed(this::certificate));
        r.post(V1 + "/connections/{id}/server-certificate/trust", server.authed(this::trust));
        r.post(V1 + "/connections/{id}/server-certificate/untrust", server.authed(this::untrust));
        r.get(V1 + "/opcua/servers/{id}/client-certificates", server.authed(this::clientCertificates));
        // The overview of server certificates spans all OPC UA connections, unlike the
        // per-connection certificate routes above.
        r.get(V1 + "/opcua/server-certificates", server.authed(this::serverCertificates));
        r.post(V1 + "/opcua/endpoints", server.authed(this::opcUaEndpoints));
        r.post(V1 + "/opcua/servers/{id}/client-certificates/trust",
                server.authed(this::trustClientCertificate));
        r.post(V1 + "/opcua/servers/{id}/self-test", server.authed(this::opcUaSelfTest));
        // Device credentials are sealed in the secret store; the plaintext is never echoed back.
        r.post(V1 + "/secrets", server.authed(this::secret));

        // --- signals ----------------------------------------------------------
        r.get(V1 + "/signals/browse", server.authed(this::browseSignals));
        // Reads, resolves and writes take their ids or paths from the JSON body, not from path
        // parameters.
        r.post(V1 + "/signals/read", server.authed(this::readSignals));
        // Paths to signal ids through the provider, for a reference typed as text.
        r.post(V1 + "/signals/resolve", server.authed(this::resolveSignals));
        // Which of these paths the caller cannot read.
        r.post(V1 + "/tags/unreadable", server.authed(this::unreadablePaths));
        r.post(V1 + "/signals/write", server.authed(this::writeSignals));
        r.post(V1 + "/history/query", server.authed(this::history));
        // A trend chart's read, answered piecewise through the history query.
        r.post(V1 + "/history/trend",
                server.authed(q -> TrendHistory.answer(q.body(), piece -> history(q.invocation(), piece))));
        // Historian store health, separate from the query routes registered just after it.
        r.get(V1 + "/history/status", server.authed(this::historyStatus));
        HistoryOpsRoutes historyOps = new HistoryOpsRoutes(HistoryOpsRoutes.backend(backend));
        historyOps.register(r, V1, server);
        // Registering also starts the history-ops reporter on a five-second period, so calling
        // register starts that reporter each time.
        historyOps.startReporter(Duration.ofSeconds(5));
        new HistoryQueryRoutes(backend).register(r, V1, server);

        // --- live streams -----------------------------------------------------
        r.post(V1 + "/streams/tickets", server.authed(this::ticket));
        // Alarm notification links: the open GET previews what a link covers, the POST acknowledges
        // with it. The link token is the credential.
        r.get(V1 + "/alarms/link", server.open((c, b) -> alarmLink(c.queryParam("t")), false));
        // No session is involved: the token in the body is read with asText(null) and handed to
        // the backend as it is.
        r.post(V1 + "/alarms/link/acknowledge",
                server.open((c, b) -> acknowledgeAlarmLink(b.path("token").asText(null)), true));
        NotificationCallbackRoute.create(backend).register(r, V1, server);
        new PipelineApiRoute(PipelineApiRoute.host(backend)).register(r, V1, server);
        new FeatureRoutes(backend.features()).register(r, V1, server);
        new AlarmAnalysisRoutes(backend.features()::journal, backend.clock()).register(r, V1, server);
        new McpClientRoutes(backend.features()).register(r, V1, server);
        new CommandRoutes(CommandRoutes.backend(backend)).register(r, V1, server);
        new RemoteRoutes(backend).register(r, V1, server);
        // The tag-bundle routes receive two rules as lambdas: resource editors are denied no tags,
        // while anyone else is denied what the tag-security reader refuses; and a bundle part is
        // screened only when the caller has a definition screen.
        new TagBundleRoutes(backend.resources(), backend.clock(), backend::migrationIdentities,
                (caller, tags) -> backend.features().editsResources(caller) ? java.util.Set.of() : backend.tagSecurity().reader(caller).denied(tags),
                (caller, part) -> { DefinitionScreen screen = DefinitionScreen.forCaller(backend, caller); if (screen != null) screen.screen(part); })
                .register(r, V1, server);
    }

    /** The recipient's preview of an alarm link, read entirely from the link itself. */
    private Object alarmLink(String token) {
        // The backend resolves the token, so a missing t query parameter arrives here as null. The
        // answer is built only from the link target it returns.
        AlarmNotifications.LinkTarget t = backend.alarmLink(token);
        ObjectNode node = WireJson.object();
        node.put("alarmId", t.alarmId().toString());
        node.put("occurrenceId", t.occurrenceId().toString());
        node.put("sourcePath", t.sourcePath());
        node.put("name", t.name());
        node.put("priority", t.priority().name());
        // Nullable fields are written as explicit JSON nulls so the preview always carries the
        // same keys.
        if (t.state() == null) {
            node.putNull("state");
        } else {
            node.put("state", t.state().name());
        }
        if (t.activeTime() == null) {
            node.putNull("activeTime");
        } else {
            node.put("activeTime", t.activeTime().toString());
        }
        node.put("contact", t.contact());
        node.put("expires", t.expires().toString());
        return node;
    }

    /**
     * Answers the acknowledgement outcome as ok, error and message, with the error given by its
     * enum name and both nullable fields written as explicit nulls.
     */
    private Object acknowledgeAlarmLink(String token) {
        AlarmAction.Result result = backend.acknowledgeAlarmLink(token);
        ObjectNode node = WireJson.object();
        node.put("ok", result.ok());
        if (result.error() == null) {
            node.putNull("error");
        } else {
            node.put("error", result.error().name());
        }
        if (result.message() == null) {
            node.putNull("message");
        } else {
            node.put("message", result.message());
        }
        return node;
    }

    /** Anonymous on the wire; a refused login answers as {@link LoginFailed}. */
    private Object login(Context ctx, com.fasterxml.jackson.databind.JsonNode body) {
        // A field that is missing or JSON null reads as null here, which the check below turns
        // into a configuration failure.
        String username = body.path("username").asText(null);
        String password = body.path("password").asText(null);
        if (username == null || password == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "username and password required");
        }
        WebBackend.Login login;
        try {
            // The caller's IP goes to the backend with the credentials.
            login = backend.login(username, password, ctx.ip());
        } catch (Failure failure) {
            // Only PERMISSION_DENIED becomes LoginFailed, the dedicated refusal type; every other
            // failure keeps its own code.
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                throw new LoginFailed();
            }
            throw failure; // a server fault, not a login answer
        }
        // A successful login then goes through the same session opening as resume.
        return open(ctx, login.session());
    }

    /**
     * Sets the signed-in cookie and answers the session body for a sign-in: password login or
     * session resumption.
     */
    private ObjectNode open(Context ctx, SessionAuthority.Session session) {
        // Order matters: the resume token is stored on the web session before sessionInfo runs, so
        // the answer already carries resumeToken, and the cookie header is set on the same
        // response.
        WebSessions.WebSession web = sessions.add(session, backend.workspace());
        web.resume = backend.issueResume(session);
        ctx.header("Set-Cookie", server.sessionCookie(web.token));
        return sessionInfo(backend, web, ctx.ip());
    }

    /**
     * Redeems a session-resume token. Only a redundant pair resumes, and a standby node refuses
     * before the token is inspected. A denied token reads as unauthenticated.
     */
    private Object resume(Context ctx, com.fasterxml.jackson.databind.JsonNode body) {
        // An empty redundancy means a single node, where resumption is refused as UNSUPPORTED
        // before the token is read.
        java.util.Optional<WebBackend.Redundancy> redundancy = backend.redundancy();
        if (redundancy.isEmpty()) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Session resumption needs a redundant pair");
        }
        // A standby node answers with its own refusal type, built from the redundancy state,
        // before the token is inspected.
        if (!redundancy.get().node().active()) {
            throw new RedundancyRoutes.Standby(redundancy.get());
        }
        // A missing token arrives as null and is left for the backend to refuse.
        String token = body.path("token").asText(null);
        WebBackend.Login login;
        try {
            login = backend.resume(token);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                throw new HttpServer.Unauthenticated();
            }
            throw failure; // other refusals are real answers, not masked as a bad token
        }
        return open(ctx, login.session());
    }

    /** A login refusal, a dedicated type rather than {@link Failure}. */
    static final class LoginFailed extends RuntimeException {
        /**
         * Carries no message or code; only its type marks a refused login.
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * Self-service only: API-key callers are refused before anything is revoked.
     */
    private Object logout(HttpServer.Request q) {
        requireSignedIn(q);
        WebSessions.WebSession web = q.web();
        // The provider and its session id are read up front so the logout redirect below can still
        // use them after the session is closed.
        UUID provider = web.provider;
        String providerSession = web.providerSession;
        // The resume token is revoked before the session closes, so the closed session cannot be
        // resumed afterwards.
        backend.revokeResume(web.resume);
        sessions.close(web);
        // Overwrites the browser cookie with an empty session token.
        q.http().header("Set-Cookie", server.sessionCookie(""));
        // An external identity provider may end its own session too: the browser is then sent to
        // the provider's logout redirect.
        ExternalLogins logins = backend.externalLogins();
        if (provider != null && logins != null) {
            // The redirect is built against this request's base, so the provider can send the
            // browser back to the same origin.
            URI redirect = logins.beginLogout(provider, web.user, providerSession,
                    IdentityProviderRoutes.requestBase(server, q.http()));
            if (redirect == null) {
                return null; // provider has no logout redirect: nothing more to do
            }
            ObjectNode node = WireJson.object();
            node.put("redirect", redirect.toString());
            return node;
        }
        return null;
    }

    /** What the console needs from the session: who, plus whatever else rides along. */
    private ObjectNode sessionInfo(WebSessions.WebSession web) {
        // Convenience overload for the current backend, with no caller address.
        return sessionInfo(backend, web);
    }

    /**
     * With a null address, heldRolesHere and permissionsHere are asked without a caller location.
     */
    static ObjectNode sessionInfo(WebBackend backend, WebSessions.WebSession web) {
        return sessionInfo(backend, web, null);
    }

    /**
     * Display sessions answer in DisplayRoutes' own shape; user sessions get user, roles,
     * permissions, CSRF token, lock state, expiries and the resume token.
     */
    static ObjectNode sessionInfo(WebBackend backend, WebSessions.WebSession web, String address) {
        if (web.display != null) {
            return DisplayRoutes.sessionInfo(web);
        }
        // A session whose user no longer resolves is refused as PERMISSION_DENIED rather than
        // answered with partial data.
        UserDirectory.User user = backend.user(web.user).orElseThrow(() ->
                new Failure(Failure.Code.PERMISSION_DENIED, "Unknown user"));
        ObjectNode node = WireJson.object();
        ObjectNode u = node.putObject("user");
        u.put("id", user.id().toString());
        u.put("username", user.username());
        if (user.displayName() == null) {
            u.putNull("displayName");
        } else {
            u.put("displayName", user.displayName());
        }
        u.set("roles", roles(user.roles()));
        // And their names, so a settings screen can say "Operators" rather than echo a uuid.
        ObjectNode names = u.putObject("roleNames");
        // One access snapshot names every role, so all names in this answer come from the same
        // state.
        AccessStore.Snapshot snapshot = backend.access().snapshot();
        for (Roles.Assignment a : user.roles()) {
            names.put(a.role().toString(), snapshot.roleName(a.role()));
        }
        // Roles held from this address are named too.
        for (UUID held : backend.heldRolesHere(user.id(), address)) {
            names.put(held.toString(), snapshot.roleName(held));
        }
        ArrayNode permissions = u.putArray("permissions");
        // The permissions effective for this user at this address, one string each in the
        // permissions array.
        backend.permissionsHere(user.id(), address).forEach(permissions::add);
        u.put("external", user.passwordHash() == null); // passwordless: an externally managed identity
        // The console needs the CSRF token from this body for later state-changing calls.
        node.put("csrfToken", web.csrf);
        node.put("locked", web.locked);
        // Both expiries come from the underlying session, not from the web session.
        node.put("idleExpiresAt", web.session().idleExpiresAt().toString());
        node.put("absoluteExpiresAt", web.session().absoluteExpiresAt().toString());
        // The session-resume token, null when none was issued.
        if (web.resume == null) {
            node.putNull("resumeToken");
        } else {
            node.put("resumeToken", web.resume);
        }
        return node;
    }

    /** Local password change. */
    private Object changePassword(HttpServer.Request q) {
        // API keys cannot change a password. Both fields are required, and the caller's IP goes
        // with the request.
        requireSignedIn(q);
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        String current = body.path("currentPassword").asText(null);
        String next = body.path("newPassword").asText(null);
        if (current == null || next == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "currentPassword and newPassword required");
        }
        // The backend answers with a fresh login, whose session replaces the one behind the
        // caller's web session.
        WebBackend.Login login = backend.changePassword(q.invocation(), current, next, q.http().ip());
        // Adopt the new session so the caller's own session survives the change.
        sessions.replaceSession(q.web(), login.session());
        return null;
    }

    /**
     * Delegates to Roles so users and sessions share one assignment format.
     */
    private static ArrayNode roles(List<Roles.Assignment> roles) { return Roles.assignmentsJson(roles); }

    /**
     * The user wire shape shared by list, create and patch.
     */
    private static ObjectNode user(UserDirectory.User user) {
        ObjectNode node = WireJson.object();
        node.put("id", user.id().toString());
        node.put("username", user.username());
        if (user.displayName() == null) {
            node.putNull("displayName");
        } else {
            node.put("displayName", user.displayName());
        }
        node.set("roles", roles(user.roles()));
        // The wire inverts the stored flag: enabled false answers disabled true.
        node.put("disabled", !user.enabled());
        node.put("external", user.passwordHash() == null); // passwordless: an externally managed identity
        node.put("createdAt", user.createdAt().toString());
        // The user's revision; patchUser accepts an integral value back as baseRevision.
        node.put("revision", user.revision());
        if (user.lastLoginAt() == null) {
            node.putNull("lastLoginAt");
        } else {
            node.put("lastLoginAt", user.lastLoginAt().toString());
        }
        return node;
    }

    /**
     * Delegates to Roles, the same format that roles() writes.
     */
    private static List<Roles.Assignment> parseRoles(com.fasterxml.jackson.databind.JsonNode node) {
        return Roles.assignments(node);
    }

    /**
     * Answers every user the backend lists for this invocation, each in the user() shape.
     */
    private Object users(HttpServer.Request q) {
        ArrayNode array = WireJson.array();
        backend.users(q.invocation()).forEach(u -> array.add(user(u)));
        return array;
    }

    /** The names of every user id named in one request. */
    private Object userNames(HttpServer.Request q) {
        // Each id passes through uuid, so one malformed id fails the whole request.
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode id : q.body().path("ids")) {
            ids.add(uuid(id.asText()));
        }
        ObjectNode node = WireJson.object();
        ObjectNode names = node.putObject("names");
        // Only ids the backend returns appear in names; an unknown id is simply absent, not null.
        backend.userNames(q.invocation(), ids).forEach((id, name) ->
                names.put(id.toString(), name));
        return node;
    }

    /**
     * displayName is taken only when it is a JSON string; a missing username or password reaches
     * the backend as null.
     */
    private Object createUser(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        UserDirectory.User created = backend.createUser(q.invocation(),
                body.path("username").asText(null),
                body.path("displayName").isTextual() ? body.path("displayName").textValue() : null,
                parseRoles(body.path("roles")),
                body.path("password").asText(null));
        // A successful create answers 201 with the new user.
        q.http().status(201);
        return user(created);
    }

    /**
     * Each optional field is passed as null unless it is present with the right JSON type. For
     * example, {"disabled":"yes"} passes null for disabled, and a non-integral baseRevision passes
     * null.
     */
    private Object patchUser(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        UUID id = uuid(q.http().pathParam("id"));
        UserDirectory.User updated = backend.updateUser(q.invocation(), id,
                body.path("displayName").isTextual() ? body.path("displayName").textValue() : null,
                body.has("roles") ? parseRoles(body.path("roles")) : null,
                body.path("disabled").isBoolean() ? body.path("disabled").booleanValue() : null,
                body.path("password").isTextual() ? body.path("password").textValue() : null,
                body.path("baseRevision").isIntegralNumber() ? body.path("baseRevision").longValue() : null);
        // A lock, role change, or password reset closes the user's sessions, except the caller's own.
        if (body.has("disabled") || body.has("roles") || body.has("password")) {
            // The check is on the key's presence, not its type, so {"roles":[]} or a disabled
            // field of any type still closes the user's other sessions.
            sessions.closeUserExcept(id, q.web());
        }
        return user(updated);
    }

    /**
     * Open route: only the backend's health value, under status.
     */
    private Object health() {
        return WireJson.object().put("status", backend.health());
    }

    /**
     * The activation generation comes from the coordinator, while the activation state and blocked
     * reason come from the status snapshot.
     */
    private Object status(HttpServer.Request q) {
        WebBackend.SystemStatus status = backend.status(q.invocation());
        ObjectNode node = WireJson.object();
        node.put("version", status.version());
        node.put("startedAt", status.startedAt().toString());
        ObjectNode activation = node.putObject("activation");
        activation.put("generation", backend.coordinator().generation());
        activation.put("state", status.activationState());
        if (status.blockedReason() == null) {
            activation.putNull("blockedReason");
        } else {
            activation.put("blockedReason", status.blockedReason());
        }
        ArrayNode modules = node.putArray("modules");
        for (WebBackend.ModuleState module : status.modules()) {
            ObjectNode m = modules.addObject();
            m.put("id", module.id());
            m.put("version", module.version());
            m.put("state", module.state());
            if (module.message() == null) {
                m.putNull("message");
            } else {
                m.put("message", module.message());
            }
        }
        ObjectNode signals = node.putObject("signals");
        // Live counts: the signal count from the hub and the open streams from the server.
        signals.put("count", hub.signalCount());
        signals.put("subscriptions", server.streamCount());
        return node;
    }

    /** The wire shape of one resource revision, with its runtime status when one is given. */
    static ObjectNode resource(ResourceRevision head, ResourceAdministration.Status status) {
        ResourceWrite w = head.content();
        ObjectNode node = WireJson.object();
        node.put("resourceId", w.resourceId().toString());
        node.put("typeId", w.typeId().value());
        node.put("schemaVersion", w.schemaVersion());
        node.put("revision", head.revision().hex());
        String name = ResourceStore.name(w.bodyJson());
        UUID parent = ResourceStore.parent(w.bodyJson());
        if (name == null) {
            node.putNull("name");
        } else {
            node.put("name", name);
        }
        if (parent == null) {
            node.putNull("parentId");
        } else {
            node.put("parentId", parent.toString());
        }
        node.set("body", WireJson.parse(w.bodyJson()));
        node.put("retired", head.retired());
        node.put("createdAt", head.createdAt().toString());
        // runtimeStatus appears only when a status is given, which among the handlers here is only
        // getResource. Inside it, since and metrics are left out, not nulled, when absent or
        // empty.
        if (status != null) {
            ObjectNode s = node.putObject("runtimeStatus");
            s.put("state", status.state());
            if (status.message() == null) {
                s.putNull("message");
            } else {
                s.put("message", status.message());
            }
            if (status.since() != null) {
                s.put("since", status.since().toString());
            }
            if (!status.metrics().isEmpty()) {
                s.set("metrics", WireJson.metrics(status.metrics()));
            }
        }
        return node;
    }

    /**
     * Lists each type published to this caller, with its owner module, activation, schema version
     * and schema JSON (null when the type has none).
     */
    private Object resourceTypes(HttpServer.Request q) {
        ArrayNode array = WireJson.array();
        for (ExtensionRegistry.PublishedType published : backend.resources().types(q.invocation())) {
            ResourceType type = published.type();
            ObjectNode node = array.addObject();
            node.put("typeId", type.typeId().value());
            node.put("ownerModule", published.owner());
            node.put("activation", type.activation().name());
            node.put("schemaVersion", type.schemaVersion());
            if (type.schemaJson() == null) {
                node.putNull("schemaJson");
            } else {
                node.put("schemaJson", type.schemaJson());
            }
        }
        return array;
    }

    /**
     * limit defaults to 100 and must fall in 1 to 1000. The type, parent and after filters treat
     * an empty string as absent.
     */
    private Object listResources(HttpServer.Request q) {
        Context ctx = q.http();
        String type = ctx.queryParam("type");
        String parent = ctx.queryParam("parent");
        String after = ctx.queryParam("after");
        String limitText = ctx.queryParam("limit");
        int limit = limitText == null ? 100 : Integer.parseInt(limitText);
        if (limit < 1 || limit > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 1000");
        }
        List<ResourceStore.Listed> page = backend.resources().list(q.invocation(),
                type == null || type.isEmpty() ? null : new NamespacedId(type),
                parent == null || parent.isEmpty() ? null : uuid(parent),
                after == null || after.isEmpty() ? null : uuid(after),
                limit);
        ObjectNode node = WireJson.object();
        ArrayNode items = node.putArray("items");
        // Hidden tags are decided for the whole page in one tag-security call.
        Set<UUID> hidden = hiddenTags(q, page.stream().map(entry -> entry.revision()).toList());
        // The definition screen and editor rights are resolved lazily, at most once per page, and
        // only if a screened type appears.
        DefinitionScreen screen = null;
        boolean screenKnown = false;
        Boolean editor = null;
        for (ResourceStore.Listed listed : page) {
            // Tags the caller cannot read are left out; the cursor still counts them.
            if (hidden.contains(listed.revision().content().resourceId())) {
                continue;
            }
            ObjectNode item = resource(listed.revision(), null);
            NamespacedId listedType = listed.revision().content().typeId();
            if (ConnectionScreen.screened(listedType)) {
                if (editor == null) {
                    editor = backend.features().editsResources(q.invocation());
                }
                if (!editor) ConnectionScreen.screen(listedType, item);
            }
            if (DefinitionScreen.screened(listed.revision().content().typeId())) {
                if (!screenKnown) { screen = DefinitionScreen.forCaller(backend, q.invocation()); screenKnown = true; }
                // Views are screened with pathsOnly; the other screened definition types get the
                // full screen.
                if (screen != null) (DefinitionScreen.VIEW.equals(listed.revision().content().typeId()) ? screen.pathsOnly() : screen).screen(item);
            }
            items.add(item);
        }
        // The cursor is emitted whenever the store filled the page, even though hidden tags were
        // dropped. For example, limit 100 with 100 listed and 3 hidden answers 97 items, and
        // nextCursor is the last listed id even if that entry was hidden. A full last page yields
        // a cursor whose next page is empty.
        if (page.size() == limit) {
            node.put("nextCursor", page.getLast().revision().content().resourceId().toString());
        } else {
            node.putNull("nextCursor");
        }
        return node;
    }

    /**
     * Parses one write for putResource, batch and validate. resourceId and typeId are required,
     * schemaVersion is optional, and a baseRevision that is null or missing becomes null.
     */
    private static ResourceAdministration.WriteRequest write(com.fasterxml.jackson.databind.JsonNode body) {
        if (!body.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Resource write required");
        }
        if (!body.path("body").isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body must be a JSON object");
        }
        com.fasterxml.jackson.databind.JsonNode base = body.path("baseRevision");
        return new ResourceAdministration.WriteRequest(
                uuid(body.path("resourceId").asText(null)),
                new NamespacedId(text(body, "typeId")),
                body.path("schemaVersion").canConvertToInt() ? body.path("schemaVersion").intValue() : null,
                base.isNull() || base.isMissingNode() ? null : new Digest(base.asText()),
                WireJson.write(body.path("body")));
    }

    /**
     * The id comes from the path and no base revision is taken; the backend decides whether this
     * creates or changes the resource.
     */
    private Object applyResource(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        if (!body.path("body").isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body must be a JSON object");
        }
        ResourceApply.Applied applied = backend.applyResource(q.invocation(), uuid(q.http().pathParam("id")),
                new NamespacedId(text(body, "typeId")),
                body.path("schemaVersion").canConvertToInt() ? body.path("schemaVersion").intValue() : null,
                WireJson.write(body.path("body")));
        // 201 only when the resource was created; an unchanged apply still answers 200 with
        // changed false.
        if (applied.created()) {
            q.http().status(201);
        }
        ObjectNode node = resource(applied.head(), null);
        node.put("created", applied.created());
        node.put("changed", applied.changed());
        return node;
    }

    /**
     * A CONFLICT from the commit becomes a 409 carrying the current head; any other failure passes
     * through unchanged.
     */
    private Object putResource(HttpServer.Request q) {
        ResourceAdministration.WriteRequest request = write(q.body());
        ResourceRevision committed;
        try {
            committed = backend.resources().commit(q.invocation(), request);
        } catch (Failure failure) {
            throw conflict(q, request.resourceId(), failure);
        }
        // A write without a base revision is a create, so it answers 201.
        if (request.baseRevision() == null) {
            q.http().status(201);
        }
        return resource(committed, null);
    }

    /**
     * Every item is parsed before anything is applied, so one malformed item fails the request
     * without touching the store.
     */
    private Object batch(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode writes = q.body().path("writes");
        if (!writes.isArray() || writes.isEmpty() || writes.size() > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "writes must hold 1 to 1000 items");
        }
        List<ResourceAdministration.WriteRequest> requests = new ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode item : writes) {
            requests.add(write(item));
        }
        // The backend's outcome reports whether the batch committed, plus one result per item.
        ResourceAdministration.BatchOutcome outcome = backend.resources().apply(q.invocation(), requests);
        ObjectNode node = WireJson.object();
        node.put("committed", outcome.committed());
        ArrayNode results = node.putArray("results");
        for (ResourceAdministration.ItemOutcome item : outcome.results()) {
            ObjectNode r = results.addObject();
            r.put("resourceId", item.resourceId().toString());
            r.put("ok", item.ok());
            if (item.revision() != null) {
                r.put("revision", item.revision().hex());
            }
            if (item.code() != null) {
                ObjectNode error = r.putObject("error");
                error.put("code", item.code());
                // An error with no message falls back to its code as the message text.
                error.put("message", item.message() == null ? item.code() : item.message());
                // Conflicting items get currentRevision and current merged into their error
                // object, the same details a single write's 409 carries.
                if (item.code().equals("CONFLICT")) {
                    error.setAll(conflictDetails(q, item.resourceId()));
                }
            }
        }
        return node;
    }

    /**
     * The only read that attaches the resource's runtime status.
     */
    private Object getResource(HttpServer.Request q) {
        ResourceRevision head = backend.resources().read(q.invocation(), uuid(q.http().pathParam("id")));
        // Opening what listing would have withheld is a not-found, not a forbidden — existence is
        // not volunteered through a hidden tag.
        if (!hiddenTags(q, List.of(head)).isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Resource not found");
        }
        return screened(q, head, resource(head, backend.runtimeStatus(q.invocation(), head)));
    }

    /** The kind-specific screens: a connection's body for non-editors, a definition's for the caller. */
    private ObjectNode screened(HttpServer.Request q, ResourceRevision revision, ObjectNode node) {
        NamespacedId type = revision.content().typeId();
        if (ConnectionScreen.screened(type) && !backend.features().editsResources(q.invocation())) {
            ConnectionScreen.screen(type, node);
        }
        if (!DefinitionScreen.screened(revision.content().typeId())) {
            return node;
        }
        DefinitionScreen screen = DefinitionScreen.forCaller(backend, q.invocation());
        if (screen != null) (DefinitionScreen.VIEW.equals(revision.content().typeId()) ? screen.pathsOnly() : screen).screen(node);
        return node;
    }

    /** The tags among these revisions that the caller cannot read. */
    private Set<UUID> hiddenTags(HttpServer.Request q, List<ResourceRevision> revisions) {
        List<UUID> tags = new ArrayList<>();
        for (ResourceRevision revision : revisions) {
            if (TAG_TYPE.equals(revision.content().typeId())) {
                tags.add(revision.content().resourceId());
            }
        }
        if (tags.isEmpty()) return Set.of();
        return backend.tagSecurity().reader(q.invocation()).denied(tags);
    }

    /** The tag resource type. */
    private static final NamespacedId TAG_TYPE = new NamespacedId("com.rennerio.scadaops.tags/tag");

    /** The 300 MiB ceiling on an import upload. */
    static final long MAX_IMPORT_BYTES = 300L * 1024 * 1024;

    /** Most changes read for one touched check. */
    private static final int TOUCHED_LIMIT = 500;

    /** The shortest gap between runtime-stamp recomputes for one scope. */
    private static final long RUNTIME_STAMP_NANOS = 1_000_000_000L;

    /**
     * With a body, the parsed write must name the path's id. Without one, the stored head is
     * validated, including its own base revision.
     */
    private Object validateResource(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        ResourceAdministration.WriteRequest request;
        if (q.body().has("body")) {
            request = write(q.body());
            if (!request.resourceId().equals(id)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "resourceId does not match the path");
            }
        } else {
            // No body given: validate the stored head.
            ResourceRevision head = backend.resources().read(q.invocation(), id);
            request = new ResourceAdministration.WriteRequest(id, head.content().typeId(),
                    head.content().schemaVersion(), head.content().baseRevision(),
                    head.content().bodyJson());
        }
        ResourceAdministration.ValidationOutcome outcome = backend.resources().validate(q.invocation(), request);
        ObjectNode node = WireJson.object();
        node.put("valid", outcome.valid());
        ArrayNode errors = node.putArray("errors");
        for (ResourceAdministration.ValidationError error : outcome.errors()) {
            errors.addObject().put("path", error.path()).put("message", error.message());
        }
        // The definition screen applies to the answer against the validated body.
        if (DefinitionScreen.screened(request.typeId())) {
            DefinitionScreen screen = DefinitionScreen.forCaller(backend, q.invocation());
            if (screen != null) screen.screen(node, WireJson.parse(request.bodyJson()));
        }
        return node;
    }

    /**
     * baseRevision is required, so a retire always names the revision it expects to replace.
     */
    private Object retireResource(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        Digest expected = new Digest(text(q.body(), "baseRevision"));
        try {
            backend.resources().retire(q.invocation(), id, expected);
            return null;
        } catch (Failure failure) {
            throw conflict(q, id, failure);
        }
    }

    /** Maps a store conflict to the documented wire shape: code, message, and the current head. */
    private RuntimeException conflict(HttpServer.Request q, UUID id, Failure failure) {
        if (failure.code() != Failure.Code.CONFLICT) {
            return failure;
        }
        // The wire message falls back to CONFLICT when the failure carries none.
        String message = failure.getMessage() == null ? "CONFLICT" : failure.getMessage();
        return new ApiRefusal(409, "CONFLICT", message, java.util.Map.of(), conflictDetails(q, id));
    }

    /**
     * Empty when there is no head or the head is a tag hidden from the caller, so a conflict never
     * reveals more than a read would.
     */
    private ObjectNode conflictDetails(HttpServer.Request q, UUID id) {
        ObjectNode node = WireJson.object();
        ResourceRevision head = backend.resources().conflictHead(q.invocation(), id).orElse(null);
        // A tag the caller cannot read reveals no current head.
        if (head == null || !hiddenTags(q, List.of(head)).isEmpty()) return node;
        node.put("currentRevision", head.revision().hex());
        // A retired head has no body to re-base onto.
        if (head.retired()) {
            node.putNull("current");
        } else {
            node.set("current", screened(q, head, resource(head, null)));
        }
        return node;
    }

    /**
     * limit defaults to 20 when absent or empty.
     */
    private Object resourceRevisions(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        String limitText = q.http().queryParam("limit");
        int limit = limitText == null || limitText.isEmpty() ? 20
                : Integer.parseInt(limitText);
        List<ResourceRevision> revisions = backend.resources().history(q.invocation(), id, limit);
        // Visibility is judged on the first revision returned, so an unreadable tag answers
        // NOT_FOUND just as a direct read would.
        if (!hiddenTags(q, List.of(revisions.getFirst())).isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Resource not found");
        }
        ArrayNode array = WireJson.array();
        // Names resolved in this request, so each author is looked up once however many revisions
        // share them.
        java.util.Map<UUID, String> authors = new java.util.HashMap<>();
        for (int n = 0; n < revisions.size(); n++) {
            ResourceRevision revision = revisions.get(n);
            ObjectNode item = array.addObject();
            item.put("revision", revision.revision().hex());
            // The base makes the lineage verifiable: every entry names the one before it
            // (history comes back newest first).
            Digest base = revision.content().baseRevision();
            if (base == null) {
                item.putNull("base");
            } else {
                item.put("base", base.hex());
            }
            item.put("committedAt", revision.createdAt().toString());
            putAuthor(item, revision.authorId(), authors);
            // The first entry is the head, because history comes back newest first.
            item.put("head", n == 0);
            item.put("retired", revision.retired());
        }
        return array;
    }

    /**
     * The head is read separately to mark whether the requested revision is current; digests are
     * compared with equals.
     */
    private Object resourceRevision(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        Digest digest = new Digest(q.http().pathParam("revision"));
        ResourceRevision revision = backend.resources().revision(q.invocation(), id, digest);
        if (!hiddenTags(q, List.of(revision)).isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Resource not found");
        }
        ResourceRevision head = backend.resources().read(q.invocation(), id);
        ObjectNode node = screened(q, revision, resource(revision, null));
        node.put("head", head.revision().equals(revision.revision()));
        putAuthor(node, revision.authorId(), new java.util.HashMap<>());
        return node;
    }

    /** Joins the resource's edit presence and answers the live picture. */
    private Object presenceHeartbeat(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        boolean editing = q.body().path("editing").asBoolean(false);
        com.fasterxml.jackson.databind.JsonNode clientNode = q.body().path("clientId");
        String clientId = clientNode.isTextual() ? clientNode.asText() : null;
        EditorPresence.Snapshot snapshot =
                presence.heartbeat(caller(q), id, clientId, editing, headReader(q, id));
        ObjectNode node = WireJson.object();
        if (snapshot.revision() == null) node.putNull("revision"); else node.put("revision", snapshot.revision());
        ArrayNode others = node.putArray("others");
        for (EditorPresence.Other other : snapshot.others()) {
            ObjectNode item = others.addObject();
            item.put("username", other.username());
            if (other.displayName() == null) item.putNull("displayName"); else item.put("displayName", other.displayName());
            item.put("editing", other.editing());
            item.put("since", other.since().toString());
            item.put("lastSeen", other.lastSeen().toString());
        }
        return node;
    }

    /**
     * Unlike the heartbeat, leave takes clientId from the query string, since it carries no body.
     */
    private Object presenceLeave(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        presence.leave(caller(q), id, q.http().queryParam("clientId"), headReader(q, id));
        return null;
    }

    /**
     * The presence caller is built from the user directory; a session user that no longer resolves
     * is refused as PERMISSION_DENIED.
     */
    private EditorPresence.Caller caller(HttpServer.Request q) {
        UserDirectory.User user = backend.user(q.web().user).orElseThrow(() ->
                new Failure(Failure.Code.PERMISSION_DENIED, "Unknown user"));
        return new EditorPresence.Caller(user.id(), user.username(), user.displayName());
    }

    /** Reads the head under the caller's own authority: a resource they cannot see has no presence. */
    private EditorPresence.HeadReader headReader(HttpServer.Request q, UUID id) {
        // Runs only when presence calls it. A hidden tag throws NOT_FOUND, and a retired head
        // reports no revision.
        return () -> {
            ResourceRevision head = backend.resources().read(q.invocation(), id);
            if (!hiddenTags(q, List.of(head)).isEmpty()) {
                throw new Failure(Failure.Code.NOT_FOUND, "Resource not found");
            }
            return head.retired() ? null : head.revision().hex();
        };
    }

    /** A revision's author, named when the identity still resolves — ids outlive accounts. */
    private void putAuthor(ObjectNode node, UUID authorId,
                           java.util.Map<UUID, String> known) {
        node.put("authorId", authorId.toString());
        String author = known.containsKey(authorId)
                ? known.get(authorId) : authorName(authorId);
        known.put(authorId, author);
        if (author == null) {
            node.putNull("author");
        } else {
            node.put("author", author);
        }
    }

    /**
     * Any runtime failure in the lookup becomes a null name, logged at debug.
     */
    private String authorName(UUID authorId) {
        try {
            return backend.user(authorId).map(UserDirectory.User::username).orElse(null);
        } catch (RuntimeException ex) {
            // An unresolvable name is an expected outcome here, not an anomaly.
            LOG.log(System.Logger.Level.DEBUG, "Revision author unavailable: " + authorId, ex);
            return null;
        }
    }

    /** The release directory; manifests are verified against the pinned trust before they are listed. */
    private Object desktopReleases(HttpServer.Request q) {
        backend.authorizeDesktop(q.invocation(), false);
        com.fasterxml.jackson.databind.node.ArrayNode out = WireJson.MAPPER.createArrayNode();
        for (DesktopReleases.Release release : backend.desktopReleases().list()) {
            ObjectNode node = desktopRelease(release);
            if (DesktopReleases.isManifest(release.name())) {
                // With no pinned trust, manifests are listed as "development run" and not
                // verified.
                ReleaseInstaller.Pinned pins = ReleaseInstaller.pinned();
                if (pins == null) {
                    node.putNull("signedBy").put("signature", "development run");
                } else {
                    try {
                        // On success the answer names the signing key id; on a Failure the
                        // failure's message becomes the signature text.
                        String keyId = backend.desktopReleases().verifyManifest(
                                release.name(), pins.trust());
                        node.put("signedBy", keyId).put("signature", "valid");
                    } catch (Failure ex) {
                        node.putNull("signedBy").put("signature", ex.getMessage());
                    }
                }
            }
            out.add(node);
        }
        return out;
    }

    /**
     * The URL points at the open download route, with the name path-encoded.
     */
    private ObjectNode desktopRelease(DesktopReleases.Release release) {
        return WireJson.MAPPER.createObjectNode()
                .put("name", release.name())
                .put("size", release.size())
                .put("sha512", release.sha512())
                .put("modifiedAt", release.modifiedAt().toString())
                .put("url", "/api/v1/desktop/releases/" + encode(release.name()));
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+"; they are replaced with %20 so the name
     * works as a path segment. For example, "Setup 1.2.exe" becomes "Setup%201.2.exe".
     */
    private static String encode(String name) {
        return java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /** Stores one release file from the raw body. */
    private Object storeDesktopRelease(Context http, WebSessions.WebSession web,
                                       Invocation invocation) throws IOException {
        // Storing needs write access. The name is checked before the body stream is opened.
        backend.authorizeDesktop(invocation, true);
        String name = DesktopReleases.checkName(http.pathParam("name"));
        try (InputStream in = http.bodyInputStream()) {
            DesktopReleases.Release stored = backend.desktopReleases().store(name, in);
            http.status(201);
            return desktopRelease(stored);
        }
    }

    /**
     * Write access is required; a false from the store means no such file and answers NOT_FOUND.
     */
    private Object deleteDesktopRelease(HttpServer.Request q) {
        backend.authorizeDesktop(q.invocation(), true);
        if (!backend.desktopReleases().delete(q.http().pathParam("name"))) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such release file");
        }
        return null;
    }

    /** Raw bytes straight from the release directory. */
    private void downloadDesktopRelease(Context http) throws IOException {
        // The name is checked before any file is opened, and a missing file is NOT_FOUND.
        String name = DesktopReleases.checkName(http.pathParam("name"));
        Path file = backend.desktopReleases().open(name).orElseThrow(
                () -> new Failure(Failure.Code.NOT_FOUND, "No such release file"));
        // A served manifest is re-verified: one replaced behind our back fails here instead of
        // reaching anyone's installer.
        ReleaseInstaller.Pinned pins = ReleaseInstaller.pinned();
        // Re-verification runs only when trust is pinned and the file is a manifest; a Failure
        // here stops the download before any byte is sent.
        if (pins != null && DesktopReleases.isManifest(name)) {
            backend.desktopReleases().verifyManifest(name, pins.trust());
        }
        // no-cache makes clients revalidate each download. The length comes from the file's
        // current size.
        http.header("Cache-Control", "no-cache");
        http.header("Content-Length", Long.toString(Files.size(file)));
        http.contentType(DesktopReleases.contentType(name));
        http.result(Files.newInputStream(file));
    }

    /**
     * A fresh ProjectBundles per call, on the system UTC clock rather than the backend's clock.
     */
    private ProjectBundles bundles() {
        return new ProjectBundles(backend.resources(), java.time.Clock.systemUTC());
    }

    /**
     * The definition screen and the hiding of database connections apply only to callers that have
     * a screen. The asset files are attached after screening, so they are not passed through it.
     */
    private Object exportProject(HttpServer.Request q) {
        ProjectBundles.Bundle bundle = bundles().export(q.invocation(), uuid(q.http().pathParam("id")));
        ObjectNode node = ProjectBundles.encode(bundle);
        // The definition screen, then the database connections hidden, for a screened caller.
        DefinitionScreen screen = DefinitionScreen.forCaller(backend, q.invocation());
        if (screen != null) screen.screen(node);
        if (screen != null) ConnectionScreen.hideDatabases(node);
        node.set("files", backend.assets().files(bundle.resources())); // the media the bundle names
        return node;
    }

    /** The export as a zip folder. */
    private Object exportProjectFolder(HttpServer.Request q) {
        // Reuses the full export, so the zip carries the same screened content; the file name
        // falls back to "project" when the bundle has no name.
        ObjectNode bundle = (ObjectNode) exportProject(q);
        String name = bundle.path("project").path("body").path("name").asText("project");
        return new HttpServer.Download("application/zip", HttpServer.safeFilename(name) + ".zip",
                ProjectFolder.zip(bundle));
    }

    /** A project folder zip back into the bundle it holds. */
    private Object folderBundle(Context http, WebSessions.WebSession web,
                                Invocation invocation) throws IOException {
        // The upload obeys the same size ceiling as an import.
        return ProjectFolder.bundle(readAtMost(http, MAX_IMPORT_BYTES));
    }

    /** Imports a project bundle: restores its files, then applies its resources, or plans on a dry run. */
    private Object importProject(Context http, WebSessions.WebSession web,
                                 Invocation invocation) throws IOException {
        // Each flag is on only for the text "true", in any case; anything else, or absence, is
        // off.
        boolean dryRun = "true".equalsIgnoreCase(http.queryParam("dryRun"));
        boolean prune = "true".equalsIgnoreCase(http.queryParam("prune"));
        boolean allowMissing = "true".equalsIgnoreCase(http.queryParam("allowMissing"));
        JsonNode json = WireJson.parse(
                new String(readAtMost(http, MAX_IMPORT_BYTES), StandardCharsets.UTF_8));
        ProjectBundles.Bundle bundle = ProjectBundles.parse(json);
        if (dryRun) {
            // A dry run returns the plan and never restores files or applies resources.
            return ProjectBundles.encode(bundles().plan(invocation, bundle, prune));
        }
        // Files are restored before the resources are applied.
        backend.assets().restore(invocation, json.path("files"));
        ProjectBundles.Outcome outcome = bundles().apply(invocation, bundle, prune, allowMissing);
        // Provenance is recorded after the commit lands, so a refused import leaves no breadcrumb.
        String origin = http.queryParam("origin");
        // Provenance is recorded only when an origin is given; by may be null.
        if (origin != null) {
            backend.recordProjectReceived(invocation, bundle.project().resourceId(),
                    origin, http.queryParam("by"), outcome.committed());
        }
        return ProjectBundles.encode(outcome);
    }

    /** Reads the request body, refusing it once it passes the ceiling rather than after allocating it. */
    private static byte[] readAtMost(Context http, long max) throws IOException {
        // A declared oversize is refused before a single byte moves.
        if (http.req().getContentLengthLong() > max) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The bundle is larger than "
                    + (max / (1024 * 1024)) + " MiB");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // 64 KiB per read; memory grows only as far as bytes actually arrive.
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        try (InputStream in = http.bodyInputStream()) {
            // The loop stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                // The cap that also catches a sender that understates its length.
                if (total > max) {
                    throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The bundle is larger than "
                            + (max / (1024 * 1024)) + " MiB");
                }
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Every publish, rollback and listing here goes through the backend's one publisher.
     */
    private ProjectPublisher publisher() {
        return backend.publisher();
    }

    /** Publish or rehearse a project to a target. */
    private Object publishProject(HttpServer.Request q) {
        // The project id comes from the path and targetId is required in the body.
        UUID project = uuid(q.http().pathParam("id"));
        UUID target = uuid(text(q.body(), "targetId"));
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        // source defaults to draft, and only draft or release are accepted; release sets the
        // options flag that publishes the released content.
        String source = body.path("source").asText("draft");
        if (!source.equals("draft") && !source.equals("release")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "source must be draft or release");
        }
        ProjectPublisher.Options options = new ProjectPublisher.Options(
                body.path("prune").asBoolean(false),
                body.path("dryRun").asBoolean(false),
                body.path("release").asBoolean(false),
                body.path("comment").isTextual() ? body.path("comment").textValue() : null,
                source.equals("release"),
                body.path("allowMissing").asBoolean(false));
        // The publication carries who published it, by name.
        String actor = backend.user(q.web().user).map(u -> u.username()).orElse(null);
        // Recorded as a manual trigger, with the caller's username as actor, or null when the user
        // no longer resolves.
        return ProjectPublisher.encode(publisher().publish(q.invocation(), project, target, options, actor,
                ProjectPublisher.Trigger.MANUAL));
    }

    /**
     * A project's runtime dataset, or on request only a change stamp for it or whether it was touched.
     */
    private Object projectRuntime(HttpServer.Request q) {
        // touched wins over stamp; with neither flag the full runtime answer is returned.
        if ("true".equalsIgnoreCase(q.http().queryParam("touched"))) return runtimeTouched(q);
        if (!"true".equalsIgnoreCase(q.http().queryParam("stamp"))) return projectRuntimeAnswer(q);
        // A change stamp shared by every viewer of a scope, computed at most once per second per scope.
        DisplayLinks.Link display = q.web().display;
        // The cache key is the project id, the raw draft parameter, and either the sorted role
        // names or the display's project and view. For example, "<id>|true|[Operators, Viewers]".
        // Sorting means two users with the same roles share one stamp.
        String key = q.http().pathParam("id") + "|" + q.http().queryParam("draft") + "|"
                + (display == null
                        ? new java.util.TreeSet<>(backend.roleNames(q.web().user)).toString()
                        : "display:" + display.projectId() + ":" + display.viewId());
        // A crude bound: past 1000 scopes the whole cache is emptied, and every scope recomputes
        // on its next request.
        if (runtimeStamps.size() > 1000) runtimeStamps.clear(); // bounds the cache
        // computeIfAbsent only creates the slot; the stamp itself is computed in slot.get.
        StampSlot slot = runtimeStamps.computeIfAbsent(key, ignored -> new StampSlot());
        // Computation stays outside the ConcurrentHashMap bin lock — it blocks on backend I/O.
        RuntimeStamp known = slot.get(now -> {
            // The store's change mark, negative when it keeps none.
            long change = backend.resources().changeMark();
            // The stamp is the SHA-256 of the full answer plus readData's fingerprint, so any
            // change in either moves it.
            String text = projectRuntimeAnswer(q).toString() + "\n" + readData(q);
            return new RuntimeStamp(CanonicalJson.sha256(text.getBytes(StandardCharsets.UTF_8)).hex(), now,
                    change);
        });
        ObjectNode stamp = WireJson.object();
        stamp.put("stamp", known.value());
        // change is sent only when the store keeps a mark; a negative mark leaves the field out.
        if (known.change() >= 0) stamp.put("change", known.change());
        return stamp;
    }

    /** One cached runtime stamp: the value, when it was computed, and the store's change mark
     * then (negative when the store keeps none). */
    record RuntimeStamp(String value, long at, long change) {}

    /**
     * The stamp cache's read-through for one scope: at most one computation at a time, and a
     * result serves every caller for a second.
     */
    static final class StampSlot {
        /**
         * Held for the whole check-and-compute, so concurrent callers for one scope wait and then
         * reuse the fresh result.
         */
        private final java.util.concurrent.locks.ReentrantLock refresh =
                new java.util.concurrent.locks.ReentrantLock();
        /**
         * Guarded by the refresh lock and read only while it is held.
         */
        private RuntimeStamp last;

        /**
         * If the read throws, last stays unchanged and the failure reaches this caller; the next
         * call tries again.
         */
        RuntimeStamp get(java.util.function.LongFunction<RuntimeStamp> read) {
            refresh.lock();
            try {
                long now = System.nanoTime();
                // nanoTime differences are compared by subtraction, which holds even if the
                // counter wraps. For example, a stamp made 0.4 s ago is reused, and one made 1.2 s
                // ago is recomputed.
                if (last == null || now - last.at() > RUNTIME_STAMP_NANOS) {
                    last = read.apply(now);
                }
                return last;
            } finally {
                refresh.unlock();
            }
        }
    }

    /**
     * The full answer is built and discarded only so that its authorization failures surface here
     * too.
     */
    private Object runtimeTouched(HttpServer.Request q) {
        // Surface denials exactly as the full answer does: this route must not become a door around
        // the scope's own authorization.
        projectRuntimeAnswer(q);
        ObjectNode answer = WireJson.object();
        answer.put("touched", touched(q));
        return answer;
    }

    /** Whether anything changed since the caller's cursor that could matter to the named signals. */
    private boolean touched(HttpServer.Request q) {
        long since;
        try {
            // A missing parameter becomes the text "null", which fails to parse and answers true.
            since = Long.parseLong(String.valueOf(q.http().queryParam("since")));
        } catch (NumberFormatException ex) {
            return true; // asked in terms we cannot answer → speak, never hide
        }
        // No cursor yet, or the store cannot answer from it → speak.
        if (since < 0) return true;
        // At most TOUCHED_LIMIT entries are read from the change feed.
        List<ResourceStore.FeedEntry> changes = backend.resources().changedSince(since, TOUCHED_LIMIT);
        // A null feed means the store cannot answer from this cursor, so the check says touched;
        // an empty feed is the one case that answers false.
        if (changes == null) return true;
        if (changes.isEmpty()) return false;
        // kind, like since, becomes "null" when absent.
        String kind = String.valueOf(q.http().queryParam("kind"));
        java.util.Set<UUID> signals = new java.util.HashSet<>();
        String named = q.http().queryParam("signals");
        if (named != null && !named.isBlank()) {
            // signals is a comma-separated list of UUIDs; surrounding spaces are trimmed.
            for (String id : named.split(",")) {
                try {
                    signals.add(UUID.fromString(id.trim()));
                } catch (IllegalArgumentException ex) {
                    return true; // same rule: unparsable names never cause silence
                }
            }
        }
        // plainTags is passed as a supplier, so its describe call happens only if RuntimeTouch
        // asks for it.
        return RuntimeTouch.touched(kind, signals, () -> plainTags(q, signals), changes);
    }

    /** Whether every named signal is a plain device or memory tag of the caller's own. */
    private boolean plainTags(HttpServer.Request q, java.util.Set<UUID> signals) {
        try {
            List<com.rennerio.scadaops.sdk.models.SignalDescriptor> described =
                    backend.features().describe(q.invocation(), List.copyOf(signals));
            if (described.size() != signals.size()) return false; // one vanished → not plain
            for (com.rennerio.scadaops.sdk.models.SignalDescriptor d : described) {
                // Own means the descriptor has no instance; direct means a DEVICE or MEMORY
                // source. Both must hold for every signal.
                boolean own = d.instanceId() == null;
                boolean direct = d.source() == com.rennerio.scadaops.sdk.models.SignalDescriptor.SourceKind.DEVICE
                        || d.source() == com.rennerio.scadaops.sdk.models.SignalDescriptor.SourceKind.MEMORY;
                if (own && direct) continue;
                return false;
            }
            return true;
        } catch (Failure ex) {
            return false;
        }
    }

    /**
     * Keyed by the scope string built in projectRuntime; slots are created on demand and dropped
     * only when the map is cleared.
     */
    private final java.util.Map<String, StampSlot> runtimeStamps =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * What the stamp can see of the SQL data behind a project: the store's change mark, or failing
     * that the revisions of the query and datasource resources.
     */
    private String readData(HttpServer.Request q) {
        // When the store keeps a change mark, that mark alone stands in for the SQL data.
        long mark = backend.resources().changeMark();
        if (mark >= 0) return "change:" + mark;
        // No change mark: fingerprint the live rows with their revisions — edit and recreate both move it.
        StringBuilder text = new StringBuilder();
        try {
            for (String type : List.of("com.rennerio.scadaops.sql/query",
                    "com.rennerio.scadaops.sql/datasource")) {
                // Each type is paged on resource-id cursors.
                java.util.UUID after = null;
                // Bounded: past the cap the stamp is already a guess.
                for (int pages = 0; pages < 5; pages++) {
                    List<ResourceStore.Listed> page = backend.resources().list(
                            q.invocation(), new NamespacedId(type), null, after, 1000);
                    for (ResourceStore.Listed listed : page) {
                        text.append(listed.revision().content().resourceId()).append('@')
                                .append(listed.revision().revision().hex()).append(';');
                    }
                    // A short page is the last one.
                    if (page.size() < 1000) break;
                    after = page.getLast().revision().content().resourceId();
                }
            }
        } catch (Failure notAllowed) {
            // A caller who cannot list these resources adds nothing to the fingerprint.
            return ""; // a caller who cannot list these resources adds nothing to the stamp
        }
        return text.toString();
    }

    private Object projectRuntimeAnswer(HttpServer.Request q) {
        // Order matters: the display branch, then edit rights for a draft, then the head read, the
        // role gate, view filtering, libraries, and finally the path screen.
        boolean draft = "true".equalsIgnoreCase(q.http().queryParam("draft"));
        UUID id = uuid(q.http().pathParam("id"));
        // A display reads only its assigned scope, never a draft.
        DisplayLinks.Link display = q.web().display;
        if (display != null) return displayRuntime(q, id, display, draft);
        // Reading a draft takes the right to edit.
        if (draft) backend.resources().authorizeEdit(q.invocation());
        ResourceRevision head = backend.resources().read(q.invocation(), id);
        // Past the project's role gate you get nothing to read.
        Set<String> roles = backend.roleNames(q.web().user);
        // Callers who do not pass the project's role requirement are refused here, before any
        // runtime data is read.
        ProjectApps.require(CanonicalJson.object(head.content().bodyJson()), roles);
        // Views hidden from the caller's roles leave the answer, data included, before libraries attach.
        Object answer = backend.libraries().attach(q.invocation(),
                ProjectApps.withoutHiddenViews(backend.releases().runtime(q.invocation(), id, draft), roles, null));
        if (answer instanceof com.fasterxml.jackson.databind.JsonNode node) {
            // The definition screen's path rule applies to the answer too.
            DefinitionScreen screen = DefinitionScreen.forCaller(backend, q.invocation());
            // Only the path rule of the definition screen applies, and only when the answer is
            // JSON.
            if (screen != null) screen.pathsOnly().screen(node);
        }
        return answer;
    }

    /** A display reads runtime data for exactly its assigned project, released and never a draft. */
    private Object displayRuntime(HttpServer.Request q, UUID id, DisplayLinks.Link link, boolean draft) {
        // The display may read only its own project, and never a draft.
        if (draft || !id.equals(link.projectId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Not available to this display");
        }
        ResourceRevision head = backend.resources().read(q.invocation(), id);
        // A disabled application is refused to displays too.
        if (!CanonicalJson.object(head.content().bodyJson()).path("enabled").asBoolean(true)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "This application is disabled");
        }
        // A display carries no roles: only views open to everyone, or its assigned view, keep their data.
        Object answer = backend.libraries().attach(q.invocation(),
                ProjectApps.withoutHiddenViews(backend.releases().runtime(q.invocation(), id, false), Set.of(),
                        link.viewId()));
        if (answer instanceof com.fasterxml.jackson.databind.JsonNode node) {
            DefinitionScreen screen = DefinitionScreen.forCaller(backend, q.invocation());
            if (screen != null) screen.pathsOnly().screen(node);
        }
        return answer;
    }

    /** Per-user preferences: a value is whatever JSON was stored under the name, answered back verbatim. */
    private Object preference(HttpServer.Request q) {
        String name = q.http().queryParam("name");
        ObjectNode node = WireJson.object();
        node.put("name", name);
        java.util.Optional<String> stored = backend.preferences().get(q.web().user, name);
        if (stored.isEmpty()) {
            node.putNull("value");
        } else {
            try {
                node.set("value", WireJson.MAPPER.readTree(stored.get()));
            } catch (java.io.IOException unreadable) {
                // A value that does not parse answers null instead of failing the read.
                node.putNull("value"); // a corrupt preference degrades to absent, never to an error loop
            }
        }
        return node;
    }

    private Object putPreference(HttpServer.Request q) {
        // A missing value or JSON null deletes the preference; anything else is stored as its JSON
        // text.
        String name = q.http().queryParam("name");
        com.fasterxml.jackson.databind.JsonNode value = q.body().get("value");
        if (value == null || value.isNull()) {
            backend.preferences().remove(q.web().user, name);
        } else {
            backend.preferences().put(q.web().user, name, value.toString());
        }
        // Answers by re-reading through preference, so the caller sees what was actually stored.
        return preference(q);
    }

    private Object removePreference(HttpServer.Request q) {
        // Answers the now-absent preference as a null value.
        backend.preferences().remove(q.web().user, q.http().queryParam("name"));
        return preference(q);
    }

    private Object apps(HttpServer.Request q) {
        // The list is filtered by the caller's roles. Its encoded array stays index-aligned with
        // it, which the icon loop relies on.
        java.util.List<ProjectApps.App> apps = ProjectApps.list(backend.resources(), q.invocation(),
                backend.roleNames(q.web().user));
        ArrayNode out = ProjectApps.encode(apps);
        for (int i = 0; i < apps.size(); i++) {
            String url = backend.appIconUrl(q.invocation(), apps.get(i));
            com.fasterxml.jackson.databind.node.ObjectNode node =
                    (com.fasterxml.jackson.databind.node.ObjectNode) out.get(i);
            // The icon URL is resolved per app; none answers an explicit null.
            if (url == null) node.putNull("icon"); else node.put("icon", url);
        }
        return out;
    }

    /** Resolves a launcher entry by its key among the applications the caller's roles list. */
    private ProjectApps.App openApp(HttpServer.Request q) {
        // Only applications the caller's roles can list can be found; any other key is NOT_FOUND.
        java.util.List<ProjectApps.App> apps = ProjectApps.list(backend.resources(), q.invocation(),
                backend.roleNames(q.web().user));
        return ProjectApps.find(apps, q.http().pathParam("key"))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such application"));
    }

    private Object app(HttpServer.Request q) {
        // Display sessions go to displayApp. Users search the role-filtered list, which here
        // passes an extra true flag to ProjectApps.list.
        DisplayLinks.Link display = q.web().display;
        if (display != null) return displayApp(q, display);
        java.util.List<ProjectApps.App> apps = ProjectApps.list(backend.resources(), q.invocation(),
                backend.roleNames(q.web().user), true);
        return ProjectApps.find(apps, q.http().pathParam("key"))
                .map(ProjectApps::encode)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such application"));
    }

    /** A display may open only its assigned application; any other key answers not found. */
    private Object displayApp(HttpServer.Request q, DisplayLinks.Link link) {
        // Only the display's assigned project is considered, so any other key answers NOT_FOUND.
        java.util.Optional<ProjectApps.App> app = ProjectApps.forDisplay(
                backend.resources(), q.invocation(), link.projectId());
        return app.flatMap(a -> ProjectApps.find(java.util.List.of(a), q.http().pathParam("key")))
                .map(ProjectApps::encode)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such application"));
    }

    private Object projectReleases(HttpServer.Request q) {
        // The release summary is returned as the backend builds it.
        return backend.releases().summary(q.invocation(), uuid(q.http().pathParam("id")));
    }

    /** Release now, or revert to a past release as a new one. */
    private Object releaseProject(HttpServer.Request q) {
        // A textual fromReleaseId reverts to that release as a new one; otherwise the current
        // state is released with the LOCAL source. The comment is optional.
        UUID project = uuid(q.http().pathParam("id"));
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        String comment = body.path("comment").isTextual() ? body.path("comment").textValue() : null;
        String actor = backend.user(q.web().user).map(u -> u.username()).orElse(null);
        ProjectReleases releases = backend.releases();
        ProjectReleases.Release release;
        if (body.path("fromReleaseId").isTextual()) {
            release = releases.revert(q.invocation(), project,
                    uuid(body.path("fromReleaseId").textValue()), comment, actor);
        } else {
            release = releases.release(q.invocation(), project, comment, actor,
                    ProjectReleases.Source.LOCAL);
        }
        return ProjectReleases.encode(release);
    }

    private Object publications(HttpServer.Request q) {
        ArrayNode array = WireJson.array();
        // Each publication head is encoded by ProjectPublisher, the same encoder that publish and
        // rollback answers use.
        for (ResourceRevision head : publisher().publications(q.invocation(), uuid(q.http().pathParam("id")))) {
            array.add(ProjectPublisher.encode(head));
        }
        return array;
    }

    private Object snapshots(HttpServer.Request q) {
        ArrayNode array = WireJson.array();
        // Snapshots have their own encoding, separate from publications.
        for (ResourceRevision head : publisher().snapshots(q.invocation(), uuid(q.http().pathParam("id")))) {
            array.add(ProjectPublisher.encodeSnapshot(head));
        }
        return array;
    }

    private Object rollbackProject(HttpServer.Request q) {
        // snapshotId is required; dryRun defaults to false.
        UUID project = uuid(q.http().pathParam("id"));
        UUID snapshot = uuid(text(q.body(), "snapshotId"));
        boolean dryRun = q.body().path("dryRun").asBoolean(false);
        String actor = backend.user(q.web().user).map(u -> u.username()).orElse(null);
        return ProjectPublisher.encode(publisher().rollback(q.invocation(), project, snapshot, dryRun, actor));
    }

    private Object schedules(HttpServer.Request q) {
        UUID project = uuid(q.http().pathParam("id"));
        // Every schedule visible to the caller is fetched, then filtered to this project here.
        PublishScheduler scheduler = backend.publishScheduler();
        ArrayNode array = WireJson.array();
        for (PublishScheduler.Schedule schedule : scheduler.schedules(q.invocation())) {
            if (schedule.projectId().equals(project)) {
                array.add(scheduler.encode(schedule));
            }
        }
        return array;
    }

    /** Template automation status for the console. */
    private Object templateStatuses(HttpServer.Request q) {
        // Needs the models right before anything is read.
        backend.features().authorizeModels(q.invocation());
        TemplateScheduler scheduler = backend.templateScheduler();
        Map<UUID, TemplateScheduler.RunStatus> statuses = scheduler.statuses();
        ArrayNode array = WireJson.array();
        // Only templates with a due time are listed, in UUID order thanks to the TreeMap. A
        // template with no run yet answers null times, outcome and message and zero counts.
        new java.util.TreeMap<>(scheduler.due()).forEach((id, next) -> {
            ObjectNode node = array.addObject();
            node.put("templateId", id.toString());
            node.put("nextRunAt", next.toString());
            TemplateScheduler.RunStatus status = statuses.get(id);
            if (status == null) {
                node.putNull("lastRunAt");
                node.putNull("outcome");
                node.putNull("message");
                node.put("written", 0);
                node.put("retired", 0);
            } else {
                node.put("lastRunAt", status.lastRunAt().toString());
                node.put("outcome", status.outcome().name());
                node.put("message", status.message());
                node.put("written", status.written());
                node.put("retired", status.retired());
            }
        });
        return array;
    }

    /** The device self-description a connection has gathered so far. */
    private Object deviceIdentity(HttpServer.Request q) {
        // The id is parsed directly with UUID.fromString, not through uuid.
        UUID id = java.util.UUID.fromString(q.http().pathParam("id"));
        ObjectNode node = WireJson.object();
        node.put("resourceId", id.toString());
        ObjectNode identity = node.putObject("identity");
        // The TreeMap sorts the identity fields by key.
        new java.util.TreeMap<>(backend.deviceIdentity(q.invocation(), id))
                .forEach(identity::put);
        return node;
    }

    private Object connections(HttpServer.Request q) {
        // Scoped to the session's workspace. Health message and since are written as explicit
        // nulls when absent.
        ArrayNode array = WireJson.array();
        for (WebBackend.ConnectionSummary connection
                : backend.connections(q.invocation(), q.web().workspace)) {
            ObjectNode node = array.addObject();
            node.put("resourceId", connection.resourceId().toString());
            node.put("typeId", connection.typeId().value());
            node.put("name", connection.name());
            node.put("revision", connection.revision().hex());
            node.put("health", connection.health());
            if (connection.message() == null) {
                node.putNull("healthMessage");
            } else {
                node.put("healthMessage", connection.message());
            }
            if (connection.since() == null) {
                node.putNull("healthSince");
            } else {
                node.put("healthSince", connection.since().toString());
            }
        }
        return array;
    }

    /** Tests a connection and answers its health and latency. */
    private Object testConnection(HttpServer.Request q) {
        // The answer reports ok, health, a nullable message and the latency in milliseconds.
        WebBackend.TestResult result =
                backend.testConnection(q.invocation(), uuid(q.http().pathParam("id")));
        ObjectNode node = WireJson.object();
        node.put("ok", result.ok());
        node.put("health", result.health());
        if (result.message() == null) {
            node.putNull("message");
        } else {
            node.put("message", result.message());
        }
        node.put("latencyMs", result.latencyMs());
        return node;
    }

    /**
     * An address on the wire: its id and its type by enum name.
     */
    private static ObjectNode address(com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Address address) {
        return WireJson.object().put("id", address.id()).put("type", address.type().name());
    }

    /** One page of a connection's browse tree. */
    private Object browse(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        // limit defaults to 100 and must fall in 1 to 1000. nodeId and continuation are passed
        // only when they are strings.
        int limit = body.path("limit").canConvertToInt() ? body.path("limit").intValue() : 100;
        if (limit < 1 || limit > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 1000");
        }
        com.rennerio.scadaops.sdk.connectors.ConnectorProvider.NodePage page =
                backend.browse(q.invocation(), q.web().workspace, uuid(q.http().pathParam("id")),
                        body.path("nodeId").isTextual() ? body.path("nodeId").textValue() : null,
                        body.path("continuation").isTextual() ? body.path("continuation").textValue() : null,
                        limit);
        ObjectNode node = WireJson.object();
        ArrayNode nodes = node.putArray("nodes");
        for (com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Node n : page.nodes()) {
            ObjectNode item = nodes.addObject();
            item.put("nodeId", n.nodeId());
            item.put("displayName", n.displayName());
            item.put("kind", n.kind().name());
            if (n.address() == null) item.putNull("address"); else item.set("address", address(n.address()));
            item.put("hasChildren", n.hasChildren());
            item.put("writable", n.writable());
            if (n.description() == null) item.putNull("description"); else item.put("description", n.description());
        }
        // The provider's continuation is passed back as it is; null means the node has no more
        // children.
        if (page.continuation() == null) {
            node.putNull("continuation");
        } else {
            node.put("continuation", page.continuation());
        }
        return node;
    }

    /** The points under a node of a connection's tree, read in one call up to a count and depth. */
    private Object browseTree(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        // max defaults to 5000 and depth to 16. They are not range-checked here, and max is echoed
        // back.
        int max = body.path("max").canConvertToInt() ? body.path("max").intValue() : 5000;
        int depth = body.path("depth").canConvertToInt() ? body.path("depth").intValue() : 16;
        ConnectorTree.Result result = backend.browseTree(q.invocation(), q.web().workspace,
                uuid(q.http().pathParam("id")),
                body.path("nodeId").isTextual() ? body.path("nodeId").textValue() : null, max, depth);
        ObjectNode node = WireJson.object();
        ArrayNode points = node.putArray("points");
        for (ConnectorTree.Point p : result.points()) {
            ObjectNode item = points.addObject();
            com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Node n = p.node();
            item.put("nodeId", n.nodeId());
            item.put("displayName", n.displayName());
            item.put("kind", n.kind().name());
            item.set("address", address(n.address()));
            item.put("hasChildren", n.hasChildren());
            item.put("writable", n.writable());
            if (n.description() == null) item.putNull("description"); else item.put("description", n.description());
            ArrayNode path = item.putArray("path");
            p.path().forEach(path::add);
            if (p.elementType() == null) item.putNull("elementType"); else item.put("elementType", p.elementType());
            item.put("supported", p.supported());
        }
        node.put("folders", result.folders());
        node.put("truncated", result.truncated());
        // stopped is null unless the walk ended early, in which case it holds the provider's value
        // as text.
        if (result.stopped() == null) node.putNull("stopped"); else node.put("stopped", result.stopped());
        node.put("max", max);
        return node;
    }

    /** The element type of picked points, each given by its typed address. */
    private Object pointTypes(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode list = q.body().path("addresses");
        if (!list.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "addresses must be a list");
        }
        java.util.List<com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Address> addresses = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode a : list) {
            // Every address needs a non-empty id. Its type defaults to STRING, and an unknown type
            // name is refused.
            String id = a.path("id").asText("");
            if (id.isEmpty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "an address needs its id");
            }
            com.rennerio.scadaops.sdk.data.TypedValue.Kind type;
            try {
                type = com.rennerio.scadaops.sdk.data.TypedValue.Kind.valueOf(a.path("type").asText("STRING"));
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "unknown type " + a.path("type").asText());
            }
            addresses.add(new com.rennerio.scadaops.sdk.connectors.ConnectorProvider.Address(id,
                    java.util.UUID.nameUUIDFromBytes(id.getBytes(java.nio.charset.StandardCharsets.UTF_8)), type));
        }
        ArrayNode out = WireJson.array();
        for (ConnectorTree.Point p : backend.pointTypes(
                q.invocation(), q.web().workspace, uuid(q.http().pathParam("id")), addresses)) {
            ObjectNode item = out.addObject();
            item.put("id", p.node().nodeId());
            if (p.elementType() == null) item.putNull("elementType"); else item.put("elementType", p.elementType());
            item.put("supported", p.supported());
        }
        return out;
    }

    /** One-shot values of the given addresses through the connection's provider. */
    private Object readAddresses(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode list = q.body().path("addresses");
        java.util.List<String> addresses = new java.util.ArrayList<>();
        // A non-array addresses field is read as an empty list.
        if (list.isArray()) for (com.fasterxml.jackson.databind.JsonNode a : list) addresses.add(a.asText());
        java.util.List<com.rennerio.scadaops.sdk.connectors.ConnectorProvider.ReadResult> results =
                backend.readAddresses(q.invocation(), q.web().workspace,
                        uuid(q.http().pathParam("id")), addresses);
        ArrayNode out = WireJson.array();
        for (com.rennerio.scadaops.sdk.connectors.ConnectorProvider.ReadResult r : results) {
            ObjectNode item = out.addObject();
            item.set("address", address(r.address()));
            // Each result carries either an error name or a sample with value, type, quality
            // severity, optional quality code and source time.
            if (r.error() != null) {
                item.put("error", r.error().name());
            } else {
                com.rennerio.scadaops.sdk.data.Sample s = r.sample();
                item.set("value", WireJson.data(s.value()));
                item.put("type", s.value().type().name());
                item.put("quality", s.quality().severity().name());
                if (s.quality().code() != null) item.put("qualityCode", s.quality().code());
                if (s.sourceTime() == null) item.putNull("sourceTime"); else item.put("sourceTime", s.sourceTime().toString());
            }
        }
        return out;
    }

    /** Ends a browse continuation the caller no longer needs. */
    private Object releaseBrowse(HttpServer.Request q) {
        // The continuation is required text and is handed back to the connection's provider.
        backend.releaseContinuation(q.invocation(), q.web().workspace, uuid(q.http().pathParam("id")),
                text(q.body(), "continuation"));
        return null;
    }

    /** Per-address normalization results: one bad address is one error. */
    private Object validateAddresses(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode list = q.body().path("addresses");
        // Takes 1 to 1000 addresses; each answers its input, normalized address, error and
        // diagnostic, with nulls where absent.
        if (!list.isArray() || list.isEmpty() || list.size() > 1000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "addresses must hold 1 to 1000 items");
        }
        java.util.List<String> addresses = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode a : list) addresses.add(a.asText());
        ArrayNode array = WireJson.array();
        for (com.rennerio.scadaops.sdk.connectors.ConnectorProvider.AddressCheck check :
                backend.validateAddresses(q.invocation(), q.web().workspace, uuid(q.http().pathParam("id")), addresses)) {
            ObjectNode node = array.addObject();
            node.put("input", check.input());
            if (check.normalized() == null) node.putNull("normalized");
            else node.set("normalized", address(check.normalized()));
            if (check.error() == null) node.putNull("error"); else node.put("error", check.error().name());
            if (check.diagnostic() == null) node.putNull("diagnostic"); else node.put("diagnostic", check.diagnostic());
        }
        return array;
    }

    /**
     * The six descriptive fields are always present, as "" when missing. trusted is false unless
     * the map says "true", and pem appears only when given.
     */
    static ObjectNode certificate(java.util.Map<String, String> fields) {
        ObjectNode node = WireJson.object();
        for (String key : java.util.List.of("thumbprint", "sha256", "subject", "issuer", "notBefore", "notAfter")) {
            node.put(key, fields.getOrDefault(key, ""));
        }
        node.put("trusted", Boolean.parseBoolean(fields.getOrDefault("trusted", "false")));
        if (fields.containsKey("pem")) node.put("pem", fields.get("pem"));
        return node;
    }

    /** The resource types behind the server certificate overview. */
    private static final NamespacedId TRUSTED_CERTIFICATE = new NamespacedId("com.rennerio.scadaops.opcua/trusted-certificate");
    /**
     * Every non-retired connection of this type is asked for the certificate it was presented.
     */
    private static final NamespacedId OPCUA_CONNECTION = new NamespacedId("com.rennerio.scadaops.opcua/connection");

    /**
     * Server certificates trusted and refused. Each trusted one names the connections that present
     * it; each refused one names its connection.
     */
    private Object serverCertificates(HttpServer.Request q) {
        // Two passes. Connections first: each certificate is indexed by thumbprint, and the
        // untrusted ones go to refused. Then each trusted-certificate resource picks up its
        // presenters by thumbprint.
        ObjectNode node = WireJson.object();
        ArrayNode trusted = node.putArray("trusted");
        ArrayNode refused = node.putArray("refused");
        java.util.Map<String, java.util.List<ObjectNode>> presentedBy = new java.util.HashMap<>();
        for (ResourceRevision connection : all(q, OPCUA_CONNECTION)) {
            UUID id = connection.content().resourceId();
            java.util.Map<String, String> fields;
            try {
                fields = backend.serverCertificate(q.invocation(), id).orElse(null);
            } catch (Failure unavailable) {
                // A connection whose certificate cannot be read is skipped instead of failing the
                // overview.
                continue;
            }
            if (fields == null) continue;
            com.fasterxml.jackson.databind.node.ObjectNode by = WireJson.object();
            by.put("connectionId", id.toString());
            by.put("connection", nameOf(connection));
            // A certificate without a thumbprint is grouped under "".
            presentedBy.computeIfAbsent(fields.getOrDefault("thumbprint", ""), k -> new java.util.ArrayList<>()).add(by);
            if (Boolean.parseBoolean(fields.getOrDefault("trusted", "false"))) continue;
            ObjectNode item = certificate(fields);
            // Refused entries leave out the PEM text.
            item.remove("pem");
            item.put("connectionId", id.toString());
            item.put("connection", nameOf(connection));
            refused.add(item);
        }
        for (ResourceRevision head : all(q, TRUSTED_CERTIFICATE)) {
            ObjectNode item = ServerCertificates.describe(WireJson.parse(head.content().bodyJson()));
            // A trusted-certificate body that describe cannot read is left out.
            if (item == null) continue;
            item.put("resourceId", head.content().resourceId().toString());
            item.put("revision", head.revision().hex());
            com.fasterxml.jackson.databind.node.ArrayNode users = item.putArray("presentedBy");
            for (ObjectNode by : presentedBy.getOrDefault(item.path("thumbprint").asText(), java.util.List.of())) {
                users.add(by);
            }
            trusted.add(item);
        }
        return node;
    }

    /**
     * An unreadable body, or one without a name, answers "".
     */
    private static String nameOf(ResourceRevision revision) {
        try {
            return WireJson.parse(revision.content().bodyJson()).path("name").asText("");
        } catch (RuntimeException unreadable) {
            return "";
        }
    }

    /**
     * Retired revisions are skipped, yet they still advance the cursor because it is taken from
     * the page's last listed entry.
     */
    private java.util.List<ResourceRevision> all(HttpServer.Request q, NamespacedId type) {
        java.util.List<ResourceRevision> out = new java.util.ArrayList<>();
        java.util.UUID after = null;
        while (true) {
            java.util.List<ResourceStore.Listed> page =
                    backend.resources().list(q.invocation(), type, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                if (!listed.revision().retired()) out.add(listed.revision());
            }
            // A page shorter than 1000 ends the loop.
            if (page.size() < 1000) return out;
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** What an OPC UA server offers at an endpoint URL. */
    private Object opcUaEndpoints(HttpServer.Request q) {
        ObjectNode node = WireJson.object();
        ArrayNode list = node.putArray("endpoints");
        for (java.util.Map<String, String> e : backend.opcUaEndpoints(q.invocation(),
                text(q.body(), "endpointUrl"))) {
            ObjectNode item = list.addObject();
            item.put("endpointUrl", e.getOrDefault("endpointUrl", ""));
            // Missing security fields default to "None" and the security level to 0. userTokens is
            // a comma-separated list with blank entries dropped.
            item.put("securityPolicy", e.getOrDefault("securityPolicy", "None"));
            item.put("securityMode", e.getOrDefault("securityMode", "None"));
            ArrayNode tokens = item.putArray("userTokens");
            for (String t : e.getOrDefault("userTokens", "").split(",")) {
                if (!t.isBlank()) tokens.add(t);
            }
            item.put("securityLevel", Integer.parseInt(e.getOrDefault("securityLevel", "0")));
            if (e.get("thumbprint") == null) item.putNull("thumbprint"); else item.put("thumbprint", e.get("thumbprint"));
        }
        return node;
    }

    private Object certificate(HttpServer.Request q) {
        // NOT_FOUND until a certificate has been observed for this connection.
        java.util.Map<String, String> fields = backend.serverCertificate(q.invocation(), uuid(q.http().pathParam("id")))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No server certificate observed yet"));
        return certificate(fields);
    }

    private Object trust(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        java.util.Map<String, String> result = backend.trustServerCertificate(q.invocation(), id,
                text(q.body(), "thumbprint"));
        // The answer is forced to trusted true, whatever the result map says.
        ObjectNode node = certificate(result);
        node.put("trusted", true);
        return node;
    }

    private Object untrust(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        java.util.Map<String, String> result = backend.untrustServerCertificate(q.invocation(), id,
                text(q.body(), "thumbprint"));
        ObjectNode node = certificate(result);
        // Unlike trust, the answer keeps the trusted value the backend reports.
        node.put("trusted", Boolean.parseBoolean(result.getOrDefault("trusted", "false")));
        return node;
    }

    /** The client certificates presented to this OPC UA server. */
    private Object clientCertificates(HttpServer.Request q) {
        // Answers every client certificate the backend records for this OPC UA server.
        return clientCertificates(backend.clientCertificates(q.invocation(), uuid(q.http().pathParam("id"))));
    }

    private Object opcUaSelfTest(HttpServer.Request q) {
        // An empty or non-text username is passed as null.
        com.fasterxml.jackson.databind.JsonNode name = q.body().path("username");
        java.util.List<java.util.Map<String, String>> steps = backend.opcUaServerSelfTest(q.invocation(),
                uuid(q.http().pathParam("id")),
                name.isTextual() && !name.textValue().isEmpty() ? name.textValue() : null);
        ArrayNode out = WireJson.array();
        for (java.util.Map<String, String> step : steps) {
            ObjectNode item = out.addObject();
            item.put("step", step.getOrDefault("step", ""));
            // A step whose ok is missing reads as false.
            item.put("ok", Boolean.parseBoolean(step.get("ok")));
            item.put("detail", step.getOrDefault("detail", ""));
        }
        return out;
    }

    private Object trustClientCertificate(HttpServer.Request q) {
        UUID id = uuid(q.http().pathParam("id"));
        // Answers the server's whole client-certificate list after the trust, not just the one
        // entry.
        return clientCertificates(backend.trustClientCertificate(q.invocation(), id, text(q.body(), "thumbprint")));
    }

    /**
     * Each entry is the certificate shape plus first and last seen, an attempt count (0 when
     * missing), and applicationUri and origin when present.
     */
    private static ArrayNode clientCertificates(java.util.List<java.util.Map<String, String>> entries) {
        ArrayNode out = WireJson.MAPPER.createArrayNode();
        for (java.util.Map<String, String> fields : entries) {
            ObjectNode node = certificate(fields);
            node.put("firstSeen", fields.getOrDefault("firstSeen", ""));
            node.put("lastSeen", fields.getOrDefault("lastSeen", ""));
            node.put("attempts", Long.parseLong(fields.getOrDefault("attempts", "0")));
            if (fields.containsKey("applicationUri")) node.put("applicationUri", fields.get("applicationUri"));
            if (fields.containsKey("origin")) node.put("origin", fields.get("origin"));
            out.add(node);
        }
        return out;
    }

    /** Seals a credential and returns its handle; the plaintext arrives in this request and is
     *  zeroed once sealed. It is never echoed back. */
    private Object secret(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode body = q.body();
        // purpose is required, and the value must be a JSON string.
        String purpose = text(body, "purpose");
        if (!body.path("value").isTextual()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "value must be a string");
        }
        byte[] value = body.path("value").textValue().getBytes(StandardCharsets.UTF_8);
        try {
            UUID id = backend.storeSecret(q.invocation(), purpose, value,
                    body.path("scope").isTextual() ? body.path("scope").textValue() : null);
            // A stored secret answers 201 with only its handle.
            q.http().status(201);
            return WireJson.object().put("id", id.toString());
        } finally {
            // The byte copy is zeroed in the finally, so it is cleared whether or not the store
            // call succeeds.
            Arrays.fill(value, (byte) 0);
        }
    }

    private Object browseSignals(HttpServer.Request q) {
        Context ctx = q.http();
        // provider is required and must be a UUID. An empty cursor reads as absent.
        String provider = ctx.queryParam("provider");
        if (provider == null || provider.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "provider is required");
        }
        String limitText = ctx.queryParam("limit");
        int limit = limitText == null ? 100 : Integer.parseInt(limitText);
        UUID providerId = uuid(provider);
        SignalProvider.NodePage page = backend.browseSignals(q.invocation(), q.web().workspace,
                providerId, ctx.queryParam("path"), emptyToNull(ctx.queryParam("cursor")),
                Math.max(1, Math.min(limit, 256)));
        ObjectNode node = WireJson.object();
        ArrayNode nodes = node.putArray("nodes");
        for (SignalProvider.Node n : page.nodes()) {
            ObjectNode item = nodes.addObject();
            item.put("path", n.path());
            item.put("name", n.name());
            item.put("kind", n.kind().name());
            if (n.signal() == null) {
                item.putNull("signal");
            } else {
                ObjectNode s = item.putObject("signal");
                s.put("id", n.signal().id().signalId().toString());
                s.put("providerId", n.signal().id().providerId().toString());
                s.put("path", n.signal().path());
                s.put("type", n.signal().type().name());
            }
            item.put("hasChildren", n.hasChildren());
        }
        if (page.nextCursor() == null) {
            node.putNull("nextCursor");
        } else {
            node.put("nextCursor", page.nextCursor());
        }
        // The namespace revision the page was read from is always answered.
        node.put("namespaceRevision", page.namespaceRevision().toString());
        return node;
    }

    /**
     * Paths to signals in one provider call. A path that does not resolve answers null beside the
     * ones that do, in request order.
     */
    private Object resolveSignals(HttpServer.Request q) {
        java.util.UUID provider;
        try {
            // A missing providerId reads as "", which fails to parse and is refused as required.
            provider = java.util.UUID.fromString(q.body().path("providerId").asText(""));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "providerId is required");
        }
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode p : q.body().path("paths")) {
            // One non-text path refuses the whole request.
            if (!p.isTextual()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "paths must be texts");
            paths.add(p.asText());
        }
        java.util.Map<String, SignalProvider.Signal> found =
                backend.resolveSignalPaths(q.invocation(), q.web().workspace, provider, paths);
        ObjectNode node = WireJson.object();
        ArrayNode out = node.putArray("signals");
        // Answers follow the request's paths, so a path given twice answers twice.
        for (String path : paths) {
            ObjectNode item = out.addObject();
            item.put("path", path);
            SignalProvider.Signal signal = found.get(path);
            if (signal == null) {
                item.putNull("signal");
            } else {
                ObjectNode s = item.putObject("signal");
                s.put("id", signal.id().signalId().toString());
                s.put("providerId", signal.id().providerId().toString());
                s.put("path", signal.path());
                s.put("type", signal.type().name());
            }
        }
        return node;
    }

    private static java.util.List<java.util.UUID> signals(com.fasterxml.jackson.databind.JsonNode node) {
        // Takes 1 to 256 ids, each validated by uuid.
        if (!node.isArray() || node.isEmpty() || node.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "signals must hold 1 to 256 ids");
        }
        java.util.List<java.util.UUID> list = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode id : node) list.add(uuid(id.asText()));
        return list;
    }

    /** The paths in a set the caller cannot read; non-text entries are skipped. */
    private Object unreadablePaths(HttpServer.Request q) {
        java.util.UUID provider;
        try {
            provider = java.util.UUID.fromString(q.body().path("providerId").asText(""));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "providerId is required");
        }
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode p : q.body().path("paths")) {
            // Non-text entries are dropped here instead of refused.
            if (p.isTextual()) paths.add(p.asText());
        }
        ObjectNode node = WireJson.object();
        ArrayNode out = node.putArray("paths");
        // The TreeSet sorts the answer and collapses duplicates.
        new java.util.TreeSet<>(backend.unreadablePaths(q.invocation(), provider, paths)).forEach(out::add);
        return node;
    }

    private Object readSignals(HttpServer.Request q) {
        // Reads come back one per requested signal, and values are built in the same order, so the
        // describe passes can index values by read position.
        java.util.List<WebBackend.SignalRead> reads = backend.readSignals(q.invocation(),
                q.web().workspace, signals(q.body().path("signals")));
        ObjectNode node = WireJson.object();
        ArrayNode values = node.putArray("values");
        // One clock reading for everything stamped "now".
        java.time.Instant now = backend.clock().instant();
        for (WebBackend.SignalRead read : reads) {
            // An unavailable signal renders as itself, in position, without disturbing its neighbours.
            values.add(read.result() == null ? WireJson.unavailable(read.signal(), read.error(), now)
                    : WireJson.signalValue(read.result(), now));
        }
        // The simulation marking is applied to every value, keyed by each read's signal.
        SimulationRoutes.markAll(backend, values, "signal",
                reads.stream().map(WebBackend.SignalRead::signal).toList());
        // Only on request: describing round-trips the providers.
        if (q.body().path("describe").asBoolean(false)) {
            // Readable values are described first, then refused ones are annotated.
            describeRead(q, reads, values);
            describeUnread(q, reads, values);
        }
        return node;
    }

    /**
     * Annotates the reads refused for permission that the caller may still write: {@code unreadable},
     * {@code mayWrite}, and {@code writeType} when the type is known. Not for displays.
     */
    private void describeUnread(HttpServer.Request q, java.util.List<WebBackend.SignalRead> reads, ArrayNode values) {
        // Displays get no write annotations.
        if (q.web().display != null) return;
        List<java.util.UUID> denied = new java.util.ArrayList<>();
        for (WebBackend.SignalRead rd : reads) {
            if (rd.result() == null && rd.error() == com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED) {
                denied.add(rd.signal());
            }
        }
        if (denied.isEmpty()) return;
        final java.util.Map<java.util.UUID, com.rennerio.scadaops.sdk.data.TypedValue.Kind> writable;
        try {
            // For each denied signal the caller may write, the map gives its type, or null when
            // the type is unknown.
            writable = backend.tagSecurity().reader(q.invocation()).writableUnreadTypes(denied);
        } catch (Failure fail) {
            return; // no annotation when the check itself fails
        }
        for (int i = 0; i < reads.size(); i++) {
            java.util.UUID signal = reads.get(i).signal();
            // For example, a denied signal mapped to null answers unreadable true and mayWrite
            // false; one mapped to a type also gets writeType.
            if (!writable.containsKey(signal) || reads.get(i).result() != null) continue;
            com.rennerio.scadaops.sdk.data.TypedValue.Kind type = writable.get(signal);
            ObjectNode value = (ObjectNode) values.get(i);
            value.put("unreadable", true);
            value.put("mayWrite", type != null);
            if (type != null) value.put("writeType", type.name());
        }
    }

    /** Annotates read values with each signal's path and units, and for console callers whether they
     *  may write it. Failure-open: a failed description leaves the values as the bare reads. */
    private void describeRead(HttpServer.Request q, java.util.List<WebBackend.SignalRead> reads, ArrayNode values) {
        // Only signals that were read successfully are described.
        java.util.List<java.util.UUID> readable = new java.util.ArrayList<>();
        for (WebBackend.SignalRead rd : reads) if (rd.result() != null) readable.add(rd.signal());
        if (readable.isEmpty()) return;
        java.util.Map<java.util.UUID, com.rennerio.scadaops.sdk.models.SignalDescriptor> described = new java.util.HashMap<>();
        try {
            for (com.rennerio.scadaops.sdk.models.SignalDescriptor d : backend.features()
                    .describe(q.invocation(), readable)) described.put(d.signalId(), d);
        } catch (Failure ex) {
            // A failed local describe leaves every value bare, remote ones included.
            return;
        }
        // Signals not described locally may belong to remote providers.
        java.util.Map<java.util.UUID, RemoteProviders.Descriptor> remote = new java.util.HashMap<>();
        java.util.List<java.util.UUID> rest = new java.util.ArrayList<>();
        for (java.util.UUID id : readable) if (!described.containsKey(id)) rest.add(id);
        // Remote providers are asked only for ids the local describe did not cover, and only when
        // any remote provider exists.
        if (!rest.isEmpty() && backend.remoteProviders().any()) {
            try {
                for (RemoteProviders.Descriptor d
                        : backend.remoteProviders().describe(q.invocation(), rest)) {
                    remote.put(d.signal(), d);
                }
            } catch (Failure failure) {
                // remote signals stay undescribed
            }
        }
        for (int i = 0; i < reads.size(); i++) {
            if (reads.get(i).result() == null) continue;
            ObjectNode value = (ObjectNode) values.get(i);
            com.rennerio.scadaops.sdk.models.SignalDescriptor d = described.get(reads.get(i).signal());
            if (d != null) {
                value.put("path", d.path());
                if (d.unit() != null) value.put("unit", d.unit());
                // Displays get no write capability.
                if (q.web().display == null) {
                    // The caller may write when the signal is writable and enabled and either has
                    // no write roles or grants one of the caller's roles.
                    value.put("mayWrite", d.writable() && d.enabled()
                            && (d.security() == null || d.security().writeRoles().isEmpty()
                            || d.security().mayWrite(backend.roleNames(q.web().user))));
                }
            } else {
                RemoteProviders.Descriptor r = remote.get(reads.get(i).signal());
                if (r != null) {
                    String provider = backend.remoteProviders().provider(r.provider())
                            .map(remoteProvider -> remoteProvider.name())
                            .orElse(null);
                    // A remote path is prefixed with its provider's name in brackets when the
                    // provider resolves.
                    value.put("path", provider == null ? r.path() : "[" + provider + "] " + r.path());
                    if (r.units() != null) value.put("unit", r.units());
                }
            }
        }
    }

    /**
     * The application channel of a write: the stripped application and view names from the request,
     * each cut to 120 characters, or null when neither is given.
     */
    static String applicationChannel(com.fasterxml.jackson.databind.JsonNode application) {
        // Anything but a JSON object yields no channel.
        if (application == null || !application.isObject()) return null;
        String app = application.path("application").asText("").strip();
        String view = application.path("view").asText("").strip();
        if (app.isEmpty() && view.isEmpty()) return null;
        // Each part is stripped before the cut, so the 120-character limit counts visible text.
        // Only a view answers the view alone; only an application answers the application alone.
        if (app.length() > 120) app = app.substring(0, 120);
        if (view.length() > 120) view = view.substring(0, 120);
        return view.isEmpty() ? app
                : app.isEmpty() ? view
                : app + " \u203a " + view; // "Boiler Control › Mimic"
    }

    private Object writeSignals(HttpServer.Request q) {
        com.fasterxml.jackson.databind.JsonNode list = q.body().path("writes");
        // Takes 1 to 256 writes, each with a signal UUID and a typed value parsed from the item.
        if (!list.isArray() || list.isEmpty() || list.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "writes must hold 1 to 256 items");
        }
        java.util.List<Commands.Request> writes = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode item : list) {
            writes.add(Commands.Request.value(uuid(item.path("signal").asText(null)),
                    WireJson.parseTyped(item.path("value"))));
        }
        String reason = CommandRoutes.text(q.body(), "reason");
        // Writes from an application carry its channel; the rest come from the console.
        String channel = applicationChannel(q.body().path("application"));
        ObjectNode node = WireJson.object();
        ArrayNode results = node.putArray("results");
        // Writes with an application channel are submitted as APPLICATION, the rest as CONSOLE.
        // Each submitted write answers one result.
        for (Commands.Submitted submitted : backend.commands().submit(q.invocation(),
                channel == null ? com.rennerio.scadaops.kernel.CommandStore.Source.CONSOLE
                        : com.rennerio.scadaops.kernel.CommandStore.Source.APPLICATION,
                writes, reason, null, channel)) {
            results.add(CommandRoutes.writeResult(submitted));
        }
        return node;
    }

    /**
     * The route form: the invocation and body come from the request.
     */
    private Object history(HttpServer.Request q) { return history(q.invocation(), q.body()); }

    /** One history query over local and remote signals, answered in requested order. */
    private ObjectNode history(Invocation invocation, com.fasterxml.jackson.databind.JsonNode body) {
        // signals must be an array. mode defaults to TREND and must be RAW or TREND, and every
        // named aggregate must be known.
        com.fasterxml.jackson.databind.JsonNode list = body.path("signals");
        if (!list.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "signals required");
        }
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode id : list) ids.add(uuid(id.asText()));
        String mode = body.path("mode").asText("TREND");
        if (!mode.equals("RAW") && !mode.equals("TREND")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "mode must be RAW or TREND");
        }
        java.util.Set<com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Aggregate> aggregates =
                java.util.EnumSet.noneOf(com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Aggregate.class);
        for (com.fasterxml.jackson.databind.JsonNode a : body.path("aggregates")) {
            try {
                aggregates.add(com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Aggregate.valueOf(a.asText()));
            } catch (IllegalArgumentException ex) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown aggregate");
            }
        }
        if (mode.equals("TREND")) {
            // TREND always asks for COUNT, which buckets() reads into each bucket's count.
            aggregates.add(com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Aggregate.COUNT);
        }
        java.time.Instant from;
        java.time.Instant to;
        try {
            // Both instants are required text in ISO form.
            from = java.time.Instant.parse(text(body, "from"));
            to = java.time.Instant.parse(text(body, "to"));
        } catch (java.time.format.DateTimeParseException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "from and to must be ISO instants");
        }
        // maxPoints defaults to 1000 when absent or not an integer.
        int maxPoints = body.path("maxPoints").canConvertToInt() ? body.path("maxPoints").intValue() : 1000;
        com.rennerio.scadaops.sdk.history.HistoryProvider.TimeBasis basis = HistoryQueryRoutes.basis(body);
        // Remote series never read the local history store.
        var remote = backend.remoteProviders().history();
        java.util.List<UUID> local = new java.util.ArrayList<>();
        java.util.List<UUID> remoteIds = new java.util.ArrayList<>();
        // Each id is routed by whether the remote registry claims it, so local and remote ids are
        // queried separately.
        for (UUID id : ids) (remote.remote(id) ? remoteIds : local).add(id);
        java.util.Map<UUID, ObjectNode> answered = new java.util.HashMap<>();
        if (!local.isEmpty()) {
            java.util.List<WebBackend.HistorySeries> series =
                    backend.queryHistory(invocation, local, from, to, mode.equals("RAW"),
                            maxPoints, aggregates, basis);
            for (WebBackend.HistorySeries s : series) {
                // putIfAbsent keeps the first series answered for a signal.
                answered.putIfAbsent(s.signal(), historySeries(s, basis));
            }
        }
        ObjectNode node = WireJson.object();
        com.fasterxml.jackson.databind.node.ArrayNode sites = WireJson.array();
        boolean complete = true;
        if (!remoteIds.isEmpty()) {
            // A positive timeoutMs sets the remote deadline; otherwise the remote default call
            // timeout applies.
            java.time.Duration deadline = body.path("timeoutMs").canConvertToLong()
                    && body.path("timeoutMs").longValue() > 0
                    ? java.time.Duration.ofMillis(body.path("timeoutMs").longValue())
                    : com.rennerio.scadaops.kernel.network.remote.RemoteProviders.CALL_TIMEOUT;
            var result = remote.query(invocation, body, remoteIds, deadline);
            answered.putAll(result.series());
            // complete comes from the remote query alone; a purely local query always answers
            // complete true.
            complete = result.complete();
            // A remote series answered without a basis is on source time.
            for (ObjectNode series : result.series().values()) {
                if (series.path("status").asText().equals("OK") && !series.has("basis")) {
                    series.put("basis", "SOURCE_TIME");
                }
            }
            for (var site : result.sites()) {
                sites.addObject().put("gateway", site.gateway()).put("status", site.status());
            }
        }
        // Requested order, always.
        com.fasterxml.jackson.databind.node.ArrayNode array = node.putArray("series");
        // Answers in request order; deepCopy gives a signal requested twice two independent nodes.
        for (UUID id : ids) array.add(answered.get(id).deepCopy());
        node.put("complete", complete);
        node.set("sites", sites);
        return node;
    }

    /** One series in the wire shape, stamped with the time basis it was answered on. */
    static ObjectNode historySeries(WebBackend.HistorySeries s,
                                            com.rennerio.scadaops.sdk.history.HistoryProvider.TimeBasis basis) {
        // The basis is stamped only on a series without an error.
        ObjectNode item = historySeries(s);
        if (s.error() == null) item.put("basis", basis.name());
        return item;
    }

    /**
     * One series in the wire shape: its error, or its samples or buckets. {@code source} says
     * whether the data came raw, from the one-minute aggregate, or bucketed.
     */
    static ObjectNode historySeries(WebBackend.HistorySeries s) {
        ObjectNode item = WireJson.object();
        // A failed series answers its error name as both error and status, with no data.
        item.put("signal", s.signal().toString());
        if (s.error() != null) {
            item.put("error", s.error().name());
            item.put("status", s.error().name());
            return item;
        }
        item.put("status", "OK");
        if (s.deleted()) item.put("deleted", true);
        // The tag's current path, when known.
        if (s.lastPath() != null) item.put("path", s.lastPath());
        item.put("type", s.type().name());
        // CAGG_1M maps to AGGREGATE, RAW to RAW, and any other source to BUCKET.
        String source = switch (s.source()) {
            case "CAGG_1M" -> "AGGREGATE";
            case "RAW" -> "RAW";
            default -> "BUCKET";
        };
        item.put("source", source);
        // Samples are sent only for a RAW source with no buckets; everything else goes out as
        // buckets.
        if (s.series().buckets().isEmpty() && source.equals("RAW")) {
            samples(item, s);
        } else {
            buckets(item, s);
        }
        return item;
    }

    private static void buckets(ObjectNode item, WebBackend.HistorySeries s) {
            // Each bucket carries its start time, its aggregate values, a severity and a count.
            ArrayNode buckets = item.putArray("buckets");
            for (com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Bucket bucket : s.series().buckets()) {
                ObjectNode b = buckets.addObject();
                b.put("t", bucket.start().toString());
                ObjectNode values = b.putObject("values");
                bucket.values().forEach((aggregate, value) -> {
                    // PERCENT_GOOD is not sent.
                    if (aggregate == com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider
                            .Aggregate.PERCENT_GOOD) return;
                    // Jackson's writer rejects a non-finite double, so NaN and infinities leave as null.
                    if (value == null || value.isNaN() || value.isInfinite()) values.putNull(aggregate.name());
                    else values.put(aggregate.name(), value);
                });
                // A bucket without a worst severity reads as GOOD.
                b.put("severity", bucket.worstSeverity() == null ? "GOOD" : bucket.worstSeverity().name());
                // The count is COUNT's value cut to a long, or 0 when absent.
                Double count = bucket.values().get(
                        com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.Aggregate.COUNT);
                b.put("count", count == null ? 0L : count.longValue());
            }
    }

    private static void samples(ObjectNode item, WebBackend.HistorySeries s) {
            ArrayNode samples = item.putArray("samples");
            for (com.rennerio.scadaops.sdk.history.HistoryProvider.Point point : s.series().points()) {
                com.rennerio.scadaops.sdk.data.Sample sample = point.sample();
                ObjectNode row = samples.addObject();
                // A sample's time is its source time, falling back to its receive time.
                row.put("t", (sample.sourceTime() == null
                        ? sample.receiveTime() : sample.sourceTime()).toString());
                row.set("value", WireJson.data(sample.value()));
                row.set("quality", WireJson.quality(sample.quality()));
            }
    }

    private Object historyStatus(HttpServer.Request q) {
        // Each store reports connection, outbox depth, ingest rate, last commit, timescale and
        // problem, with nulls for absent times.
        ObjectNode node = WireJson.object();
        ArrayNode stores = node.putArray("stores");
        for (WebBackend.HistoryStore store : backend.historyStatus(q.invocation())) {
            ObjectNode s = stores.addObject();
            s.put("id", store.id().toString());
            s.put("name", store.name());
            s.put("connected", store.connected());
            s.put("outboxDepth", store.outboxDepth());
            s.put("ingestRatePerSec", store.ingestRatePerSecond());
            if (store.lastCommitAt() == null) {
                s.putNull("lastCommitAt");
            } else {
                s.put("lastCommitAt", store.lastCommitAt().toString());
            }
            s.put("timescale", store.timescale());
            s.put("problem", store.problem());
            if (store.problemSince() == null) {
                s.putNull("problemSince");
            } else {
                s.put("problemSince", store.problemSince().toString());
            }
        }
        return node;
    }

    private Object ticket(HttpServer.Request q) {
        // API keys cannot open stream tickets; the ticket is issued for this web session.
        requireSignedIn(q);
        WebSessions.IssuedTicket ticket = sessions.ticket(q.web());
        return WireJson.object()
                .put("ticket", ticket.ticket())
                .put("expiresAt", ticket.expiresAt().toString());
    }

    /** API keys do not reach self-service surfaces. */
    static void requireSignedIn(HttpServer.Request q) {
        // Refuses any request authenticated by an API key.
        if (q.web().bearer) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Not available with an API key");
        }
    }

    static UUID uuid(String text) {
        try {
            // Null and malformed text both end as the same INVALID_CONFIGURATION failure.
            return UUID.fromString(Objects.requireNonNull(text));
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid UUID");
        }
    }

    static String text(com.fasterxml.jackson.databind.JsonNode node, String field) {
        com.fasterxml.jackson.databind.JsonNode value = node.path(field);
        // A missing, non-text or empty field is refused. For example, text(body, "thumbprint")
        // with {"thumbprint": 5} answers "thumbprint is required".
        if (!value.isTextual() || value.textValue().isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " is required");
        }
        return value.textValue();
    }

    private static String emptyToNull(String value) {
        // Turns an empty query parameter into an absent one.
        return value == null || value.isEmpty() ? null : value;
    }

    /** The history answer for a caller outside an HTTP request, through the same query path. */
    JsonNode serveHistory(Invocation invocation, com.fasterxml.jackson.databind.JsonNode body) {
        // Goes through the same validation and local/remote split as the history route.
        return history(invocation, body);
    }
}
