/*
 * Runs S3 and Azure Blob object-store connections for the gateway. prepare registers both resource
 * types, the two store services, a connector provider, a status provider and a connection-status
 * hook, and start then launches one daemon scheduler for periodic probes and watches both types.
 * Watcher callbacks go through applied, which rebuilds a connection only when its revision changes
 * and queues an immediate probe on the scheduler. Every lookup shares the connections map keyed by
 * resource id. prepare must run before start, and stop raises the stopped flag, shuts the
 * scheduler down and empties the map.
 */
package com.rennerio.scadaops.objects;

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
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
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
import java.util.function.Function;

/**
 * The object-store gateway module: S3 and Azure Blob Storage connections, kept in step with the
 * registry's revisions, probed periodically on one module-owned thread, and offered to the
 * gateway through the object-store services, a connector provider, a status provider and a
 * connection-status hook.
 */
public final class ObjectsModule implements GatewayModule {

  private static final System.Logger LOG = System.getLogger(ObjectsModule.class.getName());

  /**
   * Also feeds MODULE_ACTOR, so changing it changes the actor id of fallback invocations.
   */
  public static final String MODULE_ID = "com.rennerio.scadaops.objects";

  /**
   * An Amazon S3 (or S3-compatible) connection resource type.
   */
  public static final NamespacedId S3_TYPE = new NamespacedId(
      "com.rennerio.scadaops.objects/s3");

  /**
   * An Azure Blob Storage connection resource type.
   */
  public static final NamespacedId AZURE_TYPE = new NamespacedId(
      "com.rennerio.scadaops.objects/azure-blob");

  /**
   * The S3 adapter family: listing, reads, writes and deletes.
   */
  static final ServiceKey<ObjectStoreService> S3_SERVICE = new ServiceKey<>(S3_TYPE,
      ObjectStoreService.class, ObjectStoreService.USE);

  /**
   * The Azure Blob Storage adapter family.
   */
  static final ServiceKey<ObjectStoreService> AZURE_SERVICE = new ServiceKey<>(AZURE_TYPE,
      ObjectStoreService.class, ObjectStoreService.USE);

  /**
   * The connector provider for object-store connections.
   */
  static final ServiceKey<ConnectorProvider> CONNECTOR_KEY = new ServiceKey<>(
      new NamespacedId("com.rennerio.scadaops.objects/connector"), ConnectorProvider.class,
      ConnectorProvider.READ);

  /**
   * The status of the running connections.
   */
  static final ServiceKey<ResourceStatusProvider> STATUS_KEY = new ServiceKey<>(
      new NamespacedId("com.rennerio.scadaops.objects/status"), ResourceStatusProvider.class,
      ConnectorProvider.READ);
  /**
   * The per-connection status details.
   */
  static final ServiceKey<ConnectionStatusAccess> HOOK_KEY = new ServiceKey<>(
      new NamespacedId("com.rennerio.scadaops.objects/connection-status"),
      ConnectionStatusAccess.class, ConnectorProvider.READ);

