/*
 * Registers an AI connection resource type and five services, then keeps one AiConnection runtime
 * per live connection resource in a concurrent map keyed by resource id. Watch callbacks parse
 * each new revision into a runtime and replace the old one only when the revision digest differs;
 * the completion, status, connection-status, audit-drain and connector services all read that map.
 * A single daemon scheduler probes enabled connections, except Azure OpenAI and Bedrock ones,
 * every probeEvery, and also once right after each one is applied. prepare must run before start,
 * and stop sets a flag, shuts the scheduler down and empties the map.
 */
package com.rennerio.scadaops.ai;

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
import com.rennerio.scadaops.sdk.ai.AiCallLog;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Declares the AI-model functions: the {@code connection} resource type carrying the
 * non-secret settings (the API key is a secret reference), the AI service, the call audit
 * stream, the connector, live status and a connection-status hook. Enabled connections that
 * can be probed are checked periodically.
 */
public final class AiModule implements GatewayModule {

  private static final System.Logger LOG = System.getLogger(AiModule.class.getName());

  /**
   * Prefix of every namespaced id below and the seed of MODULE_ACTOR.
   */
  public static final String MODULE_ID = "com.rennerio.scadaops.ai";

  /** The {@code connection} resource type (schema version 1). */
  public static final NamespacedId TYPE = new NamespacedId(MODULE_ID + "/connection");

  /**
   * Unlike the other keys, the service key uses the resource type id itself rather than a suffixed
   * id.
   */
  static final ServiceKey<AiService> SERVICE_KEY =
      new ServiceKey<>(TYPE, AiService.class, AiService.USE);
  static final ServiceKey<AiCallLog> CALL_LOG_KEY =
      new ServiceKey<>(
          new NamespacedId(MODULE_ID + "/calls"), AiCallLog.class, AiCallLog.AUDIT);
  static final ServiceKey<ConnectorProvider> CONNECTOR_KEY =
      new ServiceKey<>(
          new NamespacedId(MODULE_ID + "/connector"),
          ConnectorProvider.class,
          ConnectorProvider.READ);
  /**
   * Status and the connection-status hook reuse the connector's READ value instead of one of their
   * own.
   */
  static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
      new ServiceKey<>(
          new NamespacedId(MODULE_ID + "/status"),
          ResourceStatusProvider.class,
          ConnectorProvider.READ);
  static final ServiceKey<ConnectionStatusAccess> HOOK_KEY =
      new ServiceKey<>(
          new NamespacedId(MODULE_ID + "/connection-status"),
          ConnectionStatusAccess.class,
          ConnectorProvider.READ);

