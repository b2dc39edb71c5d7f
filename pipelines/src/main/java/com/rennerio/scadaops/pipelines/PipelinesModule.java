/*
 * Hosts pipelines inside the gateway: prepare registers the pipeline resource type, the operator
 * service, the extensions registry, a status provider and MCP tools, and start builds a
 * PipelineEngine over a delivery store and drives its ticks on one daemon thread. Resource watches
 * feed pipeline bodies into the engine and mirror provider and connection bodies into maps, which
 * HostServices hands to stages together with lazily found host services. The volatile engine field
 * is the shared switch: it is null before start and after stop, so service calls answer
 * UNAVAILABLE or empty and watchers drop revisions. prepare must run before start, and quiesce and
 * stop may both follow.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.expressions.ExpressionFunctions;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;
import com.rennerio.scadaops.sdk.pipelines.PipelineExtensions;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.pipelines.StageType;
import com.rennerio.scadaops.sdk.pipelines.TriggerType;
import com.rennerio.scadaops.sdk.scripts.ScriptExtensions;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Pipelines module: the pipeline resource type, the pipeline service, the delivery
 * store, the run loop and the MCP tools.
 *
 * <p>The loop ticks the engine every 500 ms unless the environment says otherwise.
 */
public final class PipelinesModule implements GatewayModule {

  /**
   * Prefix of the pipeline type id and of the status and mcp-tools service ids, and the seed of
   * SERVICE_ACTOR, so changing it changes all of these at once, including the fallback actor's
   * UUID.
   */
  public static final String MODULE_ID = "com.rennerio.scadaops.pipelines";

  /**
   * Used for the pipeline watch, all three extension descriptors and PipelineType.typeId, so these
   * always name the same type.
   */
  public static final NamespacedId PIPELINE_TYPE =
      new NamespacedId(MODULE_ID + "/pipeline");