  /**
   * A name-based UUID from "module:" plus MODULE_ID, so it is the same on every run; it is the
   * actor of invocations the module makes itself when the context cannot.
   */
  static final UUID MODULE_ACTOR = UUID.nameUUIDFromBytes(
      ("module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));

  /**
   * Null when built through the public constructor; prepare resolves it into env.
   */
  private final Environment environment;
  /**
   * Null until prepare runs; every clock, HTTP client and probe period read comes from here.
   */
  private Environment env;
  /**
   * Set by prepare; start refuses to run while it is still null.
   */
  private ModuleContext context;
  /**
   * Created by start, so submit and stop both allow it to be null.
   */
  private ScheduledExecutorService control;

  /**
   * The seams a test replaces.
   *
   * @param http the shared client
   * @param clock the clock behind every deadline
   * @param probeEvery the distance between probes
   */
  record Environment(HttpClient http, Clock clock, Duration probeEvery) {

    /**
     * The defaults: a client from Http.client with a ten-second duration, the UTC system clock,
     * and a probe every five minutes.
     */
    static Environment fromSystem() {
      return new Environment(Http.client(Duration.ofSeconds(10)), Clock.systemUTC(),
          Duration.ofMinutes(5));
    }
  }

  /**
   * At most one running connection per resource id, of either type; reached from the scheduler
   * thread, watcher callbacks and service calls, hence the concurrent map.
   */
  private final Map<UUID, ObjectConnection> connections = new ConcurrentHashMap<>();
  /**
   * Volatile so the scheduler thread and the cancellation check of fallback invocations see stop
   * at once.
   */
  private volatile boolean stopped;

  /**
   * Leaves the environment null, so prepare builds the system one.
   */
  public ObjectsModule() {
    this(null);
  }

  /**
   * For tests.
   */
  ObjectsModule(Environment environment) {
    this.environment = environment;
  }

  @Override
  public void prepare(ModuleContext context) {
    this.context = context;
    // A test environment given to the constructor wins over the system defaults.
    env = environment != null ? environment : Environment.fromSystem();

    context.register(
        new Type(S3_TYPE, S3_SCHEMA_JSON, S3Settings::parse));
    context.register(
        new Type(AZURE_TYPE, AZURE_SCHEMA_JSON, AzureSettings::parse));
    context.register(S3_SERVICE, new Service(S3_TYPE));
    context.register(AZURE_SERVICE, new Service(AZURE_TYPE));
    context.register(CONNECTOR_KEY, new Connector(this));
    // The status method and connectionStatus are registered as method references, so both read the
    // same connections map the module maintains.
    context.register(STATUS_KEY, this::status);
    context.register(HOOK_KEY, this::connectionStatus);
    // Each type gets descriptors for all four families, keyed by the digest of its schema text.
    describe(S3_TYPE, S3_SCHEMA_JSON);
    describe(AZURE_TYPE, AZURE_SCHEMA_JSON);
  }

  /**
   * All four descriptors carry the same digest, computed from the same text as Type.schemaDigest,
   * so they match the registered type.
   */
  private void describe(NamespacedId type, String schema) {
    Digest digest = digest(schema);
    context.register(new ExtensionDescriptor(type, ObjectStoreService.FAMILY, "0.1", digest,
        Set.of()));
    context.register(new ExtensionDescriptor(type, ConnectorProvider.FAMILY, "0.2", digest,
        Set.of()));
    context.register(new ExtensionDescriptor(type, ResourceStatusProvider.FAMILY, "0.2", digest,
        Set.of()));
    context.register(new ExtensionDescriptor(type, ConnectionStatusAccess.FAMILY, "0.2", digest,
        Set.of()));
  }

  @Override
  public void start() {
    // start depends on prepare for the context and env.
    if (context == null) {
      throw new IllegalStateException("Module not prepared");
    }
    control = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "scadaops-objects");
      // A daemon thread, so a pending probe never keeps the JVM alive.
      t.setDaemon(true);
      return t;
    });
    // The first periodic pass comes one period after start, five minutes by default; with a fixed
    // delay a slow pass pushes the next one back rather than overlapping it.
    long period = env.probeEvery().toMillis();
    control.scheduleWithFixedDelay(this::probeAll,
        period, period, TimeUnit.MILLISECONDS);

