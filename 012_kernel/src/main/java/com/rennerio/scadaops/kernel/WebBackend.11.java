/*
 * Serves the gateway's web operations for licensing, trust, migration and installation settings,
 * and builds each backing service on first use. Each lazy getter uses double-checked locking on a
 * volatile field under this object's monitor. Each one picks a Postgres-backed store when
 * service.database() is non-null and an in-memory store otherwise. The public operations call
 * authorize or authorizeHost first and only then touch a service, and audits go through
 * service.record. Services refer to each other through lambdas and method references, for example
 * trust keys read issuers from entitlements(), so the cycle between them resolves only when a call
 * is made.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.entitlements.CatalogSource;
import com.rennerio.scadaops.kernel.entitlements.CatalogSources;
import com.rennerio.scadaops.kernel.entitlements.EntitlementEvaluator;
import com.rennerio.scadaops.kernel.entitlements.EntitlementService;
import com.rennerio.scadaops.kernel.entitlements.EntitlementStore;
import com.rennerio.scadaops.kernel.entitlements.Evaluations;
import com.rennerio.scadaops.kernel.entitlements.IssuerKeys;
import com.rennerio.scadaops.kernel.entitlements.ModuleLicense;
import com.rennerio.scadaops.kernel.entitlements.ModuleLicenses;
import com.rennerio.scadaops.kernel.entitlements.ProductCatalog;
import com.rennerio.scadaops.kernel.entitlements.TrustState;
import com.rennerio.scadaops.kernel.entitlements.TrustStore;
import com.rennerio.scadaops.kernel.entitlements.TrustView;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lazy fields below and the two session fields share one lock, this object's monitor. Because
 * that monitor is reentrant, a getter may call another getter while building.
 */
public final class WebBackend {

  /** Who may read the installation health view. */
  public static final NamespacedId DIAGNOSTICS_READ =
      new NamespacedId("com.rennerio.scadaops/diagnostics.read");

  /** Who may edit installation settings. */
  public static final NamespacedId SETTINGS_EDIT =
      new NamespacedId("com.rennerio.scadaops/settings.edit");

  /**
   * Gives the database handle (null means in-memory stores), audit recording, the website license
   * and the home directory.
   */
  private final GatewayService service;
  /**
   * Read for resource heads: signal heads for tag bindings and connection heads for their type id.
   */
  private final ResourceStore store;
  /**
   * Sets session expiries and is passed to the services built here.
   */
  private final Clock clock;
  /**
   * Volatile so a thread on the unlocked fast path sees a fully built instance once one is
   * published.
   */
  private volatile HealthMonitor healthMonitor;
  private volatile Commands commands;
  private volatile ModuleConsole moduleConsole;
  private volatile ServiceRestart serviceRestart = ServiceRestart.UNSUPERVISED;
  private volatile com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities
      migrationIdentities;
  private volatile com.rennerio.scadaops.kernel.migration.history.HistoryTransfers
      historyTransfers;
  private volatile com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover
      migrationCutover;

  private volatile com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers alarmTransfers;

  /**
   * Read and replaced only inside synchronized (this), so concurrent callers share one open
   * session.
   */
  private volatile SessionAuthority.Session migrationAlarmsSession;

  private volatile com.rennerio.scadaops.kernel.migration.operations.MigrationPlans
      migrationPlans;

