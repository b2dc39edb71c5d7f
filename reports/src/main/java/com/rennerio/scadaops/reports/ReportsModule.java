/*
 * Runs the reports feature inside the gateway: prepare registers the report resource type, the
 * status provider, the extension registry and its descriptor, and start must follow it or it
 * throws. Start resolves a data directory, opens the run store, builds the engine over host
 * services and deliveries, wires the three entitlement seams, feeds tag providers and report
 * revisions from resource watchers into a shared provider map and the engine, mounts routes and
 * schedules the engine tick. Engine, store, loop, function catalog and running flag are volatile
 * because host callbacks, the loop thread and route handlers read them. Readers copy engine into a
 * local once, so a concurrent stop cannot null it mid-call. Quiesce halts the loop; stop tears
 * down loop, engine and store.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.expressions.ExpressionFunctions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.reports.ReportExtensions;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reports: scheduled and on-demand documents built from the host's tags,
 * history, alarms, SQL queries, model calculations and scripts, rendered and
 * delivered by the report engine.
 *
 * <p>It owns the {@code report} resource type, publishes report status and the
 * report extension registry, mounts its routes, and runs the engine loop.
 * Manual runs are gated by the run capability, scheduled dispatch by the
 * runtime entitlement, and schedules by the {@code schedules} limit.</p>
 */
public final class ReportsModule implements GatewayModule {

  public static final String MODULE_ID = "com.rennerio.scadaops.reports";

  /**
   * Used as the resource type id, as the watched type in start, in the extension descriptor, and
   * in validate to check that a templateId names another report.
   */
  public static final NamespacedId REPORT_TYPE =
      new NamespacedId("com.rennerio.scadaops.reports/report");

  /* Resource types of other modules that reports reference or find services by. */
  static final NamespacedId SCRIPT_TYPE =
      new NamespacedId("com.rennerio.scadaops.scripts/script");

  /**
   * Validation with a lookup accepts a projectId only if it resolves to a resource of this type.
   */
  static final NamespacedId PROJECT_TYPE =
      new NamespacedId("com.rennerio.scadaops.views/project");

  /**
   * Watched to fill the provider map, and also passed as the type when finding the model catalog
   * service.
   */
  static final NamespacedId TAG_PROVIDER_TYPE =
      new NamespacedId("com.rennerio.scadaops.tags/provider");

  /**
   * Passed as the type when finding the SQL service, and the type a QUERY source's queryId is
   * expected to name.
   */
  static final NamespacedId QUERY_TYPE =
      new NamespacedId("com.rennerio.scadaops.sql/query");

  /**
   * Passed as the type when finding the alarm service.
   */
  static final NamespacedId ALARM_JOURNAL_TYPE =
      new NamespacedId("com.rennerio.scadaops.alarms/journal");

  /* Actor of the module's own invocations when the host provides none. */
  static final UUID MODULE_ACTOR =
      UUID.nameUUIDFromBytes("scadaops-module:com.rennerio.scadaops.reports"
          .getBytes(java.nio.charset.StandardCharsets.UTF_8));

  /** Entitlement capability of new report runs. */
  public static final String RUN_CAPABILITY =
      "com.rennerio.scadaops.reports/run";

  /** Entitlement limit on scheduled reports. */
  public static final String SCHEDULES_LIMIT = "schedules";

