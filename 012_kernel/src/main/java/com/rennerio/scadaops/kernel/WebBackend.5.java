/*
 * Serves the web UI by checking the caller's authority, delegating to the gateway service, the
 * resource store and module service handles, and writing an audit entry once a change has gone
 * through. Most collaborators are built lazily through double-checked locking: a volatile field is
 * read without a lock, then re-checked and assigned inside a block synchronized on this instance,
 * so all lazy fields share one monitor. Internal work with no caller, such as simulation progress,
 * notices and alarm links, runs under short-lived host invocations with a fixed lifetime.
 * Command-pipeline calls share one host session that is replaced once it closes.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.SessionMessages;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The web UI's backend, composed from the gateway's kernel stores and
 * module handles. Actions are authorized before they run, and the
 * authorized ones are recorded to the audit.
 */
public final class WebBackend {
  /** Authorities for diagnostics and settings. */
  public static final NamespacedId DIAGNOSTICS_READ =
      new NamespacedId("com.rennerio.scadaops/diagnostics.read");
  public static final NamespacedId SETTINGS_EDIT =
      new NamespacedId("com.rennerio.scadaops/settings.edit");
  /** Certificate handling and secrets-key management. */
  public static final NamespacedId CERTIFICATES_MANAGE =
      new NamespacedId("com.rennerio.scadaops/certificates.manage");
  /** Reading the durable audit log; an audit export is recorded under it. */
  public static final NamespacedId AUDIT_READ =
      new NamespacedId("com.rennerio.scadaops/audit.read");

  private final GatewayService service;
  private final SessionAuthority authority;
  private final LiveActivationCoordinator coordinator;
  private final ResourceStore store;
  private final Clock clock;
  private final ModuleServices modules;
  /**
   * Volatile together with the lazy fields below, so that a value assigned inside the synchronized
   * blocks is seen fully built by the unlocked fast-path reads.
   */
  private volatile FeatureBackend features;
  private volatile SystemSettings settings;
  private volatile AgentStore agentStore;
  private volatile Commands commands;
  private volatile CommandStore commandStore;
  private volatile Simulations simulations;
  private final DeviceWriteGuard deviceWriteGuard;
  private volatile CommandNotifier commandNotifier;
  /**
   * Shared host session for command invocations; it is read and replaced only while holding this
   * instance's monitor.
   */
  private volatile SessionAuthority.Session commandSession;
  private volatile ExternalLogins externalLogins;

  /**
   * One signal's read outcome; values() uses only the result and its sample and ignores the error
   * code.
   */
  public record SignalRead(
      UUID signal, SignalProvider.ReadResult result, Failure.Code error) {}

  /** Applies a patch to the agent settings; requires settings.edit. */
  public AgentSettings updateAgentSettings(Invocation invocation, JsonNode body) {
    // Authorization comes first, so a denied caller changes nothing and nothing is audited.
    authorize(invocation, SETTINGS_EDIT, null);
    // The patch is applied on top of the current agent settings, so fields the body leaves out
    // keep their stored values.
    AgentSettings next = agentSettings().with(body);
    settings().put("agents", next.toJson().toString());
    // The audit entry is written only after the settings were stored, so it describes a change
    // that was actually applied.
    service.record(invocation, SETTINGS_EDIT, "succeeded",
        Map.of("reason", "Agents enabled=" + next.enabled()
                + " maxSteps=" + next.maxSteps()
                + " maxDurationMs=" + next.maxDurationMs()
                + " maxTokens=" + next.maxTokens()
                + " maxRunsPerUser=" + next.maxRunsPerUser()
                + " actionPolicy=" + next.actionPolicy().wire()));
    return next;
  }

  /** The agents store, created on first use. */
  public AgentStore agentStore() {
    // Fast path with no lock; after the first creation every call returns here.
    AgentStore current = agentStore;
    if (current != null) return current;
    synchronized (this) {
      // Re-checked under the lock so that two racing first callers create only one store.
      if (agentStore == null) {
        agentStore = new AgentStore.Postgres(service.database());
      }
      return agentStore;
    }
  }