  /**
   * The in-flight commands on the signals a cutover touches: a command pending
   * approval is withdrawn, an indeterminate one is failed or replayed.
   */
  private final class CutoverInFlight
      implements com.rennerio.scadaops.kernel.migration.cutover.InFlight {

    /**
     * An empty signal set returns at once without paging through any commands. Otherwise
     * pending-approval items come first, followed by indeterminate ones.
     */
    @Override
    public java.util.List<Item> list(
        Invocation invocation, java.util.Set<UUID> liveSignals) {
      var items = new java.util.ArrayList<Item>();
      if (liveSignals.isEmpty()) {
        return items;
      }
      collect(invocation, CommandStore.State.PENDING_APPROVAL, Kind.PENDING_APPROVAL,
          liveSignals, items);
      collect(invocation, CommandStore.State.INDETERMINATE, Kind.UNRECONCILED, liveSignals,
          items);
      return items;
    }

    /**
     * Scans one command state page by page and keeps only the commands whose signal is in
     * liveSignals; the filtering happens here, not in the query. The query sets only the state, a
     * page size of 500 and the cursor. With 20 pages this examines at most 20 × 500 = 10,000 rows
     * per state, and rows past that are never looked at.
     */
    private void collect(
        Invocation invocation,
        CommandStore.State state,
        Kind kind,
        java.util.Set<UUID> liveSignals,
        java.util.List<Item> items) {
      // Pages of 500 rows, at most 20 of them, so a large backlog stays bounded.
      String cursor = null;
      for (int pages = 0; pages < 20; pages++) {
        var page =
            commands()
                .list(
                    invocation,
                    new CommandStore.Query(state, null, null, null, null, 500, cursor));
        for (var command : page.commands()) {
          if (liveSignals.contains(command.signal())) {
            items.add(item(kind, command));
          }
        }
        // A null next cursor means the last page has been read.
        cursor = page.nextCursor();
        if (cursor == null) {
          return;
        }
      }
    }

    /**
     * Keeps the command state as its enum name, so an item carries text rather than the
     * CommandStore type.
     */
    private Item item(Kind kind, CommandStore.Command command) {
      return new Item(kind, command.id(), command.signal(), command.path(),
          command.state().name(), command.createdAt());
    }

    /**
     * A pending-approval item is withdrawn. Every other item, the unreconciled kind from the
     * indeterminate state, is reconciled to FAILED with the caller's reason.
     */
    @Override
    public void discard(Invocation invocation, Item item, String reason) {
      if (item.kind() == Kind.PENDING_APPROVAL) {
        commands().withdraw(invocation, item.commandId(), reason);
      } else {
        commands()
            .reconcile(invocation, item.commandId(), CommandStore.State.FAILED, reason);
      }
    }

    @Override
    public java.util.UUID replay(Invocation invocation, Item item, String reason) {
      if (item.kind() == Kind.PENDING_APPROVAL) {
        // A command still pending approval has nothing to replay.
        return null;
      }
      // The original is read through cutoverInvocation(), while the replay below is submitted
      // under the caller's invocation.
      var original = commands().get(cutoverInvocation(), item.commandId());
      var request =
          Commands.Request.value(original.signal(), Commands.value(original));
      // A single request is submitted from the CONSOLE source, and its first result is cast to
      // Submitted.
      var submitted =
          (Commands.Submitted) commands()
              .submit(
                  invocation,
                  CommandStore.Source.CONSOLE,
                  java.util.List.of(request),
                  reason,
                  null)
              .getFirst();
      // When the submission was not stored, replayId is null and null is returned. The original is
      // still reconciled to FAILED either way.
      var replayId = submitted.stored() ? submitted.command().id() : null;
      // The original is marked failed, naming the replay that supersedes it.
      commands()
          .reconcile(
              cutoverInvocation(),
              item.commandId(),
              CommandStore.State.FAILED,
              "Superseded by the replay " + replayId);
      return replayId;
    }
  }