  /**
   * These ids serve twice: as the resource types watched in start and as the type argument when
   * HostServices looks up a provider's services.
   */
  static final NamespacedId TAG_PROVIDER_TYPE =
      new NamespacedId("com.rennerio.scadaops.tags/provider");
  static final NamespacedId SCRIPT_TYPE =
      new NamespacedId("com.rennerio.scadaops.scripts/script");
  static final NamespacedId QUERY_TYPE =
      new NamespacedId("com.rennerio.scadaops.sql/query");
  /**
   * Taken from Messaging so the watch in start and the equality checks in HostServices.connections
   * compare the very same values; only these three types get a mirrored map back from connections.
   */
  static final NamespacedId MQTT_CONNECTION_TYPE = Messaging.MQTT;
  static final NamespacedId KAFKA_CONNECTION_TYPE = Messaging.KAFKA;
  static final NamespacedId NATS_CONNECTION_TYPE = Messaging.NATS;
  /**
   * HostServices.objects picks between the S3 and Azure Blob types by which mirrored map holds the
   * requested connection id.
   */
  static final NamespacedId S3_CONNECTION_TYPE =
      new NamespacedId("com.rennerio.scadaops.objects/s3");
  static final NamespacedId AZURE_BLOB_CONNECTION_TYPE =
      new NamespacedId("com.rennerio.scadaops.objects/azure-blob");
  static final NamespacedId AI_CONNECTION_TYPE =
      new NamespacedId("com.rennerio.scadaops.ai/connection");
  static final NamespacedId MCP_CLIENT_TYPE =
      new NamespacedId("com.rennerio.scadaops.mcp/client");
  /**
   * The family under which HostServices.signals looks up a SignalProvider for the tag provider
   * type.
   */
  static final NamespacedId SIGNALS_FAMILY =
      new NamespacedId("com.rennerio.scadaops/signals");
  /**
   * SERVICE_KEY, STATUS_KEY and MCP_TOOLS_KEY all pass PipelineService.READ as the third argument,
   * while EXTENSIONS_KEY passes PipelineExtensions.EXTEND.
   */
  static final ServiceKey<PipelineService> SERVICE_KEY =
      new ServiceKey<>(PipelineService.SERVICE, PipelineService.class, PipelineService.READ);
  static final ServiceKey<PipelineExtensions> EXTENSIONS_KEY =
      new ServiceKey<>(PipelineExtensions.SERVICE, PipelineExtensions.class, PipelineExtensions.EXTEND);
  static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
      new ServiceKey<>(new NamespacedId(MODULE_ID + "/status"),
          ResourceStatusProvider.class, PipelineService.READ);
  /**
   * Both history keys are used only through HostServices.require, where any Failure reads as the
   * service being absent.
   */
  static final ServiceKey<HistoryAnalysisProvider> HISTORY_QUERY_KEY =
      new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.history/query"),
          HistoryAnalysisProvider.class, HistoryAnalysisProvider.QUERY);
  static final ServiceKey<HistoryDirectory> HISTORY_DIRECTORY_KEY =
      new ServiceKey<>(HistoryDirectory.SERVICE, HistoryDirectory.class, HistoryProvider.READ);
  static final ServiceKey<McpToolProvider> MCP_TOOLS_KEY =
      new ServiceKey<>(new NamespacedId(MODULE_ID + "/mcp-tools"),
          McpToolProvider.class, PipelineService.READ);
  /** The module actor used when the host cannot issue an invocation. */
  static final UUID SERVICE_ACTOR =
      UUID.nameUUIDFromBytes((MODULE_ID + "/service").getBytes(StandardCharsets.UTF_8));

  /**
   * One logger shared by the module, its watchers and HostServices.
   */
  private static final Logger LOG = System.getLogger(PipelinesModule.class.getName());

  /** The operator's configuration, read from system properties or environment variables. */
  record Environment(String jdbcUrl, String user, String password, Path dataDirectory,
                     Path outputDirectory, Duration tick, Clock clock) {
    /**
     * Each setting comes from setting(), so a system property wins over the environment variable.
     * A password file, when named, replaces the plain password; if it cannot be read the error is
     * logged and the plain password, possibly null, is kept. On this path the tick is always 500
     * ms and the clock is the system default one; another tick or clock needs an Environment
     * passed to the package-private constructor.
     */
    static Environment fromSystem() {
      String url = setting("scadaops.history.jdbcUrl", "SCADAOPS_HISTORY_JDBC_URL");
      String user = setting("scadaops.history.user", "SCADAOPS_HISTORY_USER");
      String password = setting("scadaops.history.password", "SCADAOPS_HISTORY_PASSWORD");
      String passwordFile =
          setting("scadaops.history.passwordFile", "SCADAOPS_HISTORY_PASSWORD_FILE");
      // The file is checked after the plain password was read, so it takes precedence whenever
      // both are set.
      if (passwordFile != null) {
        try {
          // strip drops the trailing newline a password file usually ends with, which would
          // otherwise become part of the password.
          password = Files.readString(Path.of(passwordFile)).strip();
        } catch (IOException failure) {
          LOG.log(Level.ERROR, "Cannot read the history password file", failure);
        }
      }
      // The data directory is resolved first because the output directory defaults to a child of
      // it.
      Path data = defaultDataDirectory();
      String output = setting("scadaops.pipelines.outputDir", "SCADAOPS_PIPELINES_OUTPUT_DIR");
      // User falls back to "scadaops"; with no output setting and a data directory of
      // /srv/pipelines, output becomes /srv/pipelines/output.
      return new Environment(url, user == null ? "scadaops" : user,
          password, data, output != null ? Path.of(output) : data.resolve("output"),
          Duration.ofMillis(500), Clock.systemDefaultZone());
    }

    /**
     * Falls through three choices: the explicit data setting, then the pipelines folder under
     * scadaops.home, then a scadaops-pipelines folder in the temp directory with a warning.
     */
    private static Path defaultDataDirectory() {
      String dir = setting("scadaops.pipelines.dataDir", "SCADAOPS_PIPELINES_DATA_DIR");
      if (dir != null) {
        return Path.of(dir);
      }
      // scadaops.home is read only as a system property; no environment variable is consulted for
      // it.
      if (System.getProperty("scadaops.home") != null) {
        return Path.of(System.getProperty("scadaops.home"), "pipelines");
      }
      // Data under the temp directory includes delivery.db, so queued deliveries can be lost
      // whenever that directory is cleared.
      Path data = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-pipelines");
      LOG.log(Level.WARNING, "No pipeline data directory configured; using " + data);
      return data;
    }

    /**
     * A blank value counts as unset at both levels. Example: property "  " and variable "x" give
     * "x"; property "a" and variable "x" give "a"; both blank or missing give null.
     */
    private static String setting(String property, String variable) {
      String value = System.getProperty(property);
      if (value == null || value.isBlank()) {
        value = System.getenv(variable);
      }
      return value == null || value.isBlank() ? null : value;
    }
  }

  /**
   * Null when the public constructor was used; prepare then reads the environment from the system.
   */
  private final Environment configured;

  /** The stage and trigger kinds available to every pipeline; host plugins extend it
      through {@code PipelineExtensions}. */
  final Extensions extensions = Extensions.withBuiltIns();

  /** The tag module's providers as the watch delivers them. */
  private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();

  /** MQTT connection bodies by resource id, mirrored by a watch. */
  private final Map<UUID, String> mqttConnections = new ConcurrentHashMap<>();

  /** Kafka connection bodies by resource id, mirrored by a watch. */
  private final Map<UUID, String> kafkaConnections = new ConcurrentHashMap<>();

  /** NATS connection bodies by resource id, mirrored by a watch. */
  private final Map<UUID, String> natsConnections = new ConcurrentHashMap<>();

  /** S3 object-store connection bodies by resource id, mirrored by a watch. */
  private final Map<UUID, String> s3Connections = new ConcurrentHashMap<>();
  /** Azure Blob Storage connection bodies by resource id, mirrored by a watch. */
  private final Map<UUID, String> azureBlobConnections = new ConcurrentHashMap<>();

  /**
   * Assigned in prepare; start, the watchers, invocation() and the HostServices lookups all assume
   * prepare has already run.
   */
  private ModuleContext context;
  /**
   * The resolved configuration, set in prepare from configured or from the system.
   */
  private Environment environment;
  /** The stage environment used for single-stage tries and query previews. */
  private volatile Run.Env stageEnv;
  /** Published in start() and retracted in stop(). */
  private volatile PipelineEngine engine;
  /** Drives the engine's ticks on a single daemon thread. */
  private volatile ScheduledExecutorService loop;
  /**
   * True from start until quiesce or stop; pass checks it before every tick, and the fallback
   * invocation reports itself cancelled once it turns false.
   */
  private volatile boolean running;

  /**
   * The host's constructor: with no Environment, prepare reads system properties and environment
   * variables.
   */
  public PipelinesModule() {
    this(null);
  }

  /**
   * Lets a caller supply the data, output, tick and clock settings directly instead of reading
   * them from the system.
   */
  PipelinesModule(Environment environment) {
    this.configured = environment;
  }

  /** Why the runtime entitlement refuses execution, or null when it is granted or the
      host does not support entitlements. */
  private String runtimeRefusal() {
    // Evaluated afresh each time the engine asks, since the engine holds this as a method
    // reference. A host answering UNSUPPORTED is treated like a granted entitlement; any other
    // Failure propagates to the engine.
    try {
      EvaluationStatus status = context.entitlements().evaluate("scadaops:runtime");
      return status.effective() ? null : status.reason();
    } catch (Failure failure) {
      if (failure.code() == Failure.Code.UNSUPPORTED) {
        return null;
      }
      throw failure;
    }
  }

  @Override
  public void prepare(ModuleContext context) {
    this.context = context;
    this.environment = configured == null ? Environment.fromSystem() : configured;
    context.register(new PipelineType(environment.clock().getZone(), extensions));
    context.register(SERVICE_KEY, new Service());
    context.register(EXTENSIONS_KEY, new ExtensionsService(extensions));
    context.register(STATUS_KEY, new Status());
    context.register(MCP_TOOLS_KEY, new McpTools(() -> engine));

    // One digest of the combined schema is computed once and used for all three descriptors, and
    // PipelineType.schemaDigest returns the same value.
    Digest schema = PipelineType.digest();
    context.register(new ExtensionDescriptor(PIPELINE_TYPE,
        PipelineService.FAMILY, "0.1", schema, Set.of()));
    context.register(new ExtensionDescriptor(PIPELINE_TYPE,
        ResourceStatusProvider.FAMILY, "0.1", schema, Set.of()));
    context.register(new ExtensionDescriptor(PIPELINE_TYPE,
        McpToolProvider.FAMILY, "0.1", schema, Set.of()));
  }

  @Override
  public void start() {
    // Guards the order of calls: context and environment are only set by prepare.
    if (context == null) {
      throw new IllegalStateException("Module not prepared");
    }
    // Set before the loop exists so the first scheduled pass is not skipped.
    running = true;

    // The delivery store lives at delivery.db under the data directory and is opened anew on every
    // start.
    DeliveryStore store =
        DeliveryStore.open(environment.dataDirectory().resolve("delivery.db"));
    // One Run.Env backs both the engine and stageEnv, so single-stage tries and query previews see
    // the same services, clock, output directory and history credentials as running pipelines.
    Run.Env env = new Run.Env(new HostServices(), environment.clock(),
        HttpDestination.client(), environment.outputDirectory(), environment.jdbcUrl(),
        environment.user(), environment.password());
    engine = new PipelineEngine(env, store, extensions);
    // Passes the refusal check as a method reference so the engine re-evaluates the entitlement
    // whenever it consults it.
    engine.runtimeRefusal(this::runtimeRefusal);
    stageEnv = env;
    // Runs after engine is assigned, so the refresh can already recompile it;
    // registerScriptNamespace likewise hands scripts a supplier of the same field.
    bindExpressionFunctions();
    registerScriptNamespace();

    // Watches are opened only after engine is set: pipelineWatcher drops every revision while the
    // engine is null, so an earlier watch would lose its initial snapshot.
    watch(TAG_PROVIDER_TYPE, providerWatcher());
    watch(PIPELINE_TYPE, pipelineWatcher());
    watch(MQTT_CONNECTION_TYPE, bodyWatcher(mqttConnections));
    watch(KAFKA_CONNECTION_TYPE, bodyWatcher(kafkaConnections));
    watch(NATS_CONNECTION_TYPE, bodyWatcher(natsConnections));
    watch(S3_CONNECTION_TYPE, bodyWatcher(s3Connections));
    watch(AZURE_BLOB_CONNECTION_TYPE, bodyWatcher(azureBlobConnections));

    // A daemon thread, so a loop left running does not keep the JVM alive.
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "scadaops-pipelines-loop");
      t.setDaemon(true);
      return t;
    });
    this.loop = executor;
    long tick = environment.tick().toMillis();
    // The first pass comes one tick after start. With scheduleAtFixedRate an exception escaping a
    // pass cancels all later passes, which is why pass catches RuntimeException.
    executor.scheduleAtFixedRate(this::pass, tick, tick, TimeUnit.MILLISECONDS);
  }

  /**
   * Reads engine once into a local so a stop clearing the field between the check and the tick
   * cannot cause a NullPointerException.
   */
  private void pass() {
    PipelineEngine current = engine;
    if (current == null || !running) {
      return;
    }
    try {
      current.tick();
    } catch (RuntimeException failure) {
      LOG.log(Level.ERROR, "Pipeline loop pass failed", failure);
    }
  }

  /**
   * A watch failure is logged and swallowed, so start still completes; the matching map then stays
   * empty and lookups against it return nothing.
   */
  private void watch(NamespacedId type, ResourceWatcher watcher) {
    try {
      context.watch(type, watcher);
    } catch (Failure failure) {
      // Degrade: pipelines run without these resources; the operator sees the warning.
      LOG.log(Level.WARNING, "Pipelines cannot watch " + type, failure);
    }
  }

  /** Pipeline heads feed the engine; retirement removes the pipeline. A rejected body is
      logged and skipped. */
  private ResourceWatcher pipelineWatcher() {
    // Snapshot only applies each head in turn; unlike the body watchers it does not clear anything
    // first, so a pipeline missing from a later snapshot stays in the engine unless it is also
    // retired.
    return new ResourceWatcher() {
      @Override
      public void snapshot(List<ResourceRevision> heads) {
        heads.forEach(this::applied);
      }

      @Override
      public void applied(ResourceRevision revision) {
        // While the engine is null the revision is dropped, not queued.
        PipelineEngine current = engine;
        if (current == null) {
          return;
        }
        UUID id = revision.content().resourceId();
        // A retired revision and the retired callback both end in remove, so either path takes the
        // pipeline out.
        if (revision.retired()) {
          current.remove(id);
          return;
        }
        // A rejected body is logged and the exception does not reach the host's watcher.
        try {
          current.upsert(id, revision.content().bodyJson());
        } catch (RuntimeException rejected) {
          LOG.log(Level.WARNING, "Pipeline " + id + " body rejected", rejected);
        }
      }

      @Override
      public void retired(UUID resourceId) {
        PipelineEngine current = engine;
        if (current != null) {
          current.remove(resourceId);
        }
      }
    };
  }

  /** Mirrors the resource bodies of one connection type into the given map. */
  private static ResourceWatcher bodyWatcher(Map<UUID, String> bodies) {
    // Snapshot clears the map before applying heads, so afterwards the map holds exactly the
    // snapshot's live bodies; applied and retired keep it current between snapshots.
    return new ResourceWatcher() {
      @Override
      public void snapshot(List<ResourceRevision> heads) {
        bodies.clear();
        heads.forEach(this::applied);
      }

      @Override
      public void applied(ResourceRevision revision) {
        // A retired revision removes the entry just as the retired callback does.
        UUID id = revision.content().resourceId();
        if (revision.retired()) {
          bodies.remove(id);
        } else {
          bodies.put(id, revision.content().bodyJson());
        }
      }

      @Override
      public void retired(UUID resourceId) {
        bodies.remove(resourceId);
      }
    };
  }

  /** The tag module's provider heads feed the signal resolver; retirement removes the
      entry. */
  private ResourceWatcher providerWatcher() {
    // Same mirroring as bodyWatcher, except each entry is wrapped as a SignalProvider.Provider
    // carrying the revision number along with the body.
    return new ResourceWatcher() {
      @Override
      public void snapshot(List<ResourceRevision> heads) {
        providers.clear();
        heads.forEach(this::applied);
      }

      @Override
      public void applied(ResourceRevision revision) {
        UUID id = revision.content().resourceId();
        if (revision.retired()) {
          providers.remove(id);
        } else {
          // Replaces any earlier entry for the id, so the map holds only the latest revision seen.
          providers.put(id, new SignalProvider.Provider(
              id, revision.revision(), revision.content().bodyJson()));
        }
      }

      @Override
      public void retired(UUID resourceId) {
        providers.remove(resourceId);
      }
    };
  }

  /**
   * Setting running to false turns any further pass into a no-op even before the executor stops.
   * The wait is capped at 10 seconds and its result ignored; loop is left set so a later stop
   * still shuts the executor down.
   */
  @Override
  public void quiesce() {
    running = false;
    ScheduledExecutorService executor = loop;
    if (executor == null) {
      return;
    }
    // Stop admitting ticks and give a running pass a bounded time to finish.
    executor.shutdown();
    try {
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Callable after quiesce or on its own: shutdownNow interrupts a pass still running. engine is
   * cleared before close, so new calls through engineOrFail fail with UNAVAILABLE and watchers
   * drop revisions while the engine closes.
   */
  @Override
  public void stop() {
    running = false;
    ScheduledExecutorService executor = loop;
    loop = null;
    if (executor != null) {
      executor.shutdownNow();
    }
    PipelineEngine current = engine;
    engine = null;
    if (current != null) {
      current.close();
    }
  }

  /**
   * Package-private access to the current engine; null before start and after stop.
   */
  PipelineEngine engine() {
    return engine;
  }

  /** Binds the registered expression functions and recompiles every pipeline when the
      registration changes. */
  private void bindExpressionFunctions() {
    // Absent expression functions end the method quietly. The refresh is run once now and then
    // handed to the functions service's watch, so every later change reinstalls the functions in
    // Expr and recompiles the current engine, if any. A Failure anywhere is logged at INFO and
    // pipelines run without these functions.
    try {
      Optional<ServiceHandle<ExpressionFunctions>> found =
          context.find(ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE, ExpressionFunctions.class);
      if (found.isEmpty()) {
        return;
      }
      ServiceHandle<ExpressionFunctions> handle = found.get();
      Runnable refresh = () -> {
        // Each refresh takes a fresh invocation because it may run long after this method, when an
        // earlier invocation's 60-second bound would have passed.
        Invocation refreshInvocation = invocation();
        Expr.functions(handle.call(refreshInvocation,
            f -> f.functions(refreshInvocation)));
        PipelineEngine current = engine;
        if (current != null) {
          current.recompile();
        }
      };
      // Running once before watching means pipelines compile with the functions registered now
      // instead of waiting for the first change.
      refresh.run();
      Invocation invocation = invocation();
      // The watch's return value is passed to context.own.
      context.own(handle.call(invocation, f -> f.watch(invocation, refresh)));
    } catch (Failure absent) {
      LOG.log(Level.INFO, "Registered expression functions unavailable to pipelines: "
          + absent.getMessage());
    }
  }

  /** Offers {@code system.pipeline} to scripts when the scripts module is present. */
  private void registerScriptNamespace() {
    // context.require throws a Failure when the scripts module is missing, which is logged at
    // INFO. PipelineScripts gets a supplier of the engine field, so scripts always reach the
    // current engine or null.
    try {
      ServiceHandle<ScriptExtensions> handle = context.require(new ServiceKey<>(
          ScriptExtensions.SERVICE, ScriptExtensions.class, ScriptExtensions.EXTEND));
      Invocation invocation = invocation();
      context.own(handle.call(invocation,
          x -> x.register(invocation, new PipelineScripts(() -> engine))));
    } catch (Failure absent) {
      LOG.log(Level.INFO, "system.pipeline is not offered to scripts: " + absent.getMessage());
    }
  }

  /**
   * Host-issued invocations carry a 60-second bound. Without host support the fallback acts as
   * SERVICE_ACTOR under a random invocation id, with a deadline 60 seconds from the module clock
   * and a check that reports true once running turns false.
   */
  Invocation invocation() {
    try {
      // Bounded execution: nothing here can outlast the operation that asked.
      return context.invocation(Duration.ofSeconds(60));
    } catch (Failure unsupported) {
      // Without host support, act as the module's service actor under the same bound.
      return new Invocation(SERVICE_ACTOR, UUID.randomUUID(),
          environment.clock().instant().plusSeconds(60), () -> !running);
    }
  }

  /**
   * Reads engine once so the null check and the returned value agree even if stop runs
   * concurrently.
   */
  private PipelineEngine engineOrFail() {
    PipelineEngine current = engine;
    if (current == null) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Pipelines module is stopped");
    }
    return current;
  }

  /** Optional host capabilities, resolved lazily and cached once found. */
  private final class HostServices implements Services {
    /**
     * Each cached field stays null until a lookup succeeds, so a missing service is looked up
     * again on every call and picked up once it appears; after that it is never refreshed.
     */
    private volatile ModelCatalog catalog;
    private volatile SignalProvider signals;
    private volatile HistoryDirectory directory;
    private volatile HistoryAnalysisProvider query;
    private volatile SqlService sql;
    private volatile ScriptService scripts;
    /**
     * Keyed by connection type, not connection id, so all S3 connections share one service and all
     * Azure Blob connections another.
     */
    private final Map<NamespacedId, ObjectStoreService> objectStores =
        new ConcurrentHashMap<>();

    @Override
    public Optional<ModelCatalog> catalog() {
      // The model catalog is looked up under the tag provider type.
      if (catalog == null) {
        catalog = find(ModelCatalog.FAMILY, TAG_PROVIDER_TYPE, ModelCatalog.class);
      }
      return Optional.ofNullable(catalog);
    }

    @Override
    public Optional<SignalProvider> signals() {
      // Signals are looked up under SIGNALS_FAMILY for the tag provider type.
      if (signals == null) {
        signals = find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE, SignalProvider.class);
      }
      return Optional.ofNullable(signals);
    }

    @Override
    public Optional<SqlService> sql() {
      // The SQL service is looked up under the query resource type.
      if (sql == null) {
        sql = find(SqlService.FAMILY, QUERY_TYPE, SqlService.class);
      }
      return Optional.ofNullable(sql);
    }

    @Override
    public Optional<Set<String>> roles(UUID actorId) {
      // A failure is reported as UNAVAILABLE, never treated as zero roles.
      try {
        // Not cached: each call finds the identity service again. A missing service or unknown
        // user gives empty, meaning the roles are unknown; a Failure becomes UNAVAILABLE instead.
        return PipelinesModule.this.context.find(Identities.FAMILY, Identities.SERVICE,
                Identities.class)
            .map(h -> ServiceCalls.through(h, Identities.class,
                PipelinesModule.this::invocation))
            .flatMap(identities -> identities.user(invocation(), actorId))
            .map(Identities.User::roles);
      } catch (Failure failure) {
        LOG.log(Level.WARNING, "Identity service unavailable to pipelines", failure);
        // The original failure is logged here because the rethrown Failure carries only a generic
        // message.
        throw new Failure(Failure.Code.UNAVAILABLE, "The identity service did not answer");
      }
    }

    @Override
    public Optional<ScriptService> scripts() {
      // The script service is looked up under the script resource type.
      if (scripts == null) {
        scripts = find(ScriptService.FAMILY, SCRIPT_TYPE, ScriptService.class);
      }
      return Optional.ofNullable(scripts);
    }

    @Override
    public Optional<ObjectStoreService> objects(UUID connectionId) {
      // The connection id must be present in one of the mirrored maps; S3 is checked first. An id
      // in neither, for example one whose resource was retired, gives empty even if an
      // object-store service exists.
      NamespacedId type;
      if (s3Connections.containsKey(connectionId)) {
        type = S3_CONNECTION_TYPE;
      } else if (azureBlobConnections.containsKey(connectionId)) {
        type = AZURE_BLOB_CONNECTION_TYPE;
      } else {
        return Optional.empty();
      }
      // The service found for a type is cached; while none is found, each call tries again.
      ObjectStoreService service = objectStores.get(type);
      if (service == null) {
        service = find(ObjectStoreService.FAMILY, type, ObjectStoreService.class);
        if (service != null) {
          objectStores.put(type, service);
        }
      }
      return Optional.ofNullable(service);
    }

    /**
     * Shared lookup: a found handle is wrapped by ServiceCalls.through with invocation() as the
     * invocation supplier; an absent service gives null, and a Failure is logged at DEBUG and also
     * gives null.
     */
    private <T> T find(NamespacedId family, NamespacedId type, Class<T> contract) {
      try {
        return PipelinesModule.this.context.find(family, type, contract)
            .map(h -> ServiceCalls.through(h, contract,
                PipelinesModule.this::invocation))
            .orElse(null);
      } catch (Failure failure) {
        LOG.log(Level.DEBUG, "No " + contract.getSimpleName() + " found", failure);
        return null;
      }
    }

    @Override
    public Map<UUID, SignalProvider.Provider> providers() {
      // Returns the live map that providerWatcher updates, not a copy, so callers see later
      // changes.
      return PipelinesModule.this.providers;
    }

    @Override
    public Map<UUID, String> connections(NamespacedId type) {
      // Only the three messaging types are mirrored; S3, Azure Blob and any other type get an
      // empty immutable map.
      if (type.equals(MQTT_CONNECTION_TYPE)) {
        return PipelinesModule.this.mqttConnections;
      }
      if (type.equals(KAFKA_CONNECTION_TYPE)) {
        return PipelinesModule.this.kafkaConnections;
      }
      if (type.equals(NATS_CONNECTION_TYPE)) {
        return PipelinesModule.this.natsConnections;
      }
      return Map.of();
    }

    @Override
    public Optional<AiService> ai() {
      // Looked up on every call rather than cached, like mcp and messaging.
      return Optional.ofNullable(find(AiService.FAMILY, AI_CONNECTION_TYPE, AiService.class));
    }

    @Override
    public Optional<McpClientService> mcp() {
      // An MCP client service is looked up for the MCP client type on each call.
      return Optional.ofNullable(find(McpClientService.FAMILY, MCP_CLIENT_TYPE,
          McpClientService.class));
    }

    /**
     * The connection type chooses the broker adapter; a missing adapter or a lookup Failure gives
     * empty.
     */
    @Override
    public Optional<MessagingService> messaging(NamespacedId connectionType) {
      // Broker adapters are optional services: an absent adapter resolves to empty.
      return Optional.ofNullable(find(MessagingService.FAMILY, connectionType,
          MessagingService.class));
    }

    @Override
    public Optional<HistoryDirectory> historyDirectory() {
      // Uses require with a full key rather than find; a failure leaves the field null, so the
      // next call tries again.
      if (directory == null) {
        directory = require(HISTORY_DIRECTORY_KEY, HistoryDirectory.class);
      }
      return Optional.ofNullable(directory);
    }

    @Override
    public Optional<HistoryAnalysisProvider> historyQuery() {
      // The history query provider follows the same require-and-retry pattern as the directory.
      if (query == null) {
        query = require(HISTORY_QUERY_KEY, HistoryAnalysisProvider.class);
      }
      return Optional.ofNullable(query);
    }

    // Any failure to obtain the service reads as the service being absent.
    private <T> T require(ServiceKey<T> key, Class<T> contract) {
      // Unlike find, nothing is logged when the service cannot be obtained.
      try {
        ServiceHandle<T> handle = PipelinesModule.this.context.require(key);
        return ServiceCalls.through(handle, contract, PipelinesModule.this::invocation);
      } catch (Failure failure) {
        return null;
      }
    }

    @Override
    public Invocation invocation() {
      return PipelinesModule.this.invocation();
    }

    @Override
    public String secret(UUID secretId) {
      // The secret's bytes are decoded as UTF-8 and stripped of surrounding whitespace; an absent
      // secret gives null.
      return PipelinesModule.this.context.secrets().read(invocation(), secretId)
          .map(bytes -> new String(bytes, StandardCharsets.UTF_8).strip())
          .orElse(null);
    }
  }

  /** Operator commands against the running engine; while stopped most of them answer
      UNAVAILABLE. */
  private final class Service implements PipelineService {
    /**
     * A plain run passes no trigger and no input, and records the caller's actor id.
     */
    @Override
    public RunReceipt run(final Invocation invocation, UUID pipelineId) {
      return engineOrFail().run(pipelineId, null, null, invocation.actorId());
    }

    @Override
    public RunReceipt run(final Invocation invocation, UUID pipelineId, String triggerId,
                          String inputJson) {
      return engineOrFail().run(pipelineId, triggerId, inputJson, invocation.actorId());
    }

    @Override
    public DeadLetterPage deadLetters(final Invocation invocation, 
        UUID pipelineId, Long after, int limit) {
      // The limit is checked before the engine, so a limit of 0 or 501 is refused as
      // INVALID_CONFIGURATION even while the module is stopped.
      if (limit < 1 || limit > 500) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
      }
      PipelineEngine current = engineOrFail();
      // An existence check, so an unknown pipeline is not answered with an empty page.
      current.pipeline(pipelineId);
      // The page comes from the delivery store, after engine.pipeline confirmed the id.
      return current.store().deadLetters(pipelineId, after, limit);
    }

    @Override
    public int replay(final Invocation invocation, UUID pipelineId, List<Long> ids) {
      // The id count is checked first, so an empty list or one of 1001 ids is refused before any
      // lookup.
      bound(ids);
      PipelineEngine current = engineOrFail();
      current.pipeline(pipelineId);
      // The engine's clock supplies the replay instant, keeping it on the same clock as the
      // engine's own scheduling.
      return current.store().replay(pipelineId, ids, current.clock().instant());
    }

    @Override
    public int discard(final Invocation invocation, UUID pipelineId, List<Long> ids) {
      bound(ids);
      PipelineEngine current = engineOrFail();
      current.pipeline(pipelineId);
      return current.store().discard(pipelineId, ids);
    }

    @Override
    public Catalog catalog(final Invocation invocation) {
      // Needs no engine: the catalog is built from the shared extensions, so it also answers while
      // stopped and includes host-registered kinds.
      return com.rennerio.scadaops.pipelines.Catalog.describe(extensions);
    }

    @Override
    public Validation validate(final Invocation invocation, String bodyJson) {
      return validate(invocation, null, bodyJson);
    }

    @Override
    public Validation validate(final Invocation invocation, UUID pipelineId, String bodyJson) {
      GraphCompiler.Compiled compiled =
          PipelineBody.compile(bodyJson, environment.clock().getZone(), extensions);
      PipelineEngine current = engine;
      // With a running engine, the body's links are checked as well.
      if (current != null && compiled.readable()) {
        return PipelineType.validation(compiled,
            current.links(compiled, pipelineId));
      }
      return PipelineType.validation(compiled);
    }

    @Override
    public List<CallablePipeline> callable(final Invocation invocation) {
      return engineOrFail().callable();
    }

    @Override
    public TestResult test(final Invocation invocation, TestRequest request) {
      return engineOrFail().test(request);
    }

    @Override
    public TestResult test(final Invocation invocation, TestRequest request, boolean inspect) {
      return engineOrFail().test(request, inspect);
    }

    @Override
    public DebugSession debug(final Invocation invocation, DebugRequest request, boolean inspect) {
      return engineOrFail().debug(invocation.actorId(), request, inspect);
    }

    @Override
    public DebugSession debugSession(final Invocation invocation, UUID sessionId, boolean inspect) {
      return engineOrFail().debugSession(invocation.actorId(), sessionId, inspect);
    }

    @Override
    public DebugSession debugStep(final Invocation invocation, UUID sessionId, boolean inspect) {
      return engineOrFail().debugStep(invocation.actorId(), sessionId, inspect);
    }

    @Override
    public DebugSession debugContinue(final Invocation invocation, UUID sessionId, boolean inspect) {
      return engineOrFail().debugContinue(invocation.actorId(), sessionId, inspect);
    }

    @Override
    public DebugSession debugBreakpoints(final Invocation invocation, 
        UUID sessionId, List<String> breakpoints, boolean inspect) {
      // List.copyOf hands the engine its own copy; it throws NullPointerException for a null list
      // or a null breakpoint.
      return engineOrFail().debugBreakpoints(invocation.actorId(),
          sessionId, List.copyOf(breakpoints), inspect);
    }

    @Override
    public void debugStop(final Invocation invocation, UUID sessionId) {
      engineOrFail().debugStop(invocation.actorId(), sessionId);
    }

    @Override
    public Comparison compare(final Invocation invocation, CompareRequest request, boolean inspect) {
      return engineOrFail().compare(request, inspect);
    }

    @Override
    public StageState stageState(final Invocation invocation, 
        UUID pipelineId, String stageId, boolean inspect) {
      return engineOrFail().stageState(pipelineId, stageId, inspect);
    }

    @Override
    public TryResult tryStage(final Invocation invocation, TryRequest request) {
      // Called only to fail with UNAVAILABLE while stopped: the try itself runs against stageEnv,
      // which stop never clears.
      engineOrFail();
      return StageTry.run(stageEnv, request, extensions);
    }
    
    @Override
    public QueryResult query(final Invocation invocation, String queryJson) {
      // Same guard as tryStage; the preview uses the stage services, not the engine.
      engineOrFail();
      return SmartQuery.preview(stageEnv.services(), queryJson);
    }

    @Override
    public List<InvocationInput> invocationInputs(final Invocation invocation, 
        UUID pipelineId, boolean withInputs, boolean inspect) {
      return engineOrFail().invocationInputs(pipelineId, withInputs, inspect);
    }

    @Override
    public ReplayResult replayInvocation(final Invocation invocation, 
        UUID pipelineId, UUID invocationId, ReplayRequest request, boolean inspect) {
      return engineOrFail().replay(invocation.actorId(),
          pipelineId, invocationId, request, inspect);
    }

    @Override
    public Capture capture(final Invocation invocation, UUID pipelineId,
                           CaptureRequest request) {
      return engineOrFail().capture(invocation.actorId(), pipelineId, request);
    }

    @Override
    public Capture captureStatus(final Invocation invocation, UUID pipelineId) {
      return engineOrFail().captureStatus(invocation.actorId(), pipelineId);
    }

    @Override
    public void disarmCapture(final Invocation invocation, UUID pipelineId) {
      engineOrFail().disarmCapture(invocation.actorId(), pipelineId);
    }

    @Override
    public DebugSession debugStep(final Invocation invocation, UUID sessionId, String granularity,
                                  boolean inspect) {
      return engineOrFail().debugStep(invocation.actorId(), sessionId, granularity, inspect);
    }

    @Override
    public ApiEndpoint apiEndpoint(final Invocation invocation, UUID pipelineId, String triggerId) {
      return engineOrFail().apiEndpoint(pipelineId, triggerId);
    }

    @Override
    public ApiResult callApi(final Invocation invocation, ApiCall call) {
      return engineOrFail().callApi(call);
    }

    @Override
    public List<InvocationSummary> invocations(final Invocation invocation, UUID pipelineId) {
      return engineOrFail().invocations(pipelineId);
    }

    @Override
    public Map<UUID, List<StageCounters>> stageCounters(final Invocation invocation,
                                                        List<UUID> pipelineIds) {
      // Caps the request at 1000 ids; unlike most commands, a stopped module answers with an empty
      // map instead of UNAVAILABLE.
      if (pipelineIds.size() > 1000) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many pipeline ids");
      }
      PipelineEngine current = engine;
      return current == null ? Map.of() : current.stageCounters(List.copyOf(pipelineIds));
    }

    @Override
    public Map<UUID, List<TriggerStatus>> triggerStatuses(final Invocation invocation,
                                                          List<UUID> pipelineIds) {
      // Same cap and same empty answer while stopped as stageCounters.
      if (pipelineIds.size() > 1000) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many pipeline ids");
      }
      PipelineEngine current = engine;
      return current == null ? Map.of() : current.triggerStatuses(List.copyOf(pipelineIds));
    }

    /**
     * Shared by replay and discard: between 1 and 1000 ids inclusive.
     */
    private void bound(List<Long> ids) {
      if (ids.isEmpty() || ids.size() > 1000) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "ids must hold 1 to 1000 entries");
      }
    }
  }

  /**
   * Reports pipeline status to the host; over 1000 ids is refused, and a stopped module answers
   * with an empty list.
   */
  private final class Status implements ResourceStatusProvider {
    @Override
    public List<ResourceStatus> status(final Invocation invocation, List<UUID> resourceIds) {
      if (resourceIds.size() > 1000) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many resource ids");
      }
      PipelineEngine current = engine;
      return current == null ? List.of() : current.status(List.copyOf(resourceIds));
    }
  }

  /** Lets host plugins register their stage and trigger kinds with the shared extensions. */
  static final class ExtensionsService implements PipelineExtensions {
    /**
     * The module's own Extensions instance, so kinds registered here are seen by the engine,
     * PipelineType and the catalog.
     */
    private final Extensions extensions;

    ExtensionsService(Extensions extensions) {
      this.extensions = extensions;
    }

    /**
     * The returned AutoCloseable comes from Extensions.addStage; a null type is refused before
     * reaching it.
     */
    @Override
    public AutoCloseable register(final Invocation invocation, StageType type) {
      if (type == null) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Stage type required");
      }
      return extensions.addStage(type);
    }

    /**
     * Mirrors the stage registration for trigger kinds, refusing a null type before
     * Extensions.addTrigger.
     */
    @Override
    public AutoCloseable register(final Invocation invocation, TriggerType type) {
      if (type == null) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Trigger type required");
      }
      return extensions.addTrigger(type);
    }
  }

  /**
   * Registered in prepare with the clock's zone and the module's extensions, so host validation
   * compiles bodies the same way the engine does.
   */
  static final class PipelineType implements ResourceType {
    private final ZoneId zone;
    private final Extensions extensions;

    /**
     * Builds fresh built-in extensions, so kinds registered through the module's ExtensionsService
     * are unknown to this instance.
     */
    PipelineType(ZoneId zone) {
      this(zone, Extensions.withBuiltIns());
    }

    PipelineType(ZoneId zone, Extensions extensions) {
      this.zone = zone;
      this.extensions = extensions;
    }

    @Override
    public NamespacedId typeId() {
      return PIPELINE_TYPE;
    }

    @Override
    public int schemaVersion() {
      // Kept at 1 beside the digest; the host receives both through the ResourceType contract.
      return 1;
    }

    @Override
    public Digest schemaDigest() {
      return digest();
    }

    /**
     * Static so prepare can compute it for the descriptors; schemaDigest returns the same value,
     * so the two always agree.
     */
    static Digest digest() {
      return PipelineDef.digest(schema());
    }

    /** A pipeline body is either a graph or the flat source/destinations shape; the schema
        admits both. */
    static String schema() {
      // The flat shape: name, source and destinations are required and additionalProperties is
      // false at every level. Any change to this text changes the digest registered in prepare.
      String flatSchema = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n"
          + " \"$id\":\"https://schemas.example/pipelines/pipeline-1.json\",\n"
          + " \"title\":\"SCADAOps pipeline\",\"type\":\"object\",\"additionalProperties\":false,\n"
          + " \"required\":[\"name\",\"source\",\"destinations\"],\n"
          + " \"properties\":{\n"
          + "  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\n"
          + "  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n"
          + "  \"trigger\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
          + "    \"kind\":{\"enum\":[\"MANUAL\",\"INTERVAL\"],\"default\":\"MANUAL\"},\n"
          + "    \"everyMs\":{\"type\":\"integer\",\"minimum\":1000},\n"
          + "    \"align\":{\"type\":\"boolean\",\"default\":true}}},\n"
          + "  \"source\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"typeId\"],\"properties\":{\n"
          + "    \"kind\":{\"const\":\"MODEL\"},\n"
          + "    \"providerId\":{\"type\":\"string\",\"format\":\"uuid\"},\n"
          + "    \"typeId\":{\"type\":\"string\",\"format\":\"uuid\"},\n"
          + "    \"includeSubtypes\":{\"type\":\"boolean\",\"default\":false},\n"
          + "    \"pathPrefix\":{\"type\":\"string\",\"maxLength\":1024},\n"
          + "    \"members\":{\"type\":\"array\",\"maxItems\":256,\"items\":{\"type\":\"string\"}},\n"
          + "    \"read\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
          + "      \"kind\":{\"enum\":[\"LIVE\",\"HISTORY\"],\"default\":\"LIVE\"},\n"
          + "      \"windowMs\":{\"type\":\"integer\",\"minimum\":1000,\"default\":3600000},\n"
          + "      \"aggregates\":{\"type\":\"array\",\"items\":{\"enum\":[\"avg\",\"twa\",\"min\",\"max\",\"first\",\"last\",\"count\",\"sum\",\"delta\",\"range\",\"stddev\",\"percentGood\"]},\"default\":[\"avg\",\"min\",\"max\",\"count\"]},\n"
          + "      \"timeBasis\":{\"enum\":[\"SOURCE_TIME\",\"RECEIVE_TIME\"],\"default\":\"SOURCE_TIME\"}}}}},\n"
          + "  \"transform\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
          + "    \"fields\":{\"type\":\"object\",\"maxProperties\":64,\"additionalProperties\":{\"type\":\"string\",\"maxLength\":4096}}}},\n"
          + "  \"destinations\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":8,\"items\":{\"type\":\"object\",\"additionalProperties\":false,\n"
          + "    \"required\":[\"name\",\"kind\"],\"properties\":{\n"
          + "    \"name\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_.-]+$\"},\n"
          + "    \"kind\":{\"enum\":[\"HTTP\",\"SQL\"]},\n"
          + "    \"url\":{\"type\":\"string\",\"maxLength\":2048},\n"
          + "    \"method\":{\"enum\":[\"POST\",\"PUT\"],\"default\":\"POST\"},\n"
          + "    \"headers\":{\"type\":\"object\",\"maxProperties\":16,\"additionalProperties\":{\"type\":\"string\"}},\n"
          + "    \"bearerSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\n"
          + "    \"timeoutMs\":{\"type\":\"integer\",\"minimum\":500,\"maximum\":300000,\"default\":10000},\n"
          + "    \"batch\":{\"type\":\"boolean\",\"default\":false},\n"
          + "    \"jdbcUrl\":{\"type\":\"string\",\"maxLength\":2048},\n"
          + "    \"user\":{\"type\":\"string\",\"maxLength\":256},\n"
          + "    \"passwordSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\n"
          + "    \"table\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z_][A-Za-z0-9_]{0,62}$\"}}}},\n"
          + "  \"delivery\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
          + "    \"maxAttempts\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100,\"default\":8},\n"
          + "    \"initialBackoffMs\":{\"type\":\"integer\",\"minimum\":100,\"default\":1000},\n"
          + "    \"maxBackoffMs\":{\"type\":\"integer\",\"default\":300000},\n"
          + "    \"maxQueued\":{\"type\":\"integer\",\"minimum\":100,\"default\":100000}}}}}\n";
      // Under the JSON Schema oneOf rule a body must match exactly one branch, the graph schema or
      // the flat one; a body matching both or neither fails the schema.
      return "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"SCADAOps pipeline (graph or Phase 3a)\",\"oneOf\":[" + GraphSchema.SCHEMA + "," + flatSchema + "]}";
    }

    @Override
    public Set<UUID> validate(String canonicalBodyJson) {
      GraphCompiler.Compiled compiled =
          PipelineBody.compile(canonicalBodyJson, zone, extensions);
      if (!compiled.readable() || (compiled.graph().enabled() && !compiled.valid())) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
            PipelineEngine.bounded(String.join("; ", compiled.errors())));
      }
      return compiled.secrets();
    }

    @Override
    public ResourceType.Activation activation() {
      // Pipeline resources are declared LIVE to the host.
      return ResourceType.Activation.LIVE;
    }

    @Override
    public String schemaJson() {
      return schema();
    }

    /** Full validation adds the link diagnostics; ERROR ones make the body invalid. */
    static PipelineService.Validation validation(GraphCompiler.Compiled compiled) {
      // Without a running engine no link diagnostics exist, so validity rests on the compiler
      // alone.
      return validation(compiled, List.of());
    }

    static PipelineService.Validation validation(GraphCompiler.Compiled compiled,
                                                 List<PipelineService.Diagnostic> links) {
      // The graph JSON is rendered only for a readable body; otherwise it is null.
      String graph = compiled.readable() ? Json.render(compiled.graph().toJson()) : null;
      List<PipelineService.Diagnostic> diagnostics = new ArrayList<>();
      diagnostics.addAll(compiled.diagnostics());
      diagnostics.addAll(links);
      // Only ERROR link diagnostics affect validity. Example: a compiled-valid body with one
      // WARNING link is valid; one ERROR link makes it invalid; both appear in the diagnostics
      // either way.
      boolean valid = compiled.valid()
          && links.stream().noneMatch(d -> d.severity() == PipelineService.Severity.ERROR);
      return new PipelineService.Validation(valid, graph, diagnostics);
    }
  }
}