  /** Record one agent audit event; the action must be in the agents
   *  namespace. */
  public void recordAgentEvent(
      Invocation invocation,
      NamespacedId action,
      String outcome,
      java.util.Map<String, String> details) {
    // The prefix check keeps this entry point from recording actions outside the agents namespace;
    // a history action throws here before anything is recorded.
    if (!action.value().startsWith("com.rennerio.scadaops/agents.")) {
      throw new IllegalArgumentException("Not an agent event: " + action);
    }
    service.record(invocation, action, outcome, details);
  }

  /** Record one history audit event; the action must be in the history
   *  namespace. */
  public void recordHistoryEvent(
      Invocation invocation,
      NamespacedId action,
      String outcome,
      java.util.Map<String, String> details) {
    // Same guard for the history namespace; an agents action is refused with
    // IllegalArgumentException and nothing is recorded.
    if (!action.value().startsWith("com.rennerio.scadaops/history.")) {
      throw new IllegalArgumentException("Not a history event: " + action);
    }
    service.record(invocation, action, outcome, details);
  }

  /** The command pipeline, created on first use: the command store, the
   *  policies and an audit sink backed by the gateway service. */
  public Commands commands() {
    Commands current = commands;
    if (current != null) return current;
    synchronized (this) {
      if (commands == null) {
        // The host gets method references rather than values, so the command store is created only
        // when first asked for and the policies are re-read from the settings on every call; the
        // audit sink forwards single and batched entries to the gateway service unchanged.
        commands = new Commands(new CommandHost(
            this, this::commandStore, this::commandPolicies,
            new AuditSink() {
              @Override
              public void record(
                  Invocation invocation, NamespacedId action,
                  String outcome, java.util.Map<String, String> details) {
                service.record(invocation, action, outcome, details);
              }

              @Override
              public void recordAll(List<Entry> entries) {
                service.recordAll(entries);
              }
            }));
      }
      return commands;
    }
  }

  /** The simulation runner, created on first use; scenarios are read from
   *  live scenario resources. */
  public Simulations simulations() {
    Simulations current = simulations;
    if (current != null) return current;
    synchronized (this) {
      if (simulations == null) {
        // Scenarios are looked up pinned to the scenario type, so an unknown, retired or
        // differently typed id gives an empty Optional rather than a body.
        simulations = new Simulations(
            new SimulationEngine(),
            id -> Optional.ofNullable(liveBody(id, Simulations.SCENARIO))
                .map(Object::toString),
            new SimulationObserver(),
            this::authorizeHost,
            service::record,
            clock,
            Simulations.enabledByDefault(),
            new SimulationRecords.Postgres(service.database()),
            deviceWriteGuard);
      }
      return simulations;
    }
  }

  /** Closes the simulation runner if one was created. */
  public void stopSimulations() {
    Simulations current;
    // The field is read under the monitor, while close runs outside it so a slow close does not
    // block the other lazy accessors.
    synchronized (this) { current = simulations; }
    if (current != null) current.close();
  }

  private ServiceKey<SignalSimulation> simulationKey() {
    // The key is looked up on every engine call, so if the tags module is not running each call
    // fails with UNAVAILABLE rather than using a stale key.
    return modules.key(
            ModelCatalog.FAMILY, FeatureBackend.TAG_PROVIDER,
            SignalSimulation.class)
        .orElseThrow(() -> new Failure(
            Failure.Code.UNAVAILABLE, "The tags module is not running"));
  }

  /** Drives the tags module's simulation service. */
  private final class SimulationEngine implements Simulations.Engine {
    @Override
    public SignalSimulation.Started start(
        Invocation invocation, UUID runId, UUID scenarioId, String scenarioJson) {
      return modules.call(invocation, simulationKey(),
          simulation -> simulation.start(
              invocation, runId, scenarioId, scenarioJson));
    }

    @Override
    public java.util.Optional<SignalSimulation.Progress> stop(
        Invocation invocation, UUID runId) {
      return modules.call(invocation, simulationKey(),
          simulation -> simulation.stop(invocation, runId));
    }

    @Override
    public java.util.Optional<SignalSimulation.Progress> progress(UUID runId) {
      // Progress has no caller invocation, so it runs under a ten-second host invocation for the
      // simulation run permission.
      Invocation invocation =
          hostInvocation(SignalSimulation.RUN, Duration.ofSeconds(10));
      return modules.call(invocation, simulationKey(),
          simulation -> simulation.progress(invocation, runId));
    }
  }

