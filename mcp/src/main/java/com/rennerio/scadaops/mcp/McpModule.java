/*
 * Runs the gateway's MCP client connections and publishes them as gateway services. prepare
 * registers the resource type, the services and the extension descriptors with the module context.
 * start then opens the tool store, two single-thread daemon executors and a resource watcher.
 * Watcher callbacks feed applied and retired, which keep the connections map converged to the
 * latest revision heads: superseded McpConnection instances are closed, and enabled ones are
 * probed on the control thread. The services, the status providers and ProxiedTools all read that
 * shared map. prepare must run before start, and stop sets the stopped flag before closing
 * executors, connections and the store.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolInventory;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The MCP client module: connections to MCP servers, whose approved tools can be offered
 * through the gateway as its own.
 */
public final class McpModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(McpModule.class.getName());

    public static final String MODULE_ID = "com.rennerio.scadaops.mcp";

    public static final NamespacedId CLIENT_TYPE =
            new NamespacedId("com.rennerio.scadaops.mcp/client");

    // The client service is gated by the same right as the tool provider.
    static final ServiceKey<McpClientService> CLIENT_SERVICE = new ServiceKey<>(
            CLIENT_TYPE, McpClientService.class, McpClientService.USE);

    /**
     * The inventory is gated by McpToolInventory.READ, while listing and calling proxied tools
     * needs McpClientService.USE.
     */
    static final ServiceKey<McpToolInventory> INVENTORY_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.mcp/inventory"), McpToolInventory.class,
            McpToolInventory.READ);
    static final ServiceKey<McpToolProvider> TOOLS_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.mcp/tools"), McpToolProvider.class,
            McpClientService.USE);

    // The generic connector and the status provider are both gated by ConnectorProvider.READ.
    static final ServiceKey<ConnectorProvider> CONNECTOR_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.mcp/connector"), ConnectorProvider.class,
            ConnectorProvider.READ);
    static final ServiceKey<ResourceStatusProvider> STATUS_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.mcp/status"), ResourceStatusProvider.class,
            ConnectorProvider.READ);

    // The per-connection status access, gated by the same right.
    static final ServiceKey<ConnectionStatusAccess> HOOK_KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.mcp/connection-status"),
            ConnectionStatusAccess.class, ConnectorProvider.READ);

    /**
     * A name-based UUID derived from the module id, so it is the same value on every run; it is
     * the actor of invocations built in the fallback path of invocation.
     */
    static final UUID MODULE_ACTOR = UUID.nameUUIDFromBytes(
            ("module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));

    /** The JSON schema of a connection's body. */
    private static final String CONNECTION_SCHEMA =
            "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n"
            + " \"$id\":\"https://schemas.example/mcp/client-1.json\",\n"
            + " \"title\":\"MCP client connection\",\"type\":\"object\",\"additionalProperties\":false,\n"
            + " \"required\":[\"name\",\"endpoint\"],\n"
            + " \"properties\":{\n"
            + "  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":128},\n"
            + "  \"endpoint\":{\"type\":\"string\",\"pattern\":\"^https?://\",\"maxLength\":2048,\n"
            + "    \"description\":\"The server's MCP endpoint, for example https://host/mcp (Streamable HTTP) or https://host/sse (HTTP+SSE)\"},\n"
            + "  \"auth\":{\"enum\":[\"NONE\",\"BEARER\"],\"default\":\"NONE\"},\n"
            + "  \"tokenSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n"
            + "    \"description\":\"The bearer token (auth BEARER)\"},\n"
            + "  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":30000},\n"
            + "  \"exposeTools\":{\"type\":\"boolean\",\"default\":false,\n"
            + "    \"description\":\"Offer the approved tools through the gateway's MCP server as connection_<name>_<tool>\"},\n"
            + "  \"enabled\":{\"type\":\"boolean\",\"default\":true}}}\n";

    /**
     * The environment given to the constructor; null means prepare builds one from the system.
     */
    private final Environment environment;
    /**
     * The environment actually in use, chosen by prepare; every other member reads this one, not
     * the constructor's.
     */
    private Environment env;
    private ModuleContext context;
    /**
     * control runs the periodic probeAll and submitted probes, while timer is handed to every
     * McpClient; both are created by start.
     */
    private ScheduledExecutorService control;
    private ScheduledExecutorService timer;
    /**
     * Volatile because probes, watcher callbacks and service calls read it from other threads; it
     * stays null until start.
     */
    private volatile ToolStore store;

    /** The remote-call environment. */
    record Environment(HttpClient http, Clock clock, Duration probeEvery, Path dataDirectory) {
        /**
         * Uses HTTP/1.1 with a 10-second connect timeout, never follows redirects, uses a UTC
         * clock and probes every five minutes.
         */
        static Environment fromSystem() {
            return new Environment(
                    HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                            .followRedirects(HttpClient.Redirect.NEVER)
                            .connectTimeout(Duration.ofSeconds(10)).build(),
                    Clock.systemUTC(), Duration.ofMinutes(5), defaultDataDirectory());
        }

        private static Path defaultDataDirectory() {
            // An explicit property or environment variable first, then the gateway's home,
            // then the temporary directory.
            String dir = System.getProperty("scadaops.mcp.dataDir");
            // A blank system property falls through to the environment variable, so an empty -D
            // setting does not hide it.
            if (dir == null || dir.isBlank()) dir = System.getenv("SCADAOPS_MCP_DATA_DIR");
            if (dir != null && !dir.isBlank()) return Path.of(dir);
            // With scadaops.home set to /opt/gw, the data directory is /opt/gw/mcp.
            if (System.getProperty("scadaops.home") != null) {
                return Path.of(System.getProperty("scadaops.home"), "mcp");
            }
            // The last resort is a scadaops-mcp folder under java.io.tmpdir, logged as a warning.
            final Path data = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-mcp");
            LOG.log(System.Logger.Level.WARNING,
                    "No scadaops.home; the MCP tool store goes to " + data);
            return data;
        }
    }

    /**
     * Keyed by resource id, with at most one running McpConnection per connection, each pinned to
     * one revision.
     */
    private final Map<UUID, McpConnection> connections = new ConcurrentHashMap<>();
    /**
     * Set by stop and read by probe, submit and module-owned invocations, so work already queued
     * ends quietly.
     */
    private volatile boolean stopped;

    /** Uses the system environment. */
    public McpModule() {
        this(null);
    }

    /**
     * Package-private so a prepared Environment can be injected; null selects the system one.
     */
    McpModule(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // env is fixed here, so start depends on prepare having run first.
        this.env = environment != null ? environment : Environment.fromSystem();

        context.register(new Type());
        context.register(CLIENT_SERVICE, new Service());
        context.register(INVENTORY_KEY, new Inventory());
        context.register(TOOLS_KEY, new ProxiedTools(this));
        context.register(CONNECTOR_KEY, new Connector(this));
        context.register(STATUS_KEY, this::status);
        context.register(HOOK_KEY, this::connectionStatus);

        // The digest is computed once and shared by all six descriptors; Type.schemaDigest returns
        // the same value.
        final Digest digest = digest(CONNECTION_SCHEMA);
        for (final NamespacedId family : List.of(McpClientService.FAMILY,
                McpToolInventory.FAMILY, McpToolProvider.FAMILY)) {
            // The three MCP-specific contracts are declared at version 0.1.
            context.register(new ExtensionDescriptor(CLIENT_TYPE, family, "0.1", digest, Set.of()));
        }
        // The generic connector contracts, at version 0.2.
        for (final NamespacedId family : List.of(ConnectorProvider.FAMILY,
                ResourceStatusProvider.FAMILY, ConnectionStatusAccess.FAMILY)) {
            context.register(new ExtensionDescriptor(CLIENT_TYPE, family, "0.2", digest, Set.of()));
        }
    }

    @Override
    public void start() {
        // Without prepare there is no context or env, so start refuses to run.
        if (context == null) throw new IllegalStateException("Module not prepared");

        // The store is opened before the watcher is registered, because applied builds connections
        // through requireStore.
        this.store = ToolStore.open(env.dataDirectory().resolve("tools.db"));
        this.control = Executors.newSingleThreadScheduledExecutor(daemon("scadaops-mcp"));
        this.timer = Executors.newSingleThreadScheduledExecutor(daemon("scadaops-mcp-deadlines"));

        final long period = env.probeEvery().toMillis();
        // The first periodic probe comes one full period after start, and each later one a period
        // after the previous run ends. Newly applied connections do not wait for it, because
        // applied submits their first probe directly.
        control.scheduleWithFixedDelay(this::probeAll, period, period, TimeUnit.MILLISECONDS);

        // Without watch support, connections are created on demand.
        try {
            // If watching is supported, the watcher's callbacks keep the map current; otherwise
            // runtimeFor builds connections as callers ask for them.
            context.watch(CLIENT_TYPE, new Watcher());
        } catch (final Failure ex) {
            // Only UNSUPPORTED is tolerated; any other failure propagates and fails start.
            if (ex.code() != Failure.Code.UNSUPPORTED) throw ex;
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unavailable; MCP connections open on demand");
        }
    }

    @Override
    public void stop() {
        // The flag is set first, so probes and submits already racing with stop return early.
        this.stopped = true;
        if (control != null) control.shutdownNow();
        // Iterates a copy of the values, so the closing loop does not walk the live view; the map
        // is cleared afterwards.
        for (final McpConnection c : List.copyOf(connections.values())) c.close();
        connections.clear();
        // The timer is shut down only after the connections are closed, since their clients were
        // given it.
        if (timer != null) timer.shutdownNow();
        final var current = this.store;
        if (current != null) current.close();
    }

    /**
     * Daemon threads, so the two executors never keep the JVM alive on their own.
     */
    private static ThreadFactory daemon(final String name) {
        return task -> {
            final var thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    // --- type ----------------------------------------------------------------

    private static final class Type implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return CLIENT_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return digest(CONNECTION_SCHEMA);
        }

        @Override
        public String schemaJson() {
            return CONNECTION_SCHEMA;
        }

        @Override
        public Set<UUID> validate(final String canonicalBodyJson) {
            try {
                ClientSettings.parse(canonicalBodyJson);
            } catch (final IllegalArgumentException ex) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, ex.getMessage());
            }
            return Set.of();
        }

        @Override
        public ResourceType.Activation activation() {
            return ResourceType.Activation.LIVE;
        }
    }

    // --- connections ---------------------------------------------------------

    /** One revision of one connection, as a running unit rather than as data. */
    McpConnection connection(final UUID id, final Digest revision, final String body) {
        // parse may throw IllegalArgumentException; runtimeFor and applied each translate or
        // handle it.
        final ClientSettings settings = ClientSettings.parse(body);
        // A CachedSecret is made only for BEARER auth; the token itself is read on first use, not
        // here.
        final CachedSecret token = settings.auth() == ClientSettings.Auth.BEARER
                ? new CachedSecret(settings.tokenSecretId()) : null;
        // Each connection gets its own McpClient, sharing the environment's HTTP client and clock
        // and the module's timer. requireStore makes this throw UNAVAILABLE when the store or the
        // timer is missing.
        return new McpConnection(id, revision, settings,
                new McpClient(env.http(), settings.endpoint(),
                        token == null ? null : token::read, env.clock(), timer),
                requireStore(), env.clock());
    }

    private ToolStore requireStore() {
        final var current = this.store;
        // Both fields are checked because start creates the store before the timer; stop leaves
        // them set, so the stopped flag is checked as well.
        if (stopped || current == null || timer == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "the MCP module is stopped");
        }
        return current;
    }

    /**
     * A connection's token, read from the gateway's secrets on first use and then kept for
     * the connection's lifetime.
     */
    private final class CachedSecret {
        private final UUID secretId;
        private volatile String value;

        CachedSecret(final UUID secretId) {
            this.secretId = secretId;
        }

        String read() {
            // Fast path: a volatile read of the cached token. Two threads that both miss it may
            // each read the secret, and the later write wins.
            final String cached = this.value;
            if (cached != null) return cached;
            // Reads with a 30-second module invocation; an absent secret becomes
            // INVALID_CONFIGURATION.
            final byte[] bytes = context.secrets()
                    .read(invocation(Duration.ofSeconds(30)), secretId)
                    .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "the connection's token is missing"));
            // Surrounding whitespace, such as a trailing newline in the stored secret, is
            // stripped.
            final String text = new String(bytes, StandardCharsets.UTF_8).strip();
            // The raw byte copy is zeroed once the String has been built.
            Arrays.fill(bytes, (byte) 0);
            this.value = text;
            return text;
        }

        @Override
        public String toString() {
            // Only the secret id is printed, so the cached token never appears in logs or debug
            // output.
            return "Secret[" + secretId + "]";
        }
    }

    /**
     * Unknown or not-running ids become a NOT_FOUND Failure for every service method.
     */
    McpConnection require(final UUID connectionId) {
        final McpConnection connection = connections.get(connectionId);
        if (connection == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "no MCP client connection " + connectionId);
        }
        return connection;
    }

    /** For the tool provider, which presents the approved tools of what is actually running. */
    Collection<McpConnection> runningConnections() {
        // Returns the live map view, not a copy; ProxiedTools copies it before sorting.
        return connections.values();
    }

    /** The running connection at the given revision, or a new one created for it. */
    McpConnection runtimeFor(final ConnectorProvider.Connection connection) {
        // If the running instance already has this revision it is reused; otherwise a fresh
        // instance is built.
        final McpConnection current = connections.get(connection.resourceId());
        if (current != null && current.revision.equals(connection.revision())) return current;
        final McpConnection created;
        try {
            created = connection(connection.resourceId(), connection.revision(),
                    connection.bodyJson());
        } catch (final IllegalArgumentException ex) {
            // Settings errors surface to the caller as INVALID_CONFIGURATION.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, ex.getMessage());
        }
        // The new instance is stored only when nothing was running. When another revision is
        // running, the map keeps that one and the new instance is only returned. putIfAbsent lets
        // an entry inserted concurrently by the watcher stay.
        if (current == null) connections.putIfAbsent(connection.resourceId(), created);
        return created;
    }

    // --- lifecycle engine ----------------------------------------------------

    /** Converges the running set to a head. Idempotent. */
    private void applied(final UUID id, final ResourceRevision head) {
        // A null head means removal; the running instance, if any, is closed.
        if (head == null) {
            final McpConnection gone = connections.remove(id);
            if (gone != null) gone.close();
            return;
        }
        final McpConnection old = connections.get(id);
        // Same revision already running: nothing to do, which is what makes repeated snapshots
        // idempotent.
        if (old != null && old.revision.equals(head.revision())) return;

        final McpConnection created;
        try {
            created = connection(id, head.revision(), head.content().bodyJson());
        } catch (final IllegalArgumentException ex) {
            // An unparseable body removes and closes any running instance rather than leaving an
            // older revision serving.
            LOG.log(System.Logger.Level.WARNING,
                    "MCP connection " + id + " ignored: " + ex.getMessage());
            final McpConnection gone = connections.remove(id);
            if (gone != null) gone.close();
            return;
        }

        // The new instance is published before the old one is closed, so a map lookup always finds
        // one of the two.
        final McpConnection replaced = connections.put(id, created);
        if (replaced != null) replaced.close();

        // Only enabled connections get an immediate probe, and it runs asynchronously on the
        // control thread.
        if (created.settings.enabled()) submit(() -> probe(created));
    }

    private void retired(final UUID id) {
        applied(id, null);
        // The store forgets the retired connection as well.
        final var current = this.store;
        // Only retirement calls forget; replacing or ignoring a revision leaves the store's
        // records untouched.
        if (current != null) current.forget(id);
    }

    private void probeAll() {
        // Iterates a copy, because applied may add or remove entries while probes run.
        for (final McpConnection c : List.copyOf(connections.values())) {
            if (c.settings.enabled()) probe(c);
        }
    }

    private void probe(final McpConnection connection) {
        // Skips stale work: a connection that was replaced or removed after this probe was
        // scheduled is no longer the mapped instance.
        if (stopped || connections.get(connection.id) != connection) return;
        try {
            // The deadline is the connection timeout plus five seconds; the default 30000 ms gives
            // 35 seconds.
            connection.probe(invocation(Duration.ofMillis(connection.settings.timeoutMs() + 5000L)));
        } catch (final RuntimeException ex) {
            // Failures are caught and logged at DEBUG, because an exception escaping a
            // scheduleWithFixedDelay task would cancel all later runs.
            LOG.log(System.Logger.Level.DEBUG, "MCP probe of " + connection.id + " ended", ex);
        }
    }

    private void submit(final Runnable task) {
        if (stopped || control == null) return;
        try {
            control.execute(task);
        } catch (final RejectedExecutionException ignored) {
            // Stopping between the check and the submit is the only way here.
        }
    }

    private final class Watcher implements ResourceWatcher {
        @Override
        public void snapshot(final List<ResourceRevision> heads) {
            // present collects the ids of non-retired heads, so the second pass can drop
            // everything else.
            final Set<UUID> present = new HashSet<>();
            for (final ResourceRevision head : heads) {
                // Retired heads are skipped here, so their running instances are dropped by the
                // second pass. Unlike retired, that path does not call forget.
                if (head.retired()) continue;
                present.add(head.content().resourceId());
                McpModule.this.applied(head.content().resourceId(), head);
            }
            // Running connections absent from the snapshot are dropped.
            for (final McpConnection c : List.copyOf(connections.values())) {
                // Dropping goes through applied with a null head, which closes the instance.
                if (!present.contains(c.id)) McpModule.this.applied(c.id, null);
            }
        }

        @Override
        public void applied(final ResourceRevision revision) {
            // A retired revision takes the retired path, which also makes the store forget the
            // connection.
            if (revision.retired()) retired(revision.content().resourceId());
            else McpModule.this.applied(revision.content().resourceId(), revision);
        }

        @Override
        public void retired(final UUID resourceId) {
            McpModule.this.retired(resourceId);
        }
    }

    // --- live status ---------------------------------------------------------

    /**
     * How the given connections are running right now. Not watched state: what this
     * gateway's runtime is connected to at this moment.
     */
    private List<ResourceStatus> status(final Invocation invocation, final List<UUID> ids) {
        // The invocation is checked before any work is done.
        invocation.check(env.clock());
        // A request may name at most 1024 ids; one more is rejected as INVALID_CONFIGURATION.
        if (ids.size() > 1024) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
        final List<ResourceStatus> out = new ArrayList<>();
        for (final UUID id : ids) {
            final McpConnection c = connections.get(id);
            // Ids that are not running are left out, so the result can be shorter than ids and
            // does not line up with it by position.
            if (c != null) out.add(c.status());
        }
        return out;
    }

    /** A connection's status while it is running; empty when it is not. */
    private Map<String, String> connectionStatus(final Invocation invocation, final UUID id) {
        invocation.check(env.clock());
        final McpConnection c = connections.get(id);
        return c == null ? Map.of() : c.connectionStatus();
    }

    // --- services ------------------------------------------------------------

    /** The client service: inventory, lookup and calls on a running connection. */
    private final class Service implements McpClientService {

        @Override
        public List<RemoteTool> inventory(final Invocation invocation, final UUID connectionId) {
            // Always refreshes from the remote server rather than returning the cached inventory.
            return require(connectionId).refresh(invocation);
        }

        @Override
        public Optional<RemoteTool> tool(final Invocation invocation, final UUID connectionId,
                final String name) {
            invocation.check(env.clock());
            return require(connectionId).tool(name);
        }

        @Override
        public McpToolProvider.ToolResult call(final Invocation invocation, final UUID connectionId,
                final String name, final String argumentsJson) {
            return require(connectionId).call(invocation, name, argumentsJson);
        }
    }

    /** Lists, approves and revokes a connection's tools. */
    private final class Inventory implements McpToolInventory {

        @Override
        public List<McpClientService.RemoteTool> tools(final Invocation invocation,
                final UUID connectionId, final boolean refresh) {
            invocation.check(env.clock());
            final McpConnection connection = require(connectionId);
            // When refresh is false the connection's cached inventory is returned without a remote
            // call.
            return refresh ? connection.refresh(invocation) : connection.inventory();
        }

        @Override
        public McpClientService.RemoteTool approve(final Invocation invocation,
                final UUID connectionId, final String name, final String schemaHash) {
            invocation.check(env.clock());
            // The hash must be exactly 64 lowercase hex digits; an uppercase digest or one of 63
            // characters is rejected before the connection is looked up.
            if (schemaHash == null || !schemaHash.matches("[0-9a-f]{64}")) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "schemaHash must be 64 hex digits");
            }
            final McpClientService.RemoteTool approved =
                    require(connectionId).approve(invocation, name, schemaHash);
            LOG.log(System.Logger.Level.INFO, "MCP tool " + name + " of connection "
                    + connectionId + " approved");
            return approved;
        }

        @Override
        public McpClientService.RemoteTool revoke(final Invocation invocation,
                final UUID connectionId, final String name) {
            invocation.check(env.clock());
            final McpClientService.RemoteTool revoked = require(connectionId).revoke(name);
            LOG.log(System.Logger.Level.INFO, "MCP tool " + name + " of connection "
                    + connectionId + " revoked");
            return revoked;
        }
    }

    /** An invocation owned by this module, for work nothing user-initiated asked about. */
    Invocation invocation(final Duration timeout) {
        // The context's invocation is preferred. Only UNSUPPORTED falls back to a module-owned one
        // with MODULE_ACTOR, a random id, a deadline of now plus timeout and a lambda reading
        // stopped.
        try {
            return context.invocation(timeout);
        } catch (final Failure f) {
            if (f.code() != Failure.Code.UNSUPPORTED) throw f;
            return new Invocation(MODULE_ACTOR, UUID.randomUUID(),
                    env.clock().instant().plus(timeout), () -> stopped);
        }
    }

    Clock clock() {
        return env.clock();
    }

    McpConnection running(final UUID connectionId) {
        return connections.get(connectionId);
    }

    static Digest digest(final String schema) {
        // Wraps Tools.sha256 of the schema text in a Digest; the same text always yields the same
        // value.
        return new Digest(Tools.sha256(schema));
    }
}
