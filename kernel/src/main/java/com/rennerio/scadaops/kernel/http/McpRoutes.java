/*
 * Serves the MCP endpoint over HTTP and connects an McpServer to the gateway backend through an
 * McpServer.Host adapter whose methods all delegate to WebBackend. POST and DELETE go through
 * admit first, which checks that MCP is enabled, that the request passes the origin check and that
 * the bearer key logs in, and only then hand the request to the server. A POST binds a per-call
 * invocation with a deadline to the login session, then copies the server's status, session header
 * and JSON reply onto the response. GET refuses only event-stream requests, and the versioned
 * settings resource reads and updates the MCP settings with the endpoint path added.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/**
 * The MCP HTTP surface. {@code POST /mcp} carries a JSON-RPC message; {@code GET /mcp}
 * answers 405 to a client asking for an event stream, because this server offers no
 * server-initiated stream, and serves the static page otherwise. {@code DELETE /mcp} ends
 * a session. POST and DELETE require bearer authentication.
 */
final class McpRoutes {

    /** How long one tool call may run before the HTTP layer gives up on it. */
    static final Duration DEADLINE = Duration.ofSeconds(150);

    /** The MCP session header. */
    static final String SESSION_HEADER = "Mcp-Session-Id";

    /** The header naming the negotiated MCP protocol version. */
    static final String VERSION_HEADER = "MCP-Protocol-Version";

    private final WebBackend backend;
    private final McpServer server;
    private final AgentRoutes agents;

    McpRoutes(WebBackend backend) {
        this.backend = backend;
        // The server needs a Host whose proposals come from AgentRoutes, but AgentRoutes is built
        // from the server. The one-slot array breaks that cycle: the supplier reads holder[0]
        // lazily, so it yields null until the slot is filled below.
        AgentProposals[] holder = new AgentProposals[1];
        this.server = new McpServer(host(backend, () -> holder[0]));
        this.agents = AgentRoutes.create(backend, server);
        // This must run after agents exists. Any proposals() call made while the McpServer or
        // AgentRoutes constructors are still running gets null.
        holder[0] = agents.proposals();
    }

    AgentRoutes agents() {
        return agents;
    }
    /**
     * Builds a Host without agent proposals: its proposals() always returns null.
     */
    static McpServer.Host host(WebBackend backend) {
        return host(backend, () -> null);
    }

    /**
     * Every Host method delegates on each call, so commandTools() builds a new CommandTools every
     * time and settings() returns whatever the backend holds at that moment rather than a
     * snapshot.
     */
    static McpServer.Host host(WebBackend backend,
                               java.util.function.Supplier<AgentProposals> proposals) {
        return new McpServer.Host() {

            @Override
            public AgentProposals proposals() {
                return proposals.get();
            }

            @Override
            public CommandTools commandTools() {
                return new CommandTools(backend.commands(), CommandTools.resolver(backend));
            }

            @Override
            public McpToolProvider.ToolResult screen(com.rennerio.scadaops.sdk.Invocation inv,
                                                     String tool,
                                                     McpToolProvider.ToolResult result) {
                // Tool results are filtered through the tag-security reader built from the calling
                // invocation, so the same result can be screened differently for different
                // callers.
                return NamespaceToolScreen.screen(backend.tagSecurity().reader(inv), tool, result);
            }

            @Override
            public com.rennerio.scadaops.kernel.ModuleServices modules() {
                return backend.modules();
            }

            @Override
            public com.rennerio.scadaops.kernel.McpSettings settings() {
                return backend.mcpSettings();
            }

            @Override
            public void authorize(com.rennerio.scadaops.sdk.Invocation invocation,
                                  com.rennerio.scadaops.sdk.NamespacedId permission) {
                backend.authorizeTool(invocation, permission);
            }

            @Override
            public void audit(com.rennerio.scadaops.sdk.Invocation invocation,
                              String outcome,
                              Map<String, String> details) {
                backend.recordMcpCall(invocation, outcome, details);
            }

            @Override
            public java.time.Clock clock() {
                return backend.clock();
            }

            @Override
            public String version() {
                return com.rennerio.scadaops.kernel.GatewayVersion.HOST.toString();
            }
        };
    }

    /** Registers {@code /mcp} and its settings resource. */
    void register(RoutesConfig r, String v1, HttpServer http) {
        // The three /mcp routes are not wrapped in http.authed. POST and DELETE authenticate by
        // bearer key inside admit, and GET needs no login.
        r.post("/mcp", ctx -> post(ctx, http));
        r.get("/mcp", ctx -> get(ctx, http));
        r.delete("/mcp", ctx -> delete(ctx, http));
        // The settings resource uses the versioned prefix and the usual authed wrapper. Both GET
        // and PUT reply with the same settings encoding.
        r.get(v1 + "/system/mcp", http.authed(q -> settings(backend.mcpSettings(q.invocation()))));
        r.put(v1 + "/system/mcp", http.authed(
                q -> settings(backend.updateMcpSettings(q.invocation(), q.body()))));
    }