  /** Observes a simulation run's provider: journal events, current alarm
   *  statuses and signal values. Best-effort: failures yield empty
   *  results. */
  private final class SimulationObserver implements Simulations.Observer {
    @Override
    public List<AlarmEvent> events(UUID providerId, Instant from) {
      try {
        Invocation invocation =
            hostInvocation(AlarmService.JOURNAL, Duration.ofSeconds(10));
        AlarmFilter filter = new AlarmFilter(
            Set.of(), null, providerId, null, null, true);
        // The window opens one second before the given instant and ends five seconds past now; for
        // a run observed from T it covers T−1s onward, holds only ACTIVE and CLEAR events, and
        // returns at most 500 of them.
        return features().journal(invocation, new JournalQuery(
            from.minusSeconds(1), clock.instant().plusSeconds(5), filter,
            Set.of(AlarmEvent.Kind.ACTIVE, AlarmEvent.Kind.CLEAR),
            Set.of(), null, 500, true)).events();
      } catch (RuntimeException expected) {
        // Any runtime failure yields an empty list, so a failing journal read never breaks the
        // observer.
        return List.of();
      }
    }

    @Override
    public List<AlarmStatus> statuses(UUID providerId) {
      try {
        Invocation invocation =
            hostInvocation(AlarmService.READ, Duration.ofSeconds(10));
        AlarmFilter filter = new AlarmFilter(
            Set.of(), null, providerId, null, null, true);
        // At most 500 statuses for the provider are returned, and further pages are never fetched.
        return features()
            .alarmStatus(invocation, filter, null, 500).items();
      } catch (RuntimeException expected) {
        return List.of();
      }
    }

    @Override
    public Map<String, TypedValue> values(
        UUID providerId, Collection<String> paths) {
      // An empty path set returns before any catalog or module call is made.
      if (paths.isEmpty()) return Map.of();
      try {
        Map<String, SignalDescriptor> resolved =
            features().resolve(catalogInvocation(), providerId, paths);
        // Resolve paths to signal ids and read them in one batch; the
        // reads come back in the order of the ids.
        List<String> tags = new ArrayList<>(resolved.keySet());
        // The ids list keeps the order of tags, so index i of the reads lines up with tags.get(i).
        List<UUID> ids = tags.stream()
            .map(tag -> resolved.get(tag).signalId())
            .toList();
        // When no path resolved, no read is issued.
        if (ids.isEmpty()) return Map.of();
        Invocation invocation =
            hostInvocation(SignalProvider.READ, Duration.ofSeconds(10));
        List<SignalRead> reads;
        // The workspace is closed as soon as the batch read returns, also when the read throws.
        try (Workspace workspace = workspace()) {
          reads = readSignals(invocation, workspace, ids);
        }
        Map<String, TypedValue> values = new HashMap<>();
        // Reads without a result or sample are left out, so the map can hold fewer entries than
        // paths; for paths a and b where only a resolves and its read has no sample, the map comes
        // back empty.
        for (int i = 0; i < reads.size(); i++) {
          SignalProvider.ReadResult result = reads.get(i).result();
          if (result != null && result.sample() != null) {
            values.put(tags.get(i), result.sample().value());
          }
        }
        return values;
      } catch (RuntimeException expected) {
        // Resolution or read failures give an empty map, like the other observer methods.
        return Map.of();
      }
    }
  }

  /** The command notifier, created on first use on top of the command
   *  host. */
  public CommandNotifier commandNotifier() {
    CommandNotifier current = commandNotifier;
    if (current != null) return current;
    synchronized (this) {
      if (commandNotifier == null) {
        // Building the notifier calls commands(), which also creates the command pipeline; the
        // nested lock is the same reentrant monitor, so this does not deadlock.
        commandNotifier = new CommandNotifier(commands().host(),
            new NoticeChannel());
      }
      return commandNotifier;
    }
  }