  /**
   * The alarm transfers, wired on first use; jobs are kept in memory when
   * there is no database.
   */
  public com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers alarmTransfers() {
    // Fast path with no lock once the transfers exist.
    var current = alarmTransfers;
    if (current != null) {
      return current;
    }
    // The second null check inside the lock stops two racing first callers from building two
    // instances.
    synchronized (this) {
      if (alarmTransfers == null) {
        var store =
            service.database() == null
                ? com.rennerio.scadaops.kernel.migration.alarms.AlarmJobStore.memory()
                : new com.rennerio.scadaops.kernel.migration.alarms.AlarmJobStore.Postgres(
                    service.database());
        // The gateway receives this backend, so alarm jobs reach the backend's operations through
        // it.
        alarmTransfers =
            new com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers(
                new com.rennerio.scadaops.kernel.migration.alarms.AlarmBackendGateway(this),
                store,
                clock);
      }
      return alarmTransfers;
    }
  }

  /**
   * The alarm transfers' service session — the alarm actions plus the model,
   * signal and resource reads and sql.query. Minted through {@link
   * #hostServiceSession}.
   */
  public Invocation migrationAlarmsInvocation() {
    // Decides which session to use under the lock, then binds outside it.
    SessionAuthority.Session session;
    synchronized (this) {
      // One session, minted again only once it is no longer open.
      session = migrationAlarmsSession;
      // A session that is null or no longer open is replaced, so a closed session is never bound.
      if (session == null || !session.open()) {
        session =
            hostServiceSession(
                "migration-alarms",
                java.util.Set.of(
                    "alarms.import",
                    "alarms.journal",
                    "alarms.read",
                    "models.read",
                    "signals.read",
                    "resources.read",
                    "sql.query"));
        migrationAlarmsSession = session;
      }
    }
    // Each bound invocation expires two minutes from now.
    return session
        .bind(java.util.UUID.randomUUID(), clock.instant().plus(java.time.Duration.ofMinutes(2)), () -> false)
        .invocation();
  }

  /** Records an audit row for the alarm transfers. */
  public void auditMigrationAlarms(
      Invocation invocation,
      NamespacedId action,
      String outcome,
      Map<String, String> details) {
    // Passes the caller's invocation through unchanged, so the row is attributed to whoever
    // called.
    service.record(invocation, action, outcome, details);
  }