    private static Object settings(com.rennerio.scadaops.kernel.McpSettings settings) {
        // Adds "endpoint": "/mcp" so a client learns the unversioned path that the MCP routes live
        // on.
        return settings.toJson().put("endpoint", "/mcp");
    }

    private void post(Context ctx, HttpServer http) {
        // Common headers are set before admit runs, so refusals that admit writes carry them too.
        HttpServer.headers(ctx);
        try {
            var login = admit(ctx, http);
            // A null login means admit has already written a refusal.
            if (login == null) {
                return;
            }
            // Both resources close when the try ends, the call binding first and then the login
            // session. The call gets a random UUID, a deadline 150 s after the backend clock's
            // current instant, and a condition that always yields false.
            try (var session = login.session();
                 var call = session.bind(UUID.randomUUID(),
                         backend.clock().instant().plus(DEADLINE), () -> false)) {
                // The body and the session and protocol-version headers are passed raw, and either
                // header may be null. McpServer decides the status, the session id and whether a
                // JSON body exists.
                var reply = server.handle(new McpServer.Post(ctx.body(),
                        ctx.header(SESSION_HEADER), ctx.header(VERSION_HEADER),
                        call.invocation(), login.key().id()));
                ctx.status(reply.status());
                // The session header is echoed only when the server returns a session id.
                if (reply.sessionId() != null) {
                    ctx.header(SESSION_HEADER, reply.sessionId());
                }
                // A reply without JSON leaves the body empty, so the status alone answers.
                if (reply.json() != null) {
                    ctx.contentType("application/json");
                    ctx.result(reply.json());
                }
            }
        } catch (Exception ex) {
            // This catches failures from the server and any non-permission failure that admit
            // rethrows.
            http.fail(ctx, ex);
        }
    }

    private void get(Context ctx, HttpServer http) throws Exception {
        var accept = ctx.header("Accept");
        // The match is case-insensitive and anywhere in Accept, so "application/json,
        // text/event-stream" also gets 405. A GET without an Accept header falls through to the
        // static page.
        if (accept != null && accept.toLowerCase(java.util.Locale.ROOT).contains("text/event-stream")) {
            HttpServer.headers(ctx);
            // Allow lists the methods that do handle /mcp.
            ctx.header("Allow", "POST, DELETE");
            ctx.status(405);
            ctx.contentType("application/json");
            // The JSON-RPC error carries a null id because no request message was read. It uses
            // the same code as the cross-origin refusal in admit.
            ctx.result(McpServer.error(null, -32600,
                    "This server offers no event stream").toString());
            return;
        }
        http.staticFile(ctx);
    }

    private void delete(Context ctx, HttpServer http) {
        HttpServer.headers(ctx);
        try {
            var login = admit(ctx, http);
            if (login == null) {
                return;
            }
            try {
                // The header may be absent and is passed as null. The reply is 204 when terminate
                // reports true and 404 otherwise.
                boolean ended = server.terminate(
                        ctx.header(SESSION_HEADER), login.key().id());
                ctx.status(ended ? 204 : 404);
            } finally {
                // DELETE binds no call, and this finally closes the login session even when
                // terminate throws.
                login.session().close();
            }
        } catch (Exception ex) {
            http.fail(ctx, ex);
        }
    }

    /** Returns the login for the request's bearer key, or null once a refusal has been written. */
    private com.rennerio.scadaops.kernel.WebBackend.KeyLogin admit(Context ctx, HttpServer http) {
        // This check comes before the origin and token checks, so a disabled server answers
        // NOT_FOUND to every caller, logged in or not.
        if (!backend.mcpSettings().enabled()) {
            http.fail(ctx, new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                    "The MCP server is disabled"));
            return null;
        }
        // A cross-origin request is refused with a JSON-RPC error.
        try {
            // The caught Failure's own code and message are dropped. The reply is always 403 with
            // a JSON-RPC error body instead of going through http.fail.
            http.requireOrigin(ctx);
        } catch (com.rennerio.scadaops.sdk.Failure crossOrigin) {
            ctx.status(403);
            ctx.contentType("application/json");
            ctx.result(McpServer.error(null, -32600, "Cross-origin request rejected").toString());
            return null;
        }
        // A request without a bearer token gets the 401 challenge and never reaches the backend.
        var token = HttpServer.bearerToken(ctx);
        if (token == null) {
            unauthorized(ctx, http);
            return null;
        }
        try {
            // The login is given DEADLINE plus 5 s, which is 155 s, a little longer than the 150 s
            // deadline that post binds a call to.
            return backend.bearer(token, ctx.ip(), DEADLINE.plusSeconds(5));
        } catch (com.rennerio.scadaops.sdk.Failure f) {
            // Only PERMISSION_DENIED turns into a 401 challenge. Any other failure propagates to
            // post or delete, which pass it to http.fail.
            if (f.code() != com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED) {
                throw f;
            }
            unauthorized(ctx, http);
            return null;
        }
    }

    private static void unauthorized(Context ctx, HttpServer http) {
        // The challenge header must be set before http.fail writes the Unauthenticated response.
        ctx.header("WWW-Authenticate", "Bearer realm=\"scadaops\"");
        http.fail(ctx, new HttpServer.Unauthenticated());
    }
}