  /** Sends notices through the alarm feature and supplies the names and
   *  links they show. */
  private final class NoticeChannel implements CommandNotifier.Channel {
    @Override
    public List<AlarmNotifications.Delivery> send(
        AlarmNotifications.Notice notice) {
      // Sending gets a sixty-second host invocation, longer than the ten or fifteen seconds used
      // for reads and links.
      Invocation invocation = hostInvocation(
          AlarmService.READ, Duration.ofSeconds(60));
      return features().sendNotice(invocation, notice);
    }

    // The profile's linkBaseUrl, when it is text.
    @Override
    public String linkBase(UUID profileId) {
      JsonNode body = liveBody(profileId, CommandPolicies.PROFILE_TYPE);
      // Jackson's path() returns a missing node rather than null, so an absent field fails
      // isTextual and the method returns null.
      JsonNode link = body == null ? null : body.path("linkBaseUrl");
      return link != null && link.isTextual()
          ? link.textValue() : null;
    }

    @Override
    public String providerName(UUID providerId) {
      // No type pin here: the name of any live resource is returned.
      JsonNode body = liveBody(providerId, null);
      JsonNode name = body == null ? null : body.path("name");
      return name != null && name.isTextual() ? name.textValue() : null;
    }

    @Override
    public String userName(UUID userId) {
      try {
        // A null or blank display name falls back to the username; a missing user gives null, and
        // a Failure from the lookup is also turned into null.
        return user(userId)
            .map(u -> u.displayName() == null
                    || u.displayName().isBlank()
                ? u.username() : u.displayName())
            .orElse(null);
      } catch (Failure gone) {
        return null;
      }
    }
  }

  /** The body of a resource's live head, optionally type-pinned: retired
   *  heads and type mismatches give null. */
  private JsonNode liveBody(UUID resourceId, NamespacedId expectedType) {
    // A retired head is treated the same as a missing resource.
    ResourceRevision head = store.head(resourceId)
        .filter(revision -> !revision.retired()).orElse(null);
    if (head == null) return null;
    if (expectedType != null
        && !expectedType.equals(head.content().typeId())) {
      return null;
    }
    return CanonicalJson.object(head.content().bodyJson());
  }

  /** Whether a live resource of the given type exists. */
  private boolean liveResource(UUID resourceId, NamespacedId typeId) {
    // True only when the head exists, is not retired and carries exactly the given type.
    return store.head(resourceId)
        .filter(revision -> !revision.retired()
            && typeId.equals(revision.content().typeId()))
        .isPresent();
  }

  /** Routes module writes through the command pipeline and device writes
   *  through the device-write guard. */
  public void governModuleWrites() {
    // The command pipeline is passed as a supplier, so it is built only when the first module
    // write is routed.
    coordinator.moduleWrites(new CommandModuleWrites(this::commands));
    coordinator.deviceWrites(deviceWriteGuard);
  }

  /** An invocation for the command pipeline, bound to a host session
   *  holding signal read, signal write and model-catalog read grants. */
  public Invocation commandInvocation(Duration ttl) {
    // Each call gets a fresh random correlation id.
    return commandInvocation(ttl, UUID.randomUUID());
  }

  /** As above with a fixed correlation id. */
  public Invocation commandInvocation(Duration ttl, UUID correlationId) {
    SessionAuthority.Session session;
    synchronized (this) {
      // The check and the replacement happen under one lock, so concurrent callers share one
      // session instead of opening several.
      session = commandSession;
      // Reuse the host session while it stays open.
      if (session == null || !session.open()) {
        // Recreating the session re-ensures the command principal with its three grants: signal
        // read, signal write and model-catalog read.
        IdentityDirectory.Principal module = service.principals().ensure(
            service.principals().serviceId("module-commands"),
            Set.of(hostGrant(SignalProvider.READ),
                hostGrant(SignalProvider.WRITE),
                hostGrant(ModelCatalog.READ)));
        session = authority.hostSession(module.id());
        commandSession = session;
      }
    }
    // The binding expires ttl after the current clock instant and is given a supplier that always
    // returns false.
    return session.bind(correlationId,
        clock.instant().plus(ttl), () -> false).invocation();
  }