  /**
   * A name-based (type 3) UUID, so it is the same on every run; it is the actor of the fallback
   * invocations built in invocation().
   */
  static final UUID MODULE_ACTOR =
      UUID.nameUUIDFromBytes(("module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));

  /** The JSON schema of a connection body (version 1). */
  private static final String CONNECTION_SCHEMA =
      "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n"
          + " \"$id\":\"https://schemas.example/ai/connection-1.json\",\n"
          + " \"title\":\"AI model connection\",\"type\":\"object\",\"additionalProperties\":false,\n"
          + " \"required\":[\"name\",\"provider\"],\n"
          + " \"properties\":{\n"
          + "  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\n"
          + "  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n"
          + "  \"provider\":{\"enum\":[\"OPENAI\",\"AZURE_OPENAI\",\"ANTHROPIC\",\"GEMINI\",\"BEDROCK\"]},\n"
          + "  \"apiKeySecretId\":{\"type\":\"string\",\"format\":\"secret-id\",\n"
          + "    \"description\":\"The secret holding the API key (every provider except BEDROCK)\"},\n"
          + "  \"baseUrl\":{\"type\":[\"string\",\"null\"],\"pattern\":\"^https?://\",\"maxLength\":2048,\n"
          + "    \"description\":\"OPENAI: default https://api.openai.com/v1 (set it for compatible servers); ANTHROPIC: default https://api.anthropic.com; GEMINI: default https://generativelanguage.googleapis.com; BEDROCK: default https://bedrock-runtime.<region>.amazonaws.com\"},\n"
          + "  \"endpoint\":{\"type\":\"string\",\"pattern\":\"^https?://\",\"maxLength\":2048,\n"
          + "    \"description\":\"AZURE_OPENAI: the resource endpoint, for example https://myresource.openai.azure.com\"},\n"
          + "  \"deployment\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9._-]{1,64}$\",\n"
          + "    \"description\":\"AZURE_OPENAI: the deployment name\"},\n"
          + "  \"apiVersion\":{\"type\":\"string\",\"pattern\":\"^[0-9]{4}-[0-9]{2}-[0-9]{2}(-preview)?$\",\n"
          + "    \"default\":\"2024-10-21\",\"description\":\"AZURE_OPENAI: the api-version\"},\n"
          + "  \"region\":{\"type\":\"string\",\"pattern\":\"^[a-z0-9-]{1,64}$\",\"description\":\"BEDROCK\"},\n"
          + "  \"accessKeyId\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":128,\"description\":\"BEDROCK\"},\n"
          + "  \"secretAccessKeySecretId\":{\"type\":\"string\",\"format\":\"secret-id\",\n"
          + "    \"description\":\"BEDROCK: the secret holding the secret access key\"},\n"
          + "  \"defaultModel\":{\"type\":[\"string\",\"null\"],\"minLength\":1,\"maxLength\":256,\n"
          + "    \"description\":\"The model of calls that name none (AZURE_OPENAI: the deployment's)\"},\n"
          + "  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":600000,\"default\":60000},\n"
          + "  \"maxOutputTokens\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":200000,\"default\":1024},\n"
          + "  \"retries\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":10,\"default\":2,\n"
          + "    \"description\":\"Further attempts after a 429, a 5xx or a timeout, with backoff and retry-after\"},\n"
          + "  \"requestsPerMinute\":{\"type\":[\"integer\",\"null\"],\"minimum\":1,\"maximum\":100000,\n"
          + "    \"description\":\"Local quota; absent: none\"},\n"
          + "  \"tokensPerDay\":{\"type\":[\"integer\",\"null\"],\"minimum\":1,\"maximum\":10000000000,\n"
          + "    \"description\":\"Local quota of input and output tokens per UTC day; absent: none\"},\n"
          + "  \"maxInputChars\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":10000000,\"default\":100000},\n"
          + "  \"disclosure\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
          + "    \"allowEventData\":{\"type\":\"boolean\",\"default\":true,\n"
          + "      \"description\":\"False: prompt templates may not reference the event\"},\n"
          + "    \"redactPaths\":{\"type\":\"array\",\"maxItems\":64,\"items\":{\"type\":\"string\",\"minLength\":1,\n"
          + "      \"maxLength\":256},\"description\":\"Event paths masked before a prompt is rendered\"}}}}}\n";

  /** The clock, the transport, the probe cadence and the sleeper. {@link #fromSystem} is production. */
  record Environment(HttpClient http, Clock clock, Duration probeEvery, AiConnection.Sleeper sleeper) {
    /**
     * Production values: a 10-second Http client, the UTC system clock, a five-minute probe delay
     * and a sleeper that blocks the calling thread.
     */
    static Environment fromSystem() {
      return new Environment(
          Http.client(Duration.ofSeconds(10)),
          Clock.systemUTC(),
          Duration.ofMinutes(5),
          duration -> Thread.sleep(duration.toMillis()));
    }
  }

  /**
   * Possibly null; resolved into env by prepare.
   */
  private final Environment environment;
  /**
   * Null until prepare, so any use of the clock, transport or sleeper before prepare throws a
   * NullPointerException.
   */
  private Environment env;
  private ModuleContext context;
  /**
   * Created by start; submit drops tasks while it is still null.
   */
  private ScheduledExecutorService control;
  /**
   * Written by the watcher and by runtimeFor, and read by the services and the probe thread, hence
   * a concurrent map.
   */
  private final Map<UUID, AiConnection> connections = new ConcurrentHashMap<>();
  /**
   * One audit buffer shared by every connection runtime and emptied through drain.
   */
  private final CallLog calls = new CallLog();
  /**
   * Volatile because the probe thread and the cancellation check of fallback invocations read it.
   */
  private volatile boolean stopped;

  /**
   * Defers to the system environment, which prepare builds.
   */
  public AiModule() {
    this(null);
  }

  /** A module with its environment injected; null uses the system's. */
  AiModule(Environment environment) {
    this.environment = environment;
  }

  @Override
  public void prepare(ModuleContext context) {
    this.context = context;
    // The system environment, with its HttpClient, is built only when the module is prepared, not
    // when it is constructed.
    this.env = environment != null ? environment : Environment.fromSystem();

    context.register(new Type());
    context.register(SERVICE_KEY, new Service());
    // The cast picks the functional interface that the method reference implements.
    context.register(CALL_LOG_KEY, (AiCallLog) this::drain);
    context.register(CONNECTOR_KEY, new Connector(this));
    context.register(STATUS_KEY, (ResourceStatusProvider) this::status);
    context.register(HOOK_KEY, (ConnectionStatusAccess) this::connectionStatus);

    // Computed once and shared by all five descriptors; it matches what Type.schemaDigest returns.
    var digest = digest(CONNECTION_SCHEMA);
    for (var family :
        List.of(
            AiService.FAMILY, AiCallLog.FAMILY, ConnectorProvider.FAMILY,
            ResourceStatusProvider.FAMILY, ConnectionStatusAccess.FAMILY)) {
      context.register(new ExtensionDescriptor(TYPE, family, "0.1", digest, Set.of()));
    }
  }

  @Override
  public void start() {
    if (context == null) {
      throw new IllegalStateException("Module not prepared");
    }
    // One daemon thread, so probes never overlap and never keep the JVM alive; probes submitted by
    // applied run on it too.
    control =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "scadaops-ai");
              t.setDaemon(true);
              return t;
            });
    long period = env.probeEvery().toMillis();
    // With a fixed delay, each round starts a full period after the previous one ends, and the
    // first round waits one period, five minutes by default.
    control.scheduleWithFixedDelay(this::probeAll, period, period, TimeUnit.MILLISECONDS);
    // The scheduler is already running here, so a watch failure other than UNSUPPORTED leaves
    // start with probes scheduled; with UNSUPPORTED the map fills only through runtimeFor.
    try {
      context.watch(TYPE, new Watcher());
    } catch (Failure e) {
      if (e.code() != Failure.Code.UNSUPPORTED) {
        throw e;
      }
      LOG.log(System.Logger.Level.INFO, "Live resource watch unavailable; AI connections idle");
    }
  }

  @Override
  public void stop() {
    // Set first, so that probes and submits arriving during shutdown return early.
    stopped = true;
    if (control != null) {
      // shutdownNow also interrupts a probe that is running.
      control.shutdownNow();
    }
    connections.clear();
  }

  private static final class Type implements ResourceType {

    @Override
    public NamespacedId typeId() {
      return TYPE;
    }

    @Override
    public int schemaVersion() {
      return 1;
    }

    @Override
    public Digest schemaDigest() {
      // Recomputed on each call; the result equals the digest registered in prepare.
      return digest(CONNECTION_SCHEMA);
    }

    @Override
    public String schemaJson() {
      return CONNECTION_SCHEMA;
    }

    @Override
    public Set<UUID> validate(String canonicalBodyJson) {
      // Validation is a full parse; only IllegalArgumentException becomes INVALID_CONFIGURATION
      // with the same message, and other exceptions pass through unchanged.
      try {
        AiSettings.parse(canonicalBodyJson);
      } catch (IllegalArgumentException e) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
      }
      return Set.of();
    }

    @Override
    public Activation activation() {
      return Activation.LIVE;
    }
  }

  // ---- connections ----

  AiConnection connection(UUID id, Digest revision, String body) {
    // May throw IllegalArgumentException for a bad body; both callers translate or log it.
    AiSettings settings = AiSettings.parse(body);
    // Keys belong to this runtime, so a new revision reads its secrets again.
    Api.Keys keys = new CachedKeys(this, settings);
    return new AiConnection(
        id, revision, settings, keys, env.http(), env.clock(), env.sleeper(), calls);
  }

  /** Reads each secret lazily on first use and caches it. */
  private static final class CachedKeys implements Api.Keys {
    private final AiModule module;
    private final AiSettings settings;
    private volatile String apiKey;
    private volatile String secretAccessKey;

    CachedKeys(AiModule module, AiSettings settings) {
      this.module = module;
      this.settings = settings;
    }

    @Override
    public String apiKey() {
      // A failed read leaves the field null, so the next call tries again.
      if (apiKey == null) {
        apiKey = module.secret(settings.apiKeySecretId());
      }
      return apiKey;
    }

    @Override
    public String secretAccessKey() {
      if (secretAccessKey == null) {
        secretAccessKey = module.secret(settings.secretAccessKeySecretId());
      }
      return secretAccessKey;
    }

    @Override
    public String toString() {
      // Shows only the connection name, so secret values never reach logs through toString.
      return "Keys[" + settings.name() + "]";
    }
  }

  private String secret(UUID secretId) {
    // A missing secret id and a secret that cannot be found both fail with INVALID_CONFIGURATION,
    // with different messages.
    if (secretId == null) {
      throw AiService.Code.INVALID_CONFIGURATION.failure("the connection has no secret");
    }
    byte[] bytes =
        context
            .secrets()
            .read(invocation(Duration.ofSeconds(30)), secretId)
            .orElseThrow(
                () -> AiService.Code.INVALID_CONFIGURATION.failure("the connection's secret is missing"));
    // Strips surrounding whitespace, such as a trailing newline stored with the key.
    String text = new String(bytes, StandardCharsets.UTF_8).strip();
    // Best effort: the decoded copy cannot be zeroed.
    Arrays.fill(bytes, (byte) 0);
    return text;
  }

  AiConnection require(UUID id) {
    AiConnection c = connections.get(id);
    // Only runtimes currently in the map are found; anything else is NOT_FOUND.
    if (c == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "no AI connection " + id);
    }
    return c;
  }

  /**
   * Returns the cached runtime when its revision matches the caller's; otherwise it builds one
   * from the supplied body. The new runtime is stored only if no runtime exists for that id.
   * Example: the map holds revision A and the caller passes B, so a fresh B runtime is returned
   * but the map keeps A, and no probe is submitted.
   */
  AiConnection runtimeFor(ConnectorProvider.Connection connection) {
    AiConnection current = connections.get(connection.resourceId());
    if (current != null && current.revision.equals(connection.revision())) {
      return current;
    }
    AiConnection created;
    try {
      created = connection(connection.resourceId(), connection.revision(), connection.bodyJson());
    } catch (IllegalArgumentException e) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
    }
    if (current == null) {
      connections.putIfAbsent(connection.resourceId(), created);
    }
    return created;
  }

  private void applied(UUID id, ResourceRevision head) {
    // A null head means the resource is gone.
    if (head == null) {
      connections.remove(id);
      return;
    }
    AiConnection old = connections.get(id);
    // The same revision keeps the existing runtime, with its cached keys and state.
    if (old != null && old.revision.equals(head.revision())) {
      return;
    }
    AiConnection created;
    try {
      created = connection(id, head.revision(), head.content().bodyJson());
    } catch (IllegalArgumentException e) {
      // An unparsable body drops the connection instead of keeping the previous one.
      LOG.log(
          System.Logger.Level.WARNING,
          "AI connection " + id + " ignored: " + e.getMessage());
      connections.remove(id);
      return;
    }
    connections.put(id, created);
    // Probes the new runtime at once on the scheduler thread instead of waiting for the next
    // round.
    if (listable(created)) {
      submit(() -> probe(created));
    }
  }

  /** Enabled connections are probed, except Azure OpenAI and Bedrock ones. */
  private boolean listable(AiConnection c) {
    return c.settings.enabled()
        && c.settings.provider() != AiSettings.Provider.AZURE_OPENAI
        && c.settings.provider() != AiSettings.Provider.BEDROCK;
  }

  private void probeAll() {
    // Iterates over a copy, so concurrent watcher changes cannot disturb the loop.
    for (AiConnection c : List.copyOf(connections.values())) {
      if (listable(c)) {
        probe(c);
      }
    }
  }

  private void probe(AiConnection c) {
    // The identity check skips runtimes that were replaced or removed after this probe was queued.
    if (stopped || connections.get(c.id) != c) {
      return;
    }
    try {
      // The invocation budget caps timeoutMs at 30,000, triples it and adds 5,000 ms: the default
      // 60,000 gives 95,000 ms, and 2,000 gives 11,000 ms.
      c.probe(invocation(Duration.ofMillis(Math.min(c.settings.timeoutMs(), 30_000) * 3L + 5_000)));
    } catch (RuntimeException e) {
      LOG.log(System.Logger.Level.DEBUG, "AI connection check of " + c.id + " ended", e);
    }
  }

  private void submit(Runnable task) {
    // Tasks submitted before start or after stop are dropped silently.
    if (stopped || control == null) {
      return;
    }
    try {
      control.execute(task);
    } catch (RejectedExecutionException ignored) {
      // shutting down
    }
  }

  private final class Watcher implements ResourceWatcher {
    @Override
    public void snapshot(List<ResourceRevision> revisions) {
      // A snapshot is the full current set: retired revisions are skipped, so the sweep below
      // removes them.
      Set<UUID> present = new HashSet<>();
      for (ResourceRevision r : revisions) {
        if (r.retired()) {
          continue;
        }
        present.add(r.content().resourceId());
        AiModule.this.applied(r.content().resourceId(), r);
      }
      // Also removes runtimes that runtimeFor added for ids absent from the snapshot.
      for (UUID id : List.copyOf(connections.keySet())) {
        if (!present.contains(id)) {
          connections.remove(id);
        }
      }
    }

    @Override
    public void applied(ResourceRevision r) {
      // A retired revision is handled like a removal.
      AiModule.this.applied(r.content().resourceId(), r.retired() ? null : r);
    }

    @Override
    public void retired(UUID resourceId) {
      AiModule.this.applied(resourceId, null);
    }
  }

  // ---- status, the detail hook and the audit stream ----

  private List<ResourceStatus> status(Invocation invocation, List<UUID> ids) {
    invocation.check(env.clock());
    // Up to 1,024 ids are accepted; 1,025 fails.
    if (ids.size() > 1024) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
    }
    List<ResourceStatus> out = new ArrayList<>();
    for (UUID id : ids) {
      AiConnection c = connections.get(id);
      // Unknown ids are omitted, so the result can be shorter than ids and is not aligned with it
      // by index.
      if (c != null) {
        out.add(c.status());
      }
    }
    return out;
  }

  private Map<String, String> connectionStatus(Invocation invocation, UUID id) {
    invocation.check(env.clock());
    AiConnection c = connections.get(id);
    // An unknown id yields an empty map rather than NOT_FOUND.
    return c == null ? Map.of() : c.connectionStatus();
  }

  private AiCallLog.Drained drain(Invocation invocation, int limit) {
    invocation.check(env.clock());
    // Accepts 1 to 500 inclusive; 0 or 501 fails before anything is drained.
    if (limit < 1 || limit > 500) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
    }
    return calls.drain(limit);
  }

  // ---- the service ----

  private final class Service implements AiService {

    @Override
    public Completion complete(Invocation invocation, UUID connectionId, Request request) {
      invocation.check(env.clock());
      // Fails with NOT_FOUND for any connection id that is not currently in the map.
      return require(connectionId).complete(invocation, request);
    }

    @Override
    public Disclosure disclosure(Invocation invocation, UUID connectionId) {
      invocation.check(env.clock());
      AiSettings s = require(connectionId).settings;
      // Read from the current runtime's settings, so it follows the latest applied revision.
      return new Disclosure(s.allowEventData(), s.redactPaths());
    }
  }

  // ---- shared plumbing ----

  Invocation invocation(Duration timeout) {
    // Used when the context cannot issue invocations: the fallback has the module actor, a random
    // id, a deadline of now plus timeout, and a check that reports the stopped flag, so stop ends
    // it.
    try {
      return context.invocation(timeout);
    } catch (Failure e) {
      if (e.code() != Failure.Code.UNSUPPORTED) {
        throw e;
      }
      return new Invocation(
          MODULE_ACTOR,
          UUID.randomUUID(),
          env.clock().instant().plus(timeout),
          () -> stopped);
    }
  }

  Clock clock() {
    return env.clock();
  }

  /**
   * Returns null for unknown ids, unlike require, which fails.
   */
  AiConnection running(UUID id) {
    return connections.get(id);
  }

  CallLog calls() {
    return calls;
  }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes; every Java platform must provide SHA-256, so the
   * catch only wraps an error that should not happen.
   */
  static Digest digest(String text) {
    try {
      return new Digest(
          HexFormat.of()
              .formatHex(
                  MessageDigest.getInstance("SHA-256")
                      .digest(text.getBytes(StandardCharsets.UTF_8))));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