    // The watch keeps every connection in step with the registry. Where the host does not
    // support it, connections open on demand.
    try {
      context.watch(S3_TYPE, new Watcher(S3_TYPE));
      context.watch(AZURE_TYPE, new Watcher(AZURE_TYPE));
    } catch (Failure e) {
      // Only UNSUPPORTED is tolerated; any other watch failure leaves start by rethrowing.
      if (e.code() != Failure.Code.UNSUPPORTED) {
        throw e;
      }
      LOG.log(System.Logger.Level.INFO,
          "Live resource watch unavailable; object-store connections open on demand");
    }
  }

  @Override
  public void stop() {
    // The flag is raised first so probes already queued, submit and fallback invocations all see
    // the stop before the executor is shut down.
    stopped = true;
    if (control != null) {
      // shutdownNow also interrupts a probe in progress and drops queued ones.
      control.shutdownNow();
    }
    // After this require answers NOT_FOUND for every id.
    connections.clear();
  }

  // === Resource types === //

  private record Type(NamespacedId typeId, String schemaJson,
      Function<String, ?> parser) implements ResourceType {

    @Override
    public int schemaVersion() {
      return 1;
    }

    @Override
    public Digest schemaDigest() {
      // Recomputed on each call from the schema text.
      return digest(schemaJson);
    }

    /**
     * Validation only parses the body; the parser's IllegalArgumentException becomes
     * INVALID_CONFIGURATION with its message, other exceptions pass through unchanged, and success
     * always yields an empty set.
     */
    @Override
    public Set<UUID> validate(String canonicalBodyJson) {
      try {
        parser.apply(canonicalBodyJson);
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

  // === Connections === //

  /**
   * Parses a resource body of either type; the closed set of object-store types.
   */
  static StoreSettings parse(NamespacedId type, String body) {
    // Any other type throws IllegalArgumentException, which runtimeFor turns into
    // INVALID_CONFIGURATION and applied logs and drops.
    if (type.equals(S3_TYPE)) {
      return S3Settings.parse(body);
    }
    if (type.equals(AZURE_TYPE)) {
      return AzureSettings.parse(body);
    }
    throw new IllegalArgumentException("not an object-store connection type: " + type);
  }

  /**
   * Builds a fresh connection without storing it; the secret is not read here but on the store's
   * first call to Secret.read.
   */
  ObjectConnection connection(UUID id, NamespacedId type, Digest revision, String body) {
    StoreSettings settings = parse(type, body);
    // The secret id comes from whichever settings kind parse returned; the cast relies on parse
    // producing only those two kinds.
    UUID secretId = settings instanceof S3Settings s3
        ? s3.secretAccessKeySecretId() : ((AzureSettings) settings).keySecretId();
    Store.Secret secret = new CachedSecret(this, secretId);
    Store store = settings instanceof S3Settings s3
        ? new S3Store(s3, secret, env.http(), env.clock())
        : new AzureStore((AzureSettings) settings, secret, env.http(), env.clock());
    return new ObjectConnection(id, type, revision, settings, store, env.clock());
  }

  /**
   * Reads the secret on first use and caches it; a new resource revision builds a new connection
   * and so reads it again. The bytes read are zeroed after decoding.
   */
  private static final class CachedSecret implements Store.Secret {

    private final ObjectsModule module;
    private final UUID secretId;
    /**
     * Null until the first successful read; volatile so a value cached on one thread is seen by
     * the others.
     */
    private volatile String value;

    CachedSecret(ObjectsModule module, UUID secretId) {
      this.module = module;
      this.secretId = secretId;
    }

    @Override
    public String read() {
      String cached = value;
      if (cached != null) {
        return cached;
      }
      // Each uncached read gets its own invocation with a 30-second deadline; an absent secret
      // fails as INVALID_CONFIGURATION and nothing is cached, so the next call tries again.
      byte[] bytes = module.context.secrets().read(
              module.invocation(Duration.ofSeconds(30)), secretId)
          .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
              "the connection's secret is missing"));
      // Surrounding whitespace is stripped before caching, so a trailing newline in the stored
      // secret does not reach the store.
      String text = new String(bytes, StandardCharsets.UTF_8).strip();
      java.util.Arrays.fill(bytes, (byte) 0);
      value = text;
      return text;
    }

    @Override
    public String toString() {
      // Shows only the secret id, so logging a store or its secret never prints the value.
      return "Secret[" + secretId + "]";
    }

  }

  ObjectConnection require(NamespacedId type, UUID id) {
    ObjectConnection c = connections.get(id);
    // The type must match as well as the id, so the S3 service cannot reach an Azure connection
    // with that id; both cases answer NOT_FOUND.
    if (c == null || !c.type.equals(type)) {
      throw new Failure(Failure.Code.NOT_FOUND, "no " + type + " connection " + id);
    }
    return c;
  }

  /**
   * The runtime for a read, rebuilt when the connection's revision differs from the running one;
   * the rebuilt one is kept only if none was running. An invalid body fails the read as an
   * invalid configuration.
   */
  ObjectConnection runtimeFor(ConnectorProvider.Connection connection) {
    // Example: running revision A, called with revision B; B is built and returned for this read,
    // but the map keeps A until the watcher applies B.
    ObjectConnection current = connections.get(connection.resourceId());
    if (current != null && current.revision.equals(connection.revision())) {
      return current;
    }
    ObjectConnection created;
    try {
      created = connection(connection.resourceId(), connection.typeId(),
          connection.revision(), connection.bodyJson());
    } catch (IllegalArgumentException e) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
    }
    // Only when nothing was running is the new one stored, and putIfAbsent keeps whichever thread
    // stored first; the caller gets its own build either way.
    if (current == null) {
      connections.putIfAbsent(connection.resourceId(), created);
    }
    return created;
  }

  private void applied(NamespacedId type, UUID id, ResourceRevision head) {
    // A null head means the resource is gone or retired.
    if (head == null) {
      connections.remove(id);
      return;
    }
    ObjectConnection old = connections.get(id);
    // The same revision is a no-op, so repeated callbacks neither rebuild nor probe again.
    if (old != null && old.revision.equals(head.revision())) {
      return;
    }
    ObjectConnection created;
    try {
      created = connection(id, type, head.revision(), head.content().bodyJson());
    } catch (IllegalArgumentException e) {
      LOG.log(System.Logger.Level.WARNING,
          "Object-store connection " + id + " ignored: " + e.getMessage());
      // An invalid body removes the running connection instead of keeping the previous revision.
      connections.remove(id);
      return;
    }
    connections.put(id, created);
    if (created.settings.enabled()) {
      // Only enabled connections get the immediate probe, and it runs on the scheduler thread, not
      // on the watcher's.
      submit(() -> probe(created));
    }
  }

  private void probeAll() {
    // Iterates a copy, so connections added or removed during a slow pass do not disturb it;
    // probes run one after another on the one thread.
    for (ObjectConnection c : List.copyOf(connections.values())) {
      if (c.settings.enabled()) {
        probe(c);
      }
    }
  }

  private void probe(ObjectConnection c) {
    // The identity check skips a connection that was replaced or removed after this probe was
    // queued.
    if (stopped || connections.get(c.id) != c) {
      return;
    }
    try {
      // The deadline is the connection's timeout plus five seconds; with the default 30000 ms that
      // is 35 seconds.
      c.probe(invocation(Duration.ofMillis(c.settings.timeoutMs() + 5_000L)));
    } catch (RuntimeException e) {
      LOG.log(System.Logger.Level.DEBUG,
          "Object-store probe of " + c.id + " ended", e);
    }
  }

  private void submit(Runnable task) {
    // A no-op before start and after stop.
    if (stopped || control == null) {
      return;
    }
    try {
      control.execute(task);
    } catch (RejectedExecutionException e) {
      // Stopped between the check and the submit.
    }
  }

  /**
   * One watcher per type, so callbacks that carry only a revision or an id still know which type
   * they concern.
   */
  private final class Watcher implements ResourceWatcher {

    private final NamespacedId type;

    Watcher(NamespacedId type) {
      this.type = type;
    }

    /**
     * A snapshot is the full list for this type. Example: with a and b running, a snapshot listing
     * a and a retired c applies a, which is a no-op at the same revision, and removes b;
     * connections of the other type are left alone.
     */
    @Override
    public void snapshot(List<ResourceRevision> revisions) {
      Set<UUID> present = new HashSet<>();
      for (ResourceRevision r : revisions) {
        if (r.retired()) {
          continue;
        }
        present.add(r.content().resourceId());
        ObjectsModule.this.applied(type, r.content().resourceId(), r);
      }
      for (ObjectConnection c : List.copyOf(connections.values())) {
        if (c.type.equals(type) && !present.contains(c.id)) {
          connections.remove(c.id);
        }
      }
    }

    @Override
    public void applied(ResourceRevision r) {
      // A retired revision is handled as a removal.
      ObjectsModule.this.applied(type, r.content().resourceId(), r.retired() ? null : r);
    }

    @Override
    public void retired(UUID resourceId) {
      ObjectsModule.this.applied(type, resourceId, null);
    }
  }

  /**
   * The batched status of the connections this module runs: at most 1024 ids, never probes.
   */
  private List<ResourceStatus> status(Invocation invocation, List<UUID> ids) {
    invocation.check(env.clock());
    if (ids.size() > 1024) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
    }
    List<ResourceStatus> out = new ArrayList<>();
    // Ids that are not running are skipped, so the result can be shorter than the request and is
    // not aligned with it by index; a repeated id yields a repeated entry.
    for (UUID id : ids) {
      ObjectConnection c = connections.get(id);
      if (c != null) {
        // Reports the connection's stored status; nothing here probes the store.
        out.add(c.status());
      }
    }
    return out;
  }

  private Map<String, String> connectionStatus(Invocation invocation, UUID id) {
    invocation.check(env.clock());
    ObjectConnection c = connections.get(id);
    // An unknown id yields an empty map rather than a failure.
    return c == null ? Map.of() : c.connectionStatus();
  }

  // === The adapter === //

  private final class Service implements ObjectStoreService {

    private final NamespacedId type;

    Service(NamespacedId type) {
      this.type = type;
    }

    @Override
    public ObjectPage list(Invocation invocation, UUID connectionId, String prefix, String cursor,
        int limit) {
      return require(type, connectionId).list(invocation, prefix, cursor, limit);
    }

    @Override
    public StoredObject get(Invocation invocation, UUID connectionId, String key, long maxBytes) {
      return require(type, connectionId).get(invocation, key, maxBytes);
    }

    @Override
    public PutResult put(Invocation invocation, UUID connectionId, String key, byte[] bytes,
        String contentType, boolean ifNoneMatch) {
      return require(type, connectionId).put(invocation, key, bytes, contentType, ifNoneMatch);
    }

    @Override
    public void delete(Invocation invocation, UUID connectionId, String key) {
      require(type, connectionId).delete(invocation, key);
    }
  }

  /**
   * Falls back to a module-made invocation where the context does not support them; its deadline
   * bounds the work and it reports cancellation once the module stops.
   */
  Invocation invocation(Duration timeout) {
    try {
      return context.invocation(timeout);
    } catch (Failure e) {
      if (e.code() != Failure.Code.UNSUPPORTED) {
        throw e;
      }
      // The fallback runs as MODULE_ACTOR with a random id, a deadline of now plus the timeout on
      // the module clock, and cancellation that reports the stopped flag.
      return new Invocation(MODULE_ACTOR, UUID.randomUUID(),
          env.clock().instant().plus(timeout), () -> stopped);
    }
  }

  /**
   * Null until prepare has set env.
   */
  Clock clock() {
    return env.clock();
  }

  // === Schemas === //

  /**
   * The connection schemas registered with each type; their digests go into the type's
   * descriptors.
   */
  static final String S3_SCHEMA_JSON = """
      {"$schema":"https://json-schema.org/draft/2020-12/schema",
       "$id":"https://schemas.example/objects/s3-1.json",
       "title":"Amazon S3 connection","type":"object","additionalProperties":false,
       "required":["name","region","bucket","accessKeyId","secretAccessKeySecretId"],
       "properties":{
        "name":{"type":"string","minLength":1,"maxLength":256},
        "enabled":{"type":"boolean","default":true},
        "endpoint":{"type":["string","null"],"pattern":"^https?://","maxLength":2048,
          "description":"Absent: https://s3.<region>.amazonaws.com; set it for S3-compatible stores such as MinIO"},
        "region":{"type":"string","pattern":"^[a-z0-9-]{1,64}$"},
        "bucket":{"type":"string","pattern":"^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$"},
        "accessKeyId":{"type":"string","minLength":1,"maxLength":128},
        "secretAccessKeySecretId":{"type":"string","format":"secret-id"},
        "pathStyle":{"type":"boolean","default":false,
          "description":"Address the bucket in the path (MinIO) instead of the host name"},
        "unsignedPayload":{"type":"boolean","default":false,
          "description":"Sign UNSIGNED-PAYLOAD instead of the SHA-256 of the body (only over https)"},
        "prefix":{"type":["string","null"],"maxLength":512,
          "description":"Every key is under this prefix, for example plant1/"},
        "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
      """;

  /**
   * The digests hash these exact strings, whitespace included, so any edit to either schema text
   * changes the digest reported by the type and by its four descriptors.
   */
  static final String AZURE_SCHEMA_JSON = """
      {"$schema":"https://json-schema.org/draft/2020-12/schema",
       "$id":"https://schemas.example/objects/azure-blob-1.json",
       "title":"Azure Blob Storage connection","type":"object","additionalProperties":false,
       "required":["name","accountName","container","keySecretId"],
       "properties":{
        "name":{"type":"string","minLength":1,"maxLength":256},
        "enabled":{"type":"boolean","default":true},
        "accountName":{"type":"string","pattern":"^[a-z0-9]{3,24}$"},
        "container":{"type":"string","pattern":"^[a-z0-9][a-z0-9-]{1,61}[a-z0-9]$"},
        "endpoint":{"type":["string","null"],"pattern":"^https?://","maxLength":2048,
          "description":"Absent: https://<accountName>.blob.core.windows.net; Azurite: http://127.0.0.1:10000/devstoreaccount1"},
        "auth":{"enum":["SHARED_KEY","SAS"],"default":"SHARED_KEY"},
        "keySecretId":{"type":"string","format":"secret-id",
          "description":"SHARED_KEY: the Base64 account key; SAS: the SAS token (the query string)"},
        "prefix":{"type":["string","null"],"maxLength":512,
          "description":"Every blob name is under this prefix, for example plant1/"},
        "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
      """;

  /**
   * SHA-256 of the UTF-8 bytes, written as 64 lowercase hex characters.
   */
  static Digest digest(String text) {
    try {
      return new Digest(HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256")
              .digest(text.getBytes(StandardCharsets.UTF_8))));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // every JRE carries SHA-256
    }
  }

  /**
   * The loaded connection for a resource.
   */
  ObjectConnection running(UUID id) {
    // May return null, and unlike require it does not check the type.
    return connections.get(id);
  }
}