  private static IdentityDirectory.Grant hostGrant(NamespacedId permission) {
    // Every host grant names the gateway, an empty set and true; only the permission differs.
    return new IdentityDirectory.Grant(
        "com.rennerio.scadaops.gateway", permission, Set.of(), true);
  }

  /** The command store, created on first use. */
  public CommandStore commandStore() {
    CommandStore current = commandStore;
    if (current != null) return current;
    synchronized (this) {
      if (commandStore == null) {
        commandStore = new CommandStore.Postgres(service.database());
      }
      return commandStore;
    }
  }

  /** The command policies as stored in the settings. */
  public CommandPolicies commandPolicies() {
    // Read fresh from the settings on each call; nothing is cached here.
    return CommandPolicies.read(settings());
  }

  /** The command policies for a caller holding the command approval
   *  authority, or else settings.edit. */
  public CommandPolicies commandPolicies(Invocation invocation) {
    try {
      authorize(invocation, Commands.APPROVE, null);
    } catch (Failure expected) {
      // Only a permission denial falls back to settings.edit; any other failure from the first
      // check is rethrown and settings.edit is never tried.
      if (expected.code() != Failure.Code.PERMISSION_DENIED) throw expected;
      authorize(invocation, SETTINGS_EDIT, null);
    }
    return commandPolicies();
  }

  public CommandPolicies updateCommandPolicies(
      Invocation invocation, JsonNode body) {
    authorize(invocation, SETTINGS_EDIT, null);
    // Both checks run before the put, so policies naming a retired or mistyped notify target or an
    // unknown approver role are never stored.
    CommandPolicies next = CommandPolicies.of(body);
    // Every notify target must be a live resource and every approver role
    // must exist.
    next.requireNotifyTargets(this::liveResource);
    // The role snapshot is taken once and used for every rule checked.
    var roles = access().snapshot();
    next.requireApproverRoles(role -> roles.role(role) != null);
    settings().put("commands.policies", next.toJson().toString());
    // Both entries carry the rule count; three rules give the reason "Command policies rules=3"
    // and a resourceCount of "3".
    service.record(invocation, SETTINGS_EDIT, "succeeded",
        Map.of("reason", "Command policies rules=" + next.rules().size(),
            "resourceCount", Integer.toString(next.rules().size())));
    return next;
  }

  /** Resolves an alarm link token to its target. */
  public AlarmNotifications.LinkTarget alarmLink(String token) {
    // The token is checked by linkInvocation before the alarm feature sees it.
    return features().alarmLink(linkInvocation(token), token);
  }

  /** Acknowledges the alarm an alarm link token points to. */
  public AlarmAction.Result acknowledgeAlarmLink(String token) {
    return features().acknowledgeAlarmLink(linkInvocation(token), token);
  }

  /** Passes a notification transport callback to the alarm feature and
   *  returns its reply. */
  public AlarmNotifications.CallbackReply notificationCallback(
      AlarmNotifications.Callback callback) {
    Invocation invocation =
        hostInvocation(AlarmService.READ, Duration.ofSeconds(15));
    return features().notificationCallback(invocation, callback);
  }

  /** The profile's callbackBaseUrl, stripped, or null when absent or
   *  blank. */
  public String notificationCallbackBase(UUID profileId) {
    JsonNode body = liveBody(profileId, CommandPolicies.PROFILE_TYPE);
    JsonNode base = body == null ? null : body.path("callbackBaseUrl");
    // Surrounding whitespace is stripped from the returned value, and an all-blank value gives
    // null, the same as a missing or non-text one.
    return base != null && base.isTextual()
            && !base.textValue().isBlank()
        ? base.textValue().strip() : null;
  }

  /** A short-lived host invocation for resolving an alarm link. */
  private Invocation linkInvocation(String token) {
    // Null, empty and tokens over 1024 characters are refused with the same message, so a
    // 1025-character token fails here without reaching the alarm feature.
    if (token == null || token.isEmpty() || token.length() > 1024) {
      // Empty and oversized tokens are refused up front.
      throw new Failure(Failure.Code.PERMISSION_DENIED, "The link is not valid");
    }
    return hostInvocation(AlarmService.READ, Duration.ofSeconds(15));
  }

  public UiModules uiModules() {
    return service.uiModules();
  }

  public RouteRegistry routes() {
    return service.routes();
  }

