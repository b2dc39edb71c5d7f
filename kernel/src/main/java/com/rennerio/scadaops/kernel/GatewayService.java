/*
 * GatewayService builds and owns a running gateway. The constructor opens the database and the
 * SQLite activation journal, and checks the journal against the installation's configuration
 * digest and the stored owner key. It then builds one session authority over host principals,
 * application users and directory identities, logs in as the owner to acquire a standalone
 * ownership token, and wires module administration, cutover, activation, host services and workers
 * around that token. Local administration requests arrive as JSON through execute, which checks
 * the service state, recovery-only admission and exact fields, authorizes the caller, and
 * dispatches. The stopping, closed, startupFailure and startupDetail fields are shared and are
 * mostly guarded by the instance lock. provision must run once before any construction, and close
 * releases components in reverse dependency order.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.migration.cutover.CutoverAuthority;
import com.rennerio.scadaops.kernel.ops.ServiceCutover;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Wires the durable host identity, audit, selection, activation, and workers. */
public final class GatewayService implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger(GatewayService.class.getName());
  /**
   * Authorizes the status, serviceCutover and recoveryStatus actions; it is also the action behind
   * the service.read grant.
   */
  static final NamespacedId STATUS = new NamespacedId("com.rennerio.scadaops/service.read");
  /**
   * Authorizes the stop action and labels both the intent and the outcome audit events that stop
   * writes.
   */
  static final NamespacedId STOP = new NamespacedId("com.rennerio.scadaops/service.stop");
  /**
   * These are the local administrator's action names, given to that identity at provisioning and
   * by bootstrapPrincipal. configureAdministrator accepts only names from this set. grant() places
   * each one under the gateway module and the host namespace.
   */
  private static final Set<String> ADMIN_ACTIONS =
      Set.of(
          "service.read",
          "service.stop",
          "modules.read",
          "modules.install",
          "modules.remove",
          "modules.trust",
          "deployments.activate",
          "deployments.reconcile",
          "audit.read",
          "workers.invoke",
          "workers.read",
          "workers.cancel",
          "users.edit");
  private final InstallationFiles files;
  private final RuntimeDatabase database;
  private final PostgresIdentityDirectory identities;
  private final Clock clock;
  private final SqliteActivationJournal journal;
  /**
   * The single authority used for every login, authorization and policy-revision lookup here. It
   * is package-private so that code in the same package can authenticate against it directly.
   */
  final SessionAuthority authority;
  private final DurableAudit audit;
  private final ModuleAdministration modules;
  private final WorkerJobs workers;
  private final ServiceCutover cutover;
  /**
   * When set, execute admits only a fixed list of actions, stageUpload refuses all calls, no
   * worker sandbox is built, and confirmCutover does nothing.
   */
  private final boolean recoveryOnly;
  private final LiveActivationCoordinator coordinator;
  private final GatewayMetrics metrics;
  private final ExpressionFunctionRegistry expressionFunctions;
  private final RouteRegistry routes;
  private final SessionMessenger sessionMessenger = new SessionMessenger();
  private final LinkedHistoryService linkedHistory = new LinkedHistoryService();
  private final PersonWriteService personWrites = new PersonWriteService();
  private final UiModules uiModules;
  private final IdentityProviderRegistry identityProviders;
  private final CutoverAuthority cutoverAuthority = new CutoverAuthority();
  private final StandaloneOwnership ownership;
  /**
   * The ownership token is acquired once during construction and shared with every administration
   * component. authorize re-checks it on each call, and its epoch is stamped on every audit event.
   */
  private final StandaloneOwnership.Token token;
  private final LiveResourceDispatcher dispatcher;
  private final ResourceAdministration resourceAdministration;
  private final UserDirectory users;
  private final AccessStore access;
  private final SecretStore secrets;
  private final HostPrincipals principals;
  private final PasswordHasher hasher = new PasswordHasher();
  private final Instant startedAt;
  /**
   * Set by the stop action before components are closed. It stays true even if closing fails, so
   * later calls keep being refused.
   */
  private boolean stopping;
  private boolean closed;
  /**
   * An empty value means startup and activation are healthy. Otherwise it holds a Failure code
   * name, UNAVAILABLE, CUTOVER_RECOVERY_REQUIRED or RESTART_REQUIRED. status reports it, and
   * confirmCutover treats any non-empty value as unhealthy.
   */
  private String startupFailure = "";
  private String startupDetail = "";

  /** Builds the owner or administrator principal from installation files. */
  public static IdentityDirectory.Principal bootstrapPrincipal(
      InstallationFiles files, boolean owner) {
    // The owner receives only the three fixed actions that provision also grants. The
    // administrator receives every ADMIN_ACTIONS entry. Both principals start at revision 1 and
    // enabled, with the matching public key from the installation files.
    var grants = new HashSet<IdentityDirectory.Grant>();
    (owner ? Set.of("ownership.acquire", "deployments.activate", "identities.edit") : ADMIN_ACTIONS)
        .forEach(action -> grants.add(grant(action)));
    return new IdentityDirectory.Principal(
        owner ? files.owner : files.admin, owner ? files.ownerKey : files.adminKey, 1, true, grants);
  }

  /** Seeds the owner and local administrator identities. */
  public static void provision(InstallationFiles files)
      throws IOException, GeneralSecurityException {
    // Anchoring with provision set to true stores the configuration digest on the first run and
    // requires the same digest on later runs. It runs before the resource migration and key setup,
    // so a changed configuration stops provisioning before anything is written.
    InstallationFiles.requirePublished(files);
    var identities = new PostgresIdentityDirectory(files.database, files.installation);
    var resources = new PostgresResourceStore(files.database);
    // The journal is opened in try-with-resources so it closes on every path. The identity
    // directory and resource store here take files.database directly, not the pooled
    // RuntimeDatabase that the constructor uses.
    try (var journal = new SqliteActivationJournal(files.home.resolve("critical.db"), files.installation)) {
      anchor(journal, files, true);
      resources.migrate();
      SecretStore.ensureKey(files.database, files.home, files.installation);
      var grants = new HashSet<IdentityDirectory.Grant>();
      for (var action : List.of("ownership.acquire", "deployments.activate", "identities.edit")) {
        grants.add(grant(action));
      }
      var owner = new IdentityDirectory.Principal(files.owner, files.ownerKey, 1, true, grants);
      // Seeds the owner principal so that the owner login below can succeed.
      identities.initialize(
          owner);
      // This temporary authority covers directory identities only and passes 256 as its last
      // argument, where the running gateway passes 4_096.
      var authority = new SessionAuthority(identities, files.installation, Clock.systemUTC(), 256);
      var audit = new DurableAudit(journal, Clock.systemUTC(), authority);
      // The owner authenticates by signing a challenge with the installation private key. The
      // bound call has a 60-second deadline and a supplier that never reports cancellation.
      try (var session = login(authority, files.owner, files.privateKey);
          var call = session.bind(UUID.randomUUID(), Instant.now().plusSeconds(60), () -> false)) {
        var ownership =
            new StandaloneOwnership(
                StandaloneOwnership.Mode.STANDALONE, journal, authority, audit);
        // IdentityAdministration needs an ownership token, so provisioning acquires one exactly as
        // the running gateway does.
        var token = ownership.acquire(call.invocation());
        IdentityDirectory.Principal existing;
        try {
          existing = identities.require(files.admin);
        } catch (Failure ex) {
          // A PERMISSION_DENIED failure is read as the administrator not existing yet. Any other
          // failure aborts provisioning.
          if (ex.code() != Failure.Code.PERMISSION_DENIED) {
            throw ex;
          }
          existing = null;
        }
        if (existing == null) {
          var adminGrants = new HashSet<IdentityDirectory.Grant>();
          ADMIN_ACTIONS.forEach(action -> adminGrants.add(grant(action)));
          // Creates the administrator at expected revision 0, so the stored principal carries
          // revision 1.
          new IdentityAdministration(identities, authority, ownership, token, audit)
              .replace(
                  call.invocation(),
                  UUID.randomUUID(),
                  0,
                  new IdentityDirectory.Principal(
                      files.admin, files.adminKey, 1, true, adminGrants));
        } else if (!Arrays.equals(existing.publicKey().getEncoded(), files.adminKey.getEncoded())) {
          throw new Failure(Failure.Code.PERMISSION_DENIED, "Administrator trust anchor changed");
        }
      }
    }
  }

  /**
   * Public construction always runs in normal mode and performs activation recovery during
   * startup.
   */
  public GatewayService(InstallationFiles files, Clock clock)
      throws IOException, GeneralSecurityException {
    this(files, clock, false);
  }

  GatewayService(InstallationFiles files, Clock clock, boolean recoveryOnly)
      throws IOException, GeneralSecurityException {
    this(files, clock, recoveryOnly, false);
  }

  /**
   * The deferActivation flag skips startup recovery so that activateDeferred can run it later,
   * after mirrored checkpoints are imported.
   */
  GatewayService(
      InstallationFiles files, Clock clock, boolean recoveryOnly, boolean deferActivation)
      throws IOException, GeneralSecurityException {
    InstallationFiles.requirePublished(files);
    this.files = files;
    this.clock = clock;
    // This is created before anything that can fail, because the startup cleanup block reports a
    // failed startup to it and closes it on every failure.
    websiteLicense =
        com.rennerio.scadaops.kernel.entitlements.WebsiteLicense.forGateway(
            files.home.resolve("secrets"), clock);
    database = new RuntimeDatabase(files.database, RuntimeDatabase.poolSize(files.home));
    // Holds the coordinator once it exists, so the cleanup block closes it only after it has been
    // built.
    LiveActivationCoordinator created = null;
    try {
      journal = new SqliteActivationJournal(files.home.resolve("critical.db"), files.installation);
    } catch (IOException | RuntimeException ex) {
      // The cleanup block below covers only steps after the journal opens. A failure while opening
      // the journal therefore closes the database here itself.
      database.close();
      throw ex;
    }
    try {
    this.recoveryOnly = recoveryOnly;
    // With provision set to false, anchoring refuses an incomplete restore, an unprovisioned
    // journal or a changed configuration digest.
    anchor(journal, files, false);
    // Cutover state is checked before anything else is admitted.
    try {
      // Any selected cutover or journal entry makes release admission mandatory against the
      // current distribution root. A journal with no cutover history cannot start in recovery-only
      // mode.
      if (ServiceCutover.selected(journal) != null
          || !ServiceCutover.entries(journal).isEmpty()) {
        ServiceCutover.admission(
            journal, DistributionIntegrity.currentRoot(), recoveryOnly);
      } else if (recoveryOnly) {
        throw new IOException("Managed release required");
      }
    } catch (GeneralSecurityException | IOException release) {
      throw release;
    } catch (Exception release) {
      throw new IOException("Release admission refused", release);
    }
    identities = new PostgresIdentityDirectory(database, files.installation);
    // Accept only the configured owner key.
    if (!Arrays.equals(identities.require(files.owner).publicKey().getEncoded(),
        files.ownerKey.getEncoded())) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Owner trust anchor changed");
    }
    var resources = new PostgresResourceStore(database);
    // Reads the head for a random id against the resource store. Any exception it throws aborts
    // startup through the cleanup block.
    resources.head(UUID.randomUUID());
    startedAt = clock.instant();
    secrets = SecretStore.open(database, files.home, files.installation);
    principals = new HostPrincipals(files.installation);
    // Host principals, application users and directory identities share one authority.
    users = new UserDirectory(database);
    // The access store is linked to the user directory before the starter roles are ensured, so
    // users and roles share one store.
    access = AccessStore.postgres(database, PermissionCatalog.host());
    users.access(access);
    access.ensureStarterRoles();
    // All three identity sources resolve through one composite directory, in the order host
    // principals, users, identities.
    authority =
        new SessionAuthority(
            new CompositeIdentityDirectory(java.util.List.of(principals, users, identities)),
            files.installation,
            clock,
            4_096);
    // Password logins look users up by username and verify with the shared hasher. The zone and
    // role callbacks take a fresh access snapshot on every call, so role edits apply without
    // restarting.
    authority.users(users::byUsername, hasher);
    authority.access(origin -> access.snapshot().zonesOf(origin), permission -> access.snapshot().rolesGranting(permission));
    audit = new DurableAudit(journal, clock, authority);
    // The rolling audit check period comes from the process environment. The returned handle is
    // closed in close.
    rollingCheck = audit.startRollingCheck(DurableAudit.coverPeriod(System.getenv()));
    ownership =
        new StandaloneOwnership(StandaloneOwnership.Mode.STANDALONE, journal, authority, audit);
    // The owner session stays open while the components that need its invocation are built:
    // cutover start, recovery-only marking and startup recovery.
    try (var session = login(authority, files.owner, files.privateKey);
        var call = session.bind(UUID.randomUUID(), clock.instant().plusSeconds(60), () -> false)) {
      token = ownership.acquire(call.invocation());
      modules =
          new ModuleAdministration(
              journal,
              authority,
              audit,
              ownership,
              token,
              files.home.resolve("packages"),
              clock);
      // The cutover receives the hex digest of the canonical configuration, the same digest that
      // anchor stores in the journal.
      cutover = new ServiceCutover(journal, authority, audit, ownership, token, modules,
          resources, files.owner,
          CanonicalJson.digestObject(files.canonical).hex());
      // Only normal startup marks the cutover as starting. Failures are wrapped as in release
      // admission above.
      if (!recoveryOnly) {
        try {
          cutover.starting(call.invocation());
        } catch (GeneralSecurityException | IOException bounded) {
          throw bounded;
        } catch (Exception unexpected) {
          throw new IOException("Cutover start refused", unexpected);
        }
      }
      dispatcher =
          new LiveResourceDispatcher(
              resources, Duration.ofSeconds(1), Duration.ofSeconds(5), clock);
      coordinator =
          new LiveActivationCoordinator(
              journal,
              audit,
              authority,
              ownership,
              token,
              resources,
              modules.packages(),
              clock,
              Duration.ofSeconds(5),
              budgets(),
              new LiveServices(dispatcher, secrets, principals));
      // Set immediately after construction, so that any later startup failure closes the
      // coordinator before the journal is closed.
      created = coordinator;
      // Lets the websiteLicense refuse runtime starts through the coordinator.
      coordinator.runtimeRefusal(websiteLicense::trialRuntimeRefusal);
      metrics = new GatewayMetrics(clock, startedAt, GatewayVersion.HOST.toString(), files.home);
      // Host services are published to modules under a key with a descriptor. The expression
      // registry is registered twice below as the same instance, once under its extend key and
      // once under its read key.
      coordinator.hostService(
          GatewayMetrics.KEY, metrics, GatewayMetrics.DESCRIPTOR);
      expressionFunctions = new ExpressionFunctionRegistry();
      coordinator.hostService(
          ExpressionFunctionRegistry.EXTEND_KEY,
          expressionFunctions,
          ExpressionFunctionRegistry.EXTEND_DESCRIPTOR);
      coordinator.hostService(
          ExpressionFunctionRegistry.READ_KEY,
          expressionFunctions,
          ExpressionFunctionRegistry.READ_DESCRIPTOR);
      // User directory access for installed modules.
      coordinator.hostService(
          IdentityService.KEY,
          new IdentityService(users),
          IdentityService.DESCRIPTOR);
      coordinator.hostService(
          PersonWriteService.KEY,
          personWrites,
          PersonWriteService.DESCRIPTOR);
      routes = new RouteRegistry();
      coordinator.hostService(
          RouteRegistry.KEY, routes, RouteRegistry.DESCRIPTOR);
      coordinator.hostService(
          SessionMessenger.KEY,
          sessionMessenger,
          SessionMessenger.DESCRIPTOR);
      identityProviders = new IdentityProviderRegistry();
      coordinator.hostService(
          IdentityProviderRegistry.KEY,
          identityProviders,
          IdentityProviderRegistry.DESCRIPTOR);
      coordinator.hostService(
          CutoverAuthority.KEY, cutoverAuthority, CutoverAuthority.DESCRIPTOR);
      coordinator.hostService(
          LinkedHistoryService.KEY, linkedHistory, LinkedHistoryService.DESCRIPTOR);
      // The package map is read from the journal's active plan on each call and is empty while no
      // deployment is selected.
      uiModules = new UiModules(modules.packages(),
          () -> journal().active().map(a -> a.plan().packages()).orElse(java.util.Map.of()));
      // The type catalog is computed per call, so it combines the coordinator's current catalog
      // with the identity provider types. Resource changes are audited through record.
      resourceAdministration =
          new ResourceAdministration(
              new RememberingResourceStore(resources),
              () -> KernelTypes.with(coordinator.catalog(),
                  KernelTypes.own(identityProviders)),
              authority,
              this::record,
              dispatcher,
              clock);
      resourceAdministration.secretBindings(new SecretBindings(secrets, this::record));
      resourceAdministration.importRoles(this::importRoles);
      // Saving an identity provider maps roles, so it needs the right to give them.
      resourceAdministration.guard((invocation, request) -> {
        if (!IdentityProviderConfig.TYPE.equals(request.typeId())) return;
        authorize(invocation, USERS_EDIT);
        requireGivable(invocation, providerRoles(request.bodyJson()), "map these roles");
      });
      // No sandbox is passed in recovery-only mode or when SCADAOPS_WORKER_PROFILE is unset.
      // Otherwise the Windows or Linux sandbox is rooted at that profile path, depending on
      // WindowsNative.enabled().
      var workerProfile = System.getenv("SCADAOPS_WORKER_PROFILE");
      workers =
          new WorkerJobs(
              journal,
              audit,
              authority,
              ownership,
              token,
              modules,
              recoveryOnly || workerProfile == null
                  ? null
                  : (WindowsNative.enabled()
                      ? new WindowsWorkerSandbox(java.nio.file.Path.of(workerProfile))
                      : new LinuxWorkerSandbox(java.nio.file.Path.of(workerProfile))),
              !recoveryOnly);
      // Recovery-only startup marks the cutover and the coordinator as recovery-only and records
      // CUTOVER_RECOVERY_REQUIRED instead of activating anything.
      if (recoveryOnly) {
        cutover.recoveryOnly(call.invocation());
        coordinator.recoveryOnly();
        startupFailure = "CUTOVER_RECOVERY_REQUIRED";
      } else if (!deferActivation) {
        // Deferred activation runs later through activateDeferred.
        try {
          // A recovery failure does not fail construction. The code is a Failure code name, or
          // UNAVAILABLE for other exceptions, and the detail becomes an empty string when the
          // message is null.
          recover(call.invocation());
        } catch (IOException | RuntimeException recovery) {
          // The gateway remains administrable.
          startupFailure = recovery instanceof Failure f ? f.code().name() : "UNAVAILABLE";
          startupDetail =
              recovery.getMessage() == null ? "" : recovery.getMessage();
          LOG.log(
              System.Logger.Level.ERROR,
              "Startup activation recovery failed: installation="
                  + files.installation
                  + " startupFailure="
                  + startupFailure,
              recovery);
        }
      }
    }
    } catch (IOException | GeneralSecurityException | RuntimeException startup) {
      // Cleanup closes the coordinator before the journal and database. If the coordinator fails
      // to close, the journal and database stay open and that error is attached as suppressed to
      // the startup failure, which is then rethrown.
      websiteLicense.reportStartup(false);
      websiteLicense.close();
      var closeJournal = true;
      if (created != null) {
        try {
          created.close();
        } catch (IOException | RuntimeException cleanup) {
          LOG.log(
              System.Logger.Level.ERROR,
              "Activation coordinator cleanup failed after startup failure; journal left open",
              cleanup);
          closeJournal = false;
          startup.addSuppressed(cleanup);
        }
      }
      if (closeJournal) {
        journal.close();
        database.close();
      }
      throw startup;
    }
  }

  /** Activates the selected deployment through the same recovery path. */
  private void recover(Invocation invocation) throws IOException {
    // The active plan's modules must all be installed before recovery. Recovery always uses a
    // fresh operation id.
    if (journal.active().isPresent()) {
      modules.requireInstalled(journal.active().orElseThrow().plan());
    }
    coordinator.recover(invocation, UUID.randomUUID());
  }

  /** Imports mirrored checkpoints, then activates the selected deployment. */
  synchronized void activateDeferred(RedundancyStore mirror)
      throws IOException, GeneralSecurityException {
    // A null mirror imports nothing and counts as 0. Recovery still runs and is still audited in
    // that case.
    if (closed || stopping) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Service is stopping");
    }
    var imported =
        mirror == null ? 0 : RedundancyMirror.importInto(mirror, new ModuleCheckpointStore(journal));
    if (imported > 0) {
      LOG.log(System.Logger.Level.INFO, "Mirrored checkpoints imported: count=" + imported);
    }
    try (var session = login(authority, files.owner, files.privateKey);
        var call = session.bind(UUID.randomUUID(), clock.instant().plusSeconds(60), () -> false)) {
      // The promotion is audited before recovery, so the record exists even if activation then
      // fails.
      recordHost(
          call.invocation(),
          "redundancy.promote",
          Map.of("state", "ACTIVE", "reason", "checkpoints imported: " + imported));
      recover(call.invocation());
      // Success clears both startup fields. On failure, startupFailure is set the same way as in
      // the constructor and the exception propagates.
      startupFailure = "";
      startupDetail = "";
    } catch (IOException | RuntimeException activation) {
      startupFailure =
          activation instanceof Failure f ? f.code().name() : "UNAVAILABLE";
      throw activation;
    }
  }

  /**
   * Host actions are named by appending the action to the host namespace prefix. They always
   * record a succeeded outcome and are still filtered by the audit level in record.
   */
  private void recordHost(Invocation invocation, String action, Map<String, String> details) {
    record(
        invocation,
        new NamespacedId("com.rennerio.scadaops/" + action),
        "succeeded",
        details);
  }

  /** Validates and dispatches one local administration action. */
  public synchronized String execute(Invocation invocation, String json) throws IOException {
    // The JSON is parsed and the action read before the state check, so malformed input is
    // rejected even while the service is stopping.
    var request = CanonicalJson.object(json);
    var action = SignedManifest.string(request, "action");
    if (closed || stopping) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Service is stopping");
    }
    // In recovery-only mode only these read, approval, enrollment, grant, inventory and stop
    // actions are admitted. Every other action fails as UNAVAILABLE.
    if (recoveryOnly
        && !Set.of(
                "status",
                "serviceCutover",
                "audit",
                "recoveryStatus",
                "approvers",
                "abortBlocked",
                "enrollPublisher",
                "configureAdministrator",
                "moduleGrants",
                "configureModuleGrants",
                "inventory",
                "stop")
            .contains(action)) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Recovery-only admission");
    }
    // Each case first calls fields with its exact key set, so any extra or missing key is
    // rejected. Cases with no authorize call here pass the invocation on to the component that
    // handles them.
    switch (action) {
      case "serviceCutover" -> {
        fields(request, "action");
        authorize(invocation, STATUS);
        return ServiceCutover.status(journal);
      }
      case "status" -> {
        fields(request, "action");
        authorize(invocation, STATUS);
        return CanonicalJson.encode(
            Map.of(
                "hostVersion", GatewayVersion.HOST.toString(),
                "sdkVersion", GatewayVersion.SDK.toString(),
                "installationId", files.installation.toString(),
                "state", coordinator.state().name(),
                "startupFailure", startupFailure,
                "workerProfile", workers.profile(),
                "workerState", workers.state(),
                "modules",
                    coordinator.modules().stream()
                        .map(
                            module ->
                                Map.of(
                                    "id",
                                    module.moduleId(),
                                    "state",
                                    module.state().name(),
                                    "failures",
                                    module.failures()))
                        .toList(),
                "activeOperation",
                    journal.active().map(a -> a.operationId().toString()).orElse("")));
      }
      case "recoveryStatus" -> {
        fields(request, "action");
        authorize(invocation, STATUS);
        // Pending means journal entries in PREPARED, QUIESCED or BLOCKED. Each entry's plan is
        // returned as a JSON object, not as a string.
        return CanonicalJson.encode(
            Map.of(
                "pending",
                journal.entries().stream()
                    .filter(
                        entry ->
                            Set.of(
                                    SqliteActivationJournal.State.PREPARED,
                                    SqliteActivationJournal.State.QUIESCED,
                                    SqliteActivationJournal.State.BLOCKED)
                                .contains(entry.state()))
                    .map(
                        entry ->
                            Map.of(
                                "operationId", entry.operationId().toString(),
                                "state", entry.state().name(),
                                "plan", CanonicalJson.object(entry.plan().canonicalJson())))
                    .toList()));
      }
      case "audit" -> {
        fields(request, "action", "after", "through", "limit");
        // All three bounds must be integral JSON numbers that fit a long. limit is narrowed with
        // Math.toIntExact, which throws ArithmeticException above the int range.
        for (var field : List.of("after", "through", "limit")) {
          if (!request.path(field).isIntegralNumber() || !request.path(field).canConvertToLong()) {
            invalid();
          }
        }
        var page =
            audit.query(
                invocation,
                request.path("after").asLong(),
                request.path("through").asLong(),
                Math.toIntExact(request.path("limit").asLong()));
        return CanonicalJson.encode(
            Map.of(
                "through",
                page.throughSequence(),
                "records",
                page.records().stream()
                    .map(
                        record ->
                            Map.of(
                                "sequence",
                                record.sequence(),
                                "event",
                                CanonicalJson.object(record.canonicalJson()),
                                "hash",
                                record.hash().hex()))
                    .toList()));
      }
      case "configureAdministrator" -> {
        fields(request, "action", "operationId", "expectedRevision", "enabled", "permissions");
        authorize(invocation, IdentityAdministration.EDIT);
        if (!request.path("expectedRevision").isIntegralNumber()
            || !request.path("expectedRevision").canConvertToLong()
            || !request.path("enabled").isBoolean()) {
          invalid();
        }
        var grants = new HashSet<IdentityDirectory.Grant>();
        // Each permission must be text, must name an ADMIN_ACTIONS entry, and may appear once. A
        // repeated name makes grants.add return false and the request is rejected.
        for (var permission : SignedManifest.array(request, "permissions", 64)) {
          if (!permission.isTextual()
              || !ADMIN_ACTIONS.contains(permission.asText())
              || !grants.add(grant(permission.asText()))) {
            invalid();
          }
        }
        var current = identities.require(files.admin);
        // Grants that belong to modules other than the gateway are carried over unchanged. Only
        // the gateway's own grants come from this request.
        current.grants().stream()
            .filter(existingGrant -> !existingGrant.moduleId().equals("com.rennerio.scadaops.gateway"))
            .forEach(grants::add);
        var expected = request.path("expectedRevision").asLong();
        // Rejecting Long.MAX_VALUE keeps expected + 1 from overflowing. Revisions start at 1, so 0
        // and negative values are rejected.
        if (expected < 1 || expected == Long.MAX_VALUE) {
          invalid();
        }
        // This is an optimistic check. For example, expectedRevision 3 succeeds only while the
        // stored revision is 3, stores revision 4, and returns "4". The public key is always kept.
        if (current.revision() != expected) {
          throw new Failure(Failure.Code.CONFLICT, "Identity revision changed");
        }
        new IdentityAdministration(identities, authority, ownership, token, audit)
            .replace(
                invocation,
                uuid(request, "operationId"),
                expected,
                new IdentityDirectory.Principal(
                    files.admin,
                    current.publicKey(),
                    expected + 1,
                    request.path("enabled").asBoolean(),
                    grants));
        return CanonicalJson.encode(Map.of("revision", Long.toString(expected + 1)));
      }
      case "createUser" -> {
        fields(request, "action", "username", "password", "displayName", "roles");
        authorize(invocation, USERS_EDIT);
        var roles = new java.util.ArrayList<Roles.Assignment>();
        var snapshot = access.snapshot();
        // Roles are given by name and resolved against one snapshot. Each assignment carries an
        // empty set. An unknown name fails with INVALID_CONFIGURATION before any user is created.
        for (var role : SignedManifest.array(request, "roles", 16)) {
          if (!role.isTextual()) invalid();
          var found = snapshot.roleNamed(role.asText());
          if (found == null) throw new Failure(Failure.Code.INVALID_CONFIGURATION,
              "No role named " + role.asText());
          roles.add(new Roles.Assignment(found.id(), Set.of()));
        }
        var user = createUser(
            invocation,
            SignedManifest.string(request, "username"),
            request.path("displayName").isTextual() ? request.path("displayName").asText() : null,
            roles,
            SignedManifest.string(request, "password"));
        return CanonicalJson.encode(Map.of("id", user.id().toString(), "username", user.username()));
      }
      case "moduleGrants" -> {
        // Field checks and authorization for grant reads and grant changes happen inside
        // ModuleGrantAdministration, which receives the whole request.
        return new ModuleGrantAdministration(files, identities, authority, ownership, token, audit)
            .read(invocation, request);
      }
      case "configureModuleGrants" -> {
        return new ModuleGrantAdministration(files, identities, authority, ownership, token, audit)
            .configure(invocation, request);
      }
      case "submitWorker" -> {
        fields(request, "action", "operationId", "digest", "input", "timeoutMs");
        if (!request.path("timeoutMs").isIntegralNumber()
            || !request.path("timeoutMs").canConvertToLong()) {
          invalid();
        }
        // input is forwarded as JSON text whatever its JSON type. timeoutMs must be an integral
        // number that fits a long.
        return workers.submit(
            invocation,
            uuid(request, "operationId"),
            new Digest(SignedManifest.string(request, "digest")),
            request.path("input").toString(),
            request.path("timeoutMs").asLong());
      }
      case "workerReceipt" -> {
        fields(request, "action", "operationId");
        return workers.receipt(invocation, uuid(request, "operationId"));
      }
      case "cancelWorker" -> {
        fields(request, "action", "operationId");
        return workers.cancel(invocation, uuid(request, "operationId"));
      }
      case "inventory" -> {
        fields(request, "action");
        return CanonicalJson.encode(
            Map.of(
                "modules",
                modules.inventory(invocation).stream()
                    .map(
                        module ->
                            Map.of(
                                "digest", module.digest().hex(),
                                "id", module.moduleId(),
                                "version", module.version(),
                                "installed", module.installed()))
                    .toList()));
      }
      case "receipt" -> {
        fields(request, "action", "operationId");
        return modules.receipt(invocation, uuid(request, "operationId"));
      }
      case "approvers" -> {
        fields(request, "action");
        return PublisherApprovals.encode(modules.approvers(invocation));
      }
      case "configureApprovers" -> {
        // approvals is optional, and its presence decides which exact field set applies. When it
        // is absent, request.get returns null for PublisherApprovals.approvals.
        if (request.has("approvals")) {
          fields(
              request,
              "action",
              "operationId",
              "expectedRevision",
              "threshold",
              "approvers",
              "approvals");
        } else {
          fields(request, "action", "operationId", "expectedRevision", "threshold", "approvers");
        }
        if (!request.path("expectedRevision").isIntegralNumber()
            || !request.path("threshold").isIntegralNumber()) {
          invalid();
        }
        // The final argument tells module administration whether the caller is the installation
        // owner.
        return modules.configureApprovers(
            invocation,
            uuid(request, "operationId"),
            request.path("expectedRevision").longValue(),
            request,
            PublisherApprovals.approvals(request.get("approvals")),
            files.installation,
            invocation.actorId().equals(files.owner));
      }
      case "enrollPublisher" -> {
        if (request.has("approvals")) {
          fields(
              request,
              "action",
              "operationId",
              "expectedRevision",
              "enrollment",
              "approvals");
        } else {
          fields(request, "action", "operationId", "expectedRevision", "enrollment");
        }
        var enrollment = request.path("enrollment");
        // The enrollment object must hold exactly these five keys. revoked must be boolean and
        // moduleIds an array before decoding.
        fields(enrollment, "key", "validFrom", "validUntil", "revoked", "moduleIds");
        if (!enrollment.path("revoked").isBoolean()
            || !enrollment.path("moduleIds").isArray()
            || !request.path("expectedRevision").isIntegralNumber()) {
          invalid();
        }
        return modules.enroll(
            invocation,
            uuid(request, "operationId"),
            request.path("expectedRevision").longValue(),
            ModuleAdministration.decodeEnrollment(enrollment),
            request,
            PublisherApprovals.approvals(request.get("approvals")),
            files.installation);
      }
      case "stage" -> {
        fields(request, "action", "operationId", "digest");
        // Staging reads the package from the incoming directory, from a file named after the
        // digest's hex with the .scadaopsmodule extension.
        var digest = new Digest(SignedManifest.string(request, "digest"));
        return modules.stage(
            invocation,
            uuid(request, "operationId"),
            files.home.resolve("incoming").resolve(digest.hex() + ".scadaopsmodule"),
            digest);
      }
      case "remove" -> {
        fields(request, "action", "operationId", "digest");
        return modules.remove(
            invocation,
            uuid(request, "operationId"),
            new Digest(SignedManifest.string(request, "digest")));
      }
      case "activate" -> {
        fields(request, "action", "operationId", "expectedActive", "plan");
        authorize(invocation, LiveActivationCoordinator.ACTIVATE);
        // The plan is parsed from its JSON text, and every module it names must be installed
        // before activation is tried.
        var plan = ActivationPlan.parse(request.path("plan").toString());
        modules.requireInstalled(plan);
        var expected = request.path("expectedActive");
        // expectedActive must be null or text. Text is parsed as a UUID and null is passed through
        // as null. Malformed text makes UUID.fromString throw IllegalArgumentException.
        if (!expected.isNull() && !expected.isTextual()) invalid();
        coordinator.activate(
            invocation,
            uuid(request, "operationId"),
            expected.isNull() ? null : UUID.fromString(expected.asText()),
            plan);
        return activated();
      }
      case "previewActivation" -> {
        fields(request, "action", "plan");
        authorize(invocation, LiveActivationCoordinator.ACTIVATE);
        var plan = ActivationPlan.parse(request.path("plan").toString());
        modules.requireInstalled(plan);
        // A preview takes no operation id and returns the coordinator's answer directly, without
        // touching the startup fields.
        return coordinator.preview(invocation, plan);
      }
      case "activateReviewed" -> {
        fields(request, "action", "operationId", "expectedActive", "plan", "reviewDigest");
        authorize(invocation, LiveActivationCoordinator.ACTIVATE);
        var plan = ActivationPlan.parse(request.path("plan").toString());
        modules.requireInstalled(plan);
        var expected = request.path("expectedActive");
        if (!expected.isNull() && !expected.isTextual()) invalid();
        // Same as activate, with the review digest handed to the coordinator as well.
        coordinator.activateReviewed(
            invocation,
            uuid(request, "operationId"),
            expected.isNull() ? null : UUID.fromString(expected.asText()),
            plan,
            new Digest(SignedManifest.string(request, "reviewDigest")));
        return activated();
      }
      case "recover" -> {
        fields(request, "action", "operationId");
        authorize(invocation, LiveActivationCoordinator.ACTIVATE);
        if (journal.active().isPresent()) {
          modules.requireInstalled(journal.active().orElseThrow().plan());
        }
        // An explicit recovery uses the caller's operation id and clears the startup fields once
        // it succeeds.
        coordinator.recover(invocation, uuid(request, "operationId"));
        startupFailure = "";
        startupDetail = "";
        return CanonicalJson.encode(Map.of("state", coordinator.state().name()));
      }
      case "abortBlocked" -> {
        fields(request, "action", "operationId");
        coordinator.abortBlocked(invocation, uuid(request, "operationId"));
        return CanonicalJson.encode(Map.of("state", coordinator.state().name()));
      }
      case "stop" -> {
        fields(request, "action", "operationId");
        authorize(invocation, STOP);
        var operation = uuid(request, "operationId");
        // The policy revision is read once, so the intent and outcome events carry the same value.
        var policy = authority.policyRevision(invocation);
        var intent =
            new DurableAudit.Event(
                operation,
                invocation.actorId(),
                invocation.correlationId(),
                STOP,
                "intent",
                "accepted",
                token.epoch(),
                policy,
                Map.of());
        // The intent is written before stopping is set, so a failed append leaves the service
        // running.
        audit.append(intent);
        stopping = true;
        try {
          // Workers close first, then the coordinator, then the dispatcher. The journal and
          // database stay open until close, which lets the outcome still be audited.
          workers.close();
          coordinator.close();
          dispatcher.close();
          audit.append(
              new DurableAudit.Event(
                  operation,
                  invocation.actorId(),
                  invocation.correlationId(),
                  STOP,
                  "outcome",
                  "succeeded",
                  token.epoch(),
                  policy,
                  Map.of("state", "STOPPED")));
          return "{\"state\":\"STOPPED\"}";
        } catch (IOException | RuntimeException ex) {
          LOG.log(
              System.Logger.Level.ERROR,
              "Service stop failed; restart required: operation=" + operation,
              ex);
          try {
            audit.append(
                new DurableAudit.Event(
                    operation,
                    invocation.actorId(),
                    invocation.correlationId(),
                    STOP,
                    "outcome",
                    "indeterminate",
                    token.epoch(),
                    policy,
                    Map.of("state", "RESTART_REQUIRED")));
          } catch (RuntimeException suppressed) {
            ex.addSuppressed(suppressed);
          }
          throw ex;
        }
      }
      default -> throw new Failure(Failure.Code.UNSUPPORTED, "Unknown local administration action");
    }
  }

  private String activated() {
    // When modules could not unload, the selected deployment waits for a restart. This status
    // stays visible until a later activation or recovery clears it.
    if (coordinator.restartRequired()) {
      startupFailure = "RESTART_REQUIRED";
      startupDetail =
          "Modules could not unload; the selected deployment starts after the gateway restarts";
      return CanonicalJson.encode(
          Map.of("state", coordinator.state().name(), "restartRequired", true));
    }
    startupFailure = "";
    startupDetail = "";
    return "{\"state\":\"RUNNING\"}";
  }

  static final NamespacedId USERS_EDIT =
      new NamespacedId("com.rennerio.scadaops/users.edit");
  /**
   * Written before enrollment is tried and read without the instance lock, hence volatile.
   */
  private volatile Digest bundledPublisher;

  /** The bundled modules' publisher key id, once enrolled. */
  Optional<Digest> bundledPublisher() {
    return Optional.ofNullable(bundledPublisher);
  }

  /** Records an uploaded package under the authenticated caller. */
  synchronized String stageUpload(Invocation host, java.nio.file.Path file, Digest digest)
      throws IOException {
    if (closed || stopping) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Service is stopping");
    }
    if (recoveryOnly) {
      throw new Failure(Failure.Code.UNAVAILABLE, "Recovery-only admission");
    }
    // Each upload gets a fresh operation id and is refused in recovery-only mode or while
    // stopping.
    return modules.stage(host, UUID.randomUUID(), file, digest);
  }

  /** Trusts the bundled publisher for the bundled module ids, as the owner. */
  boolean enrollBundledPublisher(BundledModules bundled) throws GeneralSecurityException {
    // The key id is published whether or not enrollment succeeds. The login happens outside the
    // instance lock, and only the enrollment itself holds the lock.
    bundledPublisher = PublisherTrust.keyId(bundled.publisher);
    try (var session = login(authority, files.owner, files.privateKey);
        var call = session.bind(UUID.randomUUID(), clock.instant().plusSeconds(60), () -> false)) {
      synchronized (this) {
        return modules.enrollBundled(
            call.invocation(), bundled.publisher, bundled.moduleIds(), clock);
      }
    }
  }

  /** Creates an application user and records it in the audit. */
  UserDirectory.User createUser(Invocation invocation, String username, String displayName,
      java.util.List<Roles.Assignment> roles, String password) {
    // The password is checked before the user is created and is stored only as the hasher's
    // output. The audit record names the identity and username but never the password.
    PasswordHasher.requireAcceptable(password);
    var user = users.create(username, displayName, roles, hasher.hash(password));
    record(
        invocation,
        USERS_EDIT,
        "succeeded",
        Map.of("identityId", user.id().toString(), "username", username, "reason", "User created"));
    return user;
  }

  // The level is swapped whole, so readers need no lock.
  private volatile AuditLevel auditLevel =
      AuditLevel.DEFAULT;
  /** The rolling audit chain check, closed with the gateway. */
  private AutoCloseable rollingCheck;
  private final com.rennerio.scadaops.kernel.entitlements.WebsiteLicense websiteLicense;

  public AuditLevel auditLevel() {
    return auditLevel;
  }

  void auditLevel(AuditLevel level) {
    // A null level is rejected, so readers never see a null level.
    auditLevel = java.util.Objects.requireNonNull(level);
  }

  DurableAudit.Integrity auditIntegrity() {
    return audit.integrity();
  }

  /** Appends the entries the audit level records in one batch. */
  void recordAll(java.util.List<AuditSink.Entry> entries) {
    // Entries the current level does not record are dropped. The policy revision is looked up once
    // per actor per batch and falls back to 1 when unreadable. For example, three entries from one
    // actor cost one lookup.
    var policies = new java.util.HashMap<UUID, Long>();
    var events = new java.util.ArrayList<DurableAudit.Event>(entries.size());
    var level = auditLevel;
    for (var entry : entries) {
      // The level is read once, so one batch is filtered by a single level even if the level
      // changes during the loop.
      if (!level.records(AuditLevel.kindOf(entry.action()))) continue;
      var policy = policies.computeIfAbsent(entry.invocation().actorId(), actor -> {
        try {
          return authority.policyRevision(entry.invocation());
        } catch (Failure ignored) {
          return 1L;
        }
      });
      events.add(new DurableAudit.Event(UUID.randomUUID(), entry.invocation().actorId(),
          entry.invocation().correlationId(), entry.action(), "outcome", entry.outcome(),
          token.epoch(), policy, entry.details()));
    }
    // An empty result skips the append entirely, so a batch that is fully filtered out writes
    // nothing.
    if (!events.isEmpty()) audit.appendAll(events);
  }

  void record(
      Invocation invocation, NamespacedId action, String outcome, Map<String, String> details,
      AuditLevel.Kind kind) {
    // This overload filters on a kind the caller supplies. The other overload derives the kind
    // from the action.
    if (!auditLevel.records(kind)) return;
    append(invocation, action, outcome, details);
  }

  void record(
      Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
    if (!auditLevel.records(AuditLevel.kindOf(action))) return;
    append(invocation, action, outcome, details);
  }

  private void append(
      Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
    audit.append(auditEvent(invocation, action, outcome, details));
  }

  /**
   * Every event gets a new random id, the outcome phase, the current ownership epoch and the
   * caller's policy revision, or 1 when that revision cannot be read.
   */
  DurableAudit.Event auditEvent(
      Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
    long policy;
    try {
      policy = authority.policyRevision(invocation);
    } catch (Failure ignored) {
      // Falls back to revision 1 when the caller's policy cannot be read.
      policy = 1L;
    }
    return new DurableAudit.Event(
        UUID.randomUUID(),
        invocation.actorId(),
        invocation.correlationId(),
        action,
        "outcome",
        outcome,
        token.epoch(),
        policy,
        details);
  }

  /** The durable audit log, for subsystems that record their own events. */
  DurableAudit audit() {
    return audit;
  }

  /** A page of recent audit records before a sequence. */
  DurableAudit.Page auditRecent(
      Invocation invocation, long before, int limit, String actionPrefix, String outcome) {
    return audit.recent(invocation, before, limit, actionPrefix, outcome);
  }

  DurableAudit.Page auditRecent(Invocation invocation, long before, int limit, DurableAudit.Filter filter) {
    return audit.recent(invocation, before, limit, filter);
  }

  /** The audit span of a time window. */
  DurableAudit.Span auditSpan(Invocation invocation, java.time.Instant from, java.time.Instant to) {
    return audit.span(invocation, from, to);
  }

  /** A page of audit records for export. */
  DurableAudit.Export auditExport(Invocation invocation, long after, long through, int max) {
    return audit.export(invocation, after, through, max);
  }

  InstallationFiles files() {
    return files;
  }

  /** The durable database's pool. */
  javax.sql.DataSource database() {
    return database;
  }

  com.rennerio.scadaops.kernel.entitlements.WebsiteLicense websiteLicense() {
    return websiteLicense;
  }

  Clock clock() {
    return clock;
  }

  public GatewayMetrics metrics() {
    return metrics;
  }

  public ExpressionFunctionRegistry expressionFunctions() {
    return expressionFunctions;
  }

  public com.rennerio.scadaops.kernel.migration.cutover.CutoverAuthority cutoverAuthority() {
    return cutoverAuthority;
  }

  public RouteRegistry routes() {
    return routes;
  }

  public SessionMessenger sessionMessenger() {
    return sessionMessenger;
  }

  public UiModules uiModules() {
    return uiModules;
  }

  public PersonWriteService personWrites() {
    return personWrites;
  }

  public LinkedHistoryService linkedHistory() {
    return linkedHistory;
  }

  public IdentityProviderRegistry identityProviders() {
    return identityProviders;
  }

  LiveActivationCoordinator coordinator() {
    return coordinator;
  }

  /** Shared resource administration. */
  ResourceAdministration resourceAdministration() {
    return resourceAdministration;
  }

  /** The application-user directory. */
  UserDirectory users() {
    return users;
  }

  /**
   * Resolves each role name a tag import needs to a role id. Missing roles are
   * planned on a dry run and created without permissions otherwise.
   */
  java.util.Map<String, java.util.UUID> importRoles(
      Invocation invocation, java.util.Set<String> names, boolean dryRun) {
    // Results keep the input order. Existing roles map to their ids. On a dry run, missing roles
    // get ImportRoles.planned ids and nothing is created. Otherwise each missing role is created
    // with no permissions and audited under ROLES_EDIT.
    var out = new java.util.LinkedHashMap<String, java.util.UUID>();
    for (var name : names) {
      var found = access.snapshot().roleNamed(name);
      if (found != null) {
        out.put(name, found.id());
      } else if (dryRun) {
        out.put(name, ImportRoles.planned(name));
      } else {
        var made =
            access.createRole(
                java.util.Set.of(),
                name,
                "Made by an import: imported tag security names it. It gives no permissions until some are added.",
                java.util.List.of(),
                java.util.Set.of());
        record(
            invocation,
            AccessAdministration.ROLES_EDIT,
            "succeeded",
            Map.of(
                "resourceType", "role",
                "resourceId", made.id().toString(),
                "reason", "Role created by an import: " + made.name()));
        out.put(name, made.id());
      }
    }
    return out;
  }

  /** The role ids an identity provider body maps or grants by default. */
  static java.util.Set<java.util.UUID> providerRoles(String bodyJson) {
    // roleMappings is read as a container of arrays of role ids, and defaultRoles as one array. A
    // missing field yields a node that iterates as empty. Non-text items reach Roles.uuid as null.
    var out = new java.util.LinkedHashSet<java.util.UUID>();
    try {
      var body = Roles.JSON.readTree(bodyJson);
      for (var mapped : body.path("roleMappings")) {
        for (var role : mapped) out.add(Roles.uuid(role.asText(null), "role"));
      }
      for (var role : body.path("defaultRoles")) out.add(Roles.uuid(role.asText(null), "role"));
      return out;
    } catch (com.fasterxml.jackson.core.JsonProcessingException bad) {
      // Only a JSON parse error is turned into this failure. Errors from Roles.uuid propagate as
      // they are.
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The body is not JSON");
    }
  }

  void requireGivable(Invocation invocation, java.util.Set<java.util.UUID> roles, String doing) {
    // The roles the caller may give are judged from the roles the authority says the caller holds.
    access.requireGivable(authority.held(invocation), roles, doing);
  }

  AccessStore access() {
    return access;
  }

  PasswordHasher hasher() {
    return hasher;
  }

  SecretStore secrets() {
    return secrets;
  }

  HostPrincipals principals() {
    return principals;
  }

  LiveResourceDispatcher dispatcher() {
    return dispatcher;
  }

  ModuleAdministration modules() {
    return modules;
  }

  Instant startedAt() {
    return startedAt;
  }

  /** Aborts blocked activations of the selected plan, then recovers it. */
  Map<String, Object> recoverSelected(Invocation host) throws IOException {
    // Checks run in order: restart still pending, coordinator not BLOCKED, no deployment selected.
    // Each one fails as CONFLICT before any blocked entry is touched.
    if (coordinator.restartRequired()) {
      throw new Failure(
          Failure.Code.CONFLICT,
          "Modules could not unload; restart the gateway, which starts the selected deployment");
    }
    if (coordinator.state() != LiveActivationCoordinator.State.BLOCKED) {
      throw new Failure(Failure.Code.CONFLICT, "Activation is not blocked");
    }
    var selected = journal.active();
    if (selected.isEmpty()) {
      throw new Failure(
          Failure.Code.CONFLICT, "No deployment is selected; use local administration");
    }
    var plan = selected.get().plan();
    var blocked =
        journal.entries().stream()
            .filter(e -> e.state() == SqliteActivationJournal.State.BLOCKED)
            .toList();
    // Every blocked entry must target the selected plan. One different plan refuses the whole
    // request and leaves that case to local administration.
    if (blocked.stream().anyMatch(e -> !e.plan().equals(plan))) {
      throw new Failure(
          Failure.Code.CONFLICT,
          "A blocked activation selects a different plan; reconcile it through local administration");
    }
    modules.requireInstalled(plan);
    // Each blocked entry is aborted as the host, then the plan is recovered with a fresh id. The
    // returned count is the number of entries aborted.
    for (var entry : blocked) {
      coordinator.abortBlocked(host, entry.operationId());
    }
    coordinator.recover(host, UUID.randomUUID());
    startupFailure = "";
    startupDetail = "";
    return Map.of(
        "state", coordinator.state().name(), "reconciled", blocked.size());
  }

  String startupDetail() {
    return startupDetail;
  }

  String startupFailure() {
    return startupFailure;
  }

  SqliteActivationJournal journal() {
    return journal;
  }

  StandaloneOwnership.Token token() {
    return token;
  }

  WorkerJobs.Load workerLoad() {
    return workers.load();
  }

  /** Whether shutdown has begun. */
  public synchronized boolean stopping() {
    // Reports true both during a stop and after close.
    return stopping || closed;
  }

  /** Confirms the cutover, reporting whether the gateway is healthy. */
  void confirmCutover() throws GeneralSecurityException {
    if (recoveryOnly) {
      return;
    }
    try (var session = login(authority, files.owner, files.privateKey);
        var call = session.bind(UUID.randomUUID(), clock.instant().plusSeconds(60), () -> false)) {
      // The cutover is confirmed healthy only with no startup failure, the coordinator IDLE or
      // RUNNING, every module RUNNING, and workers READY or UNSUPPORTED.
      var healthy =
          startupFailure.isEmpty()
              && Set.of(LiveActivationCoordinator.State.IDLE, LiveActivationCoordinator.State.RUNNING)
                  .contains(coordinator.state())
              && coordinator.modules().stream()
                  .allMatch(module -> module.state() == ModuleRuntime.State.RUNNING)
              && Set.of("READY", "UNSUPPORTED").contains(workers.state());
      cutover.confirm(call.invocation(), healthy);
    }
  }

  private void authorize(Invocation i, NamespacedId action) {
    // The authority check comes first, then the ownership token is re-checked, then the audit
    // chain is verified. Any failure stops the action before it runs.
    authority.authorize(i, "com.rennerio.scadaops.gateway", action, null);
    ownership.require(token);
    // Operations continue only from a verified chain.
    audit.verify();
  }

  /** Authenticates by signing the authority's challenge with the given key. */
  public static SessionAuthority.Session login(
      SessionAuthority authority, UUID identity, PrivateKey key)
      throws GeneralSecurityException {
    // The challenge is issued for the identity and answered with a signature over its canonical
    // message. authenticate then returns the session.
    var challenge = authority.challenge(identity);
    return authority.authenticate(challenge.id(), sign(key, challenge.canonicalMessage()));
  }

  static byte[] sign(PrivateKey key, String message) throws GeneralSecurityException {
    // Signs the UTF-8 bytes of the message with Ed25519, so the key passed in must be an Ed25519
    // private key.
    var signer = java.security.Signature.getInstance("Ed25519");
    signer.initSign(key);
    signer.update(message.getBytes(StandardCharsets.UTF_8));
    return signer.sign();
  }

  private static IdentityDirectory.Grant grant(String action) {
    // Every host grant belongs to the gateway module, names an action in the host namespace, and
    // carries an empty set and true.
    return new IdentityDirectory.Grant(
        "com.rennerio.scadaops.gateway", new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true);
  }

  static void fields(JsonNode n, String... names) {
    // The object must hold exactly the listed keys. For example, with names action and
    // operationId, an object that has only those two passes, while adding a third key fails the
    // size check.
    if (!n.isObject() || n.size() != names.length) {
      invalid();
    }
    for (var name : names) {
      if (!n.has(name)) {
        invalid();
      }
    }
  }

  static java.util.UUID uuid(JsonNode n, String field) {
    // The field must be a string, and a malformed UUID makes UUID.fromString throw
    // IllegalArgumentException.
    return UUID.fromString(SignedManifest.string(n, field));
  }

  private static void invalid() {
    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid administration request");
  }

  private static Map<ManagedExecution.Lane, ManagedPools.Budget>
      budgets() {
    var map =
        new EnumMap<
            ManagedExecution.Lane,
            ManagedPools.Budget>(ManagedExecution.Lane.class);
    // Every execution lane receives the same budget of 2, 64 and 32.
    for (var lane : ManagedExecution.Lane.values()) {
      map.put(
          lane, new ManagedPools.Budget(2, 64, 32));
    }
    return map;
  }

  /** Binds the journal to this installation's configuration digest; refuses incomplete restores. */
  public static void anchor(SqliteActivationJournal journal, InstallationFiles files, boolean provision) {
    // A home directory named with the .restore- prefix, or a restore.pending marker there, means a
    // restore is unfinished. The marker check does not follow symbolic links.
    if (files.home.getFileName().toString().startsWith(".restore-")
        || Files.exists(files.home.resolve("restore.pending"), LinkOption.NOFOLLOW_LINKS)) {
      throw new Failure(
          Failure.Code.CONFLICT,
          "Incomplete restore is not admissible");
    }
    // The read and the first insert run in one journal transaction. Row 1 holds the digest: a
    // match passes, a mismatch is refused, and a missing row is written only during provisioning.
    journal.atomic(
        connection -> {
          var digest = CanonicalJson.digestObject(files.canonical).hex();
          try (var statement = connection.createStatement();
              var row = statement.executeQuery("SELECT digest FROM installation_config WHERE id=1")) {
            if (row.next()) {
              if (!digest.equals(row.getString(1))) {
                throw new Failure(
                    Failure.Code.PERMISSION_DENIED,
                    "Installation configuration changed");
              }
              return null;
            }
          }
          if (!provision) {
            throw new Failure(
                Failure.Code.UNAVAILABLE, "Installation has not been provisioned");
          }
          try (var statement =
              connection.prepareStatement("INSERT INTO installation_config VALUES(1,?)")) {
            statement.setString(1, digest);
            statement.executeUpdate();
          }
          return null;
        });
  }

  @Override
  public synchronized void close() throws IOException {
    // A second close returns at once. Setting closed first also makes execute and stageUpload
    // refuse calls from this point.
    if (closed) {
      return;
    }
    closed = true;
    websiteLicense.close();
    try {
      if (rollingCheck != null) rollingCheck.close();
    } catch (Exception ignored) {
    }
    workers.close();
    // The nested finally blocks close the dispatcher and the database even when the coordinator or
    // the journal fails to close. The first failure still propagates.
    try {
      coordinator.close();
    } finally {
      dispatcher.close();
    }
    try {
      journal.close();
    } finally {
      database.close();
    }
  }
}
