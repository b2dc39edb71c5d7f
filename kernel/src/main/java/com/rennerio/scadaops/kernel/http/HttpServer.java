/*
 * Runs the gateway's HTTP and WebSocket listener on Javalin and Jetty. The constructor wires the
 * route groups, session store, live value hub and background threads; configure registers every
 * route and the streams socket; start and close bring the listener and schedulers up and down.
 * Every API route goes through a wrapper (open, authed, authedRaw, caller, asSession) that tries a
 * Bearer token before the session cookie, applies the display and lock limits, checks Origin and
 * CSRF for cookie sessions, renews the idle window, binds an invocation with a deadline and
 * retires a bearer session afterwards. Results pass through respond and exceptions through fail,
 * which turns them into a status and a bounded JSON error body. The sockets set is shared by
 * message delivery, session closing, the monitor, health counts and shutdown.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.LogBuffer;
import com.rennerio.scadaops.kernel.LoginThrottle;
import com.rennerio.scadaops.kernel.Roles;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.router.ParsedEndpoint;
import io.javalin.websocket.WsHandlerEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SCADAOps API over HTTP/1.1 and WebSocket: browsers, agents, tools, and automation. */
public final class HttpServer implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger(HttpServer.class.getName());

  /** Anti-CSRF token header a cookie session sends with every mutating request. */
  static final String CSRF_HEADER = "X-SCADAOps-CSRF";

  /** The policy of a file shown inline: no scripts, no external content, sandboxed. */
  static final String INLINE_POLICY =
      "default-src 'none'; img-src data:; style-src 'unsafe-inline'; sandbox";

  /** Hard per-request bound on the engine work behind a call. */
  static final java.time.Duration REQUEST_DEADLINE = java.time.Duration.ofSeconds(30);

  private final WebBackend backend;
  private final HttpConfig config;
  private final WebSessions sessions;
  private final LiveValueHub hub;
  private final ApiRoutes routes;
  private final GatewayMonitor monitor;
  private final SystemRoutes system;
  private final Javalin app;
  private final Thread sweeper;
  private final String cookie;
  /**
   * Every open stream paired with its login. Iteration happens over a copy (under the lock in
   * attachMessages), so delivering or closing never runs a socket call while walking the live set.
   */
  private final java.util.Set<Live> sockets =
      java.util.Collections.synchronizedSet(new java.util.HashSet<>());
  private final ListenerTls tls;
  private final SecurityRoutes security;
  private final SupportRoutes support;
  private final McpRoutes mcp;
  private final I3xRoutes i3x;
  private final NetworkRoutes network;

  /** True once the command surface is wired and its pollers are running. */
  private volatile boolean commandsActive;

  /**
   * Null until startNotifier runs. It is volatile so that close, on another thread, sees the
   * thread it has to interrupt.
   */
  private volatile Thread notifier;

  /** A live stream and the web session that opened it, so the link can be stopped with the login. */
  private record Live(WebSessions.WebSession web, StreamSocket socket) {}

  /**
   * Keeps the messenger hook below from being registered more than once.
   */
  private volatile boolean messagesAttached;

  /**
   * Registers the callback the session messenger uses to push a message to live streams. Each call
   * snapshots the sockets, skips streams whose user is not in the target set and counts the
   * streams that accepted the message. For example, with users {alice} and three open streams, two
   * of them alice's, at most 2 is returned. An empty user set reaches every stream.
   */
  private void attachMessages() {
    if (messagesAttached) return;
    messagesAttached = true;
    backend.sessionMessenger().deliverTo((users, type, payload, from) -> {
      List<Live> open;
      // A copy taken under the set's lock, so the deliveries below run without holding it.
      synchronized (sockets) { open = new ArrayList<>(sockets); }
      int delivered = 0;
      for (Live live : open) {
        // An empty user set means broadcast; otherwise the stream's login user must be listed.
        if (!users.isEmpty() && !users.contains(live.web().user)) continue;
        if (live.socket().deliverMessage(type, payload)) delivered++;
      }
      return delivered;
    });
  }

  /** Serves the gateway network's operations; a network that is not available is only logged. */
  private void serveNetwork() {
    // Called from the constructor only after routes and hub are assigned, because both go into the
    // NetworkServing instance.
    try { backend.network().ops(new NetworkServing(backend, routes, hub)); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Gateway network not available", ex); }
  }

  /**
   * The order matters. Sessions exist before routes, monitor and the onClose hook use them. Every
   * field configure reads (routes, system, security, tls, mcp, i3x, network) is assigned before
   * Javalin.create calls configure. The sweeper starts last, once everything it polls exists.
   */
  public HttpServer(WebBackend backend, HttpConfig config) {
    this.backend = backend;
    attachMessages();
    this.config = config;
    // Runs before anything is built from the configuration.
    config.requireSafeBind();
    backend.webSessionLimits(config.sessionIdle(), config.sessionAbsolute());
    this.sessions = new WebSessions(backend.clock());
    // System metrics are optional. When present, they read the live session count through this
    // supplier.
    if (backend.systemMetrics() != null) backend.systemMetrics().sessions(sessions::size);
    this.hub = new LiveValueHub(backend);
    // Browsers accept a __Host- cookie only with Secure and Path=/ and without Domain.
    // sessionCookie adds Secure only under TLS, so plain HTTP uses the unprefixed name.
    this.cookie = config.tls() ? "__Host-scadaops_session" : "scadaops_session";
    this.routes = new ApiRoutes(backend, sessions, hub, this);
    // Makes sure the shared log buffer exists before the routes are wired.
    LogBuffer.shared();
    // The monitor gets suppliers rather than numbers, so each reading reflects the current signal
    // and stream counts.
    this.monitor = new GatewayMonitor(backend, hub::signalCount, () -> sockets.size());
    this.system = new SystemRoutes(backend, monitor, config);
    // Listener TLS only when the configuration asks for it; otherwise plain HTTP.
    this.tls = config.tls() ? new ListenerTls(config, backend.clock()) : null;
    this.security = new SecurityRoutes(backend, config, tls);
    this.support = new SupportRoutes(backend, system, security);
    this.mcp = new McpRoutes(backend);
    this.i3x = I3xRoutes.create(backend, hub, this);
    this.network = new NetworkRoutes(backend);
    serveNetwork();
    // The health monitor gets the security checks, the entitlement health and a live stream count.
    backend.healthMonitor().extra(security::healthChecks);
    backend.healthMonitor().contribute(backend::entitlementHealth);
    backend.healthMonitor().streams(() -> sockets.size());
    // closing a login stops the stream links it opened
    sessions.onClose(s -> {
      for (Live live : List.copyOf(sockets)) {
        // Links are matched to the closed login by identity. 1008 is the WebSocket
        // policy-violation close code.
        if (live.web() == s) live.socket().close(1008, "Session ended");
      }
    });
    // The website license is re-checked by the sweeper whenever it is due.
    var websiteLicense = backend.entitlements().websiteLicense();
    // Javalin.create calls configure at once, which registers routes built from the fields
    // assigned above.
    this.app = Javalin.create(this::configure);
    // The loop runs once per 30 seconds. The license check runs before the first sleep, so it also
    // happens at startup. An interrupt during the sleep ends the thread, and a failed session
    // sweep is logged and the loop continues.
    sweeper = Thread.ofVirtual().name("scadaops-web-sessions").start(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        websiteLicense.checkWhenDue();
        try { Thread.sleep(java.time.Duration.ofSeconds(30)); }
        catch (InterruptedException ex) { return; }
        try { sessions.sweep(); }
        catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
            "Web session sweep failed", ex); }
        // Command expiry waits until startScheduler has run the command recoveries and set
        // commandsActive.
        if (commandsActive) sweepCommands();
        // Listener TLS material is polled only when TLS is on.
        if (tls != null) tls.poll();
      }
    });
  }

  /**
   * Javalin calls this once, from the constructor. It sets up the worker pool, body limit and
   * optional TLS connector, then the filters, every route group, the streams socket and the
   * static-file fallback.
   */
  private void configure(JavalinConfig cfg) {
    cfg.startup.showJavalinBanner = false;
    cfg.startup.showOldJavalinVersionWarning = false;
    // Requests run on the Jetty worker pool below, not on virtual threads.
    cfg.concurrency.useVirtualThreads = false;
    // A bounded worker pool: eight threads per processor, kept between 48 and 200.
    int workers = Math.clamp(8L * Runtime.getRuntime().availableProcessors(), 48, 200);
    // Jetty's QueuedThreadPool takes the maximum then the minimum: at most the clamped count, at
    // least 8 idle threads. With 4 processors, 32 is raised to 48; with 32 processors, 256 is cut
    // to 200.
    cfg.jetty.threadPool = new org.eclipse.jetty.util.thread.QueuedThreadPool(workers, 8);
    // Bodies beyond this are refused with 413.
    cfg.http.maxRequestSize = MAX_REQUEST_BYTES;
    // `/path` and `/path/` reach the same route.
    cfg.router.ignoreTrailingSlashes = true;
    // Optional TLS listener.
    if (config.tls()) cfg.jetty.addConnector((server, http) -> {
      // tls is non-null here, since both it and this connector depend on config.tls().
      org.eclipse.jetty.util.ssl.SslContextFactory.Server ssl = tls.factory();
      // Marks requests on this connector as secure, so headers() adds Strict-Transport-Security to
      // them. No SNI host check: requireHost judges the host, and a certificate that does not name
      // it is served with a warning, so it can still be replaced or rolled back.
      http.addCustomizer(new org.eclipse.jetty.server.SecureRequestCustomizer(false));
      var connector = new org.eclipse.jetty.server.ServerConnector(server, ssl,
          new org.eclipse.jetty.server.ConnectionFactory[] {new org.eclipse.jetty.server.HttpConnectionFactory(http)});
      // Under TLS the host and port live on this connector, which is why start() calls app.start()
      // without arguments.
      connector.setHost(config.host());
      connector.setPort(config.port());
      return connector;
    });
    // The Host check is the first filter, so a refused name never reaches the origin scope or a
    // route.
    cfg.routes.before(this::requireHost);
    // Every request runs inside an origin scope: a request carrying an Authorization header is an
    // API key call, anything else the browser.
    cfg.routes.before(ctx -> SessionAuthority.REQUEST.set(Roles.Origin.of(ctx.ip(),
        ctx.header("Authorization") != null ? Roles.EntryPoint.API_KEY : Roles.EntryPoint.BROWSER)));
    // Ends the request scope the previous before filter opened, on every request.
    cfg.routes.after(ctx -> SessionAuthority.endRequest());
    new RedundancyRoutes(backend).register(cfg.routes, "/api/v1", this);
    routes.register(cfg.routes);
    system.register(cfg.routes, "/api/v1", this);
    security.register(cfg.routes, "/api/v1", this);
    new RoleRoutes(backend).register(cfg.routes, "/api/v1", this);
    support.register(cfg.routes, "/api/v1", this);
    new HealthRoutes(backend).register(cfg.routes, "/api/v1", this);
    // Installation routes get a port supplier rather than a number, because the bound port is
    // known only after start().
    InstallationRoutes installationRoutes = new InstallationRoutes(backend, config, this::port);
    installationRoutes.register(cfg.routes, "/api/v1", this);
    // The backend receives the installation probes the routes built.
    backend.installationProbes(installationRoutes.probes());
    new ModuleRoutes(backend).register(cfg.routes, "/api/v1", this);
    new SimulationRoutes(backend).register(cfg.routes, "/api/v1", this);
    mcp.register(cfg.routes, "/api/v1", this);
    mcp.agents().register(cfg.routes, "/api/v1", this);
    i3x.register(cfg.routes, "/api/v1", this, backend);
    network.register(cfg.routes, "/api/v1", this);
    new FleetDistributionRoutes(backend).register(cfg.routes, "/api/v1", this);
    new FleetRolloutRoutes(backend).register(cfg.routes, "/api/v1", this);
    new FleetOperationsRoutes(backend).register(cfg.routes, "/api/v1", this);
    new FleetRecoveryRoutes(backend).register(cfg.routes, "/api/v1", this);
    new BackupRoutes(backend).register(cfg.routes, "/api/v1", this);
    new AssetRoutes(backend).register(cfg.routes, "/api/v1", this);
    new BrandRoutes(backend).register(cfg.routes, "/api/v1", this);
    new EntityRoutes(backend).register(cfg.routes, "/api/v1", this);
    new MigrationHistoryRoutes(backend).register(cfg.routes, "/api/v1", this);
    // Kept in a local because its fleet entry is registered separately further down.
    PromotionRoutes promotion = new PromotionRoutes(backend);
    promotion.register(cfg.routes, "/api/v1", this);
    new MigrationIdentityRoutes(backend).register(cfg.routes, "/api/v1", this);
    new MigrationCutoverRoutes(backend).register(cfg.routes, "/api/v1", this);
    new MigrationPlanRoutes(backend).register(cfg.routes, "/api/v1", this);
    new MigrationAlarmRoutes(backend).register(cfg.routes, "/api/v1", this);
    new WebsiteLicenseRoutes(backend).register(cfg.routes, "/api/v1", this);
    // Federated-entitlement routes: grants, the local catalog, trusted issuers, and catalog sources.
    new EntitlementGrantRoutes(backend).register(cfg.routes, "/api/v1", this);
    new EntitlementModuleRoutes(backend).register(cfg.routes, "/api/v1", this);
    new EntitlementTrustRoutes(backend).register(cfg.routes, "/api/v1", this);
    new EntitlementCatalogSourceRoutes(backend).register(cfg.routes, "/api/v1", this);
    // The fleet promotion entry is registered after the site promotion routes.
    promotion.registerFleetEntry(cfg.routes, "/api/v1", this);
    ModuleRouteDispatcher.create(backend).register(cfg.routes, "/api/v1", this);
    new UiModuleRoutes(backend).register(cfg.routes, "/api/v1", this);

    // The live-stream socket. It authenticates with a ticket in the query string, not the cookie
    // or Authorization header that HTTP routes use.
    cfg.routes.ws("/api/v1/streams", ws -> {
      ws.onConnect(ctx -> {
        WebSessions.WebSession web =
            sessions.redeem(ctx.queryParam("ticket")).orElse(null);
        // A missing, unknown or expired ticket closes with 1008 before any stream state exists, so
        // the later callbacks find no socket attribute.
        if (web == null) { ctx.closeSession(1008, "Invalid or expired ticket"); return; }
        // Quiet links drop after 10 minutes, and one incoming text frame may be at most 1 MiB.
        ctx.session.setIdleTimeout(java.time.Duration.ofMinutes(10));
        ctx.session.setMaxTextMessageSize(1024 * 1024);
        org.eclipse.jetty.websocket.api.Session jetty = ctx.session;
        // The stream writes through the Transport below, reads alarms from the backend's feature
        // subscription, and holds at most config.streamQueueFrames() outgoing frames.
        StreamSocket socket = new StreamSocket(web, backend.authority(), hub,
            backend.features()::subscribeAlarms,
            new StreamSocket.Transport() {
              @Override public void send(String text) throws Exception {
                var done = new org.eclipse.jetty.websocket.api.Callback.Completable();
                jetty.sendText(text, done);
                // Each send blocks until Jetty completes the write, for up to 30 seconds. A
                // timeout or a failed write throws back into StreamSocket.
                done.get(30, java.util.concurrent.TimeUnit.SECONDS);
              }
              @Override public void close(int code, String reason) {
                // Closing does not wait: the NOOP callback discards the result.
                jetty.close(code, reason, org.eclipse.jetty.websocket.api.Callback.NOOP);
              }
            },
            backend.clock(), config.streamQueueFrames());
        // Alarm updates are mapped to the gateway they came from.
        socket.alarmGateways(backend.remoteProviders().alarms()::gatewayOf);
        // Only an InetSocketAddress yields an address. Any other remote type gives a null address,
        // and the entry point is always BROWSER.
        var remote = jetty.getRemoteSocketAddress();
        socket.origin(new Roles.Origin(remote instanceof java.net.InetSocketAddress inet ? inet.getAddress() : null,
            Roles.EntryPoint.BROWSER));
        // Tag reads the session may not make are denied per signal.
        socket.tagReads((invocation, signals) -> backend.tagSecurity().reader(invocation).denied(signals));
        // Stored on the socket context so the message, close and error callbacks find the same
        // StreamSocket. The socket joins the shared set only after it is fully set up.
        ctx.attribute("socket", socket);
        sockets.add(new Live(web, socket));
      });
      ws.onMessage(ctx -> {
        // Null when onConnect closed the link over a bad ticket.
        StreamSocket socket = ctx.attribute("socket");
        if (socket != null) {
          // Each incoming frame runs inside the stream's own origin scope, mirroring the before
          // and after filters of HTTP requests.
          SessionAuthority.REQUEST.set(socket.origin());
          try { socket.message(ctx.message()); } finally { SessionAuthority.endRequest(); }
        }
      });
      // Close and error do the same work: mark the stream closed and drop it from the set by
      // identity, so whichever fires first cleans up.
      ws.onClose(ctx -> { StreamSocket s = ctx.attribute("socket");
        if (s != null) { s.closed(); sockets.removeIf(l -> l.socket() == s); } });
      ws.onError(ctx -> { StreamSocket s = ctx.attribute("socket");
        if (s != null) { s.closed(); sockets.removeIf(l -> l.socket() == s); } });
    });

    // Registered last. Any GET no other route matched, including an unknown /api/ path, reaches
    // staticFile; <path> also matches slashes.
    cfg.routes.get("/", this::staticFile);
    cfg.routes.get("/<path>", this::staticFile);
  }

  /** Starts the listener and the background services; returns the bound port. */
  public int start() {
    // With TLS, host and port come from the connector added in configure; otherwise Javalin binds
    // the configured host and port itself.
    if (config.tls()) app.start();
    else app.start(config.host(), config.port());
    // Without redundancy this gateway starts the schedulers itself.
    if (backend.redundancy().isEmpty()) startScheduler();
    backend.healthMonitor().start();
    backend.aiCallAudit().start();
    // A failure to start the network links is logged, and startup still completes.
    try { backend.startNetwork(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Gateway network links not started", ex); }
    // Secret bindings are reconciled off the startup path.
    Thread.ofVirtual().name("scadaops-secret-bindings").start(() -> {
      try { backend.reconcileSecretBindings(); }
      catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
          "Secret bindings not reconciled", ex); }
    });
    LOG.log(System.Logger.Level.INFO, "HTTP listening: host=" + config.host()
        + " port=" + app.port() + " tls=" + config.tls());
    // This is the port the listener actually bound, which is also what the log line reports.
    return app.port();
  }

  /**
   * Starts the rollouts, the publish, template, backup and audit-retention schedulers, the
   * recoveries of interrupted work, and the approval notifier.
   */
  public void startScheduler() {
    // Not wrapped like the steps below, so a failure here ends startScheduler. Each later step
    // logs its own failure and lets the rest go on.
    FleetRolloutRoutes.start(backend);
    try { backend.publishScheduler().start(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Publish scheduler not started", ex); }
    try { backend.templateScheduler().start(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Template scheduler not started", ex); }
    try {
      // Called for its effect only, before the gateway backups start. A failure here also skips
      // the gateway backup start, which shares the try.
      backend.fleetBackups();
      backend.gatewayBackups().start();
    } catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Backup scheduler not started", ex); }
    try { backend.auditRetention().start(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Audit retention not started", ex); }
    // Agent runs left unfinished by an earlier gateway are recorded.
    try { mcp.agents().runs().recover(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Interrupted agent runs not recorded", ex); }
    // Interrupted commands are recorded.
    try { backend.commands().recover(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Interrupted commands not recorded", ex); }
    // Approval notices left unsent are recorded.
    try { backend.commandNotifier().recover(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Interrupted approval notices not recorded", ex); }
    // Set only after the recoveries above, so the sweeper never expires commands before recovery
    // has recorded the interrupted ones.
    commandsActive = true;
    startNotifier();
  }

  /**
   * Synchronized with a null check, so repeated calls start at most one notifier. The thread runs
   * an approval pass every 5 seconds until interrupted.
   */
  private synchronized void startNotifier() {
    if (notifier != null) return;
    notifier = Thread.ofVirtual().name("scadaops-command-notifier").start(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        try { Thread.sleep(java.time.Duration.ofSeconds(5)); }
        catch (InterruptedException ex) { return; }
        notifyApprovers();
      }
    });
  }

  /**
   * A failing pass is logged, so the notifier loop keeps going.
   */
  private void notifyApprovers() {
    try { backend.commandNotifier().run(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Approval notification run failed", ex); }
  }

  /**
   * Runs on the sweeper thread every 30 seconds once commands are active. A failed expiry sweep is
   * logged, and pruning and capability reconciliation still run after it.
   */
  private void sweepCommands() {
    try { backend.commands().sweep(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Command expiry sweep failed", ex); }
    backend.commands().prune();
    backend.reconcileModuleCapabilities();
  }

  public int port() { return app.port(); }
  /**
   * Lists the routes from Javalin's internal router, one string each, for example "GET
   * /api/v1/..." or "WS /api/v1/streams".
   */
  public List<String> routeTable() {
    // Every registered HTTP and WebSocket route, as method and path.
    var router = app.unsafe.internalRouter;
    List<String> table = new ArrayList<>();
    for (ParsedEndpoint entry : router.allHttpHandlers()) {
      // Before and after filters are not HTTP methods, so they are left out.
      if (entry.endpoint.method.isHttpMethod()) {
        table.add(entry.endpoint.method.name() + " " + entry.endpoint.path);
      }
    }
    for (WsHandlerEntry entry : router.allWsHandlers()) {
      // Only the WebSocket endpoints themselves; WebSocket before and after entries are skipped.
      if (entry.getType().name().equals("WEBSOCKET")) {
        table.add("WS " + entry.getPath());
      }
    }
    return table;
  }

  /** The session cookie's name. */
  String cookieName() { return cookie; }

  /** The listener configuration. */
  HttpConfig config() { return config; }

  /**
   * Builds the Set-Cookie value: Path=/, HttpOnly and SameSite=Strict always, Secure only under
   * TLS.
   */
  String sessionCookie(String token) {
    StringBuilder value = new StringBuilder(cookie).append('=').append(token)
        .append("; Path=/; HttpOnly; SameSite=Strict");
    if (config.tls()) value.append("; Secure");
    // An empty token clears the cookie. With TLS this gives "__Host-scadaops_session=; Path=/;
    // HttpOnly; SameSite=Strict; Secure; Max-Age=0".
    if (token.isEmpty()) value.append("; Max-Age=0");
    return value.toString();
  }

  // --- JSON request/response plumbing --------------------------------------------------------

  record Request(Context http, WebSessions.WebSession web,
      Invocation invocation, JsonNode body) {}

  /**
   * The returned object goes to respond: null becomes 204, a file record becomes a file answer,
   * anything else becomes JSON.
   */
  @FunctionalInterface interface Operation { Object handle(Request request) throws Exception; }

  /**
   * body is null unless the route was wrapped as mutating.
   */
  @FunctionalInterface interface PublicOperation { Object handle(Context ctx, JsonNode body) throws Exception; }

  /** Unauthenticated route (pre-login, and public installation probes): optional JSON body, no session. */
  Handler open(PublicOperation operation, boolean mutating) {
    // Only a mutating route checks Origin and parses a body. A non-mutating route ignores any
    // request body and passes null.
    return ctx -> {
      headers(ctx);
      try {
        if (mutating) requireOrigin(ctx); // pre-login has no session for CSRF; Origin still guards
        respond(ctx, operation.handle(ctx, mutating ? WireJson.parse(ctx.body()) : null));
      } catch (Exception ex) { fail(ctx, ex); }
    };
  }

  /** An authed route that answers a plain 204 to {@code ?probe=true} when no credentials come with it. */
  Handler authedOrProbe(Operation operation) {
    // Wraps the authed handler once. An anonymous call without probe=true still reaches it and
    // gets 401.
    Handler handler = authed(operation);
    return ctx -> {
      boolean probe = "true".equals(ctx.queryParam("probe"));
      // Any Authorization header counts as credentials here, valid or not, and then the request
      // goes through full authentication.
      boolean anonymous = ctx.header("Authorization") == null
          && sessions.find(ctx.cookie(cookie)).isEmpty();
      if (probe && anonymous) { headers(ctx); ctx.status(204); return; }
      handler.handle(ctx);
    };
  }

  /** Route bound to a permission the caller must hold. */
  Handler authed(NamespacedId permission, Operation operation) {
    // The permission check runs inside the bound invocation, before the operation; a denial
    // reaches fail like any other error.
    return authed(q -> {
      backend.require(q.invocation(), permission);
      return operation.handle(q);
    });
  }

  /**
   * Route bound to a session (Bearer token or cookie).
   *
   * <p>Mutating cookie requests must come from an allowed {@code Origin} and carry the session's
   * CSRF token in {@code X-SCADAOps-CSRF}: the cookie rides along automatically, the token does
   * not.
   */
  Handler authed(Operation operation) {
    // The steps run in this order: headers, then the bearer or cookie session, the display
    // allowlist, the lock, and for cookie sessions that mutate, Origin and CSRF. Then comes
    // renewal, body parsing and the bound call. Every error goes through fail.
    return ctx -> {
      headers(ctx);
      try {
        // Anything other than GET or HEAD, including OPTIONS, counts as mutating and must pass the
        // CSRF check.
        boolean mutating =
            ctx.method() != io.javalin.http.HandlerType.GET && ctx.method() != io.javalin.http.HandlerType.HEAD;
        // A Bearer token resolves before the cookie and is used for this one request only, with no
        // CSRF check. Locked/display state still applies below.
        WebSessions.WebSession bearer = bearer(ctx, REQUEST_DEADLINE);
        WebSessions.WebSession web = bearer != null ? bearer :
            sessions.find(ctx.cookie(cookie)).orElse(null);
        if (web == null) throw new Unauthenticated();
        // The display allowlist is checked before the lock, so a display is refused by route
        // before the lock rule applies.
        if (web.display != null) requireDisplayRoute(ctx, web); // a display sees only its routes
        // a locked application answers only the routes allowed while locked
        if (web.locked && !DisplayAccess.allowedLocked(ctx.method().name(), ctx.endpoint().path)) {
          throw new Failure(Failure.Code.PERMISSION_DENIED, "The application is locked");
        }
        try {
          if (mutating && bearer == null) {
            requireOrigin(ctx);
            if (!web.csrfMatches(ctx.header(HttpServer.CSRF_HEADER))) {
              throw new Failure(Failure.Code.PERMISSION_DENIED, "Missing or invalid CSRF token");
            }
          }
          // a verified request earns a fresh idle window
          web.session().renew();
          JsonNode body = mutating ? WireJson.parse(ctx.body()) : null;
          // Each call gets its own random id and a deadline 30 seconds from now. The supplier ()
          // -> false never reports cancellation, and the binding ends when the response is set.
          try (var call = web.session().bind(java.util.UUID.randomUUID(),
              backend.clock().instant().plus(REQUEST_DEADLINE), () -> false)) {
            respond(ctx, operation.handle(new Request(ctx, web, call.invocation(), body)));
          }
        } finally {
          // Runs even when the CSRF check or the operation throws.
          if (bearer != null) sessions.close(bearer); // the bearer session retires with the request
        }
      } catch (Exception ex) { fail(ctx, ex); }
    };
  }

  /**
   * Runs {@code body} with the request's session bound for {@code deadline}: the same bearer/cookie
   * resolution, display and lock refusal, Origin and CSRF checks and idle renewal as the other
   * routes, with a bearer session closed afterwards.
   */
  <R> R asSession(Context ctx, java.time.Duration deadline,
      java.util.function.Function<Invocation, R> body) {
    // Unlike authed, this checks Origin and CSRF on every method for a cookie session and refuses
    // displays outright. Errors propagate to the caller instead of going through fail.
    WebSessions.WebSession bearer = bearer(ctx, deadline);
    WebSessions.WebSession web =
        bearer != null ? bearer : sessions.find(ctx.cookie(cookie)).orElse(null);
    if (web == null) throw new Unauthenticated();
    refuseDisplay(web);
    try {
      // a bearer travels without the cookie; only a cookie session is checked for Origin and CSRF
      if (bearer == null) {
        requireOrigin(ctx);
        if (!web.csrfMatches(ctx.header(CSRF_HEADER))) {
          throw new Failure(Failure.Code.PERMISSION_DENIED, "Missing or invalid CSRF token");
        }
      }
      web.session().renew();
      try (var call = web.session().bind(java.util.UUID.randomUUID(),
          backend.clock().instant().plus(deadline), () -> false)) {
        return body.apply(call.invocation());
      }
    } finally {
      if (bearer != null) sessions.close(bearer);
    }
  }

  /**
   * An authenticated caller for a route that does its own work; closing it releases a bearer's
   * session.
   */
  record Caller(WebSessions.WebSession web, Runnable closer) implements AutoCloseable {
    /**
     * Meant for try-with-resources, so a bearer session is released however the route ends.
     */
    @Override public void close() { closer.run(); }
  }

  @FunctionalInterface interface RawOperation {
    Object handle(Context ctx, WebSessions.WebSession web, Invocation invocation) throws Exception;
  }

  /** The backend facade. */
  WebBackend backend() { return backend; }

  /**
   * Authenticates Bearer first, then the cookie; a mutating cookie request must also pass the
   * Origin and CSRF checks. Closing the caller retires a bearer's session; a cookie session
   * outlives the request.
   */
  Caller caller(Context ctx, java.time.Duration lifetime, boolean mutating) {
    // Same resolution as authed, but the route does its own work, and the returned Caller owns the
    // bearer session.
    WebSessions.WebSession bearer = bearer(ctx, lifetime);
    WebSessions.WebSession web =
        bearer != null ? bearer : sessions.find(ctx.cookie(cookie)).orElse(null);
    if (web == null) throw new Unauthenticated();
    refuseDisplay(web);
    try {
      if (mutating && bearer == null) {
        requireOrigin(ctx);
        if (!web.csrfMatches(ctx.header(CSRF_HEADER))) {
          throw new Failure(Failure.Code.PERMISSION_DENIED, "Missing or invalid CSRF token");
        }
      }
      // a verified caller earns the same fresh idle window an authed route gets
      web.session().renew();
    } catch (RuntimeException ex) {
      // When a check fails, the bearer is retired here, because no Caller exists yet to do it.
      if (bearer != null) sessions.close(bearer);
      throw ex;
    }
    // A cookie session's closer does nothing, since the login outlives the request.
    return new Caller(web, bearer == null ? () -> {} : () -> sessions.close(bearer));
  }

  /**
   * Resolves a {@code Bearer} token to a web session for this one request. Without a token there
   * is no bearer and the cookie applies; a token refused with {@code PERMISSION_DENIED} is
   * unauthenticated and is not retried as a cookie.
   */
  private WebSessions.WebSession bearer(Context ctx, java.time.Duration lifetime) {
    String token = bearerToken(ctx);
    if (token == null) return null;
    WebBackend.KeyLogin login;
    try {
      // The key login lives as long as the request plus five seconds: with REQUEST_DEADLINE it is
      // 35 seconds.
      login = backend.bearer(token, ctx.ip(),
          // the request's own lifetime, with five seconds to spare
          lifetime.plus(java.time.Duration.ofSeconds(5)));
    } catch (Failure failure) {
      // a credential problem is an authentication answer, never a retry as a cookie
      if (failure.code() == Failure.Code.PERMISSION_DENIED) throw new Unauthenticated();
      // For example, UNAVAILABLE from the key check still answers 503 rather than 401.
      throw failure; // other failures keep their own code
    }
    // The bearer session is added to the store, so the later sessions.close(bearer) retires it
    // there.
    return sessions.bearer(login.session(), backend.workspace());
  }

  /**
   * The Bearer token on the request, if the header carries one; {@code null} when there is no
   * header, nothing after the scheme, or a different scheme.
   */
  static String bearerToken(Context ctx) {
    // "Bearer " is seven characters, so a header of seven or fewer cannot carry a token.
    String header = ctx.header("Authorization");
    // too short to be "Bearer <token>"
    if (header == null || header.length() <= 7) return null;
    // The scheme is matched case-insensitively: "bearer abc" gives "abc", while "Basic xyz" gives
    // null and the cookie applies.
    if (!header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    return header.substring(7).strip();
  }

  /**
   * Raw route: the operation reads the request itself. Same authentication; a cookie session is
   * checked for Origin and CSRF on every method. Errors are JSON.
   */
  Handler authedRaw(RawOperation operation) {
    // Like authed, but no body is parsed. A cookie session passes Origin and CSRF even on GET, and
    // displays are refused rather than allowlisted.
    return ctx -> {
      headers(ctx);
      try {
        WebSessions.WebSession bearer = bearer(ctx, REQUEST_DEADLINE);
        WebSessions.WebSession web =
            bearer != null ? bearer : sessions.find(ctx.cookie(cookie)).orElse(null);
        if (web == null) throw new Unauthenticated();
        refuseDisplay(web);
        try {
          if (bearer == null) {
            requireOrigin(ctx);
            if (!web.csrfMatches(ctx.header(CSRF_HEADER))) {
              throw new Failure(Failure.Code.PERMISSION_DENIED, "Missing or invalid CSRF token");
            }
          }
          web.session().renew();
          try (var call = web.session().bind(java.util.UUID.randomUUID(),
              backend.clock().instant().plus(REQUEST_DEADLINE), () -> false)) {
            respond(ctx, operation.handle(ctx, web, call.invocation()));
          }
        } finally {
          if (bearer != null) sessions.close(bearer);
        }
      } catch (Exception ex) { fail(ctx, ex); }
    };
  }

  /** A route that manages its own authentication and its own errors. */
  Handler openDirect(Handler handler) {
    // Adds only the standard headers and fail's error mapping. There is no session, origin scope
    // or deadline binding.
    return ctx -> {
      headers(ctx);
      try { handler.handle(ctx); } catch (Exception ex) { fail(ctx, ex); }
    };
  }

  /** The longest a display may run before it is asked whether it is still linked. */
  static final java.time.Duration DISPLAY_RECHECK = java.time.Duration.ofSeconds(30);

  /**
   * Keeps a display to the routes it may reach, and drops its session once its link is gone. The
   * link is checked again at most every {@link #DISPLAY_RECHECK}.
   */
  private void requireDisplayRoute(Context ctx, WebSessions.WebSession web) {
    // Checks every display request against the allowlist, but asks the backend about the display's
    // link only once the last check is 30 seconds old.
    if (!DisplayAccess.allowed(ctx.method().name(), ctx.endpoint().path)) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Not available to a display");
    }
    Instant now = backend.clock().instant();
    Instant checked = web.displayChecked;
    // With a check at t=0, a request at t=20s skips the lookup, and one at t=31s queries the link
    // again.
    if (checked != null && now.isBefore(checked.plus(DISPLAY_RECHECK))) return;
    // A display whose link is gone loses its session, and the request answers 401.
    if (backend.displayLinks().current(web.display.id()).isEmpty()) {
      sessions.close(web);
      throw new Unauthenticated();
    }
    web.displayChecked = now;
  }

  /** Refuses display sessions and a locked application. */
  private static void refuseDisplay(WebSessions.WebSession web) {
    // Displays are checked first, so a locked display session reports the display refusal.
    if (web.display != null) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Not available to a display");
    }
    if (web.locked) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "The application is locked");
    }
  }

  /** No valid session or credential came with the request. */
  static final class Unauthenticated extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * fail maps this to 401 UNAUTHENTICATED with this message.
     */
    Unauthenticated() {
      super("Authentication required");
    }
  }

  // --- Origin and CSRF ------------------------------------------------------------------------

  private volatile AllowedHosts allowedHosts;

  /** Host names already logged as refused. */
  private final java.util.Set<String> refusedHosts =
      java.util.concurrent.ConcurrentHashMap.newKeySet();

  /**
   * The host names this gateway answers to, resolved on first use; a redundancy peer's public URL
   * joins them when one is configured.
   */
  AllowedHosts hosts() {
    // Built once and cached. Two threads arriving together may each build the set, and whichever
    // result is written last stays.
    var current = allowedHosts;
    if (current == null) {
      // Only a redundancy peer's configured public URL joins the local host names.
      var peer = backend.redundancy()
          .map(r -> r.node().config().publicUrl()).orElse(null);
      current = AllowedHosts.of(config, peer);
      allowedHosts = current;
    }
    return current;
  }

  /**
   * Refuses a request carrying a Host name this gateway does not answer to, before any route sees
   * it. Health checks and requests without a Host header pass.
   */
  void requireHost(Context ctx) {
    // Runs as the first before filter on every request.
    String path = ctx.path();
    // Health paths pass whatever Host they carry.
    if (path.startsWith("/api/v1/health")) return;
    String host = ctx.header("Host");
    // A request without a Host header passes, since there is no name to check.
    if (host == null || host.isEmpty() || hosts().allows(host)) return;
    // at most 64 refused names are remembered and logged
    if (refusedHosts.size() < 64 && refusedHosts.add(AllowedHosts.name(host))) {
      LOG.log(System.Logger.Level.WARNING, "Refused a request for host "
          + AllowedHosts.name(host) + ": add it to http.allowedHosts if clients use that name");
    }
    // 421 Misdirected Request, with the same JSON error shape fail produces.
    ctx.status(421).contentType("application/json").result(
        "{\"code\":\"PERMISSION_DENIED\",\"message\":\"This gateway does not answer to the "
            + "host name in the request. An administrator adds it to the gateway's other host "
            + "names (http.allowedHosts).\"}");
    // No route runs for this request.
    ctx.skipRemainingHandlers();
  }

  /**
   * Guards cookie-session and pre-login mutations against cross-site requests.
   */
  void requireOrigin(Context ctx) {
    String origin = ctx.header("Origin");
    // Clients that are not browsers usually send no Origin, so the check applies only when one is
    // present.
    if (origin == null || origin.isEmpty()) return; // no Origin header: nothing to check
    // A configured origin passes when it matches exactly, ignoring case.
    if (config.allowedOrigins().stream().anyMatch(origin::equalsIgnoreCase)) return;
    // An Origin naming one of this gateway's hosts passes, but only with the listener's own scheme.
    String scheme = config.tls() ? "https://" : "http://";
    if (origin.regionMatches(true, 0, scheme, 0, scheme.length())
        && hosts().allows(origin.substring(scheme.length()))) return;
    throw new Failure(Failure.Code.PERMISSION_DENIED, "Cross-origin request rejected");
  }

  /** The placeholder served while the web UI is not bundled. */
  private static final String PLACEHOLDER = "<!doctype html><html><head><meta charset=\"utf-8\"><title>SCADAOps</title></head><body><h1>SCADAOps gateway</h1><p>The web UI is not bundled in this build. The HTTP API is available at <code>/api/v1</code>.</p></body></html>";

  // --- Response / error plumbing -------------------------------------------------------------

  /** Security headers on every response, static or API. */
  static void headers(Context ctx) {
    // These apply to every response. Later handlers such as inline and staticFile replace
    // Cache-Control where caching is wanted.
    ctx.header("Cache-Control", "no-store");
    ctx.header("X-Content-Type-Options", "nosniff");
    ctx.header("X-Frame-Options", "DENY");
    ctx.header("Referrer-Policy", "no-referrer");
    // Sent only over a secure connection, for one year (31536000 seconds).
    if (ctx.req().isSecure()) ctx.header("Strict-Transport-Security", "max-age=31536000");
  }

  /** A file shown inline: sandboxed, and cached under its ETag. */
  record InlineFile(String contentType, String filename, String etag, byte[] body) {}

  /**
   * Sends an ETag-tagged file for inline display under a locked-down policy, and answers 304 with
   * no body when the client already has it.
   */
  static void inline(Context ctx, InlineFile file) {
    String etag = "\"" + file.etag() + "\"";
    ctx.header("ETag", etag);
    // This replaces the no-store that headers() set.
    ctx.header("Cache-Control", "private, max-age=31536000, immutable");
    // No scripts, no external content, sandboxed.
    ctx.header("Content-Security-Policy", INLINE_POLICY);
    ctx.header("Cross-Origin-Resource-Policy", "same-origin");
    // inline, never attachment
    ctx.header("Content-Disposition", "inline; filename=\"" + safeFilename(file.filename()) + "\"");
    // The comparison is exact, so a list of tags or a weak tag in If-None-Match gets the full
    // body.
    String asked = ctx.header("If-None-Match");
    if (etag.equals(asked)) {
      ctx.status(304);
      return;
    }
    ctx.contentType(file.contentType());
    ctx.result(file.body());
  }

  /** The name as it goes in a header, trimmed of what a header and a path cannot carry. */
  static String safeFilename(String name) {
    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // then leading dots and underscores are dropped. "../etc/pass wd.txt" becomes
    // ".._etc_pass_wd.txt", then "etc_pass_wd.txt".
    String clean = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
    clean = clean.replaceAll("^[._]+", ""); // no hidden files, no dot-dot, no relative names
    if (clean.isEmpty()) clean = "asset";
    // An empty result becomes "asset", and the name is capped at 100 characters.
    return clean.length() > 100 ? clean.substring(0, 100) : clean;
  }

  /** A file sent as an attachment. */
  record Download(String contentType, String filename, byte[] body) {}

  /** An attachment read from a stream rather than held whole. */
  record StreamDownload(String contentType, String filename, InputStream body) {}

  /** An attachment written to the response as it is produced. */
  record WrittenDownload(String contentType, String filename,
                         Map<String, String> headers, BodyWriter writer) {}

  /** Writes a body to whatever the answer goes to. */
  @FunctionalInterface interface BodyWriter { void write(OutputStream out) throws java.io.IOException; }

  /**
   * null means 204 with no body. A String result is sent unchanged as application/json, so it must
   * already be JSON text.
   */
  private static void respond(Context ctx, Object result) {
    if (result == null) { ctx.status(204); return; }
    // file answers are checked before the JSON default
    if (result instanceof InlineFile file) { inline(ctx, file); return; }
    // The file records are tested before the JSON fallback, so none of them is ever serialized
    // with toString.
    if (result instanceof WrittenDownload w) { written(ctx, w); return; }
    if (result instanceof Download file) {
      ctx.contentType(file.contentType());
      ctx.header("Content-Disposition", "attachment; filename=\"" + file.filename() + "\"");
      ctx.result(file.body());
      return;
    }
    if (result instanceof StreamDownload file) {
      ctx.contentType(file.contentType());
      ctx.header("Content-Disposition", "attachment; filename=\"" + file.filename() + "\"");
      ctx.result(file.body());
      return;
    }
    ctx.contentType("application/json");
    // A JsonNode goes through WireJson.write; any other object uses its toString.
    ctx.result(result instanceof JsonNode node ? WireJson.write(node) : result.toString());
  }

  /**
   * Writes a body as it is produced. The headers are already sent, so a failure is logged and the
   * response ends early.
   */
  private static void written(Context ctx, WrittenDownload download) {
    // The extra headers from the record are applied after Content-Disposition, so they can replace
    // it.
    ctx.contentType(download.contentType());
    ctx.header("Content-Disposition", "attachment; filename=\"" + download.filename() + "\"");
    // Entries from the download's own map, set after the defaults above.
    download.headers().forEach(ctx::header);
    try {
      var out = ctx.outputStream();
      download.writer().write(out);
      out.flush();
    } catch (Exception ex) {
      LOG.log(System.Logger.Level.WARNING, "Download " + download.filename()
          + " was cut short", ex);
    }
  }

  /**
   * Maps an exception to a status, code and message. The branches are tested in order, so a
   * subclass must appear before any branch it would otherwise fall into.
   */
  void fail(Context ctx, Exception ex) {
    int status;
    String code;
    String message;
    // A failed login always gets the same fixed message, whatever the exception said.
    if (ex instanceof ApiRoutes.LoginFailed) { status = 401; code = "UNAUTHENTICATED"; message = "Invalid username or password"; }
    else if (ex instanceof RedundancyRoutes.Standby) { status = 503; code = "STANDBY"; message = ex.getMessage(); }
    else if (ex instanceof Unauthenticated) { status = 401; code = "UNAUTHENTICATED"; message = ex.getMessage(); }
    else if (ex instanceof LoginThrottle.Throttled throttled) {
      status = 429; code = throttled.code().name(); message = throttled.getMessage();
      // Retry-After is whole seconds plus one, and at least 1: a 2.4-second wait gives 3, and 0.3
      // seconds gives 1.
      ctx.header("Retry-After", Long.toString(Math.max(1, throttled.retryAfter().toSeconds() + 1)));
    }
    else if (ex instanceof ApiRefusal refusal) { refused(ctx, refusal); return; }
    else if (ex instanceof Failure failure) {
      // A Failure without a message reports its code name as the message.
      code = failure.code().name();
      message = failure.getMessage() == null ? code : failure.getMessage();
      status = switch (failure.code()) {
        case INVALID_CONFIGURATION -> 400;
        case PERMISSION_DENIED -> 403;
        case NOT_FOUND -> 404;
        case CONFLICT -> 409;
        case CAPACITY_EXHAUSTED -> 429;
        case UNSUPPORTED -> 501;
        case UNAVAILABLE -> 503;
        case TIMEOUT -> 504;
        default -> 500;
      };
    }
    else if (ex instanceof IllegalArgumentException) { status = 400; code = Failure.Code.INVALID_CONFIGURATION.name(); message = "Invalid request"; }
    else if (tooLarge(ex)) {
      // an oversized body is answered with the limit in megabytes
      status = 413;
      // With MAX_REQUEST_BYTES at 8,388,608, the message says "at most 8 MB".
      code = Failure.Code.CAPACITY_EXHAUSTED.name();
      message = "The request is too large: at most "
          + (MAX_REQUEST_BYTES / (1024 * 1024)) + " MB can be sent at once. "
          + "Split the file, or send less";
    } else {
      // Only exceptions that no branch recognised are logged at ERROR, with method and path. The
      // caller gets a generic message.
      LOG.log(System.Logger.Level.ERROR, "HTTP request failed: method="
          + ctx.method() + " path=" + ctx.path(), ex);
      status = 500;
      code = "INTERNAL";
      message = "Internal error";
    }
    // Statuses above 500 (501, 503, 504) are also logged, at WARNING. A Failure that maps to a
    // plain 500 is not logged here.
    if (status >= 500 && status != 500) {
      LOG.log(System.Logger.Level.WARNING, "HTTP request unavailable: path="
          + ctx.path() + " code=" + code, ex);
    }
    // Error bodies are kept bounded and generic; internals stay in server logs.
    var body = WireJson.object();
    body.put("code", code);
    // Messages are cut to 512 characters.
    body.put("message", message.length() > 512 ? message.substring(0, 512) : message);
    ctx.status(status);
    ctx.contentType("application/json");
    ctx.result(WireJson.write(body));
  }

  /** The ceiling on one request body. */
  static final long MAX_REQUEST_BYTES = 8_388_608; // 8 MiB

  /** True when the exception, or one of its causes, reports a request body over the size limit. */
  static boolean tooLarge(Throwable ex) {
    // Walks the cause chain, so a limit reported deep inside a wrapper is still recognised.
    for (Throwable t = ex; t != null; t = t.getCause()) {
      // The class is matched by simple name only, so no Jetty type is referenced here.
      if (t.getClass().getSimpleName().equals("ContentTooLargeResponse")) return true;
      if (t instanceof io.javalin.http.HttpResponseException response
          && response.getStatus() == 413) return true;
      String said = t.getMessage();
      if (said != null && said.contains("Body size greater than max size")) return true;
    }
    return false;
  }

  /** A refusal that carries its own status, code, message, fields and details. */
  private static void refused(Context ctx, ApiRefusal refusal) {
    // Builds the same code and message fields as fail, with the refusal's own status.
    var body = WireJson.object();
    body.put("code", refusal.code());
    String message = refusal.getMessage() == null ? refusal.code() : refusal.getMessage();
    body.put("message", message.length() > 512 ? message.substring(0, 512) : message);
    // Extra fields are put after code and message and can replace them; details are merged last
    // with setAll.
    refusal.fields().forEach(body::put);
    var details = refusal.details();
    if (details != null) body.setAll(details);
    ctx.status(refusal.status());
    ctx.contentType("application/json");
    ctx.result(WireJson.write(body));
  }

  // --- Static UI ------------------------------------------------------------------------------

  /** Serves classpath {@code /web/**}, else index.html, else the placeholder. */
  void staticFile(Context ctx) throws IOException {
    // Serves the UI shell and its assets from the classpath.
    String path = ctx.path();
    headers(ctx); // the web UI rides the same headers as the API
    // An unmatched API path answers a JSON 404, not the web UI.
    if (path.startsWith("/api/")) {
      // An unknown API path gets the JSON error shape, not HTML.
      fail(ctx, new Failure(Failure.Code.NOT_FOUND, "Unknown API endpoint"));
      return;
    }
    // This replaces no-store so the shell is revalidated rather than never cached. The policy for
    // the UI comes from the embedding settings.
    ctx.header("Cache-Control", "no-cache");
    ctx.header("Content-Security-Policy", backend.embedding().contentSecurityPolicy());
    // "/" maps to index.html; any other path drops its leading slash.
    String name = path.equals("/") ? "index.html" : path.substring(1);
    // no traversal out of the resource root
    if (name.contains("..") || name.contains("\\") || name.contains("//")) name = "index.html";
    // A name with "..", a backslash or "//" was already forced to index.html on the line above.
    var in = HttpServer.class.getResourceAsStream("/web/" + name);
    // A missing bundle asset is a 404, not the shell.
    if (in == null && name.startsWith("assets/")) {
      // Missing files under assets get a plain 404, so a stale bundle reference fails visibly
      // instead of loading the shell.
      ctx.status(404).contentType("text/plain; charset=utf-8").result("Not found");
      return;
    }
    // Any other unknown path, or a directory name, serves index.html. For example, "/alarms/view"
    // loads the shell for the UI to route.
    if (in == null || name.endsWith("/")) {
      // Closes the stream opened for the directory before reopening index.html.
      if (in != null) in.close();
      name = "index.html";
      in = HttpServer.class.getResourceAsStream("/web/index.html");
    }
    if (in == null) {
      ctx.contentType("text/html; charset=utf-8");
      ctx.result(PLACEHOLDER);
      return;
    }
    // Only assets get long-lived caching, since the shell above stays no-cache.
    if (name.startsWith("assets/")) ctx.header("Cache-Control", "public, max-age=31536000, immutable");
    ctx.contentType(contentType(name));
    // try-with-resources closes the resource stream once its bytes are read.
    try (var stream = in) {
      ctx.result(stream.readAllBytes());
    }
  }

  /** MIME type by file extension. */
  static String contentType(String name) {
    // Matches the extension after lowercasing with ROOT, so "App.JS" maps to text/javascript.
    String lower = name.toLowerCase(java.util.Locale.ROOT);
    if (lower.endsWith(".html")) return "text/html; charset=utf-8";
    if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript; charset=utf-8";
    if (lower.endsWith(".css")) return "text/css; charset=utf-8";
    if (lower.endsWith(".json") || lower.endsWith(".map")) return "application/json";
    if (lower.endsWith(".svg")) return "image/svg+xml";
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".ico")) return "image/x-icon";
    if (lower.endsWith(".woff2")) return "font/woff2";
    if (lower.endsWith(".woff")) return "font/woff";
    if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
    // Unknown extensions are served as opaque bytes.
    return "application/octet-stream";
  }

  /**
   * Read by the health and monitor suppliers the constructor passed along.
   */
  int streamCount() { return sockets.size(); }

  int liveSignalCount() { return hub.signalCount(); }

  /** Stops background work and streams, then the listener, the live value hub and the sessions. */
  @Override
  public void close() {
    // Background loops are interrupted first, then each service closes in turn. Steps wrapped in
    // try log and let the rest continue, and the listener stops near the end.
    sweeper.interrupt();
    var running = notifier;
    if (running != null) running.interrupt();
    backend.healthMonitor().close();
    backend.aiCallAudit().close();
    try { mcp.agents().runs().close(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Agent runs not stopped", ex); }
    monitor.close();
    try { backend.publishScheduler().close(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Publish scheduler not stopped", ex); }
    try { backend.templateScheduler().close(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Template scheduler not stopped", ex); }
    try { backend.gatewayBackups().close(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Backup scheduler not stopped", ex); }
    // Iterates a copy, because each close fires onClose, which removes entries from sockets. 1001
    // is the WebSocket going-away code.
    for (Live live : List.copyOf(sockets)) live.socket().close(1001, "Gateway stopping");
    try { i3x.close(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING, "I3X subscriptions not ended", ex); }
    try { backend.stopNetwork(); }
    catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Gateway network not stopped", ex); }
    FleetRolloutRoutes.stop(backend);
    MigrationCutoverRoutes.stop(backend);
    try { backend.stopSimulations(); } catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING,
        "Simulation runs not recorded at stop", ex); }
    // Nested finally blocks close the hub and then the sessions even if stopping the listener
    // throws.
    try {
      app.stop();
    } finally {
      // The hub closes before the sessions, and the sessions close even if closing the hub throws.
      try {
        hub.close();
      } finally {
        sessions.close();
      }
    }
  }
}