  /** The session messenger; senders need the session-send authority, or
   *  a principal that holds it as a grant. */
  public SessionMessenger sessionMessenger() {
    SessionMessenger messenger = service.sessionMessenger();
    // The check is installed each time the messenger is fetched.
    messenger.checkWith(invocation -> {
      try {
        // When the authority check refuses, the actor's principal grants are consulted; if the
        // principal is unknown or holds no session-send grant, the original refusal is rethrown
        // rather than the lookup error.
        require(invocation, SessionMessages.SEND);
      } catch (Failure refused) {
        IdentityDirectory.Principal module;
        try {
          module = service.principals().require(invocation.actorId());
        } catch (Failure unknown) {
          throw refused;
        }
        if (module.grants().stream()
            .noneMatch(grant -> grant.permission().equals(SessionMessages.SEND))) {
          throw refused;
        }
      }
    });
    return messenger;
  }

  /** The installed external identity providers. */
  public IdentityProviderRegistry identityProviders() {
    return service.identityProviders();
  }

  /** The external sign-in coordinator, created on first use; null when
   *  there is no identity provider registry. */
  public ExternalLogins externalLogins() {
    ExternalLogins current = externalLogins;
    if (current != null) return current;
    // A null registry returns null before locking and is not remembered, so a later call tries
    // again.
    var registry = service.identityProviders();
    if (registry == null) return null;
    synchronized (this) {
      if (externalLogins == null) {
        // Sign-in profiles are passed as a method reference, so they are listed again on each use;
        // secrets are read under the gateway's name and decoded as UTF-8, and logins run under
        // host invocations with the caller's timeout.
        externalLogins = new ExternalLogins(
            this::signInProfiles,
            registry,
            ExternalLogins.Accounts.over(service.users(),
                new FederatedUsers.Postgres(service.database())),
            authority::authenticateExternal,
            id -> service.secrets().read(id,
                    "com.rennerio.scadaops.gateway")
                .map(bytes -> new String(bytes, StandardCharsets.UTF_8)),
            timeout -> hostInvocation(ExternalLogins.LOGIN, timeout),
            clock,
            (invocation, action, outcome, details) ->
                service.record(invocation, action, outcome, details));
      }
      return externalLogins;
    }
  }

  /** The sign-in profiles of all live identity provider resources;
   *  malformed ones are logged and skipped. */
  private List<IdentityProviderConfig> signInProfiles() {
    List<IdentityProviderConfig> result = new ArrayList<>();
    // Page through the listing until a short page comes back.
    java.util.UUID after = null;
    while (true) {
      List<ResourceStore.Listed> page = store.list(
          IdentityProviderConfig.TYPE, null, after, 1000, false);
      for (ResourceStore.Listed listed : page) {
        var head = listed.revision();
        // Retired entries still count toward the page size, so skipping them does not end the loop
        // early.
        if (head.retired()) continue;
        try {
          result.add(IdentityProviderConfig.parse(
              head.content().resourceId(), head.content().bodyJson()));
        } catch (Failure malformed) {
          // A malformed profile is logged at WARNING with its id and message and left out, so one
          // bad resource does not block the others.
          System.Logger log = System.getLogger(
              WebBackend.class.getName());
          log.log(System.Logger.Level.WARNING, "Sign-in profile "
              + head.content().resourceId() + " ignored: "
              + malformed.getMessage());
        }
      }
      // Pages hold up to 1000 entries; 2500 resources take pages of 1000, 1000 and 500, and
      // exactly 1000 takes one more, empty page.
      if (page.size() < 1000) return result;
      after = page.getLast().revision().content().resourceId();
    }
  }

  /** Authorizes a permission with no resource. */
  public void authorizeHost(Invocation invocation, NamespacedId permission) {
    authorize(invocation, permission, null);
  }

  /** A page of the durable audit, optionally filtered by action prefix
   *  and outcome. */
  public DurableAudit.Page audit(
      Invocation invocation,
      long beforeSequence,
      int limit,
      String actionPrefix,
      String outcome) {
    // The invocation is checked against the clock before any audit read.
    invocation.check(clock);
    return service.auditRecent(
        invocation, beforeSequence, limit, actionPrefix, outcome);
  }