  /**
   * The migration plans, wired on first use; plans are kept in memory when
   * there is no database.
   */
  public com.rennerio.scadaops.kernel.migration.operations.MigrationPlans migrationPlans() {
    // Same double-checked pattern as alarmTransfers().
    var current = migrationPlans;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (migrationPlans == null) {
        var plans =
            service.database() == null
                ? com.rennerio.scadaops.kernel.migration.operations.PlanStore.memory()
                : new com.rennerio.scadaops.kernel.migration.operations.PlanStore.Postgres(
                    service.database());
        // The identity lambdas and the method references are not run here. Building the plans
        // therefore does not build identities, history, alarm transfers or the cutover; each is
        // wired when the plans first use it.
        migrationPlans =
            new com.rennerio.scadaops.kernel.migration.operations.MigrationPlans(
                plans,
                (invocation, mapping, backup) ->
                    migrationIdentities()
                        .importInSession(invocation, mapping, backup),
                (invocation, models, importIds) ->
                    migrationIdentities().retire(invocation, models, importIds),
                this::historyTransfers,
                this::alarmTransfers,
                this::migrationCutover,
                this::authorizeHost,
                service::record,
                clock);
      }
      return migrationPlans;
    }
  }

  /**
   * Maps a connection id to its module namespace. It is filled by connectionModule(), and nothing
   * here removes an entry.
   */
  private final Map<UUID, String> connectionModules = new ConcurrentHashMap<>();
  private volatile EntitlementService entitlements;

  private volatile Evaluations entitlementEvaluations;

  /**
   * Entitlement service, composed from the stored records, the trust state
   * and the product catalog.
   */
  public EntitlementService entitlements() {
    // Fast path; the service is built once and kept.
    var current = entitlements;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (entitlements == null) {
        EntitlementStore records =
            service.database() == null
                ? EntitlementStore.memory()
                : new EntitlementStore.Postgres(service.database());
        // Calls entitlementTrust() and productCatalog() while holding the lock, which the
        // reentrant monitor allows. The trust state is therefore started as part of building the
        // entitlement service.
        var evaluator = new EntitlementEvaluator(entitlementTrust(), productCatalog());
        entitlements =
            new EntitlementService(
                records,
                evaluator,
                this::entitlementGatewayId,
                this::auditEntitlement,
                service.websiteLicense());
      }
      return entitlements;
    }
  }

  /**
   * A null gateway id stays null rather than becoming the text "null".
   */
  private String entitlementGatewayId() {
    UUID id = localGatewayId();
    return id == null ? null : id.toString();
  }

  /**
   * Entitlement change audit, attributed to the caller's invocation when
   * there is one and otherwise to a host invocation.
   */
  private void auditEntitlement(
      Invocation invocation, NamespacedId action, String outcome, java.util.Map<String, String> details) {
    // With no caller, the row is attributed to a host invocation carrying SETTINGS_EDIT that is
    // valid for 10 seconds.
    Invocation acting =
        invocation != null ? invocation : hostInvocation(SETTINGS_EDIT, Duration.ofSeconds(10));
    service.record(acting, action, outcome, details);
  }

  /** The entitlement check for the health view. */
  public HealthMonitor.Check entitlementHealth() {
    return entitlements().health();
  }

  /** The website license's refusal of the trial runtime, or null when it may run. */
  String trialRuntimeRefusal() {
    // Passes straight through to the website license, with no caching here.
    return service.websiteLicense().trialRuntimeRefusal();
  }

  /** Entitlements are readable through diagnostics or settings access. */
  public void authorizeEntitlementsRead(Invocation invocation) {
    // Tries DIAGNOSTICS_READ first. Only a PERMISSION_DENIED failure falls back to SETTINGS_EDIT,
    // and any other failure code is rethrown unchanged. A denial on the fallback propagates to the
    // caller.
    try {
      authorize(invocation, DIAGNOSTICS_READ, null);
    } catch (Failure failure) {
      if (failure.code() != Failure.Code.PERMISSION_DENIED) {
        throw failure;
      }
      authorize(invocation, SETTINGS_EDIT, null);
    }
  }

  /** Editing entitlements is a settings edit. */
  public void authorizeEntitlementsEdit(Invocation invocation) {
    authorize(invocation, SETTINGS_EDIT, null);
  }

  /**
   * The refusal for a command on the signal, or null when it is admitted: a
   * device on a connection whose module is not licensed is refused.
   */
  public String entitlementAdmission(UUID signal) {
    // Checks in order: unrestricted admission, then whether the signal is a device signal, then
    // the website runtime refusal, then the module refusal. A signal with no device connection is
    // admitted, even when the runtime itself is refused.
    var current = entitlements();
    if (!current.admissionRestricted()) {
      // Without restricted admission everything is admitted.
      return null;
    }
    UUID connection = deviceConnectionOf(signal);
    if (connection == null) {
      return null;
    }
    String runtime = current.websiteRuntimeRefusal();
    if (runtime != null) {
      return runtime;
    }
    String module = connectionModule(connection);
    return module == null ? null : current.admissionRefusal(module);
  }

  /** The connection a device signal is bound to through its tag, or null. */
  private UUID deviceConnectionOf(UUID signal) {
    if (signal == null) {
      return null;
    }
    // A missing head or a null signal yields null, which the caller treats as admitted.
    var head = store.head(signal).orElse(null);
    if (head == null) {
      return null;
    }
    // deviceTagBinding fills the map from the head, and only the entry for this signal is read.
    var binding = new HashMap<UUID, UUID>();
    deviceTagBinding(head, binding);
    return binding.get(signal);
  }

  /** The module namespace a connection instantiates, cached once known. */
  String connectionModule(UUID connectionId) {
    // A null id or an unknown connection returns null and caches nothing, so a connection created
    // later is still looked up then.
    if (connectionId == null) {
      return null;
    }
    var known = connectionModules.get(connectionId);
    if (known != null) {
      return known;
    }
    var head = store.head(connectionId).orElse(null);
    if (head == null) {
      return null;
    }
    // The module is the type id up to its first '/', so "vendor.module/connection" gives
    // "vendor.module". A type id without '/' makes indexOf return -1, and substring then throws
    // StringIndexOutOfBoundsException.
    String type = head.content().typeId().value();
    String module = type.substring(0, type.indexOf('/'));
    // Two racing callers may both compute and put the same value, and the later put simply
    // overwrites the earlier.
    connectionModules.put(connectionId, module);
    return module;
  }

  private volatile ProductCatalog productCatalog;

  /** The names the licensing view shows, read from the module console's products. */
  public ProductCatalog productCatalog() {
    var current = productCatalog;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (productCatalog == null) {
        // The catalog gets a supplier, so moduleConsole() is consulted only when products are
        // read, not here.
        productCatalog = new ProductCatalog(() -> moduleConsole().products());
      }
      return productCatalog;
    }
  }

  /** The stored evaluations, read from the entitlement service. */
  public Evaluations entitlementEvaluations() {
    var current = entitlementEvaluations;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (entitlementEvaluations == null) {
        // A bound method reference evaluates its receiver immediately, so entitlements() runs here
        // and builds the entitlement service if it does not yet exist.
        entitlementEvaluations = entitlements()::evaluations;
      }
      return entitlementEvaluations;
    }
  }

  /** The per-module licensing view. */
  public java.util.List<ModuleLicense> moduleLicenses(Invocation invocation) {
    // Needs the host ModuleConsole.READ right. The private overload below skips this check for the
    // health summary.
    authorizeHost(invocation, ModuleConsole.READ);
    return moduleLicenses();
  }

  private java.util.List<ModuleLicense> moduleLicenses() {
    return ModuleLicenses.build(
        productCatalog().modules(), entitlementEvaluations().all());
  }

  /** The licensing overview built from the per-module view. */
  public com.fasterxml.jackson.databind.node.ObjectNode entitlementOverview(
      Invocation invocation) {
    return ModuleLicenses.overview(moduleLicenses(invocation));
  }

  /** The health view's licensing summary line. */
  public java.util.List<HealthMonitor.Check> entitlementHealthChecks() {
    // Any uncertain evaluation turns the check into WARNING: a summary with 1 uncertain gives
    // WARNING, and one with 0 gives OK.
    var summary = ModuleLicenses.summary(moduleLicenses());
    var status =
        summary.uncertain() > 0 ? HealthMonitor.Status.WARNING : HealthMonitor.Status.OK;
    return java.util.List.of(
        new HealthMonitor.Check(
            "entitlements.summary",
            status,
            "Licensing",
            summary.line(),
            null,
            null,
            java.util.List.of()));
  }

  /** Who may read the entitlement trust and catalog sources. */
  public static final NamespacedId ENTITLEMENTS_READ =
      new NamespacedId("com.rennerio.scadaops/settings.read");

  private volatile TrustState entitlementTrust;
  /**
   * Not volatile, because it is read and written only inside synchronized (this).
   */
  private SessionAuthority.Session entitlementTrustSession;

  /**
   * The trusted-key state, started on first use with a one-minute interval
   * and told how many evaluations are uncertain.
   */
  public TrustState entitlementTrust() {
    // Fast path; the trust state is started only once.
    var current = entitlementTrust;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (entitlementTrust == null) {
        TrustStore trustStore =
            service.database() == null
                ? TrustStore.memory()
                : new TrustStore.Postgres(service.database());
        var trust = new TrustState(trustStore, entitlementIssuerKeys(), this::recordEntitlementTrust, clock);
        // Starts with a one-minute interval before the field is published, so no reader on the
        // fast path ever sees an unstarted state.
        trust.start(java.time.Duration.ofMinutes(1));
        // The count is computed on each call of the supplier from the current evaluations,
        // narrowed from long to int.
        trust.uncertainEvaluations(() -> (int)
            entitlements().evaluations().stream()
                .filter(com.rennerio.scadaops.sdk.entitlements.EvaluationStatus::uncertain)
                .count());
        entitlementTrust = trust;
      }
      return entitlementTrust;
    }
  }

  @SuppressWarnings("null")
  IssuerKeys entitlementIssuerKeys() {
    // Each lookup reads the stored issuers live through entitlements(). An issuer that is absent
    // or inactive yields an empty Optional, and the first active match by id wins.
    return issuerId -> {
      for (var issuer : entitlements().storedIssuers()) {
        if (issuer.id().equals(issuerId) && issuer.active()) {
          return java.util.Optional.of(issuer.publicKey());
        }
      }
      return java.util.Optional.empty();
    };
  }

  /**
   * Read-gated with ENTITLEMENTS_READ, then returns the current view.
   */
  public TrustView entitlementTrust(Invocation invocation) {
    authorize(invocation, ENTITLEMENTS_READ, null);
    return entitlementTrust().view();
  }

  /** Importing a catalog of issuer keys is a settings change, attributed. */
  public TrustView importEntitlementCatalog(
      Invocation invocation, String actor, com.fasterxml.jackson.databind.JsonNode document) {
    authorize(invocation, SETTINGS_EDIT, null);
    // A null actor gives the source label "import"; otherwise the label is "import by " followed
    // by the actor.
    var source = actor == null ? "import" : "import by " + actor;
    var view = entitlementTrust().importCatalog(invocation, source, document);
    // The catalog may revoke or revive a key, so entitlements re-evaluate now.
    entitlements().trustChanged();
    return view;
  }

  /** Acknowledging the clock is a settings change. */
  public TrustView acknowledgeEntitlementClock(
      Invocation invocation, String actor, String reason) {
    // Needs SETTINGS_EDIT; the actor and reason are passed to the trust state as given.
    authorize(invocation, SETTINGS_EDIT, null);
    return entitlementTrust().acknowledgeClock(invocation, actor, reason);
  }

  /**
   * Trust audit, attributed to the caller's invocation when there is one and
   * otherwise to the entitlement-trust service session.
   */
  private void recordEntitlementTrust(
      Invocation invocation, NamespacedId action, String outcome, java.util.Map<String, String> details) {
    // Background trust events with no caller are attributed to the entitlement-trust service
    // session.
    Invocation actor = invocation == null ? entitlementTrustInvocation() : invocation;
    service.record(actor, action, outcome, details);
  }

  /**
   * Same single-session pattern as migrationAlarmsInvocation(), with only settings.read granted
   * and a two-minute expiry per bound invocation.
   */
  private Invocation entitlementTrustInvocation() {
    SessionAuthority.Session session;
    synchronized (this) {
      session = entitlementTrustSession;
      if (session == null || !session.open()) {
        session =
            hostServiceSession(
                "entitlement-trust",
                java.util.Set.of("settings.read"));
        entitlementTrustSession = session;
      }
    }
    return session
        .bind(
            java.util.UUID.randomUUID(),
            clock.instant().plus(java.time.Duration.ofMinutes(2)),
            () -> false)
        .invocation();
  }


  private volatile CatalogSources entitlementCatalogSources;

  /** Remote catalog sources, started on first use with a one-minute interval. */
  public CatalogSources entitlementCatalogSources() {
    var current = entitlementCatalogSources;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (entitlementCatalogSources == null) {
        // Builds its own TrustStore on the same database choice as the trust state.
        TrustStore trustStore =
            service.database() == null
                ? TrustStore.memory()
                : new TrustStore.Postgres(service.database());
        // A fetched catalog follows the same two steps as importEntitlementCatalog: import into
        // the trust state, then tell entitlements that trust changed.
        var sources =
            new CatalogSources(
                trustStore,
                entitlementIssuerKeys(),
                (invocation, source, document) ->
                    entitlementTrust().importCatalog(invocation, source, document),
                () -> entitlements().trustChanged(),
                this::recordEntitlementTrust,
                clock,
                CatalogSources.http());
        // Started before publication, as with the trust state.
        sources.start(java.time.Duration.ofMinutes(1));
        entitlementCatalogSources = sources;
      }
      return entitlementCatalogSources;
    }
  }

  /**
   * Read-gated; returns the status of every configured source.
   */
  public java.util.List<CatalogSources.Status> entitlementCatalogSources(Invocation invocation) {
    authorize(invocation, ENTITLEMENTS_READ, null);
    return entitlementCatalogSources().list();
  }

  /** Setting a catalog source is a settings change. */
  public CatalogSources.Status setEntitlementCatalogSource(
      Invocation invocation, CatalogSource source) {
    authorize(invocation, SETTINGS_EDIT, null);
    return entitlementCatalogSources().set(invocation, source);
  }

  public void removeEntitlementCatalogSource(Invocation invocation, String issuer) {
    authorize(invocation, SETTINGS_EDIT, null);
    entitlementCatalogSources().remove(invocation, issuer);
  }

  /** Fetching from an issuer needs the settings edit right. */
  public CatalogSources.Status fetchEntitlementCatalogSource(Invocation invocation, String issuer) {
    // Only the issuer reaches fetch; the invocation is used for authorization alone.
    authorize(invocation, SETTINGS_EDIT, null);
    return entitlementCatalogSources().fetch(issuer);
  }


  /** Reading the installation settings is any settings read. */
  public static final NamespacedId SETTINGS_READ =
      new NamespacedId("com.rennerio.scadaops/settings.read");

  /** The installation database probe's time budget. */
  static final java.time.Duration INSTALLATION_DATABASE_TIMEOUT = java.time.Duration.ofSeconds(3);

  private volatile InstallationSettings installationSettings;
  private volatile InstallationPreflight.Probes
      installationProbes;

  /** Sets the installation probes. */
  public void installationProbes(
      InstallationPreflight.Probes probes) {
    installationProbes = probes;
  }

  /** The installation settings, constructed on first use. */
  @SuppressWarnings("null")
  public InstallationSettings installationSettings() {
    // Built from the home directory, the process environment, the process properties and the
    // clock.
    var current = installationSettings;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      if (installationSettings == null) {
        installationSettings =
            new InstallationSettings(
                service.files().home,
                System.getenv(),
                InstallationSettings.processProperties(),
                clock);
      }
      return installationSettings;
    }
  }

  /** Replaces the installation settings with one constructed elsewhere. */
  public void installationSettings(
      InstallationSettings settings) {
    // Null is rejected with NullPointerException, and the supplied instance replaces any one built
    // earlier.
    this.installationSettings = java.util.Objects.requireNonNull(settings);
  }

  /** The settings view, with whether a service restart is supported and why. */
  public ObjectNode installation(Invocation invocation) throws java.io.IOException {
    // The restart object is added to the view that installationSettings().view() returns, and only
    // that view is changed.
    authorize(invocation, SETTINGS_READ, null);
    ObjectNode view = installationSettings().view();
    var supervisor = serviceRestart().supervisor();
    ObjectNode restart = view.putObject("restart");
    restart.put("supported", supervisor.supported());
    restart.put("reason", supervisor.reason());
    return view;
  }

  /** Validates installation settings without applying them. */
  public ObjectNode validateInstallation(
      Invocation invocation,
      com.fasterxml.jackson.databind.JsonNode body,
      InstallationPreflight.Probes probes)
      throws java.io.IOException {
    authorize(invocation, SETTINGS_EDIT, null);
    // Requires edit rights even though nothing is persisted.
    return installationSettings().validate(body, probes);
  }

  /**
   * Apply: validate and persist the settings, audited with the changed field
   * names — never values. A refused apply is audited as failed.
   */
  public ObjectNode applyInstallation(
      Invocation invocation,
      com.fasterxml.jackson.databind.JsonNode body,
      InstallationPreflight.Probes probes)
      throws java.io.IOException {
    // Authorization comes first, so a denied caller writes no settings audit row here.
    authorize(invocation, SETTINGS_EDIT, null);
    ObjectNode result;
    try {
      result =
          installationSettings()
              .apply(
                  body, probes, invocation.actorId(), actorName(invocation.actorId()));
    } catch (InstallationSettings.Refused ex) {
      service.record(invocation, SETTINGS_EDIT, "failed", installationAudit("refused " + ex.code(), null));
      throw ex;
    } catch (InstallationSettings.Stale ex) {
      service.record(invocation, SETTINGS_EDIT, "failed", installationAudit("refused STALE_REVISION", null));
      throw ex;
    }
    java.util.List<String> fields = new java.util.ArrayList<>();
    // A missing "fields" node iterates nothing, so the audit reads "changed " with an empty list.
    // The fields port and home would give "Installation settings changed port, home".
    result.path("fields").forEach(f -> fields.add(f.asText()));
    String state = result.path("state").asText();
    service.record(
        invocation, SETTINGS_EDIT, "succeeded",
        installationAudit("changed " + String.join(", ", fields), state));
    // Runs only after the success is audited, so a health failure cannot undo or mask the apply.
    evaluateHealthQuietly();
    return result;
  }

  /** Evaluates health after a settings change; a failure is only logged. */
  private void evaluateHealthQuietly() {
    // Only RuntimeException is caught and logged at DEBUG; an Error still propagates.
    try {
      healthMonitor().evaluate();
    } catch (RuntimeException ex) {
      // The apply already succeeded and was audited; a failed health pass
      // must not fail the request.
      System.getLogger(WebBackend.class.getName())
          .log(
              System.Logger.Level.DEBUG,
              "Health not evaluated after a settings change",
              ex);
    }
  }

  /** The audit details for an installation settings change, reason capped at 1000 characters. */
  static Map<String, String> installationAudit(String what, String state) {
    // The 22-character prefix counts toward the cap: a 1,100-character result is cut to its first
    // 1,000 characters.
    String reason = "Installation settings " + what;
    if (reason.length() > 1000) {
      reason = reason.substring(0, 1000);
    }
    // LinkedHashMap keeps the order resourceType, reason, then state; state is omitted when it is
    // null.
    var details = new java.util.LinkedHashMap<String, String>();
    details.put("resourceType", "installation");
    details.put("reason", reason);
    if (state != null) {
      details.put("state", state);
    }
    return details;
  }

  /** Runs SELECT 1 against the configuration database within the probe's time budget. */
  public void pingConfigurationDatabase() throws Exception {
    // Closing the virtual-thread executor at the end of the try waits for the ping task to finish.
    try (var executor = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()) {
      // The wait is bounded explicitly and the task cancelled afterwards.
      var ping =
          executor.submit(
              () -> {
                // A null database makes this throw inside the task, and get() then reports it as
                // an ExecutionException.
                try (var c = service.database().getConnection();
                    var s = c.createStatement()) {
                  s.setQueryTimeout((int) INSTALLATION_DATABASE_TIMEOUT.toSeconds());
                  s.execute("SELECT 1");
                }
                return null;
              });
      try {
        // Throws TimeoutException after 3,000 ms, or ExecutionException wrapping an SQL failure.
        ping.get(INSTALLATION_DATABASE_TIMEOUT.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
      } finally {
        // Cancelling with interruption also runs on success, where it has no effect on a finished
        // task.
        ping.cancel(true);
      }
    }
  }

}