  /**
   * The Status provider is registered under this key with Routes.READ as its required permission.
   */
  static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
      new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.reports/status"),
          ResourceStatusProvider.class, Routes.READ);

  /**
   * Resolved through require on every history() call rather than cached, so a provider that
   * appears later is picked up.
   */
  static final ServiceKey<HistoryAnalysisProvider> HISTORY_QUERY_KEY =
      new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.history/query"),
          HistoryAnalysisProvider.class, HistoryAnalysisProvider.QUERY);

  static final ServiceKey<HistoryDirectory> HISTORY_DIRECTORY_KEY =
      new ServiceKey<>(HistoryDirectory.SERVICE, HistoryDirectory.class, HistoryProvider.READ);

  static final ServiceKey<ReportExtensions> EXTENSIONS_KEY =
      new ServiceKey<>(ReportExtensions.SERVICE, ReportExtensions.class, ReportExtensions.EXTEND);

  /** Engine loop period. */
  static final Duration TICK = Duration.ofSeconds(1);

  private static final System.Logger LOG = System.getLogger(ReportsModule.class.getName());

  /** Published at prepare, before the engine starts. */
  private final ReportRegistry registry = new ReportRegistry();
  /**
   * Null means the directory is resolved at start by dataDirectory().
   */
  private final java.nio.file.Path configuredData;
  /**
   * Drives now(), the deadlines of fallback invocations and the engine's own time.
   */
  private final Clock clock;
  /**
   * Shared with the engine as the same live map through HostServices.providers(); watcher
   * callbacks write it while engine passes read it, hence the concurrent map.
   */
  private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();
  /**
   * Set only in prepare and not volatile; start checks it to refuse an unprepared module.
   */
  private ModuleContext context;
  /**
   * Null before start and after stop; every reader treats null as stopped.
   */
  private volatile ReportEngine engine;
  private volatile RunStore store;
  private volatile ScheduledExecutorService loop;
  /**
   * Always replaced as a whole list, so a reader sees either the old or the new catalog, never a
   * mix.
   */
  private volatile List<FunctionType> functions = List.of();
  /**
   * Gates engine passes and is the cancellation test of fallback invocations, which read as
   * cancelled while it is false.
   */
  private volatile boolean running;

  /** Default: configured or fallback data directory, system clock. */
  public ReportsModule() {
    this(null, java.time.Clock.systemUTC());
  }

  /** Explicit data directory and clock. */
  ReportsModule(java.nio.file.Path dataDirectory, java.time.Clock clock) {
    // Either argument is kept as given; a null directory defers to dataDirectory().
    this.configuredData = dataDirectory;
    this.clock = clock;
  }

  /**
   * Registers the report resource type, the status provider, the report
   * extension registry and the extension descriptor.
   */
  @Override
  public void prepare(ModuleContext context) {
    // Kept for start and for every later host call; start fails if this never ran.
    this.context = context;
    context.register(new ReportType());
    context.register(STATUS_KEY, new Status());
    context.register(EXTENSIONS_KEY, registry);
    // The extension-family descriptor's schema digest is the report schema's.
    Digest schema = ReportDef.schemaDigest();
    // Uses the same digest as ReportType.schemaDigest(), so the descriptor and the registered type
    // always agree on the schema.
    context.register(new ExtensionDescriptor(REPORT_TYPE, ResourceStatusProvider.FAMILY,
        "0.1", schema, Set.of()));
  }

  /**
   * Binds expression functions, opens the run store, builds the engine,
   * watches provider and report resources, mounts routes and starts the
   * engine loop.
   */
  @Override
  public void start() {
    if (context == null) {
      throw new IllegalStateException("Module not prepared");
    }
    // Set before anything else because fallback invocations made while binding functions and
    // mounting routes cancel themselves while running is false.
    running = true;
    bindFunctions();
    // Opened before the engine is built, since the engine is constructed over this store.
    store = RunStore.open(dataDirectory());
    HostServices services = new HostServices();
    // The HTTP client given to deliveries gives up connecting after ten seconds.
    engine = new ReportEngine(store, services, clock,
        new Deliveries(services, java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build()));
    // The seams are method references, so entitlements are evaluated afresh on each engine check
    // rather than once at start.
    engine.admission(this::runRefusal);
    engine.runtimeRefusal(this::runtimeRefusal);
    engine.scheduleLimit(this::scheduleLimit);

    // Watching starts only after engine is assigned, because the report watcher drops revisions
    // while engine is null.
    watch(TAG_PROVIDER_TYPE, providerWatcher());
    watch(REPORT_TYPE, reportWatcher());
    registerRoutes();

    // One thread, so two passes never overlap; daemon, so the loop never keeps the JVM alive on
    // its own.
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "scadaops-reports-loop");
      t.setDaemon(true);
      return t;
    });
    loop = executor;
    // With a fixed delay the next pass starts one second after the previous one ends, so a slow
    // pass delays the next rather than stacking; the first pass runs one second after start.
    executor.scheduleWithFixedDelay(this::pass, TICK.toMillis(), TICK.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  /**
   * Resolves in order: constructor argument, the scadaops.reports.dataDir property, the
   * SCADAOPS_REPORTS_DATA_DIR variable, then a reports folder under scadaops.home, and last a
   * scadaops-reports folder in the temp directory with a warning. Example: with no property or
   * variable but scadaops.home set to /opt/g, the result is /opt/g/reports.
   */
  private java.nio.file.Path dataDirectory() {
    if (configuredData != null) {
      return configuredData;
    }
    String dir = System.getProperty("scadaops.reports.dataDir");
    // A blank property counts as unset and falls through to the environment variable.
    if (dir == null || dir.isBlank()) {
      dir = System.getenv("SCADAOPS_REPORTS_DATA_DIR");
    }
    if (dir != null && !dir.isBlank()) {
      return java.nio.file.Path.of(dir);
    }
    // Otherwise the deployment home, and failing that the temporary directory.
    if (System.getProperty("scadaops.home") != null) {
      return java.nio.file.Path.of(System.getProperty("scadaops.home"), "reports");
    }
    java.nio.file.Path temp = java.nio.file.Path.of(System.getProperty("java.io.tmpdir"),
        "scadaops-reports");
    LOG.log(System.Logger.Level.WARNING, "No report data directory configured; using " + temp);
    return temp;
  }

  /**
   * Reads engine once so a concurrent stop cannot null it between the check and the tick.
   */
  private void pass() {
    ReportEngine current = engine;
    if (current == null || !running) {
      return;
    }
    try {
      current.tick();
    } catch (RuntimeException failure) {
      /* A failing pass never stops the loop. */
      LOG.log(System.Logger.Level.ERROR, "Report loop pass failed", failure);
    }
  }

  /**
   * A missing expression service leaves functions as the empty list; a Failure is logged at INFO
   * and start carries on without functions.
   */
  private void bindFunctions() {
    try {
      var found = context.find(ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE,
          ExpressionFunctions.class);
      if (found.isEmpty()) {
        return;
      }
      ServiceHandle<ExpressionFunctions> handle = found.get();
      Invocation invocation = invocation(Duration.ofSeconds(10));
      functions = handle.call(invocation, x -> x.functions(invocation));
      // Subscribes refreshFunctions to catalog changes and hands the subscription to the context.
      context.own(handle.call(invocation, x -> x.watch(invocation, this::refreshFunctions)));
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.INFO, "Expression functions not bound: " + failure.getMessage());
    }
  }

  /**
   * Finds the service again on every change; if it is gone now, or the call fails, the previous
   * catalog stays in place.
   */
  private void refreshFunctions() {
    try {
      context.find(ExpressionFunctions.FAMILY, ExpressionFunctions.SERVICE, ExpressionFunctions.class)
          .ifPresent(h -> {
            Invocation invocation = invocation(Duration.ofSeconds(10));
            functions = h.call(invocation, x -> x.functions(invocation));
          });
    } catch (Failure ignored) {
      // keep the last catalog
    }
  }

  private void registerRoutes() {
    try {
      // One invocation, and so one deadline, covers all route registrations.
      Invocation invocation = invocation(Duration.ofSeconds(10));
      context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
          .ifPresent(h -> {
            // Each registration handle is given to the context; a Failure thrown mid-loop ends the
            // loop, leaving routes registered before it in place.
            for (RouteContribution route : new Routes(this).all()) {
              context.own(h.call(invocation, x -> x.register(invocation, route)));
            }
          });
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.INFO, "Report routes not mounted: " + failure.code()
          + " " + failure.getMessage());
    }
  }

  /**
   * A failed watch is logged and start continues; without the report watch the engine receives no
   * reports.
   */
  private void watch(NamespacedId type, ResourceWatcher watcher) {
    try {
      context.watch(type, watcher);
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.WARNING, "Reports cannot watch " + type + ": "
          + failure.code() + " " + failure.getMessage());
    }
  }

  private ResourceWatcher reportWatcher() {
    return new ResourceWatcher() {
      @Override public void snapshot(List<ResourceRevision> heads) {
        // A snapshot replays each head through applied, so the snapshot and single updates take
        // one path.
        heads.forEach(this::applied);
      }

      @Override public void applied(ResourceRevision revision) {
        ReportEngine current = engine;
        // Revisions arriving while the module is stopped are dropped.
        if (current == null) {
          return;
        }
        UUID id = revision.content().resourceId();
        // A retired revision removes the report from the engine rather than updating it.
        if (revision.retired()) {
          current.retired(id);
          return;
        }
        try {
          // A body the engine rejects is logged and skipped, so one bad report never blocks the
          // others.
          current.report(id, revision.revision().hex(), revision.content().bodyJson());
        } catch (Failure failure) {
          LOG.log(System.Logger.Level.WARNING,
              "Report " + id + " body rejected: " + failure.getMessage());
        }
      }

      @Override public void retired(UUID resourceId) {
        ReportEngine current = engine;
        if (current != null) {
          current.retired(resourceId);
        }
      }
    };
  }

  private ResourceWatcher providerWatcher() {
    return new ResourceWatcher() {
      @Override public void snapshot(List<ResourceRevision> heads) {
        // Cleared first so providers retired while no watch was active do not survive a fresh
        // snapshot.
        providers.clear();
        heads.forEach(this::applied);
      }

      @Override public void applied(ResourceRevision revision) {
        UUID id = revision.content().resourceId();
        if (revision.retired()) {
          providers.remove(id);
        } else {
          // Keeps id, revision and raw body; the map holds one entry per provider id, a later
          // revision overwriting the earlier one.
          providers.put(id, new SignalProvider.Provider(id, revision.revision(),
              revision.content().bodyJson()));
        }
      }

      @Override public void retired(UUID resourceId) {
        providers.remove(resourceId);
      }
    };
  }

  /** Stops the engine loop, waiting up to ten seconds for a pass in progress. */
  @Override
  public void quiesce() {
    // Cleared first so a pass that starts during shutdown returns without ticking.
    running = false;
    ScheduledExecutorService executor = loop;
    if (executor != null) {
      // Shutdown lets a pass in progress finish; awaitTermination then bounds the wait at ten
      // seconds.
      executor.shutdown();
      try {
        executor.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException interrupted) {
        // Restores the interrupt flag so the caller still sees the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void stop() {
    // Teardown runs loop, then engine, then store, so no pass ticks a closed engine and the engine
    // is closed before the store it writes. Each field is nulled before closing, so concurrent
    // readers see a stopped module rather than a closed object.
    running = false;
    ScheduledExecutorService executor = loop;
    loop = null;
    if (executor != null) {
      executor.shutdownNow();
    }
    ReportEngine current = engine;
    engine = null;
    if (current != null) {
      current.close();
    }
    RunStore openStore = store;
    store = null;
    if (openStore != null) {
      openStore.close();
    }
  }

  /* --------------------------- protection seams --------------------------- */

  /** Reason while the runtime entitlement is not effective; null otherwise. */
  private String runtimeRefusal() {
    // UNSUPPORTED means a host without entitlements and allows runs; any other Failure propagates
    // to the engine.
    try {
      var status = context.entitlements().evaluate("scadaops:runtime");
      return status.effective() ? null : status.reason();
    } catch (Failure failure) {
      if (failure.code() == Failure.Code.UNSUPPORTED) {
        return null;
      }
      throw failure;
    }
  }

  /** Refuses new runs while the run capability is restricted without CONTINUE. */
  String runRefusal() {
    // Same UNSUPPORTED rule as the runtime seam.
    com.rennerio.scadaops.sdk.entitlements.EvaluationStatus status;
    try {
      status = context.entitlements().evaluate(RUN_CAPABILITY);
    } catch (Failure failure) {
      if (failure.code() == Failure.Code.UNSUPPORTED) {
        return null;
      }
      throw failure;
    }
    // A run is allowed when the capability is effective, or when it is restricted but its behavior
    // is CONTINUE.
    if (status.effective() || status.behavior()
        == com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior.CONTINUE) {
      return null;
    }
    // Any other state yields a refusal such as "Entitlement restricted: <capability> is <state>;
    // new report runs are refused (<reason>)".
    return "Entitlement restricted: " + status.capability() + " is " + status.state()
        + "; new report runs are refused (" + status.reason() + ")";
  }

  /** Current schedules limit; empty where the host has no entitlements. */
  java.util.OptionalLong scheduleLimit() {
    // An empty result means no limit; other failures reach the engine's caller.
    try {
      return context.entitlements().limit(SCHEDULES_LIMIT);
    } catch (Failure failure) {
      if (failure.code() == Failure.Code.UNSUPPORTED) {
        return java.util.OptionalLong.empty();
      }
      throw failure;
    }
  }

  /* ------------------------------ internals ------------------------------- */

  ReportEngine engine() {
    // Route handlers get UNAVAILABLE after stop instead of a null engine.
    ReportEngine current = engine;
    if (current == null) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Reports module is stopped");
    }
    return current;
  }

  Instant now() {
    return clock.instant();
  }

  ReportRegistry registry() {
    return registry;
  }

  /**
   * Prefers a host invocation; when the context refuses, builds one as MODULE_ACTOR with a fresh
   * id. Example: a ten-second timeout at instant t gives a deadline of t plus ten seconds, and the
   * invocation also reads as cancelled once running turns false.
   */
  Invocation invocation(Duration timeout) {
    try {
      return context.invocation(timeout);
    } catch (Failure unsupported) {
      // Without a host invocation, act as the module actor until the
      // deadline or until the module stops.
      return new Invocation(MODULE_ACTOR, UUID.randomUUID(),
          clock.instant().plus(timeout), () -> !running);
    }
  }

  /** Overview rows of all reports; the last run is hidden from a viewer
   *  who may not see it. */
  List<Object> statuses(UUID viewer) {
    // Throws UNAVAILABLE when stopped; the access view is computed once for the viewer and reused
    // for every report.
    ReportEngine current = engine();
    TagAccess access = current.access(viewer);
    List<Object> out = new java.util.ArrayList<>();
    for (ReportEngine.Report r : current.reports().values()) {
      ResourceStatus status = current.status(r);
      RunStore.Run last = current.store().lastRun(r.id());
      // A report that has never run has no run to hide, so its details are shown.
      boolean shown = last == null
          || access.mayView(last, Duration.ofSeconds(10));
      java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
      m.put("reportId", r.id().toString());
      m.put("name", r.def().name());
      m.put("enabled", r.def().enabled());
      m.put("draft", r.def().draft());
      m.put("template", r.def().template());
      // A report with no template gives null rather than the string "null".
      m.put("templateId", r.def().templateId() == null ? null : r.def().templateId().toString());
      m.put("formats", r.def().formats());
      m.put("scheduled", r.def().schedule() != null);
      m.put("deliveries", java.math.BigDecimal.valueOf((long) r.def().deliveries().size()));
      m.put("revision", r.revision());
      // When the viewer may not see the last run and the status message is exactly the
      // last-run-failure text, state reads RUNNING and message reads null, so the hidden run's
      // failure does not show.
      boolean hiddenFailure = !shown
          && "The last run failed; its run says why".equals(status.message());
      m.put("state", hiddenFailure
          ? ResourceStatus.State.RUNNING.name() : status.state().name());
      m.put("message", !shown && "The last run failed; its run says why"
          .equals(status.message()) ? null : status.message());
      // Last-run time and outcome are withheld from a viewer who may not see that run, while the
      // next run time is always shown.
      Object lastAt = shown ? status.metrics().get("lastRunAt") : null;
      m.put("lastRunAt", lastAt == null ? null : lastAt.toString());
      Object next = status.metrics().get("nextRunAt");
      m.put("nextRunAt", next == null ? null : next.toString());
      m.put("lastRunOk", shown ? status.metrics().get("lastRunOk") : null);
      /* Tells the viewer that the last run read a tag hidden from them. */
      m.put("readsHiddenTag", !shown);
      // True only for a Boolean TRUE metric; a missing or non-Boolean value reads false.
      m.put("overLimit", Boolean.TRUE.equals(status.metrics().get("overLimit")));
      out.add(m);
    }
    return out;
  }

  /* ------------------------------ resource type --------------------------- */

  final class ReportType implements ResourceType {

    @Override public NamespacedId typeId() {
      return REPORT_TYPE;
    }

    /**
     * Schema version 1, matching the V1 body returned by schemaJson.
     */
    @Override public int schemaVersion() {
      return 1;
    }

    @Override public Digest schemaDigest() {
      return ReportDef.schemaDigest();
    }

    /** Validates without a lookup; returns the referenced project, template
     *  and queries. */
    @Override public Set<UUID> validate(String canonicalBodyJson) {
      // Without an id or lookup, references are taken as written; engine checks still run for a
      // non-draft when the engine is up, but the schedules limit is skipped.
      return validate(null, canonicalBodyJson, null);
    }

    @Override public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
        ResourceLookup lookup) {
      // Parsing fails on a malformed body before any reference is examined.
      ReportDef def = ReportDef.parse(canonicalBodyJson);
      Set<UUID> references = new java.util.HashSet<>();
      if (def.projectId() != null) {
        if (lookup != null) {
          // A found resource of the wrong type counts as missing.
          var project = lookup.find(def.projectId());
          if (project.isEmpty() || !project.get().typeId().equals(PROJECT_TYPE)) {
            /* A draft naming a missing project is accepted and references
               nothing; otherwise it is refused. */
            if (def.draft()) {
              return Set.of();
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "report.projectId: no such project");
          }
        }
        references.add(def.projectId());
      }
      if (def.templateId() != null) {
        if (lookup != null) {
          var template = lookup.find(def.templateId());
          if (template.isEmpty() || !template.get().typeId().equals(REPORT_TYPE)) {
            /* Likewise for a missing template report. */
            if (def.draft()) {
              return Set.of();
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "report.templateId: no such report");
          }
        }
        references.add(def.templateId());
      }
      /* Engine checks and the schedules limit apply to non-draft reports
         only, so an incomplete draft is never refused. */
      ReportEngine current = engine;
      // With no engine, before start or after stop, only the reference checks apply.
      if (current != null && !def.draft()) {
        List<String> problems = current.validate(resourceId, def);
        // With a lookup the template reference was already checked above.
        problems.removeIf(p -> p.startsWith("templateId:") && lookup != null);
        if (!problems.isEmpty()) {
          // Only the first remaining problem is reported.
          throw new Failure(Failure.Code.INVALID_CONFIGURATION, problems.getFirst());
        }
        refuseBeyondLimit(current, resourceId, def, lookup);
      }
      /* QUERY sources reference their query resource. */
      for (ReportDef.Source source : def.sources()) {
        if (source.kind().equals("QUERY")) {
          // A QUERY source without a queryId adds no reference.
          UUID query = Json.Obj.parse("settings", source.settingsJson()).uuid("queryId");
          /* A draft may name a query that does not exist yet; it is then
             not referenced. */
          if (query != null && (!def.draft() || lookup == null || lookup.find(query).isPresent())) {
            references.add(query);
          }
        }
      }
      return references;
    }

    /**
     * Refuses a report whose schedule the engine finds beyond the schedules
     * limit.
     */
    private void refuseBeyondLimit(ReportEngine current, UUID resourceId, ReportDef def,
                                         ResourceLookup lookup) {
      /* Only checked with a resource id and a lookup. */
      if (resourceId == null || lookup == null) {
        // Both are needed so the engine can compare this report's schedule against the others.
        return;
      }
      String refused = current.scheduleRefusal(resourceId, def);
      if (refused != null) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, refused);
      }
    }

    /**
     * LIVE activation.
     */
    @Override public ResourceType.Activation activation() {
      return ResourceType.Activation.LIVE;
    }

    /** Persisted V1 body schema. */
    @Override public String schemaJson() {
      // Limits the body: at most 32 sources, 8 deliveries, maxRows 1 to 100000 (default 10000),
      // timeoutMs 1000 to 600000 (default 60000), keepRuns 1 to 1000 (default 100) and page margin
      // 12 to 144; a source name starts with a letter or underscore and is at most 64 characters.
      return "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"Report\",\"type\":\"object\",\n"
        + " \"required\":[\"name\"],\"additionalProperties\":false,\"properties\":{\n"
        + "  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\n"
        + "  \"description\":{\"type\":\"string\",\"maxLength\":4096},\n"
        + "  \"enabled\":{\"type\":\"boolean\",\"default\":true},\n"
        + "  \"projectId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\"},\n"
        + "  \"template\":{\"type\":\"boolean\",\"default\":false,\"description\":\"This report lends its layout to others\"},\n"
        + "  \"templateId\":{\"type\":[\"string\",\"null\"],\"format\":\"uuid\",\"description\":\"Use the layout of that template report\"},\n"
        + "  \"parameters\":{\"type\":\"object\",\"additionalProperties\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
        + "    \"type\":{\"enum\":[\"STRING\",\"INT64\",\"FLOAT64\",\"BOOLEAN\",\"TIMESTAMP\",\"DURATION\"]},\"default\":{},\"required\":{\"type\":\"boolean\"},\"label\":{\"type\":\"string\"}}}},\n"
        + "  \"sources\":{\"type\":\"array\",\"maxItems\":32,\"items\":{\"type\":\"object\",\"required\":[\"name\",\"kind\"],\"additionalProperties\":false,\"properties\":{\n"
        + "    \"name\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z_][A-Za-z0-9_]{0,63}$\"},\n"
        + "    \"kind\":{\"type\":\"string\",\"description\":\"STATIC, QUERY, HISTORY, ALARMS, CALCULATION, SCRIPT or a module's <publisher>/<name>\"},\n"
        + "    \"settings\":{\"type\":\"object\"}}}},\n"
        + "  \"layout\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\n"
        + "    \"page\":{\"type\":\"object\",\"additionalProperties\":false,\"properties\":{\"size\":{\"enum\":[\"A4\",\"LETTER\"]},\"landscape\":{\"type\":\"boolean\"},\"margin\":{\"type\":\"integer\",\"minimum\":12,\"maximum\":144}}},\n"
        + "    \"header\":{\"$ref\":\"#/$defs/elements\"},\"body\":{\"$ref\":\"#/$defs/elements\"},\"footer\":{\"$ref\":\"#/$defs/elements\"}}},\n"
        + "  \"formats\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"description\":\"PDF, HTML, CSV, PNG or a module's <publisher>/<name>\"}},\n"
        + "  \"schedule\":{\"type\":[\"object\",\"null\"]},\n"
        + "  \"deliveries\":{\"type\":\"array\",\"maxItems\":8,\"items\":{\"type\":\"object\",\"required\":[\"kind\"],\"properties\":{\n"
        + "    \"kind\":{\"enum\":[\"FILE\",\"HTTP\",\"EMAIL\"]},\"format\":{\"type\":\"string\"},\"fileName\":{\"type\":\"string\"},\n"
        + "    \"directory\":{\"type\":\"string\"},\"url\":{\"type\":\"string\"},\"method\":{\"enum\":[\"POST\",\"PUT\"]},\"bearerSecretId\":{\"type\":\"string\"},\"timeoutMs\":{\"type\":\"integer\"},\n"
        + "    \"email\":{\"type\":\"object\"}}}},\n"
        + "  \"maxRows\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100000,\"default\":10000},\n"
        + "  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":600000,\"default\":60000},\n"
        + "  \"draft\":{\"type\":\"boolean\"},\n"
        + "  \"keepRuns\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,\"default\":100},\n"
        + "  \"timeZone\":{\"type\":\"string\",\"maxLength\":64,\"description\":\"IANA time zone of the report's times and schedule; absent: the gateway's\"}},\n"
        + " \"$defs\":{\"elements\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"required\":[\"kind\"],\"properties\":{\n"
        + "    \"kind\":{\"enum\":[\"TEXT\",\"TABLE\",\"CHART\",\"IMAGE\",\"SPACER\",\"PAGE_BREAK\"]},\"text\":{\"type\":\"string\"},\"style\":{\"type\":\"object\"},\n"
        + "    \"source\":{\"type\":\"string\"},\"columns\":{\"type\":\"array\"},\"groupBy\":{\"type\":\"string\"},\"totals\":{\"type\":\"object\"},\"rules\":{\"type\":\"array\"},\n"
        + "    \"repeatHeader\":{\"type\":\"boolean\"},\"chart\":{\"enum\":[\"LINE\",\"BAR\"]},\"x\":{\"type\":\"string\"},\"series\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\n"
        + "    \"height\":{\"type\":\"integer\"},\"width\":{\"type\":\"integer\"},\"data\":{\"type\":\"string\"},\"when\":{\"type\":\"string\"}}}}}}";
    }
  }

  /** Report status provider, filtered by what the caller may see. */
  final class Status implements ResourceStatusProvider {
    /**
     * Ids the engine does not hold are skipped, so the result can be shorter than the request; a
     * stopped module returns an empty list.
     */
    @Override public List<ResourceStatus> status(Invocation invocation, List<UUID> resourceIds) {
      ReportEngine current = engine;
      List<ResourceStatus> out = new java.util.ArrayList<>();
      if (current == null) {
        return out;
      }
      for (UUID id : resourceIds) {
        ReportEngine.Report r = current.reports().get(id);
        if (r == null) {
          continue;
        }
        ResourceStatus status = current.status(r);
        /* A caller who may not see the last run gets no metrics of it, and
           a failure of only that run is not shown. */
        RunStore.Run last = current.store().lastRun(id);
        // Access is checked per report against the caller's actor.
        if (last != null && !current.access(invocation.actorId()).mayView(last,
            Duration.ofSeconds(10))) {
          // Copied into a fresh map, so the engine's own status metrics stay untouched.
          java.util.Map<String, Object> metrics =
              new java.util.TreeMap<>(status.metrics());
          // The four last-run metrics are removed; other metrics such as nextRunAt remain.
          metrics.keySet().removeAll(Set.of("lastRunAt", "lastRunOk", "lastError", "failures"));
          boolean onlyThat = "The last run failed; its run says why".equals(status.message());
          // The resource id and since time stay as the engine gave them.
          status = new ResourceStatus(status.resourceId(),
              onlyThat
                  ? ResourceStatus.State.RUNNING : status.state(),
              onlyThat ? null : status.message(), status.since(), metrics);
        }
        out.add(status);
      }
      return out;
    }
  }

  /* ---------------------------- host services ----------------------------- */

  /**
   * Host services the engine uses: the extension registry, consumed
   * services, tag providers, expression functions, secrets, invocations and
   * identity checks.
   */
  private final class HostServices implements Services {

    /* Consumed services, found on first use and kept once found. */
    private volatile com.rennerio.scadaops.sdk.sql.SqlService sql;
    /**
     * Stays null while the service is not found, so each call retries the lookup until it
     * succeeds, after which it is kept.
     */
    private volatile com.rennerio.scadaops.sdk.alarms.AlarmService alarms;
    private volatile com.rennerio.scadaops.sdk.models.ModelCatalog catalog;
    private volatile com.rennerio.scadaops.sdk.scripts.ScriptService scripts;

    @Override public ReportRegistry registry() {
      return ReportsModule.this.registry;
    }

    @Override public boolean development() {
      // Only the exact value "1" turns development mode on.
      return "1".equals(System.getenv("SCADAOPS_DEV"));
    }

    @Override public java.util.Optional<com.rennerio.scadaops.sdk.scripts.ScriptService> scripts() {
      // Lazily found on first use and kept once found; a failed lookup leaves null to retry next
      // time.
      if (scripts == null) {
        scripts = find(com.rennerio.scadaops.sdk.scripts.ScriptService.FAMILY,
            SCRIPT_TYPE, com.rennerio.scadaops.sdk.scripts.ScriptService.class);
      }
      return java.util.Optional.ofNullable(scripts);
    }

    @Override public java.util.Optional<com.rennerio.scadaops.sdk.sql.SqlService> sql() {
      if (sql == null) {
        sql = find(com.rennerio.scadaops.sdk.sql.SqlService.FAMILY, QUERY_TYPE,
            com.rennerio.scadaops.sdk.sql.SqlService.class);
      }
      return java.util.Optional.ofNullable(sql);
    }

    @Override public java.util.Optional<com.rennerio.scadaops.sdk.alarms.AlarmService> alarms() {
      if (alarms == null) {
        alarms = find(com.rennerio.scadaops.sdk.alarms.AlarmService.FAMILY, ALARM_JOURNAL_TYPE,
            com.rennerio.scadaops.sdk.alarms.AlarmService.class);
      }
      return java.util.Optional.ofNullable(alarms);
    }

    @Override public java.util.Optional<com.rennerio.scadaops.sdk.models.ModelCatalog> catalog() {
      if (catalog == null) {
        catalog = find(com.rennerio.scadaops.sdk.models.ModelCatalog.FAMILY, TAG_PROVIDER_TYPE,
            com.rennerio.scadaops.sdk.models.ModelCatalog.class);
      }
      return java.util.Optional.ofNullable(catalog);
    }

    /**
     * Not cached; a require failure yields empty.
     */
    @Override public java.util.Optional<HistoryAnalysisProvider> history() {
      return java.util.Optional.ofNullable(require(HISTORY_QUERY_KEY,
          HistoryAnalysisProvider.class));
    }

    @Override public java.util.Optional<HistoryDirectory> historyDirectory() {
      return java.util.Optional.ofNullable(require(HISTORY_DIRECTORY_KEY,
          HistoryDirectory.class));
    }

    /** Empty when the host publishes no linked history service. */
    @Override public java.util.Optional<com.rennerio.scadaops.sdk.history.LinkedHistory> linkedHistory() {
      // Looked up on every call, not cached.
      return java.util.Optional.ofNullable(find(
          com.rennerio.scadaops.sdk.history.LinkedHistory.FAMILY,
          com.rennerio.scadaops.sdk.history.LinkedHistory.SERVICE,
          com.rennerio.scadaops.sdk.history.LinkedHistory.class));
    }

    /**
     * Wraps the found handle so calls through the contract run under invocations made by a
     * supplier with a thirty-second timeout; any Failure finding it is logged at DEBUG and reads
     * as absent.
     */
    private <T> T find(NamespacedId family, NamespacedId type, Class<T> contract) {
      try {
        return context.find(family, type, contract)
            .map(h -> ServiceCalls.through(h, contract,
                () -> invocation(Duration.ofSeconds(30))))
            .orElse(null);
      } catch (Failure failure) {
        LOG.log(System.Logger.Level.DEBUG, contract.getSimpleName()
            + " unavailable to reports: " + failure.getMessage());
        return null;
      }
    }

    private <T> T require(ServiceKey<T> key, Class<T> contract) {
      try {
        return ServiceCalls.through(context.require(key), contract,
            () -> invocation(Duration.ofSeconds(30)));
      } catch (Failure failure) {
        // A missing required service reads as absent without logging.
        return null;
      }
    }

    @Override public Map<UUID, SignalProvider.Provider> providers() {
      // Returns the live shared map, not a copy, so the engine sees watcher updates.
      return providers;
    }

    @Override public List<FunctionType> functions() {
      return functions;
    }

    /**
     * Secret bytes are decoded as UTF-8; any runtime failure reads as empty, the same as a missing
     * secret.
     */
    @Override public java.util.Optional<String> secret(UUID secretId) {
      try {
        return context.secrets().read(invocation(Duration.ofSeconds(10)), secretId)
            .map(b -> new String(b, java.nio.charset.StandardCharsets.UTF_8));
      } catch (RuntimeException failure) {
        return java.util.Optional.empty();
      }
    }

    @Override public Invocation invocation(Duration timeout) {
      return ReportsModule.this.invocation(timeout);
    }

    /* Roles that cannot be read fail the call rather than reading as no
       roles, so the tags a viewer may read are never guessed. */
    @Override public java.util.Set<String> roles(UUID actorId) {
      // A user the identity service does not know gets no roles, while any Failure, including a
      // missing identity service, becomes UNAVAILABLE.
      try {
        return identities()
            .flatMap(i -> i.user(invocation(Duration.ofSeconds(10)), actorId))
            .map(Identities.User::roles).orElse(java.util.Set.of());
      } catch (Failure failure) {
        LOG.log(System.Logger.Level.WARNING, "Identity service unavailable to reports",
            failure);
        throw new Failure(Failure.Code.UNAVAILABLE,
            "Your roles could not be read just now, so the tags you may read are not known; try again");
      }
    }

    /* Whether the actor may edit resources; unknown reads as not. */
    @Override public boolean editsResources(UUID actorId) {
      // Any Failure, including a missing identity service, reads as not editing.
      try {
        return identities()
            .flatMap(i -> i.actions(invocation(Duration.ofSeconds(10)), actorId))
            .map(actions -> actions.contains("resources.edit"))
            .orElse(false);
      } catch (Failure failure) {
        LOG.log(System.Logger.Level.DEBUG,
            "Resource editing of " + actorId + " not known: " + failure.getMessage());
        return false;
      }
    }

    private java.util.Optional<Identities> identities() {
      // Thrown rather than returned empty, so roles fails and editsResources reads false instead
      // of both treating the user as unknown.
      var found = context.find(Identities.FAMILY, Identities.SERVICE, Identities.class)
          .map(h -> ServiceCalls.through(h, Identities.class,
              () -> invocation(Duration.ofSeconds(10))));
      if (found.isEmpty()) {
        /* A missing identity service is a failure, not an empty identity. */
        throw new Failure(Failure.Code.UNAVAILABLE, "The host publishes no identity service");
      }
      return found;
    }
  }
}