  /** A page of the durable audit with a structured filter. */
  public DurableAudit.Page audit(
      Invocation invocation,
      long beforeSequence,
      int limit,
      DurableAudit.Filter filter) {
    // Same clock check as the prefix-filtered form.
    invocation.check(clock);
    return service.auditRecent(invocation, beforeSequence, limit, filter);
  }

  /** The durable audit span between two instants. */
  public DurableAudit.Span auditSpan(
      Invocation invocation, Instant from, Instant to) {
    // Checked against the clock before the span is computed.
    invocation.check(clock);
    return service.auditSpan(invocation, from, to);
  }

  /** Exports audit rows in a sequence range and records the export. */
  public DurableAudit.Export auditExport(
      Invocation invocation, long after, long through) {
    invocation.check(clock);
    DurableAudit.Export export =
        service.auditExport(invocation, after, through, 100_000);
    // The export is recorded with its row count and the sequence it reached, so a follow-up export
    // can start after that value.
    service.record(invocation, AUDIT_READ, "succeeded",
        Map.of("reason", "export",
            "resourceCount", Integer.toString(export.rows().size()),
            "changeSequence", Long.toString(export.through())));
    return export;
  }

  public void authorizeCertificates(Invocation invocation) {
    authorize(invocation, CERTIFICATES_MANAGE, null);
  }

  /** Audits one certificate change: reason, outcome and, when given, the
   *  thumbprint. */
  public void recordCertificateChange(
      Invocation invocation, String reason, String outcome,
      String thumbprint) {
    // A LinkedHashMap is used because the thumbprint entry is optional, and it keeps the reason
    // first.
    Map<String, String> details = new LinkedHashMap<>();
    details.put("reason", reason);
    if (thumbprint != null) {
      details.put("thumbprint", thumbprint);
    }
    service.record(invocation, CERTIFICATES_MANAGE, outcome, details);
  }

  /** The secrets key status; requires diagnostics.read. */
  public ObjectNode secretsKey(Invocation invocation) {
    // Reading the key status needs only diagnostics.read, not certificates.manage.
    authorize(invocation, DIAGNOSTICS_READ, null);
    return SecretsKeyCli.describe(service.secrets().keyStatus());
  }

  /** Rotates the secrets key and audits the outcome. */
  public SecretStore.Rotation rotateSecretsKey(Invocation invocation) {
    authorize(invocation, CERTIFICATES_MANAGE, null);
    try {
      // A failed rotation is recorded as "failed" with the same reason and then rethrown unchanged
      // to the caller.
      SecretStore.Rotation rotation = service.secrets().rotate();
      service.record(invocation, CERTIFICATES_MANAGE, "succeeded",
          Map.of("reason", "secrets.key.rotate",
              "generation", Integer.toString(rotation.generation())));
      return rotation;
    } catch (RuntimeException rejected) {
      service.record(invocation, CERTIFICATES_MANAGE, "failed",
          Map.of("reason", "secrets.key.rotate"));
      throw rejected;
    }
  }

  /** Creates or replaces the recovery key and audits the outcome; the
   *  audit names only the key's fingerprint. */
  public SecretStore.RecoveryKey createRecoveryKey(
      Invocation invocation, boolean replace) {
    authorize(invocation, CERTIFICATES_MANAGE, null);
    try {
      // Only the fingerprint reaches the audit; a failure is recorded with the create or replace
      // reason and rethrown.
      SecretStore.RecoveryKey created =
          service.secrets().createRecoveryKey(replace);
      service.record(invocation, CERTIFICATES_MANAGE, "succeeded",
          Map.of("reason", replace
                  ? "secrets.recovery-key.replace"
                  : "secrets.recovery-key.create",
              "fingerprint", created.fingerprint()));
      return created;
    } catch (RuntimeException rejected) {
      service.record(invocation, CERTIFICATES_MANAGE, "failed",
          Map.of("reason", replace
                  ? "secrets.recovery-key.replace"
                  : "secrets.recovery-key.create"));
      throw rejected;
    }
  }

  public UUID installationId() {
    // The id is read from the gateway service's files on every call.
    return service.files().installation;
  }

}
