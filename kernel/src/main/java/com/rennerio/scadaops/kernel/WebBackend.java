/*
 * Gathers what the web console needs from the gateway service behind one object: permission ids,
 * helpers that are built on first use, and adapters the service calls back into. The constructor
 * wires callbacks into the service, the coordinator, the person-write channel and the linked
 * history. Those parts reach back into this object through method references that are resolved
 * each time they are called. Most helpers are created with double-checked locking on this object
 * over volatile fields, so concurrent first calls build a single instance. Background work runs
 * under service-owned sessions with fixed action sets. Actions taken for a person are authorized
 * and recorded under that person's invocation.
 *
 * Gathers the console's server-side operations around one GatewayService: feature and tag-security
 * backends, role and permission lookups by user and browser address, where-used searches, branding
 * and icon serving, and generation of named queries for table definitions. The feature backend and
 * tag security are built on first use with double-checked locking on this instance, and branding
 * is parsed once and cached in a volatile field without a lock. The two backends call each other
 * through callbacks: features() wires in tagSecurity(), and the tag catalogue calls back into
 * features() under a host invocation with a ten-second timeout. Audit entries go through the
 * gateway's record method. Instances come from of(), which loads the stored audit level and
 * transport settings and builds module capabilities before returning.
 *
 * Serves the gateway's web-facing operations. Each protected call first checks the invocation
 * against the clock and asks the SessionAuthority for a gateway-scoped permission. It then
 * delegates to GatewayService, the resource administration or the redundancy pieces, and writes an
 * audit record of what changed. Landing, embedding, transport, audit level and audit retention
 * settings live as JSON strings in the settings store; landing and embedding are parsed once and
 * cached in volatile fields that their setters replace. Redundancy is optional and stays absent
 * until it is installed, and switchover and resume tokens are refused or return null without it.
 *
 * Checks each caller's rights and then reads or changes users, API keys, display links and system
 * settings through the gateway service, auditing each outcome with service.record. The stores
 * behind API keys, preferences, display links and settings are built on first use. Each is held in
 * a volatile field, with a lock on this instance, and is backed by the service's database. Bearer
 * keys, display links and session unlock share one sign-in pattern: check the credential throttle,
 * verify, then record a failure (with a denied audit) or a success. Settings updates read the
 * current stored JSON, apply a patch, store it under a fixed key and audit a one-line summary.
 *
 * Serves the web UI by checking the caller's authority, delegating to the gateway service, the
 * resource store and module service handles, and writing an audit entry once a change has gone
 * through. Most collaborators are built lazily through double-checked locking: a volatile field is
 * read without a lock, then re-checked and assigned inside a block synchronized on this instance,
 * so all lazy fields share one monitor. Internal work with no caller, such as simulation progress,
 * notices and alarm links, runs under short-lived host invocations with a fixed lifetime.
 * Command-pipeline calls share one host session that is replaced once it closes.
 *
 * WebBackend serves operator requests: each public method first checks the invocation against a
 * permission id, then reads from or delegates to the gateway service, the live activation
 * coordinator and the resource store. Health, status and the security posture are built from these
 * sources, and a failure in one part leaves a default in place so the report still renders.
 * Connector operations go through a per-client Workspace that caches open connector and signal
 * sessions, reopens them when the stored revision changes, and drops them when a call fails as
 * UNAVAILABLE. Log-level changes and secret writes are recorded through service.record only after
 * the work itself has returned.
 *
 * Exposes connector, certificate and signal operations by checking the caller's permission and
 * then dispatching through LiveActivationCoordinator to the running implementation registered for
 * a resource's type. Certificate trust changes ask the connector to describe a trust record, then
 * commit or retire that record through the resource administration, and re-read the state they
 * changed. Signal reads resolve each signal's provider by trying remote providers, the signal
 * directories, stored resource heads and remote lookups, in that order. They then group the
 * requested signals per provider, open each provider once through the Workspace, and filter out
 * signals the TagReadSecurity reader denies.
 *
 * Serves the local Web UI's signal reads and writes, history queries, history store status and
 * several host-side helpers, checking permissions with authorize before any provider is reached.
 * Signal writes run through a short-lived workspace, inside the provider's exclusive section. A
 * history query first builds the list of historians from the catalog. It then filters the signals
 * by tag read security and routes each remaining signal to a store, using the directories or the
 * signal's declared storeId. Signals without a store fall back to a directory's kept history.
 * Finally it issues one trend query per store. Host sessions per permission, anchors per store
 * type and the module console are cached in fields shared across request threads.
 *
 * Acts as the gateway's backend facade: it lazily builds and caches long-lived collaborators (peer
 * network, fleet store, rollouts, backups) and wires them to each other and to the audit log
 * through service.record. Every cached collaborator uses the same double-checked locking: an
 * unlocked read of a volatile field, then a build under the instance lock. Requests arriving from
 * peer gateways become invocations whose grants are cut down to a fixed set of network actions,
 * made read-only unless writing is asked for, and whose sessions are cached by peer, role and
 * user. Fleet distribution gets its inputs from here: publish targets, project releases, a
 * one-second cached inventory and shared target locks. startNetwork must run before peers are
 * served, and stopNetwork closes what it started.
 *
 * Builds and wires the gateway's fleet, restore, diagnostics and migration services from one
 * shared GatewayService, ResourceStore and Clock. Most services are built lazily on first use:
 * each getter reads a volatile field without a lock, then builds the service under
 * synchronized(this) only if the field is still null, so every caller shares one instance. Fleet
 * inventory and diagnostics pull each peer's report or diagnostic over the gateway link channels,
 * and every such call waits a bounded time. Site restores and remote restores hold the same
 * TargetLocks instance. Migration history and cutover work runs under host service sessions, and
 * each unit of work gets its own short-lived invocation.
 *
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

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.entitlements.CatalogSource;
import com.rennerio.scadaops.kernel.entitlements.CatalogSources;
import com.rennerio.scadaops.kernel.entitlements.EntitlementEvaluator;
import com.rennerio.scadaops.kernel.entitlements.EntitlementService;
import com.rennerio.scadaops.kernel.entitlements.EntitlementStore;
import com.rennerio.scadaops.kernel.entitlements.EntitlementWrites;
import com.rennerio.scadaops.kernel.entitlements.Evaluations;
import com.rennerio.scadaops.kernel.entitlements.IssuerKeys;
import com.rennerio.scadaops.kernel.entitlements.ModuleLicense;
import com.rennerio.scadaops.kernel.entitlements.ModuleLicenses;
import com.rennerio.scadaops.kernel.entitlements.ProductCatalog;
import com.rennerio.scadaops.kernel.entitlements.TrustState;
import com.rennerio.scadaops.kernel.entitlements.TrustStore;
import com.rennerio.scadaops.kernel.entitlements.TrustView;
import com.rennerio.scadaops.kernel.fleet.FleetInventory;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.GatewayNetwork;
import com.rennerio.scadaops.kernel.network.LinkConfig;
import com.rennerio.scadaops.kernel.network.NetworkIdentity;
import com.rennerio.scadaops.kernel.network.PeerChannels;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.kernel.network.remote.CachedConfigs;
import com.rennerio.scadaops.kernel.network.remote.RemoteProvider;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.SessionMessages;
import com.rennerio.scadaops.sdk.ai.AiCallLog;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The backend seam between the web console and the gateway service.
 *
 * The web console's backend, composed around {@link GatewayService}: features, tag security,
 * role lookups, branding and generated entity queries.
 *
 * The web UI's backend, composed from the gateway's kernel stores and
 * module handles. Actions are authorized before they run, and the
 * authorized ones are recorded to the audit.
 *
 * Permission-checked operations exposed by the local Web UI.
 *
 * The lazy fields below and the two session fields share one lock, this object's monitor. Because
 * that monitor is reentrant, a getter may call another getter while building.
 */
public final class WebBackend {

    /** The pieces of a redundant pair this gateway holds. */
    /** The redundancy parts of this node, when redundancy is configured. */
    /** Redundancy: this node, its store and its mirror. */
    public record Redundancy(RedundancyNode node, RedundancyStore store, RedundancyMirror mirror) {}

    /**
     * Null when no redundancy is set; redundancyPeer reads a null here as standalone and answers
     * empty.
     */
    private volatile Redundancy redundancy;

    /** The commands given to devices. */
    private volatile Commands commands;

    /** What decides whether a device command is delivered at all. */
    private final DeviceWriteGuard deviceWriteGuard;

    /**
     * latencyMs covers opening the connector and the health call.
     */
    /** Outcome of a connection test. */
    public record TestResult(boolean ok, String health, String message, long latencyMs) {}

    private volatile ModuleConsole moduleConsole;
    private volatile EntitlementService entitlements;

    /**
     * Service family under which signal provider implementations are looked up in signalKey.
     */
    public static final NamespacedId SIGNALS_FAMILY =
            new NamespacedId("com.rennerio.scadaops/signals");
  /**
   * Family under which historians() asks the coordinator for a HistoryAnalysisProvider and a
   * HistoryDirectory for each published type.
   */
    public static final NamespacedId HISTORY_FAMILY =
            new NamespacedId("com.rennerio.scadaops/history");

    /** User management permissions. */
    /**
     * Permission ids passed to authorize, always checked against the
     * "com.rennerio.scadaops.gateway" scope with no resource, so each one grants gateway-wide
     * access.
     */
    /** Permissions the console's administration functions are gated on. */
    public static final NamespacedId USERS_READ =
            new NamespacedId("com.rennerio.scadaops/users.read");
    /**
     * USERS_EDIT is checked against the target user's id in updateUser and revokeApiKey, and with
     * no resource in createUser, since that user does not exist yet.
     */
    public static final NamespacedId USERS_EDIT =
            new NamespacedId("com.rennerio.scadaops/users.edit");
    /**
     * Permission ids passed to authorize; every public method except health checks one of these,
     * or a ConnectorProvider or ResourceAdministration permission, before it does anything else.
     */
    /**
     * SERVICE_READ guards only reading the health settings; SETTINGS_EDIT guards every settings
     * write as well as reading the MCP and I3X settings.
     */
    public static final NamespacedId SERVICE_READ =
            new NamespacedId("com.rennerio.scadaops/service.read");

    /** Write of secret bytes. */
    public static final NamespacedId SECRETS_WRITE =
            new NamespacedId("com.rennerio.scadaops/secrets.write");

    public static final NamespacedId CONNECTIONS_WRITE =
            new NamespacedId("com.rennerio.scadaops/connections.write");
    public static final NamespacedId LOGS_READ =
            new NamespacedId("com.rennerio.scadaops/logs.read");
  /** Who may read the installation health view. */
  /** Authorities for diagnostics and settings. */
    public static final NamespacedId DIAGNOSTICS_READ =
            new NamespacedId("com.rennerio.scadaops/diagnostics.read");
  /** Who may edit installation settings. */
    /**
     * The audit action recorded by restoreInstallation, and only when the restore reports at least
     * one changed setting key.
     */
    /**
     * Checked by setEnvironment, backupSettings and updateBackupSettings before any change is made
     * or recorded.
     */
    /**
     * The permission that branding reads, branding changes and brand file uploads authorize
     * against.
     */
    public static final NamespacedId SETTINGS_EDIT =
            new NamespacedId("com.rennerio.scadaops/settings.edit");
    public static final NamespacedId REDUNDANCY_MANAGE =
            new NamespacedId("com.rennerio.scadaops/redundancy.manage");
  /** Certificate handling and secrets-key management. */
    public static final NamespacedId CERTIFICATES_MANAGE =
            new NamespacedId("com.rennerio.scadaops/certificates.manage");

  /** Reading the durable audit log; an audit export is recorded under it. */
    /** Reads the audit trail. */
    public static final NamespacedId AUDIT_READ =
            new NamespacedId("com.rennerio.scadaops/audit.read");

    /** Cap on the rows of one audit export. */
    public static final int AUDIT_EXPORT_MAX = 100_000;

    /** The system settings. */
    private volatile SystemSettings settings;
    private volatile ProjectReleases releases;
    private volatile ProjectAssets assets;
    private volatile AiCallAudit aiCallAudit;
    private volatile SupportActions supportActions;
  /**
   * Gives the database handle (null means in-memory stores), audit recording, the website license
   * and the home directory.
   */
    /**
     * Supplies the user directory, password hasher, database, host principals and the audit record
     * call used by nearly every method here.
     */
    /**
     * The gateway this backend delegates users, access snapshots, the database, audit records and
     * givable-role checks to.
     */
    private final GatewayService service;
    /**
     * Binds and authorizes invocations, opens user, key and display sessions, and owns the
     * credential throttle that unlock, bearer and display sign-in all count against.
     */
    private final SessionAuthority authority;
  /**
   * Resolves service keys from the catalog, calls directories bound to an anchor resource and
   * opens history analysis access on a store resource.
   */
    private final LiveActivationCoordinator coordinator;
  /**
   * Read for resource heads: signal heads for tag bindings and connection heads for their type id.
   */
    /**
     * The resource store read by listed(); of() gives it a remembering store over Postgres.
     */
    private final ResourceStore store;
  /**
   * Sets session expiries and is passed to the services built here.
   */
    /**
     * Handed to the API key and display link stores, and used to check an invocation before
     * webUser and unlock look up the actor.
     */
    private final Clock clock;
    private final ModuleServices modules;
    private final SignalDirectories directories;
  /**
   * Volatile together with the lazy fields below, so that a value assigned inside the synchronized
   * blocks is seen fully built by the unlocked fast-path reads.
   */
    /**
     * Assigned after construction. landing and embedding hold parsed settings, and null means not
     * read yet. redundancy stays null until redundancy(Redundancy) installs it, and methods copy
     * it into a local first so one call works on one value.
     */
    private volatile FeatureBackend features;
  /**
   * Volatile, so a value assigned on one thread is seen by request threads without locking.
   */
    /**
     * Volatile so that a replacement written by one thread is seen by request threads reading it
     * through tagSecurity().
     */
    private volatile TagReadSecurity tagSecurity;
  /**
   * Volatile so a thread on the unlocked fast path sees a fully built instance once one is
   * published.
   */
    /**
     * The lazily built services below are volatile so that the lock-free fast path in each getter
     * never sees a half-built instance; they are only assigned inside synchronized(this).
     */
    /**
     * Read through healthMonitor(), which updateHealthSettings uses both to see the reported
     * services and to re-evaluate health after a change.
     */
    /**
     * Filled lazily by healthMonitor(); the support actions adapter reaches it only through that
     * method.
     */
    private volatile HealthMonitor healthMonitor;

    /**
     * Fields are set in dependency order: the authority, coordinator and clock are taken from the
     * service before the write guard, module services and signal directories that are built from
     * them.
     */
    WebBackend(GatewayService service, ResourceStore store) {
        this.service = service;
        authority = service.authority;
        coordinator = service.coordinator();
        this.store = store;
        clock = service.clock();
        deviceWriteGuard = new DeviceWriteGuard(clock);
        // The write guard's authority chains the service's cutover authority with an entitlement
        // check. The entitlements and connection module are passed as method references, so they
        // are looked up on each check rather than fixed here.
        deviceWriteGuard.authority(DeviceWriteGuard.Authority.chain(
                service.cutoverAuthority(),
                new EntitlementWrites(this::entitlements, this::connectionModule)));
        modules = ModuleServices.of(coordinator);
        authority.tags(this::locateTag);
        // The coordinator may be null here. Only when it is present does it get a per-module
        // entitlement lookup, which calls entitlements() on every request.
        if (coordinator != null) {
            coordinator.entitlements(moduleId -> entitlements().forModule(moduleId));
        }
        // The signal directories ask for a host invocation under the requested permission, with a
        // ten second deadline, each time they need one.
        directories = new SignalDirectories(modules,
                permission -> hostInvocation(permission, Duration.ofSeconds(10)),
                clock);
        // Metrics sources are bound only when the service exposes a metrics object, and they are
        // handed this backend.
        if (service.metrics() != null) service.metrics().bind(new MetricSources(this));
        // Remote providers are loaded from the store through a cache and serve linked history.
        remoteProviders = new RemoteProviders(clock,
                new CachedConfigs(this::loadRemoteProviders, clock)).callers(this::networkCaller);
        // The final remoteProviders field must be assigned before this bind, because linked
        // history is handed that same instance.
        service.linkedHistory().bind(remoteProviders);
        // A person's writes and their refusals go through this backend.
        service.personWrites().bind(this::personWrite, this::personMayWrite);
        // The recorder is installed after the bind. Refusals it reports land in refusedWrite,
        // which does not throw a RuntimeException back.
        service.personWrites().recorder(this::refusedWrite);
    }

    /** The same invocation with the given actor: correlation and deadline carry over,
     *  and a new invocation is never cancelled. */
    static Invocation recordedAs(Invocation invocation, UUID actor) {
        // Actor equality decides between reuse and copy. Recording a refusal for a user other than
        // the caller yields a fresh invocation, while the same user keeps the original, including
        // its own cancellation check.
        return actor.equals(invocation.actorId())
                ? invocation
                : new Invocation(actor, invocation.correlationId(),
                        invocation.deadline(), () -> false);
    }

    /** Permission a refused write is recorded under. */
    static final NamespacedId SIGNALS_WRITE =
            new NamespacedId("com.rennerio.scadaops/signals.write");

    /** Records a refused write under the given actor; a failure to record is logged, not thrown. */
    void refusedWrite(Invocation invocation, UUID actor, Map<String, String> details) {
        try {
            // The refusal is recorded as outcome denied under SIGNALS_WRITE. The invocation is
            // reassigned to the refused actor, so the audit line names that actor rather than the
            // caller.
            service.record(recordedAs(invocation, actor), SIGNALS_WRITE, "denied", details);
        } catch (RuntimeException e) {
            // The refusal stands even when it cannot be recorded.
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "A refused write was not recorded", e);
        }
    }

    /** Created once, on first use. */
    private volatile ModuleCapabilities moduleCapabilities;

    /** The module capability decisions, kept in the settings; accepted decisions are
     *  reported to the service's principals. */
    public ModuleCapabilities moduleCapabilities() {
        // The fast path reads the volatile once without locking. The second null check inside the
        // lock stops two first callers from both building an instance and both registering it with
        // the principals.
        ModuleCapabilities current = moduleCapabilities;
        if (current != null) return current;
        synchronized (this) {
            if (moduleCapabilities == null) {
                moduleCapabilities = new ModuleCapabilities(
                        () -> settings().get("module.capabilities"),
                        value -> settings().put("module.capabilities", value));
                // Registration happens inside the lock together with creation, so it runs once per
                // backend.
                service.principals().accepted(moduleCapabilities::accepted);
            }
        }
        // Read after the lock, so a caller that lost the race sees the instance the winner built.
        return moduleCapabilities;
    }

    /** Reloads the stored decisions and asks the module console to match them. A failure
     *  is logged rather than thrown. */
    public void reconcileModuleCapabilities() {
        try {
            // The reload comes first so the console reconciles against freshly stored decisions.
            // The reconcile runs under a host invocation for ModuleConsole.CAPABILITIES with a
            // thirty second deadline.
            moduleCapabilities().reload();
            moduleConsole().reconcileCapabilities(
                    hostInvocation(ModuleConsole.CAPABILITIES, Duration.ofSeconds(30)));
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName())
                    .log(System.Logger.Level.WARNING,
                            "Module capability decisions not reconciled", ex);
        }
    }

    /** The username of an actor; empty rather than throwing when it cannot be read. */
    Optional<String> usernameOf(UUID actor) {
        try {
            // Only RuntimeExceptions from user() are swallowed. A missing user and an unreadable
            // one both come back empty.
            return user(actor).map(UserDirectory.User::username);
        } catch (RuntimeException unreadable) {
            return Optional.empty();
        }
    }

    /** Submits a person's writes under that user's own key session. */
    List<CommandStore.Command> personWrite(UUID user, String channel,
                                           List<Commands.Request> requests) {
        // The call deadline is thirty seconds while the key session lasts sixty, so the session
        // outlives the call it backs.
        Instant deadline = clock.instant().plusSeconds(30);
        // Try-with-resources closes the bound call before the session, in reverse order of
        // opening, even when submit throws.
        try (var session = authority.keySession(user, Duration.ofSeconds(60));
             var call = session.bind(UUID.randomUUID(), deadline, () -> false)) {
            List<CommandStore.Command> out = new ArrayList<>();
            // Each batch is submitted with source SERVER and a null final argument. The result
            // keeps only the command of every submission, in the order submit returns them.
            for (var submitted : commands().submit(call.invocation(), CommandStore.Source.SERVER,
                    requests, channel, null)) out.add(submitted.command());
            return out;
        }
    }

    /** Whether the user may write the signal, asked under that user's own key session. */
    boolean personMayWrite(UUID user, SignalProvider.SignalId signal) {
        // Uses the same thirty and sixty second session pattern as personWrite, so the answer
        // reflects that user's own rights rather than the server's.
        Instant deadline = clock.instant().plusSeconds(30);
        try (var session = authority.keySession(user, Duration.ofSeconds(60));
             var call = session.bind(UUID.randomUUID(), deadline, () -> false)) {
            return commands().mayWrite(call.invocation(), CommandStore.Source.SERVER,
                    signal.providerId(), signal.signalId());
        }
    }

    /** The remote providers this station consults, loaded through a cache. */
    private final RemoteProviders remoteProviders;

    public RemoteProviders remoteProviders() { return remoteProviders; }

    /** Installs the peer channels the remote providers are reached through. */
    public void peerChannels(PeerChannels channels) {
        remoteProviders.channels(channels);
    }

    /**
     * Pages through the provider resources in the raw store, 1000 at a time, keyed on the last
     * resource id seen. A page shorter than 1000 ends the loop: 2500 providers take pages of 1000,
     * 1000 and 500, while exactly 2000 take a third, empty page.
     */
    private List<RemoteProvider> loadRemoteProviders() {
        List<RemoteProvider> result = new ArrayList<>();
        UUID after = null;
        while (true) {
            List<ResourceStore.Listed> page = store.list(
                    FeatureBackend.TAG_PROVIDER, null, after, 1000, false);
            for (ResourceStore.Listed listed : page) {
                ResourceRevision head = listed.revision();
                // Retired heads are skipped, and bodies that parse to empty are dropped, so
                // neither appears among the providers.
                if (head.retired()) continue;
                RemoteProvider.parse(head.content().resourceId(), head.revision(),
                                head.content().bodyJson())
                        .ifPresent(result::add);
            }
            if (page.size() < 1000) return result;
            // The cursor advances from the last listed row even when that row was retired, so
            // paging always moves forward.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** The caller a remote call runs as: the user's name when the actor is a known user,
     *  otherwise the system. */
    private Caller networkCaller(Invocation invocation) {
        // Only a Failure from the lookup is caught here; any other exception reaches the remote
        // call.
        try {
            Optional<UserDirectory.User> user =
                    service.users().byId(invocation.actorId());
            // A known user runs under their username with an empty list and the CONSOLE tag. An
            // actor not found falls through to the system caller with the same tag.
            if (user.isPresent()) return new Caller(user.get().username(), List.of(),
                    "CONSOLE");
        } catch (Failure failure) {
            // An actor that cannot be looked up falls back to the system caller.
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Caller of a remote call not resolved", failure);
        }
        return Caller.system("CONSOLE");
    }

    /** This installation's vital signs. */
    public GatewayMetrics systemMetrics() { return service.metrics(); }

    /** Permission that publishes desktop client releases. */
    static final NamespacedId DESKTOP_PUBLISH =
            new NamespacedId("com.rennerio.scadaops/desktop.publish");

    /** The desktop releases this installation serves: the directory named by
     *  {@code scadaops.desktop.dir}, or {@code desktop} under the home directory. */
    public DesktopReleases desktopReleases() {
        // A set scadaops.desktop.dir is used as is. Otherwise desktop is resolved under
        // scadaops.home, or under java.io.tmpdir when that is unset as well. A new DesktopReleases
        // is built on every call.
        String override = System.getProperty("scadaops.desktop.dir");
        Path dir = override != null
                ? Path.of(override)
                : Path.of(System.getProperty(
                        "scadaops.home", System.getProperty("java.io.tmpdir")))
                .resolve("desktop");
        return new DesktopReleases(dir, clock);
    }

    public void authorizeDesktop(Invocation invocation, boolean write) {
        // Writes need DESKTOP_PUBLISH and reads need ResourceAdministration.READ; no resource id
        // is passed to the gate.
        authorize(invocation, write ? DESKTOP_PUBLISH : ResourceAdministration.READ, null);
    }

    /** The project publisher over the public resource operations. */
    public ProjectPublisher publisher() {
        // A new publisher is built on every call, unlike the cached helpers. It reads secrets
        // through readSecret and takes its network name, plain-publish flag and assets at call
        // time.
        return new ProjectPublisher(resources(),
                this::readSecret, clock)
                .from(networkName())
                .allowPlain(plainPublishAllowed())
                .withAssets(assets());
    }

    /** Project releases, created on first use. */
    public ProjectReleases releases() {
        // Uses the same double-checked creation as moduleCapabilities, except that the return sits
        // inside the lock.
        ProjectReleases current = releases;
        if (current != null) return current;
        synchronized (this) {
            if (releases == null) {
                releases = new ProjectReleases(resources(), clock);
            }
            return releases;
        }
    }

    /** Project assets on the Postgres store, created on first use. */
    public ProjectAssets assets() {
        ProjectAssets current = assets;
        if (current != null) return current;
        synchronized (this) {
            if (assets == null) {
                // Built from the resources, the settings and a Postgres store over the service
                // database. The package-private assets(replacement) can swap it later, after which
                // the fast path returns the replacement.
                assets = new ProjectAssets(resources(), settings(),
                        new ProjectAssets.Postgres(service.database()), clock);
            }
            return assets;
        }
    }

    /** Replaces the assets service. */
    void assets(ProjectAssets replacement) { assets = Objects.requireNonNull(replacement); }

    public ObjectNode assetSettings(Invocation invocation) {
        // Reading asset settings needs only ResourceAdministration.READ, while changing them needs
        // SETTINGS_EDIT.
        authorize(invocation, ResourceAdministration.READ, null);
        return assets().settingsJson();
    }

    public ObjectNode setAssetSettings(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The cap is read before the put so the record can show both values, as in project assets
        // at most 512 MiB -> 1024 MiB.
        long before = assets().projectMaxMib();
        // If parsing or the put throws, no audit record is written, because the record follows
        // this step.
        settings().put("assets", ProjectAssets.parseSettings(body));
        /* The audit line carries the old and the new cap. */
        service.record(invocation, SETTINGS_EDIT, "succeeded", Map.of(
                "reason", "project assets at most " + before + " MiB -> "
                        + assets().projectMaxMib() + " MiB"));
        return assets().settingsJson();
    }

    /** The installation's shared view libraries, created on first use. */
    private volatile ViewLibraries libraries;

    public ViewLibraries libraries() {
        ViewLibraries current = libraries;
        if (current != null) return current;
        synchronized (this) {
            if (libraries == null) {
                // The libraries get uiModuleVersions as a callback, so module versions are read
                // afresh each time they ask.
                libraries = new ViewLibraries(resources(), clock, this::uiModuleVersions);
            }
            return libraries;
        }
    }

    private Map<String, String> uiModuleVersions() {
        // A null module listing gives an empty map. A module id listed twice keeps the version of
        // its last item. A new mutable map is returned on each call.
        UiModules modules = uiModules();
        Map<String, String> out = new HashMap<>();
        if (modules == null) return out;
        for (UiModules.Item item : modules.list()) out.put(item.moduleId(), item.version());
        return out;
    }

    /** The publish runner. Jobs run through a service-owned session with a fixed set
     *  of actions. */
    private volatile PublishScheduler publishScheduler;

    public PublishScheduler publishScheduler() {
        PublishScheduler current = publishScheduler;
        if (current != null) return current;
        synchronized (this) {
            if (publishScheduler == null) {
                // The service session is opened once, inside the lock, with only read, edit and
                // secrets.write actions. Every job then binds a new correlation id with a two
                // minute deadline and a cancellation check that always answers false.
                SessionAuthority.Session session = hostServiceSession("publish-scheduler",
                        Set.of("resources.read", "resources.edit", "secrets.write"));
                publishScheduler = new PublishScheduler(resources(), publisher(),
                        () -> session.bind(UUID.randomUUID(),
                                clock.instant().plus(Duration.ofMinutes(2)), () -> false)
                                .invocation(), clock);
            }
            return publishScheduler;
        }
    }

    /** The template replicator's runner, under a service-owned session. */
    private volatile TemplateScheduler templateScheduler;

    public TemplateScheduler templateScheduler() {
        TemplateScheduler current = templateScheduler;
        if (current != null) return current;
        synchronized (this) {
            if (templateScheduler == null) {
                // The template session is opened once, with models.read, resources.read and
                // resources.edit. Jobs bind through it the same way as the publish scheduler, with
                // a two minute deadline.
                SessionAuthority.Session session = hostServiceSession("template-scheduler",
                        Set.of("models.read", "resources.read", "resources.edit"));
                templateScheduler = new TemplateScheduler(invocation -> {
                    // Every live template head, page by page.
                    List<TemplateScheduler.Head> heads = new ArrayList<>();
                    UUID after = null;
                    while (true) {
                        // Listing goes through resources() with the job's invocation, whereas
                        // loadRemoteProviders reads the store directly. The same 1000-row keyset
                        // paging applies, and retired heads are left out.
                        List<ResourceStore.Listed> page = resources()
                                .list(invocation, TemplateScheduler.TEMPLATE, null, after, 1000);
                        for (ResourceStore.Listed listed : page) {
                            ResourceRevision head = listed.revision();
                            if (!head.retired()) {
                                heads.add(new TemplateScheduler.Head(head.content().resourceId(),
                                        head.revision(), head.content().bodyJson()));
                            }
                        }
                        if (page.size() < 1000) return heads;
                        after = page.get(page.size() - 1).revision().content().resourceId();
                    }
                }, (invocation, id) -> features().reconcile(invocation, id, false),
                        () -> session.bind(UUID.randomUUID(),
                                clock.instant().plus(Duration.ofMinutes(2)), () -> false)
                                .invocation(), clock);
            }
            return templateScheduler;
        }
    }

    public void reconcileSecretBindings() {
        // Owners are keyed by type id; if two published types share an id, the owner of the later
        // one wins.
        TypeCatalog catalog = coordinator.catalog();
        Map<NamespacedId, String> owners = new HashMap<>();
        for (ExtensionRegistry.PublishedType published : catalog.types()) {
            owners.put(published.type().typeId(), published.owner());
        }
        /* Every head of every published type, retired ones included. */
        List<ResourceRevision> heads = new ArrayList<>();
        // Unlike the remote provider loader, this loop keeps retired heads. Every published type
        // is paged in 1000-row steps from the raw store.
        for (NamespacedId type : owners.keySet()) {
            UUID after = null;
            while (true) {
                List<ResourceStore.Listed> page =
                        store.list(type, null, after, 1000, false);
                for (ResourceStore.Listed listed : page) heads.add(listed.revision());
                if (page.size() < 1000) break;
                after = page.getLast().revision().content().resourceId();
            }
        }
        // The reconcile runs under a host invocation for SECRETS_WRITE with a two minute deadline.
        // Types the catalog does not list map to an empty owner.
        SecretBindings.Reconciled result = new SecretBindings(
                service.secrets(), service::record).reconcile(
                hostInvocation(SECRETS_WRITE, Duration.ofMinutes(2)), heads,
                type -> Optional.ofNullable(owners.get(type)));
        /* Held so that sharedSecrets() can report it. */
        secretBindings = result;
        // Logged at INFO when no secret is shared and at WARNING otherwise, for example 12 bound,
        // 2 shared by several resources.
        System.getLogger(WebBackend.class.getName()).log(
                result.shared().isEmpty()
                        ? System.Logger.Level.INFO : System.Logger.Level.WARNING,
                "Secret bindings reconciled: " + result.bound() + " bound, "
                        + result.shared().size() + " shared by several resources");
    }

    /** What the last reconcile found, including secrets shared by several resources. */
    private volatile SecretBindings.Reconciled secretBindings;

    public Map<UUID, List<UUID>> sharedSecrets() {
        // Empty before the first reconcile. Afterwards it holds the map from the last completed
        // reconcile, since the field is replaced as a whole.
        SecretBindings.Reconciled result = secretBindings;
        return result == null ? Map.of() : result.shared();
    }

    /** Permission to recover an interrupted activation. */
    public static final NamespacedId DEPLOYMENTS_RECOVER =
            new NamespacedId("com.rennerio.scadaops/deployments.recover");

    /** Recovers an interrupted activation through a service-owned session and records
     *  the outcome under the caller. */
    public Map<String, Object> recoverActivation(Invocation invocation) throws IOException {
        // The caller is authorized before the service session is opened, so a refused caller never
        // reaches recovery.
        authorize(invocation, DEPLOYMENTS_RECOVER, null);
        // Recovery runs as the activation-recovery service session, with only the activate and
        // reconcile actions and a five minute deadline. Both audit records still go under the
        // caller's invocation.
        SessionAuthority.Session session = hostServiceSession("activation-recovery",
                Set.of("deployments.activate", "deployments.reconcile"));
        try (var call = session.bind(UUID.randomUUID(),
                clock.instant().plus(Duration.ofMinutes(5)), () -> false)) {
            Map<String, Object> result;
            try {
                result = service.recoverSelected(call.invocation());
            } catch (Failure ex) {
                // A Failure is recorded as failed with its code name and then rethrown; any other
                // exception passes on without a record.
                service.record(invocation, DEPLOYMENTS_RECOVER, "failed",
                        Map.of("reason", ex.code().name()));
                throw ex;
            }
            // A key missing from the result is recorded as the text null, since String.valueOf is
            // applied to each lookup.
            service.record(invocation, DEPLOYMENTS_RECOVER, "succeeded",
                    Map.of("state", String.valueOf(result.get("state")),
                            "resourceCount", String.valueOf(result.get("reconciled"))));
            return result;
        }
    }

    /** Every resource type in the installed catalog, without duplicates. */
    public List<NamespacedId> resourceTypeIds() {
        // distinct keeps the first occurrence of each id, in catalog order.
        return coordinator.catalog().types().stream()
                .map(t -> t.type().typeId()).distinct().toList();
    }

    /** Records the download of a support bundle. */
    public void recordSupportBundle(Invocation invocation, int files) {
        // The file count goes into resourceCount, under DIAGNOSTICS_READ with outcome succeeded.
        service.record(invocation, DIAGNOSTICS_READ, "succeeded",
                Map.of("reason", "support-bundle",
                        "resourceCount", Integer.toString(files)));
    }

    /** The service's log directory, for the bundle collector. */
    public Path logDirectory() { return service.files().home.resolve("logs"); }

    /** The recovery actions the console may perform, created on first use. */
    public SupportActions supportActions() {
        SupportActions current = supportActions;
        if (current != null) return current;
        synchronized (this) {
            // Built once under the lock, around the operations adapter below.
            if (supportActions == null) supportActions = new SupportActions(supportOperations());
        }
        return supportActions;
    }

    private SupportActions.Operations supportOperations() {
        // The adapter hands support actions the backend's own gate, health monitor, activation
        // recovery, connection test and audit record, so both paths share one set of checks.
        return new SupportActions.Operations() {
            @Override public void authorize(Invocation invocation, NamespacedId permission,
                                            UUID resource) {
                // The same gate the direct routes use.
                WebBackend.this.authorize(invocation, permission, resource);
            }
            @Override public String reevaluate() {
                // Each call forces a fresh health evaluation and returns only the status name.
                return healthMonitor().evaluate().status().name();
            }
            @Override public List<UUID> resourcesOf(String check) {
                // Gathers the resource ids of every check with a matching id from the current
                // snapshot, without re-evaluating. An unknown check id gives an empty list.
                return healthMonitor().snapshot().checks().stream()
                        .filter(c -> c.id().equals(check))
                        .flatMap(c -> c.resourceIds().stream()).toList();
            }
            @Override public String recoverActivation(Invocation invocation) throws Exception {
                // Returns only the recovered state as text, so a missing state comes back as the
                // text null.
                return String.valueOf(
                        WebBackend.this.recoverActivation(invocation).get("state"));
            }
            @Override public SupportActions.Outcome testConnection(Invocation invocation,
                                                                   UUID connection) {
                TestResult r = WebBackend.this.testConnection(invocation, connection);
                // When the test gives no message, its health text is used as the message.
                String message = r.message() == null ? r.health() : r.message();
                return new SupportActions.Outcome(SupportActions.TEST_CONNECTION.id(),
                        "connections.devices", r.ok(), r.health(), message);
            }
            @Override public void audit(Invocation invocation, String outcome,
                                        Map<String, String> details) {
                // Recorded under SupportActions.AUDIT_ACTION with the outcome and details that the
                // support action supplies.
                service.record(invocation, SupportActions.AUDIT_ACTION, outcome, details);
            }
        };
    }

    /** The redundancy health check, evaluated from the node's status and the mirror's
     *  backlog and last mirrored time. */
    public HealthMonitor.Check redundancyHealth() {
        // The redundancy record is read once into a local, so the node and mirror come from the
        // same record even if the field is replaced meanwhile.
        Redundancy current = redundancy;
        RedundancyNode.Status status = current.node().status();
        // The evaluation is given the node status, the mirror's pending count, its last mirrored
        // time and the current clock instant.
        return RedundancyHealth.evaluate(new RedundancyHealth.Observation(status,
                current.mirror().pending(), current.mirror().lastMirroredAt(),
                clock.instant()));
    }

    /** The pair's other node, whatever this node's own role is. Empty standalone, or
     *  while the pair has not reported its second node yet. */
    public Optional<RedundancyArbiter.NodeRow> redundancyPeer() {
        // Read once into a local; a null record means standalone.
        Redundancy current = redundancy;
        if (current == null) return Optional.empty();
        RedundancyNode.Status status = current.node().status();
        // The first listed node whose id differs from this node's own is the peer. With only this
        // node listed, the result is empty.
        return status.nodes().stream()
                .filter(n -> !n.id().equals(status.nodeId())).findFirst();
    }

    public HealthMonitor healthMonitor() {
        HealthMonitor current = healthMonitor;
        if (current != null) return current;
        synchronized (this) {
            // The monitor is built from this backend and the service, once, under the lock.
            if (healthMonitor == null) healthMonitor = HealthMonitor.of(this, service);
            return healthMonitor;
        }
    }

    /** The AI call-log audit, created on first use. */
    public AiCallAudit aiCallAudit() {
        AiCallAudit current = aiCallAudit;
        if (current != null) return current;
        synchronized (this) {
            if (aiCallAudit == null) {
                // Each audit pass obtains a fresh host invocation for AiCallLog.AUDIT with a
                // thirty second deadline, and writes its records through service.record.
                aiCallAudit = new AiCallAudit(modules,
                        () -> hostInvocation(
                                AiCallLog.AUDIT,
                                Duration.ofSeconds(30)),
                        service::record, clock);
            }
            return aiCallAudit;
        }
    }
    /** The dry-run simulator. */
    private volatile Simulations simulations;

    /** One connection as the console lists it, with its current health. */
    public record ConnectionSummary(UUID resourceId, NamespacedId typeId, String name, Digest revision, String health,
            String message, Instant since) {}

    /**
     * A short-lived resume ticket at the redundancy peer, issued from the operator's own session.
     * {@code null} when redundancy is not configured or the ticket could not be issued.
     */
    public String peerTicket(SessionAuthority.Session session) {
        // Read once into a local so the check and the use see the same value even if the volatile
        // field changes in between.
        Redundancy current = redundancy;
        if (current == null) {
            return null;
        }
        // Short-lived, and never outliving the session it stands behind.
        Instant expires = clock.instant().plus(Duration.ofMinutes(2));
        // Example: with two minutes from now at 12:00:00 and a session whose absolute expiry is
        // 12:01:30, the ticket expires at 12:01:30.
        if (session.absoluteExpiresAt().isBefore(expires)) {
            expires = session.absoluteExpiresAt();
        }
        try {
            return current.store().issueResume(session.principal(), session.revision(), expires);
        } catch (Failure ex) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Peer support bundle ticket not issued", ex);
            return null;
        }
    }

    /** The module platform. */
    public ModuleServices modules() {
        return modules;
    }

    /**
     * The shared feature backend, built lazily on first use and wired to this gateway's resources,
     * signal reads, audit, tag security, simulations, remote providers and commands.
     */
    public FeatureBackend features() {
        // Fast path: once the field is set, no lock is taken.
        FeatureBackend current = features;
        if (current != null) {
            return current;
        }
        // This also locks on this, so tagSecurity() called below re-enters the same monitor
        // without blocking.
        synchronized (this) {
            // Only the construction is guarded by the null check; the setters below run each time
            // a thread reaches this block, which after the first build happens only for threads
            // that passed the fast path before the field was set.
            if (features == null) {
                features = new FeatureBackend(modules, authority, clock,
                        (invocation, writes) -> resources().apply(invocation, writes),
                        (invocation, ids) -> {
                            // Each batch of signal reads opens its own workspace and closes it
                            // when the read returns or throws.
                            try (Workspace workspace = workspace()) {
                                return readSignals(invocation, workspace, ids);
                            }
                        },
                        this::actorLabel,
                        (invocation, type) -> listed(type),
                        (invocation, type) -> {
                            try (Workspace workspace = workspace()) {
                                java.util.Map<UUID, FeatureBackend.Health> health = new java.util.HashMap<>();
                                // Health is keyed by resource id; if two summaries share an id,
                                // the later one wins.
                                for (ConnectionSummary c : connections(invocation, workspace, type)) {
                                    health.put(c.resourceId(),
                                            new FeatureBackend.Health(c.health(), c.message(), c.since()));
                                }
                                return health;
                            }
                        },
                        // Expressions use the gateway's registered functions when it has any.
                        service.expressionFunctions() == null
                                ? ExpressionEngine.LIBRARY
                                : ExpressionEngine.over(service.expressionFunctions().supplier()));
            }
            // Roles and audit go through the gateway.
            features.rolesOf(invocation -> roleNames(invocation.actorId()));
            features.pipelineAudit(service::record);
            features.connectionAudit(service::record);
            features.notificationAudit(service::record);
            // Retiring and finding referrers go through the gateway's resource administration.
            features.retirer((invocation, id, expected) -> resources().retire(invocation, id, expected));
            features.referrers((invocation, id, limit) -> resources().referrers(invocation, id, limit));
            // The field features is already assigned, so when the tag catalogue later calls
            // features() it takes the fast path.
            features.tagSecurity(tagSecurity());
            // A simulated result is marked as such.
            features.simulationMarks(ids -> simulations().marks(ids));
            features.remoteProviders(remoteProviders);
            // The state of a command, by its id, from the gateway's command store.
            features.commandStates(id -> commands().host().store().get(id).map(c -> c.state().name()));
            // A run's events reach the gateway's audit trail.
            features.runAudit(this::recordRun);
            return features;
        }
    }

    /** The signal read security, built lazily over {@link #features()}. */
    public TagReadSecurity tagSecurity() {
        // Same fast path as features(): set once, then returned without locking.
        TagReadSecurity current = tagSecurity;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (tagSecurity == null) {
                // tagCatalog() only builds the catalogue object; its methods reach features() when
                // they are called, not here.
                tagSecurity = new TagReadSecurity(tagCatalog(), this::roleNames);
            }
            return tagSecurity;
        }
    }

    /** The signal catalogue the security checks ask, under the gateway's own invocation. */
    private TagReadSecurity.Catalog tagCatalog() {
        // A new anonymous catalogue each call; it holds no state, so every lookup goes straight
        // through features().
        return new TagReadSecurity.Catalog() {
            @Override
            public List<SignalDescriptor> describe(List<UUID> signals) {
                // Each lookup builds a fresh host invocation, so no deadline carries over from one
                // lookup to the next.
                return features().describe(catalogInvocation(), signals);
            }

            @Override
            public java.util.Map<String, SignalDescriptor> resolve(UUID provider, java.util.Collection<String> paths) {
                return features().resolve(catalogInvocation(), provider, paths);
            }

            @Override
            public NamespacePage search(NamespaceQuery query) {
                return features().search(catalogInvocation(), query);
            }

            @Override
            public boolean remote(UUID signal) {
                // With no remote providers configured, no signal counts as remote.
                RemoteProviders remote = remoteProviders();
                return remote != null && remote.isRemoteSignal(signal);
            }
        };
    }

    /** The host invocation catalogue lookups run under; short timeout. */
    private Invocation catalogInvocation() {
        // Catalogue reads run as the host with ModelCatalog.READ and a ten-second limit, not under
        // the caller's own invocation.
        return hostInvocation(ModelCatalog.READ, Duration.ofSeconds(10));
    }

    /** A catalogue invocation for callers in this package. */
    Invocation catalogLookup() {
        return catalogInvocation();
    }

    /** The role names a principal holds now. */
    public Set<String> roleNames(UUID actor) {
        // A mutable copy so the extra name can be added; Commands.roleNames turns the held role
        // ids into names.
        Set<String> out = new java.util.HashSet<>(Commands.roleNames(heldRoles(actor)));
        // One who may edit resources everywhere also holds the "#resources.edit" name.
        if (editsEverywhere(actor)) {
            out.add("#resources.edit");
        }
        // Returned as an unmodifiable set; for example held names {"operator"} plus editing
        // everywhere give {"operator", "#resources.edit"}.
        return Set.copyOf(out);
    }

    /** Whether the user may edit resources everywhere; false for an actor that is no user. */
    boolean editsEverywhere(UUID actor) {
        // Only local users are checked against the access snapshot; an actor known only to the
        // network gets false, and so never the "#resources.edit" name.
        return service.users().byId(actor)
                .map(u -> access().snapshot().editsEverywhereNow(actor, u.roles()))
                .orElse(false);
    }

    /** The role identifiers a principal holds now, recomputed against the current snapshot. */
    public Set<UUID> heldRoles(UUID actor) {
        // A local user's assignments are evaluated against the current access snapshot on every
        // call, so changes in zones or roles take effect without a new session.
        return service.users().byId(actor)
                .map(u -> access().snapshot().heldRolesNow(actor, u.roles()))
                // An actor that is no local user gets its roles from the network.
                .orElseGet(() -> networkRoles(actor));
    }

    /**
     * The roles a user holds from one browser address: only assignments without zones, or with a
     * zone that contains that address. An unknown user holds nothing.
     */
    public Set<UUID> heldRolesHere(UUID user, String address) {
        // An unknown user yields the empty set rather than a failure.
        UserDirectory.User person = service.users().byId(user).orElse(null);
        if (person == null) {
            return Set.of();
        }
        AccessStore.Snapshot snapshot = access().snapshot();
        // The zones that contain this address when entering through the browser; an address that
        // is not a literal is passed on as null.
        Set<UUID> here = snapshot.zonesOf(new Roles.Origin(addressOf(address),
                Roles.EntryPoint.BROWSER));
        List<Roles.Assignment> applying = new ArrayList<>();
        for (Roles.Assignment a : person.roles()) {
            // Example: with here = {A, B}, an assignment with no zones applies, one with zones {B,
            // C} applies, and one with zones {C} does not.
            if (a.zones().isEmpty() || !java.util.Collections.disjoint(a.zones(), here)) {
                applying.add(a);
            }
        }
        return snapshot.heldRoles(applying);
    }

    /** A literal IP address, or null; host names are not looked up. */
    private static java.net.InetAddress addressOf(String address) {
        try {
            return address == null || !address.matches("[0-9a-fA-F:.]+")
                    ? null : java.net.InetAddress.getByName(address);
        } catch (java.net.UnknownHostException e) {
            return null;
        }
    }

    /**
     * The permissions {@code user} has from {@code address}: each grant that applies there adds its
     * permission, or "*" when it grants everything.
     */
    public List<String> permissionsHere(UUID user, String address) {
        // Unlike heldRolesHere, this goes through require rather than byId, so an unknown user is
        // not answered with an empty list here.
        IdentityDirectory.Principal principal = service.users().require(user);
        // The address is parsed with the same pattern and fallback as addressOf.
        java.net.InetAddress at = null;
        try {
            if (address != null && address.matches("[0-9a-fA-F:.]+")) {
                at = java.net.InetAddress.getByName(address);
            }
        } catch (java.net.UnknownHostException e) {
            at = null;
        }
        Set<UUID> here = access().snapshot().zonesOf(
                new Roles.Origin(at, Roles.EntryPoint.BROWSER));
        // A TreeSet keeps the result sorted and free of duplicates when several grants name the
        // same permission.
        Set<String> out = new java.util.TreeSet<>();
        for (IdentityDirectory.Grant g : principal.grants()) {
            if (!g.appliesIn(here)) {
                continue;
            }
            // A grant of everything adds "*" and contributes no named permission.
            if (g.everything()) {
                out.add("*");
                continue;
            }
            String name = g.permission().value();
            // Example: "com.rennerio.scadaops/signals.write" becomes "signals.write", while a
            // permission in another namespace keeps its full value.
            out.add(name.startsWith("com.rennerio.scadaops/")
                    ? name.substring("com.rennerio.scadaops/".length()) : name);
        }
        return List.copyOf(out);
    }

    /** Audits a security action as succeeded. */
    void recordSecurity(
            Invocation invocation, NamespacedId action,
            Map<String, String> details) {
        // The outcome recorded is always "succeeded"; the caller decides what the details say.
        service.record(invocation, action, "succeeded", details);
    }

    /**
     * Where a role is used: live resources, settings and peer gateways whose text mentions the role
     * identifier, sorted by name.
     */
    public List<String> roleReferences(UUID role) {
        // The role id is matched as a substring of stored text; for role 1234…, the pattern is
        // "%1234…%".
        String like = "%" + role + "%";
        List<String> out = new ArrayList<>();
        try (Connection c = service.database().getConnection()) {
            // Only the head revision of each non-retired resource is searched, and at most 200
            // resources are reported.
            try (PreparedStatement s = c.prepareStatement("SELECT h.type_id, r.payload "
                    + "FROM ih_resource_head h JOIN ih_resource_revision r ON r.id=h.id "
                    + "AND r.revision=h.revision WHERE NOT h.retired AND r.payload LIKE ? LIMIT 200")) {
                s.setString(1, like);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        String type = r.getString(1);
                        String name = null;
                        try {
                            // The name is taken from body.name first, then from a top-level name;
                            // a payload with neither adds only its type.
                            JsonNode body = Roles.JSON.readTree(r.getString(2));
                            JsonNode n = body.path("body").path("name");
                            if (!n.isTextual()) {
                                n = body.path("name");
                            }
                            if (n.isTextual()) {
                                name = n.asText();
                            }
                        } catch (RuntimeException | JsonProcessingException ignored) {
                            // a payload that isn't JSON still names the type
                        }
                        // The kind is the text after the first '/', for example
                        // "com.rennerio.scadaops.sql/entity" gives "entity", so an entry reads
                        // "entity Orders"; a type without '/' is kept whole.
                        String kind = type == null ? "resource"
                                : type.substring(type.indexOf('/') + 1);
                        out.add(kind + (name == null ? "" : " " + name));
                    }
                }
            }
            // A failure in this query or the next is swallowed, but a failure to connect or in the
            // resource query ends in UNAVAILABLE.
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT name FROM ih_setting WHERE value LIKE ?")) {
                s.setString(1, like);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        out.add("setting " + r.getString(1));
                    }
                }
            } catch (java.sql.SQLException ignored) {
                // settings that cannot be read add nothing
            }
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT name FROM ih_network_peer WHERE policy LIKE ?")) {
                s.setString(1, like);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        out.add("peer gateway " + r.getString(1));
                    }
                }
            } catch (java.sql.SQLException ignored) {
                // peers that cannot be read add nothing
            }
        } catch (java.sql.SQLException failed) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Where the role is used could not be read");
        }
        // Resources, settings and peers are interleaved in one case-insensitive order rather than
        // grouped by source.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * The roles a tag declares for the given permission: for writes its write roles, or its read
     * roles when it has none; otherwise its read roles. An unresolved tag declares none.
     */
    public Set<String> tagRolesFor(UUID provider, String path, NamespacedId permission) {
        // Resolves just this one path; a path the provider does not know is absent from the map
        // and gives null.
        SignalDescriptor found = tagCatalog().resolve(provider, List.of(path)).get(path);
        if (found == null || found.security() == null) {
            return Set.of();
        }
        SignalDescriptor.Security security = found.security();
        // Example: for signals.write with write roles empty and read roles {"ops"}, the answer is
        // {"ops"}; for any other permission it is always the read roles.
        return permission.value().equals("com.rennerio.scadaops/signals.write")
                ? (security.writeRoles().isEmpty() ? security.readRoles() : security.writeRoles())
                : security.readRoles();
    }

    /** How long a signal's location is remembered, and how many locations at most. */
    private static final java.time.Duration TAG_PLACES_FOR = Duration.ofSeconds(5);
    /**
     * Locations are cached for five seconds, and the cache holds at most this many signals.
     */
    private static final int TAG_PLACES = 20000;

    /**
     * One cached answer and the instant it stops being used; the location may be null for an
     * unknown signal.
     */
    private record TagPlace(SessionAuthority.TagLocation at, Instant until) {}

    /**
     * Shared by all callers; entries are replaced on expiry rather than removed.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, TagPlace> tagPlaces = new java.util.concurrent.ConcurrentHashMap<>();

    /** Where a signal lives (provider and path), remembered briefly; null when unknown. */
    SessionAuthority.TagLocation locateTag(UUID signal) {
        Instant now = clock.instant();
        TagPlace known = tagPlaces.get(signal);
        // A hit is used only while the current time is strictly before its expiry.
        if (known != null && now.isBefore(known.until())) {
            return known.at();
        }
        SessionAuthority.TagLocation at = null;
        try {
            for (SignalDescriptor d : tagCatalog().describe(java.util.List.of(signal))) {
                // Only a descriptor for this exact signal with both a provider and a path counts;
                // otherwise the answer stays null.
                if (signal.equals(d.signalId()) && d.providerId() != null && d.path() != null) {
                    at = new SessionAuthority.TagLocation(d.providerId(), d.path());
                }
            }
        } catch (Failure unavailable) {
            // A catalogue failure is neither cached nor thrown, so the next call asks again.
            return null; // don't remember an answer we never had
        }
        // When the cache reaches 20000 entries it is emptied entirely before the new entry is
        // added, so it never grows past that count.
        if (tagPlaces.size() >= TAG_PLACES) {
            tagPlaces.clear(); // bounded: forgetting costs one lookup each
        }
        // A null location is cached as well, so an unknown signal is answered from the cache for
        // five seconds.
        tagPlaces.put(signal, new TagPlace(at, now.plus(TAG_PLACES_FOR)));
        return at;
    }

    /** Requires that this actor may give {@code roles}. */
    public void requireGivable(Invocation invocation, Set<UUID> roles,
            String doing) {
        // Delegates to the gateway, which decides whether the actor may hand out these roles;
        // doing describes the action for its message.
        service.requireGivable(invocation, roles, doing);
    }

    public AccessStore access() {
        return service.access();
    }

    public Set<IdentityDirectory.Grant> held(Invocation invocation) {
        return authority.held(invocation);
    }

    /** The scope of a permission on the gateway. */
    public Roles.Scope scope(
            Invocation invocation, NamespacedId permission) {
        // The scope is asked for against the gateway's own identifier, not against any one
        // resource.
        return authority.scope(invocation, "com.rennerio.scadaops.gateway", permission);
    }

    /**
     * Of a provider's paths, the ones the caller's read permission denies; at most 256 paths, and
     * only for one who may edit resources.
     */
    public Set<String> unreadablePaths(Invocation invocation, UUID provider,
            List<String> paths) {
        // Authorization comes before the size check, so a caller without edit rights learns
        // nothing about the limit.
        authorize(invocation, ResourceAdministration.EDIT, null);
        // Example: 257 paths are refused with INVALID_CONFIGURATION before any lookup; 256 are
        // checked.
        if (paths.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 256 paths");
        }
        return tagSecurity().reader(invocation).deniedPaths(provider, paths);
    }

    /** The display label of an actor, or null. */
    public String actorName(UUID actor) {
        // A null actor gives null without any lookup.
        return actor == null ? null : actorLabel(actor);
    }

    /**
     * The label for an actor: a user's display name, else the user name, else the network's label
     * for it; null when the lookup fails.
     */
    private String actorLabel(UUID actor) {
        try {
            // A blank display name falls back to the user name; an actor that is not a local user
            // is labelled by networkLabel.
            return service.users().byId(actor)
                    .map(u -> u.displayName() != null && !u.displayName().isBlank()
                            ? u.displayName() : u.username())
                    .orElseGet(() -> networkLabel(actor));
        } catch (Failure ex) {
            return null;
        }
    }

    /** Every live resource of one type, read page by page from the store. */
    private List<FeatureBackend.Listed> listed(NamespacedId type) {
        // Pages of 1000 are fetched in order, each starting after the last resource id of the
        // previous page; 2500 resources take pages of 1000, 1000 and 500.
        List<FeatureBackend.Listed> result = new ArrayList<>();
        UUID after = null;
        while (true) {
            java.util.List<ResourceStore.Listed> page =
                    store.list(type, null, after, 1000, false);
            for (ResourceStore.Listed listed : page) {
                ResourceRevision head = listed.revision();
                result.add(new FeatureBackend.Listed(head.content().resourceId(),
                        listed.name(), head.content().bodyJson()));
            }
            // A short page ends the loop; a page of exactly 1000 causes one more fetch, which may
            // be empty.
            if (page.size() < 1000) {
                return result;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    /**
     * Branding cached after its first read or change; null means not yet read.
     */
    private volatile Branding branding;

    /** The settings rows holding the audit and transport settings. */
    static final String AUDIT_SETTINGS = "audit";
    /**
     * Settings row names; the audit and transport rows are restored by of() through loadAuditLevel
     * and loadTransport.
     */
    static final String TRANSPORT_SETTINGS = "transport";

    /**
     * Builds the backend over a Postgres resource store and restores the stored audit level and
     * transport settings.
     */
    public static WebBackend of(GatewayService service) {
        // The Postgres store is wrapped in a RememberingResourceStore before the backend is built.
        WebBackend backend = new WebBackend(service,
                new RememberingResourceStore(new PostgresResourceStore(service.database())));
        // The stored audit level and transport settings are loaded before the backend is handed
        // out, and module capabilities are built now rather than on the first request.
        backend.loadAuditLevel();
        backend.loadTransport();
        backend.moduleCapabilities();
        return backend;
    }

    /** The installation's current branding, {@link Branding#NONE} when nothing is configured. */
    public Branding branding() {
        // No lock: two first callers may both parse, and each stores an equivalent result.
        Branding known = branding;
        if (known != null) {
            return known;
        }
        try {
            // Branding is kept as JSON text under the "branding" settings key; no row means the
            // defaults.
            Optional<String> stored = settings().get("branding");
            known = stored.isPresent() ? Branding.parse(CanonicalJson.object(stored.get()), this::brandFileType)
                    : Branding.NONE;
        } catch (RuntimeException unreadable) {
            // An unreadable row shows the defaults rather than failing.
            known = Branding.NONE;
        }
        branding = known;
        return known;
    }

    /** The content type of a stored file, or null when there is none. */
    String brandFileType(String sha256) {
        // Looks the file up by its sha256 in the asset store; Branding.parse uses this to learn
        // each referenced file's content type.
        return assets().store().get(sha256).map(ProjectAssets.File::contentType).orElse(null);
    }

    /** The stored branding for the settings page. */
    public Branding brandingSettings(Invocation invocation) {
        // Reading branding for the settings page needs the same permission as changing it.
        authorize(invocation, SETTINGS_EDIT, null);
        return branding();
    }

    /** Replaces the branding, stores it and audits the change. */
    public Branding setBranding(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        // Parsed before anything is stored, so invalid input throws and leaves both the stored and
        // cached branding unchanged.
        Branding next = Branding.parse(body, this::brandFileType);
        // Stored first, then cached, so the cache never holds branding that was not written.
        settings().put("branding", next.toJson().toString());
        branding = next;
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"), "succeeded",
                java.util.Map.of("reason", "branding: " + next.summary()));
        return next;
    }

    /** Stores an uploaded brand file after inspecting it. */
    public ObjectNode uploadBrandFile(Invocation invocation, Branding.Role role, byte[] b) {
        authorize(invocation, SETTINGS_EDIT, null);
        // Branding.inspect checks the bytes for the given role and returns the content type they
        // are stored under.
        String type = Branding.inspect(role, b);
        // The file is keyed by the sha256 of its bytes, so uploading the same bytes twice writes
        // the same key.
        String sha = ProjectAssets.sha256(b);
        assets().store().put(sha, type, b);
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"), "succeeded",
                java.util.Map.of("reason",
                        "brand " + role.name().toLowerCase(java.util.Locale.ROOT) + " file "
                        + sha + " (" + b.length + " bytes)"));
        // The reply gives the key, content type and byte count the client needs to reference the
        // file in a later branding change.
        ObjectNode node = WireJson.object();
        node.put("sha256", sha);
        node.put("contentType", type);
        node.put("size", b.length);
        return node;
    }

    /**
     * A stored brand file, but only one the branding serves (or a published icon), so a guessed
     * identifier does not read any uploaded bytes.
     */
    public ProjectAssets.File brandFile(String sha256) {
        // Checked against the current branding and the published icons, so a file stops being
        // served once neither refers to it.
        if (!branding().serves(sha256, publishedIcons)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such brand file");
        }
        return assets().file(sha256);
    }

    /** Icons that have been advertised, bounded and LRU. */
    private final Set<String> publishedIcons = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
                // With access order on, each read moves an entry to the end, so beyond 1000 the
                // least recently used icon is dropped.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 1000;
                }
            }));

    /** Advertises an icon so its file is served. */
    public void publishIcon(String sha256) {
        // An icon stays servable until it is evicted from the bounded set or the branding serves
        // it.
        publishedIcons.add(sha256);
    }

    /** An icon at one of the known sizes, rendered once and kept; other sizes are not found. */
    public byte[] brandIcon(String sha256, int size) {
        // Unknown sizes fail with NOT_FOUND before any file is read.
        if (!Branding.ICON_SIZES.contains(size)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such icon size");
        }
        // Goes through brandFile, so only a served file can be rendered.
        ProjectAssets.File file = brandFile(sha256);
        // Keyed as sha256 plus "/" plus the size; computeIfAbsent on a synchronized map renders
        // while holding the map's lock, so other icon lookups wait meanwhile.
        return iconCache.computeIfAbsent(sha256 + "/" + size, k -> Branding.iconPng(file.bytes(), size));
    }

    /** Rendered icons, bounded and LRU. */
    private final Map<String, byte[]> iconCache = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
                // At most 64 rendered icons are kept, least recently used dropped first.
                @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > 64;
                }
            });

    private volatile Landing landing;

    static final String EMBEDDING_SETTINGS = "embedding";
    /**
     * Volatile so that a value set by one thread is seen by request threads without locking.
     */
    private volatile Embedding embedding;

    /**
     * Name of a system property used for the transport settings.
     */
    static final String PLAIN_NOTIFY_PROPERTY = "scadaops.transport.plainNotify";
    private volatile AuditRetention auditRetention;

    /** The sha256 of the app's icon, else of the branding's icon; null when there is none. */
    public String appIconSha(Invocation invocation, ProjectApps.App app) {
        // An "asset:<path>" reference names a PNG or JPEG asset of the project.
        String ref = app.body().path("app").path("brand").path("icon").asText(null);
        // Only references starting with "asset:" are looked up; any other value falls through to
        // the branding's icon.
        if (ref != null && ref.startsWith("asset:")) {
            String path = ref.substring("asset:".length()).replaceFirst("^/+", "");
            // The project's asset bodies are scanned in order, and the first one that matches
            // wins.
            for (String text : releases().assetBodies(invocation, app.projectId(), false)) {
                JsonNode body = CanonicalJson.object(text);
                String type = body.path("contentType").asText("");
                // The path is compared ignoring case, and only PNG or JPEG assets with a textual
                // sha256 qualify; a matching asset of another type is skipped.
                if (ProjectAssets.pathOf(body).equalsIgnoreCase(path) && (type.equals("image/png")
                        || type.equals("image/jpeg")) && body.path("sha256").isTextual()) {
                    return body.path("sha256").asText();
                }
            }
        }
        // Also reached when the reference names no qualifying asset; may be null.
        return branding().icon();
    }

    /** The app's web app manifest, publishing its icon. */
    public ObjectNode appManifest(Invocation invocation, ProjectApps.App app) {
        // The icon is published before the manifest names it, so the browser's following request
        // for the file is served.
        String sha = appIconSha(invocation, app);
        if (sha != null) {
            publishIcon(sha);
        }
        // The slug identifies the app when it has one, else the project id as text.
        String key = app.slug() != null ? app.slug() : app.projectId().toString();
        return Branding.manifest(ProjectApps.encode(app),
                app.body().path("app").path("brand"), key, branding(), sha);
    }

    /** The URL of the app's 192 pixel icon, publishing it; null when there is none. */
    public String appIconUrl(Invocation invocation, ProjectApps.App app) {
        String sha = appIconSha(invocation, app);
        if (sha == null) {
            return null;
        }
        // Published so that brandFile serves it; the URL always names the 192-pixel rendering.
        publishIcon(sha);
        return "/api/v1/branding/icons/" + sha + "/192.png";
    }

    /**
     * Generates and commits the named queries of one table definition, then checks each of them;
     * a check that fails is reported as refused with its message.
     */
    public ObjectNode generateEntityQueries(Invocation invocation, UUID entityId) {
        // Edit rights are checked before the definition is read.
        resources().authorizeEdit(invocation);
        ResourceRevision head = resources().read(invocation, entityId);
        // A retired definition or a resource of another type is reported the same way as a missing
        // one.
        if (head.retired()
                || !head.content().typeId().value().equals("com.rennerio.scadaops.sql/entity")) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such table definition");
        }
        JsonNode entity = CanonicalJson.object(head.content().bodyJson());
        // One body per query name; the names become keys in both "queries" and "checks" of the
        // reply.
        java.util.Map<String, ObjectNode> bodies = EntityQueries.generate(entityId, entity);
        ObjectNode out = WireJson.object();
        ObjectNode ids = out.putObject("queries");
        ObjectNode checks = out.putObject("checks");
        for (java.util.Map.Entry<String, ObjectNode> e : bodies.entrySet()) {
            // The query id is derived from the entity id and the query name, so generating again
            // targets the same resources and updates them.
            UUID id = EntityQueries.queryId(entityId, e.getKey());
            Digest base = null;
            // A live existing query becomes the base revision; a retired or missing one leaves the
            // base null so the commit creates it anew.
            try {
                ResourceRevision existing = resources().read(invocation, id);
                if (!existing.retired()) {
                    base = existing.revision();
                }
            } catch (Failure missing) {
                // Only NOT_FOUND means there is no query yet; any other failure aborts the whole
                // generation.
                if (missing.code() != Failure.Code.NOT_FOUND) {
                    throw missing;
                }
            }
            // Any commit failure throws here, before any check has run and before the audit entry.
            resources().commit(invocation, new ResourceAdministration.WriteRequest(
                    id, FeatureBackend.NAMED_QUERY, 1, base,
                    CanonicalJson.canonicalObject(e.getValue().toString())));
            ids.put(e.getKey(), id.toString());
        }
        // Every committed query is checked; a failing check is reported, not thrown.
        for (java.util.Map.Entry<String, ObjectNode> e : bodies.entrySet()) {
            UUID id = EntityQueries.queryId(entityId, e.getKey());
            try {
                checks.set(e.getKey(), WireJson.MAPPER.valueToTree(
                        features().checkQuery(invocation, id, java.util.Map.of())));
            } catch (RuntimeException failed) {
                // The failure becomes {"refused": {"message": …}}; String.valueOf turns a missing
                // message into "null".
                checks.putObject(e.getKey()).putObject("refused")
                        .put("message", String.valueOf(failed.getMessage()));
            }
        }
        // One audit entry covers the whole generation, named after the definition's name, which is
        // empty when absent.
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/resources.edit"), "succeeded",
                java.util.Map.of("reason",
                        "named queries of the table definition " + entity.path("name").asText()));
        return out;
    }

    /**
     * Applies a resource revision through the shared resource administration; the returned Applied
     * carries the new head plus whether it was created and whether the content changed.
     */
    public ResourceApply.Applied applyResource(
            Invocation invocation, UUID id, NamespacedId type, Integer schemaVersion, String bodyJson) {
        return ResourceApply.apply(resources(), invocation, id, type, schemaVersion, bodyJson);
    }

    /**
     * Builds the datasource body to store and resolves its passwordSecretId. A textual password is
     * handed to store and the returned id is written into the body. Otherwise an id already in the
     * body wins, and failing that kept supplies the previous one. For example, reapplying
     * {"body":{"name":"db"}} without a password keeps the secret id of the stored revision, and a
     * null from kept leaves the field out.
     */
    static ObjectNode datasourceBody(JsonNode request, Function<byte[], UUID> store, Supplier<String> kept) {
        if (!request.path("body").isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body must be the datasource");
        }
        // waitFor may be absent, since asText("") then yields an empty string, or exactly RUNNING;
        // any other value is rejected before anything is stored.
        String waitFor = request.path("waitFor").asText("");
        if (!waitFor.isEmpty() && !waitFor.equals("RUNNING")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "waitFor is RUNNING");
        }
        // The body is copied so that adding passwordSecretId never alters the caller's request
        // tree.
        var body = (ObjectNode) request.path("body").deepCopy();
        if (request.path("password").isTextual()) {
            var value = request.path("password").textValue().getBytes(StandardCharsets.UTF_8);
            try {
                body.put("passwordSecretId", store.apply(value).toString());
            } finally {
                // The UTF-8 password bytes are zeroed whether store returns or throws.
                Arrays.fill(value, (byte) 0);
            }
        } else if (!body.path("passwordSecretId").isTextual()) {
            var secret = kept.get();
            if (secret != null) {
                body.put("passwordSecretId", secret);
            }
        }
        return body;
    }

    public ObjectNode applyDatasource(Invocation invocation, UUID id, JsonNode request) {
        // The secret is labelled with the datasource name, or with the resource id when the body
        // has no name.
        var body = datasourceBody(request,
                value -> storeSecret(invocation,
                        "Datasource " + request.path("body").path("name").asText(id.toString()) + " password",
                        value, null),
                () -> {
                    // Reads the current head so a reapply without a password keeps the existing
                    // secret. NOT_FOUND means this is the first apply, so no id is kept; any other
                    // failure aborts the apply.
                    try {
                        var head = resources().read(invocation, id);
                        var kept = CanonicalJson.object(head.content().bodyJson())
                                .path("passwordSecretId");
                        return kept.isTextual() ? kept.asText() : null;
                    } catch (Failure missing) {
                        if (missing.code() != Failure.Code.NOT_FOUND) {
                            throw missing;
                        }
                        return null;
                    }
                });
        var applied = applyResource(invocation, id, FeatureBackend.DATASOURCE, 1, body.toString());
        var out = WireJson.object();
        out.put("resourceId", id.toString());
        out.put("revision", applied.head().revision().hex());
        out.put("created", applied.created());
        out.put("changed", applied.changed());
        // Waiting happens only when waitFor was given. The timeout is clamped to 1 to 120 seconds
        // with a 30-second default, so timeoutMs 500 becomes 1000 and 300000 becomes 120000. The
        // datasource list is polled every 500 ms until the entry reports RUNNING or the deadline
        // passes. An interrupt restores the thread's flag and stops the wait early.
        if (!request.path("waitFor").asText("").isEmpty()) {
            long timeout = Math.max(1000, Math.min(120_000, request.path("timeoutMs").asLong(30_000)));
            // System.nanoTime keeps the deadline independent of wall-clock changes; milliseconds
            // times 1_000_000 gives nanoseconds.
            long until = System.nanoTime() + timeout * 1_000_000;
            FeatureBackend.Datasource now = null;
            while (true) {
                now = features().sqlDatasources(invocation).stream()
                        .filter(d -> d.resourceId().equals(id)).findFirst().orElse(null);
                // The state is fetched before the deadline test, so at least one poll always
                // happens, even right at the deadline.
                if ((now != null && "RUNNING".equals(now.state())) || System.nanoTime() > until) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // UNKNOWN means the datasource never appeared in the list while waiting.
            out.put("state", now == null ? "UNKNOWN" : now.state());
            if (now != null && now.message() != null) {
                out.put("message", now.message());
            }
        }
        return out;
    }

    public Landing landing() {
        // A cached value is returned without touching the store.
        var known = landing;
        if (known != null) {
            return known;
        }
        try {
            var stored = settings().get("landing");
            known = stored.isPresent() ? Landing.parse(CanonicalJson.object(stored.get())) : Landing.NONE;
        } catch (RuntimeException unreadable) {
            known = Landing.NONE;
        }
        landing = known;
        return known;
    }

    public Landing landing(Invocation invocation) {
        // Reading the landing rule needs the same SETTINGS_EDIT permission as changing it.
        authorize(invocation, SETTINGS_EDIT, null);
        return landing();
    }

    public Landing setLanding(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The body is parsed before anything is written, so an invalid body throws with the stored
        // and cached values untouched.
        var next = Landing.parse(body);
        settings().put("landing", next.toJson().toString());
        landing = next;
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"),
                "succeeded", Map.of("reason", "after sign-in: " + next.summary()));
        return next;
    }

    /**
     * Works out where this actor lands after sign-in. ProjectApps is consulted only when some
     * landing target applies to the actor's roles. A null path is written as explicit JSON null.
     * applicationsOnly receives a null username when the actor is not a directory user.
     */
    public ObjectNode landingFor(Invocation invocation, UUID actor) {
        var settings = landing();
        var roles = roleNames(actor);
        String username = service.users().byId(actor).map(UserDirectory.User::username).orElse(null);
        String path = null;
        if (!settings.targetsFor(roles).isEmpty()) {
            path = settings.pathFor(roles, ProjectApps.list(resources(), invocation, roles)).orElse(null);
        }
        var node = WireJson.object();
        if (path == null) {
            node.putNull("path");
        } else {
            node.put("path", path);
        }
        node.put("applicationsOnly", settings.applicationsOnly(username, roles));
        return node;
    }

    public Embedding embedding() {
        // Same cache-or-load pattern as landing(): an unreadable or absent value becomes NONE and
        // is kept.
        var known = embedding;
        if (known != null) {
            return known;
        }
        try {
            var stored = settings().get("embedding");
            known = stored.isPresent() ? Embedding.parse(CanonicalJson.object(stored.get())) : Embedding.NONE;
        } catch (RuntimeException unreadable) {
            known = Embedding.NONE;
        }
        embedding = known;
        return known;
    }

    public Embedding embedding(Invocation invocation) {
        // Reading needs only ResourceAdministration.READ, while changing it needs SETTINGS_EDIT.
        authorize(invocation, ResourceAdministration.READ, null);
        return embedding();
    }

    public Embedding setEmbedding(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The previous value is captured so the audit reason shows both sides. Map tiles are
        // reported only as present or absent, for example "map tiles true -> false".
        var before = embedding();
        var next = Embedding.parse(body);
        settings().put("embedding", next.toJson().toString());
        embedding = next;
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"), "succeeded",
                Map.of("reason", "embedding origins " + before.origins() + " -> " + next.origins()
                        + "; map tiles " + (before.mapTiles() != null) + " -> " + (next.mapTiles() != null)));
        return next;
    }

    public boolean plainPublishAllowed() {
        return transport("plainPublish");
    }

    public boolean plainNotifyAllowed() {
        return transport("plainNotify");
    }

    /**
     * A missing transport setting, a missing field or JSON that cannot be parsed all yield false,
     * so both plain transports stay off by default.
     */
    private boolean transport(String field) {
        try {
            var stored = settings().get("transport");
            return stored.isPresent() && CanonicalJson.object(stored.get()).path(field).asBoolean(false);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * Both flags are always written together, so each setter passes the current value of the other
     * flag to preserve it. Only plainNotify is mirrored into the system property.
     */
    private void storeTransport(boolean plainPublish, boolean plainNotify) {
        settings().put("transport", "{\"plainNotify\":" + plainNotify + ",\"plainPublish\":" + plainPublish + "}");
        System.setProperty("scadaops.transport.plainNotify", Boolean.toString(plainNotify));
    }

    public boolean setPlainNotify(Invocation invocation, boolean allowed) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The old value is read before storing so the audit reason reads "before -> after".
        boolean before = plainNotifyAllowed();
        storeTransport(plainPublishAllowed(), allowed);
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"),
                "succeeded", Map.of("reason", "transport.plainNotify " + before + " -> " + allowed));
        return allowed;
    }

    public boolean plainPublishAllowed(Invocation invocation) {
        // Reading the flag through this path needs SETTINGS_EDIT.
        authorize(invocation, SETTINGS_EDIT, null);
        return plainPublishAllowed();
    }

    public boolean setPlainPublish(Invocation invocation, boolean allowed) {
        authorize(invocation, SETTINGS_EDIT, null);
        boolean before = plainPublishAllowed();
        storeTransport(allowed, plainNotifyAllowed());
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/settings.edit"),
                "succeeded", Map.of("reason", "transport.plainPublish " + before + " -> " + allowed));
        return allowed;
    }

    /** Installs the plain-notify system property from the stored transport setting. */
    void loadTransport() {
        // A failure to read the setting is logged, and the system property keeps whatever value it
        // already had.
        try {
            System.setProperty("scadaops.transport.plainNotify", Boolean.toString(plainNotifyAllowed()));
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Transport settings not loaded", ex);
        }
    }

    /** How much this gateway records, as the service holds it. */
    public AuditLevel auditLevel() {
        return service.auditLevel();
    }

    public AuditLevel auditLevel(Invocation invocation) {
        authorize(invocation, AUDIT_READ, null);
        return auditLevel();
    }

    /**
     * The level is stored and applied, then audited. If the audit record cannot be written, both
     * the service level and the stored value go back to the previous level before the exception is
     * rethrown, so a change that cannot be audited does not stay in effect.
     */
    public AuditLevel setAuditLevel(Invocation invocation, AuditLevel next) {
        authorize(invocation, SETTINGS_EDIT, null);
        var current = auditLevel();
        settings().put("audit", "{\"level\":\"" + next.name() + "\"}");
        service.auditLevel(next);
        try {
            service.record(invocation, AuditLevel.CHANGE, "succeeded",
                    Map.of("reason", "audit.level " + current.name() + " -> " + next.name()));
            return next;
        } catch (RuntimeException unrecorded) {
            // The change could not be recorded, so the previous level is restored.
            service.auditLevel(current);
            settings().put("audit", "{\"level\":\"" + current.name() + "\"}");
            throw unrecorded;
        }
    }

    /** Reads the stored level, or stores the default when none has been set. */
    void loadAuditLevel() {
        // Runs at load time. A stored level is parsed and applied. Otherwise the default is
        // applied and audited, and only then written, so a later load finds a stored level and
        // does not audit again. If the audit throws, nothing is written and the next load repeats
        // the step. Any failure is logged together with the level left in effect.
        try {
            var stored = settings().get("audit");
            if (stored.isPresent()) {
                service.auditLevel(AuditLevel.parse(CanonicalJson.object(stored.get()).path("level").asText(null)));
            } else {
                // Record the move from the unset behaviour before writing the default down.
                service.auditLevel(AuditLevel.DEFAULT);
                service.record(hostInvocation(AuditLevel.CHANGE, Duration.ofSeconds(30)),
                        AuditLevel.CHANGE, "succeeded",
                        Map.of("reason", "audit.level unset (ALL_WRITES behaviour) -> " + AuditLevel.DEFAULT.name()));
                settings().put("audit", "{\"level\":\"" + AuditLevel.DEFAULT.name() + "\"}");
            }
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Audit level not loaded; using " + service.auditLevel().name(), ex);
        }
    }

    /**
     * Double-checked lazy creation on the volatile field, so concurrent callers share one
     * instance. Settings are read through a supplier on each use rather than once. The node counts
     * as active when the gateway is not redundant or its node role is ACTIVE. Archive events are
     * audited under a host invocation.
     */
    public AuditRetention auditRetention() {
        var current = this.auditRetention;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (this.auditRetention == null) {
                this.auditRetention = new AuditRetention(service.audit(), clock,
                        this::auditRetentionSettings, service.files().home,
                        () -> redundancy().map(r -> r.node().role() == RedundancyNode.Role.ACTIVE).orElse(true),
                        details -> service.auditEvent(
                                hostInvocation(AUDIT_READ, Duration.ofSeconds(30)),
                                AuditRetention.ARCHIVE, "succeeded", details),
                        100_000);
            }
            return this.auditRetention;
        }
    }

    private AuditRetention.Settings auditRetentionSettings() {
        return AuditRetention.decode(settings().get("audit.retention").orElse(null));
    }

    public ObjectNode auditRetention(Invocation invocation) {
        authorize(invocation, AUDIT_READ, null);
        return auditRetention().view();
    }

    public ObjectNode setAuditRetention(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        var retention = auditRetention();
        // The body is parsed by the live retention instance before anything is written.
        var next = retention.parse(body);
        // The raw stored string is kept so a failed audit restores exactly what was there; when
        // nothing was stored, the encoded current settings are written instead.
        var stored = settings().get("audit.retention");
        var current = auditRetentionSettings();
        settings().put("audit.retention", AuditRetention.encode(next));
        try {
            service.record(invocation, AuditRetention.CHANGE, "succeeded",
                    Map.of("reason", "audit.retention " + words(current) + " -> " + words(next)));
        } catch (RuntimeException unrecorded) {
            settings().put("audit.retention", stored.orElse(AuditRetention.encode(current)));
            throw unrecorded;
        }
        // Retention work is requested only after the change is stored and audited.
        retention.request();
        return retention.view();
    }

    /**
     * Renders retention settings for audit reasons. A null directory becomes "the default folder"
     * and paths over 400 characters are cut with an ellipsis, so 30 days with no directory reads
     * "30 days, the default folder".
     */
    private static String words(AuditRetention.Settings s) {
        var folder = s.directory() == null ? "the default folder" : s.directory();
        if (folder.length() > 400) {
            folder = folder.substring(0, 400) + "\u2026";
        }
        return s.days() + " days, " + folder;
    }

    /** Audits a run of an action on a resource, with the work as its reason; a failure to audit is only logged. */
    public void recordRun(Invocation invocation, NamespacedId action, UUID resource, String what, boolean succeeded) {
        // Invocations that authority.byKey accepts are recorded as AUTOMATED and all others as
        // MANUAL.
        var kind = authority.byKey(invocation) ? AuditLevel.Kind.AUTOMATED : AuditLevel.Kind.MANUAL;
        try {
            service.record(invocation, action, succeeded ? "succeeded" : "failed",
                    Map.of("resourceId", resource.toString(), "reason", what), kind);
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "Run not audited: " + action, ex);
        }
    }

    public Clock clock() {
        return clock;
    }

    public SessionAuthority authority() {
        return authority;
    }

    public ResourceAdministration resources() {
        return service.resourceAdministration();
    }

    public LiveActivationCoordinator coordinator() {
        return coordinator;
    }

    public void webSessionLimits(Duration idle, Duration absolute) {
        authority.webSessionLimits(idle, absolute);
    }

    public void require(Invocation invocation, NamespacedId permission) {
        authorize(invocation, permission, null);
    }

    /**
     * invocation.check(clock) runs before the authority is asked, so an invocation it rejects
     * never reaches authorization. A null resource asks for the permission across the gateway.
     */
    private void authorize(Invocation invocation, NamespacedId permission, UUID resource) {
        invocation.check(clock);
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", permission, resource);
    }

    private void authorizeSome(Invocation invocation, NamespacedId permission) {
        invocation.check(clock);
        authority.authorizeSome(invocation, "com.rennerio.scadaops.gateway", permission);
    }

    public record Login(SessionAuthority.Session session, UserDirectory.User user) {}

    void redundancy(Redundancy value) {
        // Rejects null, then adds redundancy health to the health monitor's report.
        this.redundancy = Objects.requireNonNull(value);
        healthMonitor().contribute(this::redundancyHealth);
    }

    public Optional<Redundancy> redundancy() {
        return Optional.ofNullable(redundancy);
    }

    public void authorizeRedundancy(Invocation invocation, boolean manage) {
        authorize(invocation, manage ? REDUNDANCY_MANAGE : SERVICE_READ, null);
    }

    /** Starts a switchover and records its target. */
    public String switchover(Invocation invocation) {
        // Needs REDUNDANCY_MANAGE and fails with CONFLICT on a gateway without redundancy. The
        // audit reason names the target that the node's switchover returns.
        authorize(invocation, REDUNDANCY_MANAGE, null);
        var current = redundancy;
        if (current == null) {
            throw new Failure(Failure.Code.CONFLICT, "Not a redundant gateway");
        }
        var target = current.node().switchover();
        service.record(invocation, REDUNDANCY_MANAGE, "succeeded", Map.of("reason", "switchover to " + target));
        return target;
    }

    /** Issues a resume token for a session, or null when the gateway is not redundant or the store refuses. */
    public String issueResume(SessionAuthority.Session session) {
        // Only a Failure from the store is turned into null; other runtime exceptions propagate to
        // the caller.
        var current = redundancy;
        if (current == null) {
            return null;
        }
        try {
            return current.store().issueResume(
                    session.principal(), session.revision(), session.absoluteExpiresAt());
        } catch (Failure ex) {
            return null;
        }
    }

    /** Redeems a resume token and begins an ordinary web session from it. */
    public Login resume(String token) {
        var current = redundancy;
        if (current == null) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Not a redundant gateway");
        }
        // The token is redeemed first, then the user must still exist and be enabled. Both
        // refusals carry the same message, so the caller cannot tell them apart.
        var resumed = current.store().redeemResume(token)
                .orElseThrow(() -> new Failure(Failure.Code.PERMISSION_DENIED, "Resume token refused"));
        var user = service.users().byId(resumed.user())
                .filter(UserDirectory.User::enabled)
                .orElseThrow(() -> new Failure(Failure.Code.PERMISSION_DENIED, "Resume token refused"));
        // The new session keeps the revision and absolute expiry carried by the token rather than
        // starting fresh limits.
        var session = authority.resumeWeb(user.id(), resumed.revision(), resumed.absoluteExpires());
        return new Login(session, user);
    }

    public void revokeResume(String token) {
        var current = redundancy;
        // A null token or a gateway without redundancy makes this a no-op.
        if (current != null && token != null) {
            try {
                current.store().revokeResume(token);
            } catch (Failure ignored) {
                // Revocation is best effort.
            }
        }
    }

    public Login login(String username, String password, String remoteAddress) {
        SessionAuthority.Session session;
        // Only PERMISSION_DENIED refusals are audited as denied sign-ins; any other failure is
        // rethrown without an audit record.
        try {
            session = authority.authenticatePassword(username, password, remoteAddress);
        } catch (Failure refused) {
            if (refused.code() == Failure.Code.PERMISSION_DENIED) {
                recordLogin(username, null, "denied");
            }
            throw refused;
        }
        // A user missing right after successful authentication makes orElseThrow throw
        // NoSuchElementException.
        var user = service.users().byId(session.principal()).orElseThrow();
        // Success is audited before the last-login stamp, and a Failure while stamping does not
        // undo the sign-in.
        recordLogin(null, user.id(), "succeeded");
        try {
            service.users().recordLogin(user.id(), clock.instant());
        } catch (Failure ignored) {
            // The last-login stamp is best effort.
        }
        return new Login(session, user);
    }

    /** Audits a password sign-in: the account it names, if known, and whether it opened. */
    private void recordLogin(String username, UUID userId, String outcome) {
        // A LinkedHashMap keeps provider first in the audit details. Denied attempts are looked up
        // by stripped username and successful ones by id. An account that cannot be found is
        // recorded with the reason "unknown account".
        var details = new LinkedHashMap<String, String>();
        details.put("provider", "password");
        try {
            var known = userId == null && username != null
                    ? service.users().byUsername(username.strip())
                    : service.users().byId(userId == null ? new UUID(0, 0) : userId);
            if (known.isPresent()) {
                details.put("username", known.get().username());
                details.put("userId", known.get().id().toString());
            } else {
                details.put("reason", "unknown account");
            }
            service.record(hostInvocation(ExternalLogins.LOGIN, Duration.ofSeconds(10)),
                    ExternalLogins.LOGIN, outcome, details);
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.WARNING,
                    "A sign-in could not be written to the audit", ex);
        }
    }

    public Optional<UserDirectory.User> user(UUID id) {
        return service.users().byId(id);
    }

    /** Verifies the current password before setting the new one, then signs in again with it. */
    public Login changePassword(Invocation invocation, String current, String next, String remoteAddress) {
        // The steps run in this order: invocation check, web-user lookup, authority binding,
        // throttle check on both the user and address keys, and current-password verification. A
        // wrong current password counts as a throttle failure against both keys. The new password
        // is validated before anything is written.
        invocation.check(clock);
        var user = service.users().byId(invocation.actorId()).orElseThrow(
                () -> new Failure(Failure.Code.PERMISSION_DENIED, "Not a web user"));
        if (!authority.bound(invocation)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Authenticated authority required");
        }
        var userKey = "user:" + user.username();
        var addressKey = "ip:" + remoteAddress;
        authority.throttle().check(userKey, addressKey);
        if (!service.hasher().verify(current, user.passwordHash())) {
            authority.throttle().failure(userKey, addressKey);
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Current password is incorrect");
        }
        PasswordHasher.requireAcceptable(next);
        // The audit record is written before the password is updated, so if the audit fails the
        // old password stays.
        service.record(invocation, USERS_EDIT, "succeeded", Map.of("identityId", user.id().toString()));
        service.users().update(user.id(), null, service.hasher().hash(next), null);
        // Signing in again with the new password returns a fresh session and audits that sign-in
        // as well.
        return login(user.username(), next, remoteAddress);
    }

    public List<UserDirectory.User> users(Invocation invocation) {
        authorize(invocation, USERS_READ, null);
        return service.users().list();
    }

    /**
     * Names an actor that is a running module, from the last part of its module id.
     */
    public Optional<String> moduleNameOf(UUID actor) {
        // Finds the running module whose principal id matches actor. The name is the last
        // dot-separated part with its first letter upper-cased, so an id ending in ".alarms" gives
        // "Alarms (module)". An id ending in a dot is returned whole, and an id with no dot is
        // capitalized whole.
        if (coordinator == null || actor == null) {
            return Optional.empty();
        }
        for (var module : coordinator.modules()) {
            if (!HostPrincipals.moduleId(module.moduleId()).equals(actor)) {
                continue;
            }
            var id = module.moduleId();
            var last = id.substring(id.lastIndexOf('.') + 1);
            if (last.isEmpty()) {
                return Optional.of(id);
            }
            return Optional.of(Character.toUpperCase(last.charAt(0)) + last.substring(1) + " (module)");
        }
        return Optional.empty();
    }

    /** Resolves actor ids to display names, at most 200 at a time. */
    public Map<UUID, String> userNames(Invocation invocation, Collection<UUID> ids) {
        // The 200-id limit is checked before any lookup; duplicate ids collapse in the set.
        // Directory users are named "Display (username)", or by username alone when the display
        // name is blank.
        invocation.check(clock);
        if (ids.size() > 200) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 200 ids");
        }
        var wanted = new HashSet<>(ids);
        var names = new LinkedHashMap<UUID, String>();
        for (var user : service.users().list()) {
            if (wanted.contains(user.id())) {
                names.put(user.id(), user.displayName() == null || user.displayName().isBlank()
                        ? user.username() : user.displayName() + " (" + user.username() + ")");
            }
        }
        // Ids that are not users may belong to modules.
        for (var id : wanted) {
            if (!names.containsKey(id)) {
                moduleNameOf(id).ifPresent(name -> names.put(id, name));
            }
        }
        return names;
    }

    /** Creates a user after checking that the editor may give the roles asked for. */
    public UserDirectory.User createUser(Invocation invocation, String username, String displayName,
            java.util.List<Roles.Assignment> roles, String password) {
        authorize(invocation, USERS_EDIT, null);
        // Runs before the service is asked to create anything, so a refused role, zone or right
        // leaves no user behind.
        requireAssignable(invocation, roles);
        return service.createUser(invocation, username, displayName, roles, password);
    }

    /**
     * Refuses roles that may not be given: every role must still exist, every zone asked for must still exist,
     * and the rights the roles carry must be covered by what the editor holds.
     */
    void requireAssignable(Invocation invocation, List<Roles.Assignment> roles) {
        // One snapshot serves every check below, so role existence, zone existence and the granted
        // rights are all judged against the same state.
        AccessStore.Snapshot snapshot = access().snapshot();
        for (Roles.Assignment a : roles) {
            if (snapshot.role(a.role()) == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role given is gone");
            }
            // An assignment with no zones passes this loop untouched; each zone it names must
            // still be in the snapshot.
            for (UUID z : a.zones()) {
                if (!snapshot.zones().containsKey(z)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A zone given is gone");
                }
            }
        }
        // The grants of all assignments together are compared with what the editor holds. For
        // example, an editor lacking a right that one of the roles carries is refused even if
        // every other role is covered.
        Roles.requireCovered(held(invocation), snapshot.grants(roles), access().catalog(), "give these roles");
    }

    /** Edits one user without a revision check. */
    public UserDirectory.User updateUser(Invocation invocation, UUID id, String displayName,
            List<Roles.Assignment> roles, Boolean disabled, String password) {
        // A null expected revision means the stored revision is never compared.
        return updateUser(invocation, id, displayName, roles, disabled, password, null);
    }

    /**
     * Edits one user. A non-null expected revision must match the stored one, so a change made by someone else
     * since the caller read the user is not overwritten.
     */
    public UserDirectory.User updateUser(Invocation invocation, UUID id, String displayName,
            List<Roles.Assignment> roles, Boolean disabled, String password, Long expectedRevision) {
        authorize(invocation, USERS_EDIT, id);
        // Stays null when no password is given; the null both leaves the stored hash alone in the
        // update call and tells the audit that no password was set.
        String hash = null;
        if (password != null) {
            // The password is checked before it is hashed.
            PasswordHasher.requireAcceptable(password);
            // Hashed before any change is made, so a refused password leaves roles, state and name
            // as they were.
            hash = service.hasher().hash(password);
        }
        // Read once, before any write: it is the basis for both the revision check and the
        // before/after difference the audit reports.
        java.util.Optional<UserDirectory.User> before = service.users().byId(id);
        if (before.isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "User not found");
        }
        // Example: the caller read revision 7, someone else has since saved revision 8, so 7
        // differs from 8 and CONFLICT is thrown before anything is written.
        if (expectedRevision != null && before.get().revision() != expectedRevision) {
            throw new Failure(Failure.Code.CONFLICT,
                    "This user was changed by someone else since you opened it: open it again to see their change,"
                            + " then make yours");
        }

        // The roles first, so a refusal for what they hold leaves the name untouched. The `disabled` argument
        // is passed on as the enabled state it implies.
        if (roles != null || disabled != null) {
            // disabled=true becomes enabled=false, and null leaves the enabled state as it is. The
            // editor's held rights go along with the change.
            access().assign(held(invocation), id, roles, disabled == null ? null : !disabled);
        }

        // When only roles or the enabled state changed, or nothing did, the user is read again
        // rather than updated, so the returned and audited user reflects the assign call.
        UserDirectory.User user = (displayName == null && hash == null)
                ? service.users().byId(id).orElseThrow()
                : service.users().update(id, displayName, hash, null);

        // The audit names what changed, never the password itself.
        service.record(invocation, USERS_EDIT, "succeeded", Map.of(
                "identityId", id.toString(),
                "username", user.username(),
                "reason", userChange(before.orElse(null), user, hash != null)));
        // The user returned is the state after the assign and the update, not the one read at the
        // start.
        return user;
    }

    /** Plain words for a user's roles: the role names, with the zones each one applies in. */
    private String roleWords(List<Roles.Assignment> roles) {
        // An empty role list reads as "none", so the audit says "Roles changed to none".
        if (roles.isEmpty()) {
            return "none";
        }
        AccessStore.Snapshot snapshot = access().snapshot();
        List<String> out = new ArrayList<>();
        for (Roles.Assignment a : roles) {
            // The role is named from a fresh snapshot, so the name is the current one even if the
            // role was renamed.
            String name = snapshot.roleName(a.role());
            if (!a.zones().isEmpty()) {
                List<String> zones = new ArrayList<>();
                for (UUID z : a.zones()) {
                    Roles.Zone zone = snapshot.zones().get(z);
                    // A zone removed since it was assigned is still listed, under a placeholder,
                    // rather than dropped.
                    zones.add(zone == null ? "a deleted zone" : zone.name());
                }
                // Natural-order sorting makes the text independent of stored order; for example,
                // zones West and East on a role Operator give "Operator (in East, West)".
                zones.sort(null);
                name = name + " (in " + String.join(", ", zones) + ")";
            }
            out.add(name);
        }
        // Role entries are sorted too, so the same roles always produce the same audit text.
        out.sort(null);
        return String.join(", ", out);
    }

    /**
     * Builds the audit reason from the user before and after the change. With no earlier user,
     * only a password change can be reported. Example: an enabled user disabled and given a new
     * password yields "User disabled; Password set".
     */
    String userChange(UserDirectory.User before, UserDirectory.User after, boolean password) {
        List<String> changes = new ArrayList<>();
        if (before != null && before.enabled() != after.enabled()) {
            changes.add(after.enabled() ? "User enabled" : "User disabled");
        }
        if (password) {
            changes.add("Password set");
        }
        // List equality is order-sensitive, so the same roles in a different order are reported as
        // a change.
        if (before != null && !before.roles().equals(after.roles())) {
            changes.add("Roles changed to " + roleWords(after.roles()));
        }
        if (before != null && !java.util.Objects.equals(before.displayName(), after.displayName())) {
            changes.add("Name changed");
        }
        // The parts are joined with "; " in a fixed order: enabled state, password, roles, name.
        return changes.isEmpty() ? "User saved without a change" : String.join("; ", changes);
    }

    /** API keys and the MCP calls made with them. */
    public static final NamespacedId API_KEY_CREATE = new NamespacedId("com.rennerio.scadaops/apikeys.create");
    /**
     * These names are also the audit actions for key creation, bearer sign-in refusals and
     * revocation; MCP_CALL labels the agent layer's per-call entries.
     */
    public static final NamespacedId API_KEY_USE = new NamespacedId("com.rennerio.scadaops/apikeys.use");
    public static final NamespacedId API_KEY_REVOKE = new NamespacedId("com.rennerio.scadaops/apikeys.revoke");
    public static final NamespacedId MCP_CALL = new NamespacedId("com.rennerio.scadaops/mcp.call");
    private volatile ApiKeys apiKeys;
    /** The preferences each user keeps for themselves. */
    private volatile UserPreferences preferences;

    /**
     * Double-checked creation: the volatile field is read once into a local, and the lock is taken
     * only while it is still null.
     */
    private ApiKeys apiKeys() {
        ApiKeys current = apiKeys;
        if (current != null) {
            return current;
        }
        // Locks this instance, the same monitor used by every lazily built store here, so two
        // threads never build two stores.
        synchronized (this) {
            if (apiKeys == null) {
                // The key store is given a lookup of users by id, backed by the gateway's user
                // directory.
                apiKeys = new ApiKeys(new ApiKeys.Postgres(service.database()), clock,
                        id -> service.users().byId(id));
            }
            return apiKeys;
        }
    }

    /** Where each user keeps their own preferences. */
    public UserPreferences preferences() {
        // Same first-use pattern as apiKeys(): an unlocked volatile read first, creation under the
        // lock.
        UserPreferences current = preferences;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (preferences == null) {
                preferences = new UserPreferences.Postgres(service.database());
            }
            return preferences;
        }
    }

    /** External display links and unlocking a session. */
    public static final NamespacedId DISPLAY_CREATE = new NamespacedId("com.rennerio.scadaops/displays.create");
    /**
     * DISPLAY_USE labels both successful and refused display-link audits; SESSION_UNLOCK labels
     * unlock attempts.
     */
    public static final NamespacedId DISPLAY_USE = new NamespacedId("com.rennerio.scadaops/displays.use");
    public static final NamespacedId DISPLAY_REVOKE = new NamespacedId("com.rennerio.scadaops/displays.revoke");
    public static final NamespacedId SESSION_UNLOCK = new NamespacedId("com.rennerio.scadaops/session.unlock");
    /** What a display is read with: read actions only. */
    static final Set<String> DISPLAY_ACTIONS = Set.of(
            "resources.read", "signals.read", "alarms.read",
            "history.read", "history.query", "models.read");
    /** External display links, created on first use. */
    private volatile DisplayLinks displayLinks;

    /** External display links, created on first use. */
    public DisplayLinks displayLinks() {
        // Built on first use under the shared lock, so every caller sees the same instance.
        DisplayLinks current = displayLinks;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (displayLinks == null) {
                displayLinks = new DisplayLinks(new DisplayLinks.Postgres(service.database()), clock);
            }
            return displayLinks;
        }
    }

    /** Replaces the display links. */
    void displayLinks(DisplayLinks links) {
        // Swaps in another store even after one has been built; a null store is rejected with
        // NullPointerException.
        this.displayLinks = Objects.requireNonNull(links);
    }

    /** A display session and the link it was opened with. */
    public record DisplayLogin(SessionAuthority.Session session, DisplayLinks.Link link) {
    }

    /** Exchanges a display link for a session under the dedicated display identity. */
    public DisplayLogin displayLogin(String token, String remoteAddress) {
        // Throws on a refused link, so no session is opened and no success is audited.
        DisplayLinks.Link link = authenticateDisplay(token, remoteAddress);
        // The session is opened for the shared display identity rather than a person, and is given
        // the link's own expiry.
        SessionAuthority.Session session = authority.displaySession(displayPrincipal(), link.expiresAt());
        // Audited only after the session exists, so a failure in opening it leaves no success
        // entry.
        auditDisplayUse("succeeded", "Display link used", Optional.of(link));
        return new DisplayLogin(session, link);
    }

    /** Checks a display link without opening a session. */
    public DisplayLinks.Link displayCheck(String token, String remoteAddress) {
        // Goes through the same throttle and refusal audit as displayLogin but writes no success
        // entry.
        return authenticateDisplay(token, remoteAddress);
    }

    private DisplayLinks.Link authenticateDisplay(String token, String remoteAddress) {
        // Failed attempts are throttled per remote address.
        String address = "ip:" + (remoteAddress == null ? "unknown" : remoteAddress);
        // The "display:" prefix keeps these failure counters apart from API key failures from the
        // same address.
        String throttleKey = "display:" + address;
        // The throttle is checked before the token is looked at.
        authority.throttle().check(throttleKey, address);
        DisplayLinks.Link link;
        try {
            // The remote address goes to the store along with the token.
            link = displayLinks().authenticate(token, remoteAddress);
        } catch (DisplayLinks.Refused refused) {
            authority.throttle().failure(throttleKey, address);
            // The audit keeps the specific refusal reason, while the caller gets only a generic
            // permission error.
            auditDisplayUse("denied", "Display link refused: " + refused.reason().name(), refused.link());
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Display link refused");
        }
        // A good link reports success for this key, so failures before it no longer count.
        authority.throttle().success(throttleKey);
        return link;
    }

    /** The dedicated identity display clients act as, holding exactly the read actions a display needs. */
    UUID displayPrincipal() {
        // The grant set is rebuilt from DISPLAY_ACTIONS on every call, one gateway grant per
        // action.
        Set<IdentityDirectory.Grant> grants = new HashSet<>();
        for (String action : DISPLAY_ACTIONS) {
            grants.add(new IdentityDirectory.Grant("com.rennerio.scadaops.gateway",
                    new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true));
        }
        HostPrincipals principals = service.principals();
        // Asks the host principals to ensure the "display" service identity with exactly these
        // grants and returns its id. This runs on every display login.
        return principals.ensure(principals.serviceId("display"), Set.copyOf(grants)).id();
    }

    private void auditDisplayUse(String outcome, String reason, java.util.Optional<DisplayLinks.Link> link) {
        // A mutable map, because the resource id is added only when the refusal names a link.
        Map<String, String> details = new HashMap<>();
        details.put("reason", reason);
        link.ifPresent(l -> details.put("resourceId", l.id().toString()));
        // A failed audit is logged and does not change the answer.
        try {
            // No caller invocation exists at this point, so the entry is recorded under a host
            // invocation built for DISPLAY_USE with a ten-second duration.
            service.record(hostInvocation(DISPLAY_USE, Duration.ofSeconds(10)), DISPLAY_USE, outcome, details);
        } catch (RuntimeException ex) {
            // The failure is logged at ERROR and swallowed, so the caller still gets the login
            // result or refusal it was due.
            System.getLogger(WebBackend.class.getName())
                    .log(System.Logger.Level.ERROR, "Display link use not audited", ex);
        }
    }

    /** Issues an external display link for one project. */
    public DisplayLinks.Created createDisplayLink(Invocation invocation, UUID projectId, DisplayLinks.Request request) {
        // Checks both the edit right on the project and that it is a live project, before a link
        // is issued.
        requireProject(invocation, projectId);
        // The acting user is stored as the link's creator.
        DisplayLinks.Created created = displayLinks().create(projectId, invocation.actorId(), request);
        service.record(invocation, DISPLAY_CREATE, "succeeded", Map.of("resourceId", created.link().id().toString(),
                "reason", "Display link \"" + created.link().label() + "\" created for project " + projectId));
        return created;
    }

    /** The project's display links. */
    public List<DisplayLinks.Link> displayLinks(Invocation invocation, UUID projectId) {
        // Listing links asks for the same edit right and live project as creating one.
        requireProject(invocation, projectId);
        return displayLinks().list(projectId);
    }

    /** Revokes one display link of a project. */
    public DisplayLinks.Link revokeDisplayLink(Invocation invocation, UUID projectId, UUID id) {
        // Only the edit right is checked here, not the live-project check, so links of a retired
        // project can still be revoked.
        authorize(invocation, ResourceAdministration.EDIT, projectId);
        // The project id is passed with the link id to the store.
        DisplayLinks.Link link = displayLinks().revoke(projectId, id);
        service.record(invocation, DISPLAY_REVOKE, "succeeded", Map.of("resourceId", link.id().toString(),
                "reason", "Display link \"" + link.label() + "\" revoked for project " + projectId));
        return link;
    }

    /** Links are bound to a live project: anything else is reported as not found. */
    private void requireProject(Invocation invocation, UUID projectId) {
        authorize(invocation, ResourceAdministration.EDIT, projectId);
        // Reads the project's current revision on the caller's behalf.
        ResourceRevision head = resources().read(invocation, projectId);
        // A retired resource, or one whose type is not a project, is reported as NOT_FOUND, the
        // same answer the check gives for a missing project.
        if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
        }
    }

    /**
     * Re-proves the password of an already signed-in user. A wrong password counts against the user and the
     * address in the same credential throttle a login uses.
     */
    public void unlock(Invocation invocation, String password, String remoteAddress) {
        // The invocation is checked against the clock before any lookup.
        invocation.check(clock);
        // Only an invocation bound by the session authority may unlock.
        if (!authority.bound(invocation)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Authenticated authority required");
        }
        // A user signed in without a password has no password to prove.
        UserDirectory.User user = service.users().byId(invocation.actorId())
                .orElseThrow(() -> new Failure(Failure.Code.PERMISSION_DENIED, "Not a web user"));
        // An account with no stored hash is told to sign in again rather than counted as a wrong
        // password.
        if (user.passwordHash() == null) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Sign in again to continue");
        }

        // Failing counts against the user and the address; success clears only the user's streak.
        String userKey = "user:" + user.username().toLowerCase(Locale.ROOT);
        // A missing address is counted under the shared "ip:unknown" key.
        String addressKey = "ip:" + (remoteAddress == null ? "unknown" : remoteAddress);
        // Both the user key and the address key are checked before the password is verified.
        authority.throttle().check(userKey, addressKey);
        // A null password is a failure without calling the hasher.
        boolean verified = password != null && service.hasher().verify(password, user.passwordHash());

        Map<String, String> details = Map.of("identityId", user.id().toString());
        // A disabled user fails with the same message as a wrong password, and the attempt still
        // counts toward the throttle.
        if (!verified || !user.enabled()) {
            authority.throttle().failure(userKey, addressKey);
            service.record(invocation, SESSION_UNLOCK, "denied", details);
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The password is incorrect");
        }
        // Only the user's streak is cleared; failures already counted for the address stay.
        authority.throttle().success(userKey);
        service.record(invocation, SESSION_UNLOCK, "succeeded", details);
    }

    /**
     * Same first-use pattern as the other stores; every settings read and write below goes through
     * this instance.
     */
    private SystemSettings settings() {
        SystemSettings current = settings;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (settings == null) {
                settings = new SystemSettings.Postgres(service.database());
            }
            return settings;
        }
    }

    /** A session opened with an API key, with its owner and the key. */
    public record KeyLogin(SessionAuthority.Session session, UserDirectory.User user, ApiKeys.Key key) {
    }

    /**
     * Signs a bearer API key in. Refusals are throttled per address and audited; a key whose owner is gone or
     * disabled is refused.
     */
    public KeyLogin bearer(String token, String remoteAddress, Duration lifetime) {
        // Failures are keyed by address under an "apikey:" prefix, separate from the display
        // counters.
        String address = "ip:" + (remoteAddress == null ? "unknown" : remoteAddress);
        String throttleKey = "apikey:" + address;
        authority.throttle().check(throttleKey, address);
        ApiKeys.Key key;
        try {
            // A refused token throws ApiKeys.Refused, which may or may not name the key it
            // matched.
            key = apiKeys().authenticate(token);
        } catch (ApiKeys.Refused refused) {
            authority.throttle().failure(throttleKey, address);
            auditRefusal(refused.reason(), refused.key().orElse(null));
            throw new Failure(Failure.Code.PERMISSION_DENIED, "API key refused");
        }
        // Success is reported once the token is valid, so a later problem with the owner does not
        // count against the address.
        authority.throttle().success(throttleKey);
        // A key whose owner is missing, disabled or refused a session stops working.
        UserDirectory.User user = service.users().byId(key.userId())
                .filter(UserDirectory.User::enabled).orElse(null);
        // Stays null if the owner is missing or disabled, or if the authority refuses the session.
        SessionAuthority.Session session = null;
        if (user != null) {
            try {
                // A key with no roles of its own passes null; otherwise the session is opened with
                // the key's roles.
                session = authority.keySession(user.id(), lifetime,
                        key.roles().isEmpty() ? null : key.roles());
            } catch (Failure ex) {
                // Only a permission refusal is turned into a refused key; any other failure
                // propagates unchanged.
                if (ex.code() != Failure.Code.PERMISSION_DENIED) {
                    throw ex;
                }
            }
        }
        if (session == null) {
            // Every owner-side refusal is audited as DISABLED, whether the owner is missing,
            // disabled or refused a session.
            auditRefusal(ApiKeys.Refusal.DISABLED, key);
            throw new Failure(Failure.Code.PERMISSION_DENIED, "API key refused");
        }
        // The caller gets the session together with the owner and key it came from.
        return new KeyLogin(session, user, key);
    }

    /**
     * A refusal with no matched key is audited with only the reason; with a key, its owner and id
     * are added.
     */
    private void auditRefusal(ApiKeys.Refusal reason, ApiKeys.Key key) {
        Map<String, String> details = new HashMap<>();
        details.put("reason", "API key refused: " + reason.name());
        if (key != null) {
            details.put("identityId", key.userId().toString());
            details.put("resourceId", key.id().toString());
        }
        // A refusal the audit store cannot take must not hide the refusal itself: the failed recording is logged
        // and the caller still answers with its refusal.
        try {
            // Recorded under a host invocation with a ten-second duration, because a refused
            // bearer has no invocation.
            service.record(hostInvocation(API_KEY_USE, java.time.Duration.ofSeconds(10)), API_KEY_USE, "denied", details);
        } catch (RuntimeException ex) {
            System.getLogger(WebBackend.class.getName())
                    .log(System.Logger.Level.ERROR, "API key refusal not audited", ex);
        }
    }

    /**
     * Returns the actor's id only if the invocation is checked, bound by the authority and belongs
     * to a user in the web user directory.
     */
    private UUID webUser(Invocation invocation) {
        invocation.check(clock);
        if (!authority.bound(invocation)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Authenticated authority required");
        }
        return service.users().byId(invocation.actorId())
                .orElseThrow(() -> new Failure(Failure.Code.PERMISSION_DENIED, "Not a web user")).id();
    }

    /** Creates a key for the signed-in web user. */
    public ApiKeys.Created createApiKey(Invocation invocation, String name, Instant expiresAt,
            Set<UUID> roles) {
        // Keys are always created for the signed-in actor; no owner can be named here.
        UUID user = webUser(invocation);
        // The requested roles go to the store as given.
        ApiKeys.Created created = apiKeys().create(user, name, expiresAt, roles);
        service.record(invocation, API_KEY_CREATE, "succeeded", Map.of(
                "identityId", user.toString(),
                "resourceId", created.key().id().toString(),
                "reason", "API key created"));
        return created;
    }

    /** The actor's keys, or, with the user-read right and an {@code owner}, that user's. */
    public List<ApiKeys.Key> apiKeys(Invocation invocation, UUID owner) {
        // With no owner, the actor lists their own keys and needs no USERS_READ right.
        if (owner == null) {
            return apiKeys().list(webUser(invocation));
        }
        authorize(invocation, USERS_READ, null);
        // An unknown owner is reported as NOT_FOUND, not as an empty list.
        if (service.users().byId(owner).isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "User not found");
        }
        return apiKeys().list(owner);
    }

    /** Revokes one of the actor's keys, or, with the user-edit right and an {@code owner}, one of that user's. */
    public void revokeApiKey(Invocation invocation, UUID owner, UUID id) {
        UUID user;
        // With no owner, only the actor's own keys can be revoked; naming an owner requires
        // USERS_EDIT on that user.
        if (owner == null) {
            user = webUser(invocation);
        } else {
            authorize(invocation, USERS_EDIT, owner);
            user = owner;
        }
        // The store is asked to revoke the key under this owner; the audit uses the key it
        // returns.
        ApiKeys.Key key = apiKeys().revoke(user, id);
        // The audit reason tells apart a revocation by the key's owner from one by an
        // administrator.
        service.record(invocation, API_KEY_REVOKE, "succeeded", Map.of(
                "identityId", user.toString(),
                "resourceId", key.id().toString(),
                "reason", owner == null ? "API key revoked by its owner" : "API key revoked"));
    }

    /** The MCP server settings. */
    public McpSettings mcpSettings() {
        // Read from the stored settings on every call; nothing is cached here.
        return McpSettings.read(settings());
    }

    /** The MCP server settings, for the admin pages. */
    public McpSettings mcpSettings(Invocation invocation) {
        authorize(invocation, SETTINGS_EDIT, null);
        return mcpSettings();
    }

    /** Applies a patch to the MCP server settings and audits the result. */
    public McpSettings updateMcpSettings(Invocation invocation, JsonNode patch) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The patch is applied to the current stored settings, so fields it leaves out keep their
        // values.
        McpSettings next = mcpSettings().with(patch);
        // The whole result replaces the value under "mcp.server".
        settings().put("mcp.server", next.toJson().toString());
        service.record(invocation, SETTINGS_EDIT, "succeeded", Map.of("reason", "MCP server enabled="
                + next.enabled() + " pipelineTools=" + next.pipelineTools()
                + " namespaceTools=" + next.namespaceTools()
                + " configurationTools=" + next.configurationTools()
                + " writeTools=" + next.writeTools()));
        return next;
    }

    /** The service health settings. */
    public HealthSettings healthSettings() {
        // Read from the stored settings on every call, like the other settings readers.
        return HealthSettings.read(settings());
    }

    /** The service health settings, for the admin pages. */
    public HealthSettings healthSettings(Invocation invocation) {
        // Reading needs only SERVICE_READ, but updating needs SETTINGS_EDIT.
        authorize(invocation, SERVICE_READ, null);
        return healthSettings();
    }

    /**
     * Applies a patch to the service health settings, audits the result and re-evaluates health.
     * A newly required contributed service must be reported by some module.
     */
    public HealthSettings updateHealthSettings(Invocation invocation, JsonNode patch) {
        authorize(invocation, SETTINGS_EDIT, null);
        HealthSettings current = healthSettings();
        HealthSettings next = current.with(patch);
        // Runs before the write, so a refused patch stores nothing and writes no audit entry.
        requireReported(current, next);
        // The whole result replaces the value under "health.services".
        settings().put("health.services", next.toJson().toString());
        service.record(invocation, SETTINGS_EDIT, "succeeded", Map.of("reason", "Service health warning="
                + next.warningPercent() + "% exhausted=" + next.exhaustedPercent() + "% requiredServices="
                + String.join(",", next.requiredServices()) + " requiredConnections="
                + next.requiredConnections().size()));
        // Apply the new settings now rather than waiting for the next report.
        healthMonitor().evaluate();
        // Returned after the health monitor has re-evaluated under the new settings.
        return next;
    }

    /**
     * A contributed service that was not required before can only be made required if some module reports it.
     * Required connections are not checked here.
     */
    private void requireReported(HealthSettings current, HealthSettings next) {
        // Taken once, so every newly required service is checked against the same reported set.
        ServiceHealth.Snapshot snapshot = healthMonitor().services();
        for (String id : next.requiredServices()) {
            // Ids that are not contributed services, and ones already required, are skipped; an
            // already required service stays required even if no module reports it now.
            if (!HealthSettings.contributedId(id) || current.requires(id)) {
                continue;
            }
            // Service ids must match exactly.
            if (snapshot.services().stream().noneMatch(s -> s.id().equals(id))) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "No module reports the service " + id);
            }
        }
    }

    /** The I3X server settings. */
    public I3xSettings i3xSettings() {
        // Read from the stored settings on every call.
        return I3xSettings.read(settings());
    }

    /** The I3X server settings, for the admin pages. */
    public I3xSettings i3xSettings(Invocation invocation) {
        authorize(invocation, SETTINGS_EDIT, null);
        return i3xSettings();
    }

    /** Applies a patch to the I3X server settings and audits the result. */
    public I3xSettings updateI3xSettings(Invocation invocation, JsonNode patch) {
        authorize(invocation, SETTINGS_EDIT, null);
        // The patch is applied to the current stored settings, then the result replaces the value
        // under "i3x.server".
        I3xSettings next = i3xSettings().with(patch);
        settings().put("i3x.server", next.toJson().toString());
        service.record(invocation, SETTINGS_EDIT, "succeeded", Map.of("reason", "I3X server enabled="
                + next.enabled() + " providers=" + next.providers().size()
                + " maxResults=" + next.maxResults() + " subscriptionLimit=" + next.subscriptionLimit()
                + " subscriptionIdleMs=" + next.subscriptionIdleMs()
                + " allowUpdates=" + next.allowUpdates()));
        // The returned settings are the ones just stored and audited.
        return next;
    }

    /** Authorisation of a gateway permission on one resource, for the agent layer. */
    public void authorizeResource(Invocation invocation, NamespacedId permission, UUID resource) {
        // Checks the permission against the gateway module id for one resource; a refusal is
        // thrown by the authority.
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", permission, resource);
    }

    /** Authorisation of a gateway permission that names no resource, for the agent layer's tool calls. */
    public void authorizeTool(Invocation invocation, NamespacedId permission) {
        // Same gateway module check, with no resource named.
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", permission, null);
    }

    /** The agent layer's per-call audit entry. */
    public void recordMcpCall(Invocation invocation, String outcome, Map<String, String> details) {
        // Outcome and details are recorded exactly as the agent layer passes them.
        service.record(invocation, MCP_CALL, outcome, details);
    }

    /** The agents running inside the kernel. */
    public static final NamespacedId AGENTS_USE = new NamespacedId("com.rennerio.scadaops/agents.use");
    /** The agents behind this backend. */
    private volatile AgentStore agentStore;
    /**
     * Held alongside commands and set outside this code's lazy accessors.
     */
    private volatile CommandStore commandStore;
    /** Tells that a command is waiting. */
    private volatile CommandNotifier commandNotifier;
  /**
   * Shared host session for command invocations; it is read and replaced only while holding this
   * instance's monitor.
   */
    /** The host-internal session used for commands. */
    private volatile SessionAuthority.Session commandSession;
    /** The external logins. */
    private volatile ExternalLogins externalLogins;

    /** The agent settings. */
    public AgentSettings agentSettings() {
        // Read from the stored settings on every call.
        return AgentSettings.read(settings());
    }

    /** The agent settings, for holders of the agents right or, failing that, the settings right. */
    public AgentSettings agentSettings(Invocation invocation) {
        // The agents right is tried first.
        try {
            authorize(invocation, AGENTS_USE, null);
        } catch (Failure failure) {
            // Only a permission refusal falls through to the settings right; any other failure
            // propagates.
            if (failure.code() != Failure.Code.PERMISSION_DENIED) {
                throw failure;
            }
            // A caller without either right gets the refusal from this second check.
            authorize(invocation, SETTINGS_EDIT, null);
        }
        return agentSettings();
    }

    /** One signal's read: the provider's result, or the failure code when it could not be read. */
  /** One signal's live read result or the error that replaced it. */
    /**
     * Exactly one of result and error is set: a successful read carries the result with a null
     * error code.
     */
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
        service.auditExport(invocation, after, through, AUDIT_EXPORT_MAX);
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

    // Operator-visible summary of the security-relevant controls of this host.
    public ObjectNode securityPosture(
        Invocation invocation, SecurityPosture.HttpListener http
    ) {
        // The resource argument is null because the posture covers the whole host, not one
        // resource.
        authorize(invocation, DIAGNOSTICS_READ, null);
        boolean dualControl;
        try {
            dualControl = service.modules().approvers().configured();
        } catch (RuntimeException ex) {
            // An unreadable approver policy counts as active dual control.
            dualControl = true;
        }
        // The scripts mode comes from a system property and is null when that property is unset;
        // the other controls are read live on every call.
        SecurityPosture.Controls controls = new SecurityPosture.Controls(
            System.getProperty("scadaops.scripts.mode"),
            dualControl,
            sharedSecrets().size(),
            moduleUploadsEnabled(),
            auditLevel().name(),
            plainPublishAllowed(),
            service.secrets().keyStatus()
        );
        SecurityPosture posture = new SecurityPosture(
            service.resourceAdministration(), invocation, clock.instant()
        );
        // Stays false when the distribution root cannot be resolved or the file check throws, so a
        // lookup error reports no development publisher.
        boolean developmentPublisher = false;
        try {
            developmentPublisher = Files.exists(
                DistributionIntegrity.currentRoot().resolve("modules/publisher.development")
            );
        } catch (Exception ignored) {}
        posture.release(ReleaseInstaller.pinned(), developmentPublisher);
        // The admin socket path is resolved under the service home directory.
        ObjectNode result = posture.build(http, service.files().home.resolve("admin.sock"), controls);
        posture.plainNotify(plainNotifyAllowed());
        posture.embedding(embedding());
        return result;
    }

    /**
     * An empty logger name means the root logger and a null level means inherit; logger must not
     * be null, since isEmpty is called on it.
     */
    public LogLevels.LoggerLevel setLogLevel(Invocation invocation, String logger, String level) {
        authorize(invocation, SETTINGS_EDIT, null);
        LogLevels.LoggerLevel result = LogLevels.set(logger, level);
        // Map.of rejects null values, so the null level is replaced by INHERIT before the audit
        // map is built; nothing is recorded or logged if LogLevels.set throws.
        service.record(invocation, SETTINGS_EDIT, "succeeded",
            Map.of("logger", logger.isEmpty() ? "(root)" : logger,
                "level", level == null ? "INHERIT" : level));
        System.getLogger(WebBackend.class.getName()).log(
            System.Logger.Level.INFO,
            "Logger " + (logger.isEmpty() ? "(root)" : logger) + " set to "
                + (level == null ? "inherit" : level)
        );
        return result;
    }

    public record ModuleState(String id, String version, String state, String message) {}

    /**
     * blockedReason is null when the service had no startup failure.
     */
    public record SystemStatus(
        String version,
        Instant startedAt,
        String activationState,
        String blockedReason,
        List<ModuleState> modules,
        int watches
    ) {}

    /**
        Returns UP, DEGRADED or DOWN.
    */
    public String health() {
        // Stopping wins over every other condition, so a stopping host reports DOWN even if all
        // modules run.
        if (service.stopping()) return "DOWN";
        LiveActivationCoordinator.State activation = coordinator.state();
        // Any one condition is enough: a non-empty startup failure, a BLOCKED activation, or a
        // module in any state but RUNNING. An empty module list does not degrade the result.
        boolean degraded = !service.startupFailure().isEmpty()
            || activation == LiveActivationCoordinator.State.BLOCKED
            || coordinator.modules().stream().anyMatch(
                module -> module.state() != ModuleRuntime.State.RUNNING
            );
        return degraded ? "DEGRADED" : "UP";
    }

    public SystemStatus status(Invocation invocation) {
        authorize(invocation, SERVICE_READ, null);
        // Filled only for modules whose installed digest equals the digest the active plan lists
        // for them; a module installed with another digest, or with no active plan, gets an empty
        // version.
        Map<String, String> versions = new HashMap<>();
        try {
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            if (active.isPresent()) {
                for (ModuleAdministration.Installed installed : service.modules().inventory()) {
                    if (active.get().plan().packages().containsKey(installed.moduleId())
                        && active.get().plan().packages().get(installed.moduleId())
                            .equals(installed.digest()))
                        versions.put(installed.moduleId(), installed.version());
                }
            }
        } catch (RuntimeException ignored) {}
        List<ModuleState> modules = coordinator.modules().stream().map(
            module -> new ModuleState(
                module.moduleId(),
                versions.getOrDefault(module.moduleId(), ""),
                module.state().name(),
                module.failures().isEmpty() ? null : String.join("; ", module.failures())
            )
        ).toList();
        String failure = service.startupFailure();
        // blockedReason is null without a startup failure, the failure alone without a detail, or
        // both joined: failure "X" with detail "Y" gives "X: Y".
        return new SystemStatus(
            GatewayVersion.HOST.toString(),
            service.startedAt(),
            coordinator.state().name(),
            failure.isEmpty() ? null
                : service.startupDetail().isEmpty() ? failure
                    : failure + ": " + service.startupDetail(),
            modules,
            service.dispatcher().watchCount()
        );
    }

    /**
        Stores a secret value and returns its id. The audit record holds only the id.
    */
    public UUID storeSecret(
        Invocation invocation, String purpose, byte[] value, String scope
    ) {
        authorize(invocation, SECRETS_WRITE, null);
        // The caller's actor id is passed along with purpose, scope and value; if store throws, no
        // audit entry is written.
        UUID id = service.secrets().store(
            invocation.actorId(), purpose, scope, value
        );
        service.record(invocation, SECRETS_WRITE, "succeeded",
            Map.of("secretId", id.toString()));
        return id;
    }

    public Optional<byte[]> readSecret(Invocation invocation, UUID secretId) {
        authorize(invocation, SECRETS_WRITE, null);
        // The read is made under the fixed views module id, the same value ViewsTypes.MODULE
        // holds.
        return service.secrets().read(secretId, "com.rennerio.scadaops.views");
    }

    private static final class ViewsTypes {
        static final String MODULE = "com.rennerio.scadaops.views";
    }

    /**
        Holds one client's cached connector and signal sessions. A connector is reused only
        while the stored revision it was opened from is still current, and a signal session
        only while its remote provider's revision is unchanged. Closing the workspace closes
        every session it holds.
    */
    public final class Workspace implements AutoCloseable {
        /**
         * Keyed by connection resource id; values are open sessions owned by this workspace until
         * discarded or closed.
         */
        private final Map<UUID, ConnectorAccess> connectors = new ConcurrentHashMap<>();
        private final Map<UUID, SignalAccess> signals = new ConcurrentHashMap<>();
        /**
         * The provider revision each signal session was opened under, keyed like signals, used to
         * spot a changed provider.
         */
        private final Map<UUID, Object> signalRevisions = new ConcurrentHashMap<>();
        /**
         * Volatile so a close on one thread makes later lookups on other threads fail at once.
         */
        private volatile boolean closed;

        private ConnectorAccess connector(Invocation invocation, UUID connection) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Session closed");
            }
            // A cached connector is kept only while the head exists, is not retired, and has the
            // same revision the connector was opened from; any other outcome, including a store
            // failure, drops and closes it.
            ConnectorAccess cached = connectors.get(connection);
            if (cached != null) {
                try {
                    ResourceRevision current = store.head(connection).orElse(null);
                    if (current != null && !current.retired()
                        && current.revision().equals(
                            cached.connection().revision())) return cached;
                } catch (Failure ignored) {}
                connectors.remove(connection);
                closeQuietly(cached);
            }
            // Opening happens without a lock, so two threads may open the same connection;
            // putIfAbsent keeps the first one stored and the loser closes its own copy.
            ConnectorAccess opened = openConnector(invocation, connection);
            ConnectorAccess raced = connectors.putIfAbsent(connection, opened);
            if (raced != null) {
                closeQuietly(opened);
                return raced;
            }
            return opened;
        }

        private SignalAccess signals(Invocation invocation, UUID provider) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "Session closed");
            }
            SignalAccess cached = signals.get(provider);
            // When the provider is not known, a cached session is returned unchecked, because
            // there is no revision to compare.
            RemoteProvider remote = remoteProviders.provider(provider).orElse(null);
            if (cached != null && remote != null) {
                if (remote.revision().equals(signalRevisions.get(provider)))
                    return cached;
                // The conditional remove closes the old session only if no other thread has
                // already replaced it.
                if (signals.remove(provider, cached)) closeQuietly(cached);
                cached = null;
            }
            if (cached != null) return cached;
            SignalAccess opened = openSignals(invocation, provider);
            // No revision is stored when the provider is unknown; a later call that finds the
            // provider then compares against a missing entry, which never matches, and reopens.
            if (remote != null) signalRevisions.put(provider, remote.revision());
            SignalAccess raced = signals.putIfAbsent(provider, opened);
            if (raced != null) {
                closeQuietly(opened);
                return raced;
            }
            return opened;
        }

        /**
         * Conditional removes, so a session that another thread has already replaced is never
         * closed by mistake.
         */
        private void discardConnector(UUID id, ConnectorAccess access) {
            if (connectors.remove(id, access)) closeQuietly(access);
        }

        private void discardSignals(UUID id, SignalAccess access) {
            if (signals.remove(id, access)) closeQuietly(access);
        }

        @Override
        public void close() {
            // The flag is set before closing so new lookups fail instead of caching sessions that
            // are being closed.
            closed = true;
            connectors.values().forEach(WebBackend::closeQuietly);
            signals.values().forEach(WebBackend::closeQuietly);
            connectors.clear();
            signals.clear();
        }
    }

    public Workspace workspace() {
        return new Workspace();
    }

    /**
     * Exceptions from close are swallowed so one failing session does not stop the rest from
     * closing.
     */
    static void closeQuietly(AutoCloseable value) {
        try { value.close(); } catch (Exception ignored) {}
    }

    /**
        Every connector type the live catalog runs a provider for.
    */
    private List<NamespacedId> connectionTypes() {
        // Several catalog offers may name the same type, hence distinct; only types with a running
        // ConnectorProvider service key are kept.
        return coordinator.catalog().types().stream()
            .map(offer -> offer.type().typeId())
            .distinct()
            .filter(typeId -> coordinator.serviceKey(
                ConnectorProvider.FAMILY, typeId, ConnectorProvider.class
            ).isPresent())
            .toList();
    }

    private ConnectorAccess openConnector(Invocation invocation, UUID connection) {
        // Missing and retired connections both fail as NOT_FOUND, and a type without a running
        // provider fails as UNAVAILABLE; testConnection relies on these codes.
        ResourceRevision revision = store.head(connection)
            .filter(head -> !head.retired())
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Connection not found"));
        ServiceKey<ConnectorProvider> key = coordinator.serviceKey(
            ConnectorProvider.FAMILY, revision.content().typeId(), ConnectorProvider.class
        )
            .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No running connector for this type"));
        return coordinator.openConnector(invocation, key, connection);
    }

    public List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace
    ) {
        return connections(invocation, workspace, connectionTypes());
    }

    /**
        One connector type only; a type without a running connector yields an empty list.
    */
    public List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace, NamespacedId type
    ) {
        // A type outside the running set gives an empty type list, so the listing is empty rather
        // than an error.
        return connections(invocation, workspace,
            connectionTypes().contains(type) ? List.of(type) : List.of());
    }

    private List<ConnectionSummary> connections(
        Invocation invocation, Workspace workspace, List<NamespacedId> types
    ) {
        // Checked once for the whole listing, with no resource id.
        authorize(invocation, ConnectorProvider.READ, null);
        List<ConnectionSummary> result = new ArrayList<>();
        for (NamespacedId type : types) {
            UUID after = null;
            for (;;) {
                // Pages of up to 1000, each starting after the last resource id seen: 2500
                // connections are read as 1000, 1000 and 500, and exactly 1000 cost one more,
                // empty page.
                List<ResourceStore.Listed> page = store.list(
                    type, null, after, 1000, false
                );
                for (ResourceStore.Listed listed : page) {
                    ResourceRevision head = listed.revision();
                    UUID id = head.content().resourceId();
                    String name = listed.name() == null ? id.toString() : listed.name();
                    JsonNode revisionBody = CanonicalJson.object(head.content().bodyJson());
                    JsonNode enabledNode = revisionBody.path("enabled");
                    // Only an explicit boolean false counts as disabled and skips every status
                    // lookup; a missing or non-boolean enabled field is treated as enabled.
                    if (enabledNode.isBoolean() && !enabledNode.booleanValue()) {
                        result.add(new ConnectionSummary(
                            id, type, name, head.revision(),
                            "DISABLED", null, null
                        ));
                        continue;
                    }
                    // The reported connection status comes first, then the module's own
                    // resource status, and only then the workspace connector itself.
                    String health = "UNKNOWN";
                    String message = null;
                    Instant since = null;
                    Map<String, String> status = connectionStatus(invocation, id);
                    if (!status.isEmpty()) {
                        // A reported DISABLED state overrides health; a health outside the three
                        // known values leaves UNKNOWN.
                        if ("DISABLED".equals(status.get("state")))
                            health = "DISABLED";
                        else if (status.get("health") != null
                            && Set.of("CONNECTED", "DEGRADED", "DISCONNECTED").contains(status.get("health")))
                            health = status.get("health");
                        String reportedState = status.get("state");
                        // State and message are joined as "state: message", or either alone when
                        // the other is null.
                        message = reportedState == null
                            ? status.get("message")
                            : status.get("message") == null
                                ? reportedState
                                : reportedState + ": " + status.get("message");
                        // An unparseable since value is ignored and leaves since null.
                        try {
                            if (status.get("since") != null) since = Instant.parse(status.get("since"));
                        } catch (RuntimeException ignored) {}
                    } else {
                        // The instanceof pattern also rejects a null status, so a module without
                        // status falls through to the connector check.
                        ResourceStatus module = moduleStatus(invocation, type, id);
                        if (module instanceof ResourceStatus reported
                            && reported.metrics() != null
                            && reported.metrics().get("health") instanceof String moduleHealth
                            && Set.of("CONNECTED", "DEGRADED", "DISCONNECTED").contains(moduleHealth)) {
                            health = moduleHealth;
                            since = reported.since();
                            if (!"CONNECTED".equals(health)) message = reported.message();
                        } else {
                            // Last resort: ask the workspace connector for its health.
                            try {
                                // This may open a connector and reach the device; a failed open
                                // leaves only the failure code as message.
                                ConnectorAccess access = workspace.connector(invocation, id);
                                try {
                                    health = access.health(invocation).name();
                                    if (!"CONNECTED".equals(health))
                                        message = lastError(invocation, id);
                                } catch (Failure failed) {
                                    // A failed health call drops the cached connector so the next
                                    // listing opens a fresh one.
                                    workspace.discardConnector(id, access);
                                    message = failed.code().name();
                                }
                            } catch (Failure failed) {
                                message = failed.code().name();
                            }
                        }
                    }
                    result.add(new ConnectionSummary(
                        id, type, name, head.revision(), health, message, since
                    ));
                }
                if (page.size() < 1000) break;
                after = page.getLast().revision().content().resourceId();
            }
        }
        // Sorted by name, which falls back to the id string for unnamed connections; the copy is
        // immutable.
        result.sort(Comparator.comparing(ConnectionSummary::name));
        return List.copyOf(result);
    }

    private ResourceStatus moduleStatus(Invocation invocation, NamespacedId type, UUID id) {
        try {
            // Null when the module reports nothing for this id or throws.
            return resourceStatuses(invocation, type, List.of(id)).get(id);
        } catch (RuntimeException ignored) {
            // The list must render even when one module misbehaves.
            return null;
        }
    }

    /**
        Opens a fresh connector for the saved configuration, checks its health and closes it
        again.
    */
    public TestResult testConnection(Invocation invocation, UUID id) {
        authorize(invocation, ConnectorProvider.READ, id);
        long started = System.nanoTime();
        try {
            // A fresh connector outside any workspace cache, closed by try-with-resources even
            // when health throws.
            try (ConnectorAccess access = openConnector(invocation, id)) {
                ConnectorProvider.Health health = access.health(invocation);
                // Nanoseconds to milliseconds by integer division: 2_500_000 ns gives 2 ms.
                long latency = (System.nanoTime() - started) / 1_000_000L;
                Map<String, String> status = connectionStatus(invocation, id);
                String message = status.get("state") == null
                    ? status.get("message")
                    : status.get("message") == null
                        ? status.get("state")
                        : status.get("state") + ": " + status.get("message");
                boolean connected = health == ConnectorProvider.Health.CONNECTED;
                // Surface the provider's own failure reason rather than a
                // generic health label when it reports one.
                if (!connected && message == null) {
                    message = lastError(invocation, id);
                }
                return new TestResult(connected, health.name(), message, latency);
            }
        } catch (Failure failure) {
            // A missing connection or a denied permission from the open or health call propagates,
            // so the caller sees that error rather than a failed test.
            if (failure.code() == Failure.Code.NOT_FOUND
                || failure.code() == Failure.Code.PERMISSION_DENIED)
                throw failure;
            // Any other failure is reported as a failed test.
            return new TestResult(false, "UNKNOWN",
                ResourceAdministration.message(failure),
                (System.nanoTime() - started) / 1_000_000L);
        }
    }

    /**
        The provider's last failure reason, read from the module's resource status.
        Null when there is none; never throws.
    */
    private String lastError(Invocation invocation, UUID id) {
        try {
            ResourceRevision head = store.head(id)
                .filter(revision -> !revision.retired())
                .orElse(null);
            if (head == null) return null;
            ResourceStatus status = resourceStatuses(
                invocation, head.content().typeId(), List.of(id)
            ).get(id);
            if (status == null) return null;
            Object reported = status.metrics() == null
                ? null : status.metrics().get("lastError");
            // The lastError metric wins when present, converted with toString; otherwise the
            // status message is used, which may also be null.
            return reported != null ? reported.toString() : status.message();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public ConnectorProvider.NodePage browse(
        Invocation invocation, Workspace workspace, UUID id, String nodeId,
        String continuation, int limit
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Errors from getting the connector propagate as they are; only an UNAVAILABLE error from
        // the browse itself drops the cached connector, and other codes keep it.
        ConnectorAccess access = workspace.connector(invocation, id);
        try {
            return access.browseNodes(invocation, nodeId, continuation, limit);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public ConnectorTree.Result browseTree(
        Invocation invocation, Workspace workspace, UUID id,
        String nodeId, int max, int depth
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        ConnectorAccess access = workspace.connector(invocation, id);
        // Adapts the cached workspace connector to the device interface ConnectorTree walks, bound
        // to this invocation.
        ConnectorTree.Device device = new ConnectorTree.Device() {
            @Override public ConnectorProvider.NodePage browse(
                String node, String continuation, int pageLimit
            ) {
                return access.browseNodes(invocation, node, continuation, pageLimit);
            }

            @Override public void release(String continuation) {
                access.releaseContinuation(continuation);
            }

            @Override public List<ConnectorProvider.ReadResult> read(
                List<ConnectorProvider.Address> addresses
            ) {
                return access.read(invocation, addresses);
            }
        };
        try {
            return ConnectorTree.walk(
                device, nodeId, max, depth,
                System.nanoTime() + 120_000_000_000L
            );
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    /**
        Resolved point types for a selection of addresses, read from the connector itself.
    */
    public List<ConnectorTree.Point> pointTypes(
        Invocation invocation, Workspace workspace, UUID id,
        List<ConnectorProvider.Address> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        ConnectorAccess access = workspace.connector(invocation, id);
        try {
            // The adapter refuses browsing, so typesOf can resolve types only by reading the given
            // addresses.
            return ConnectorTree.typesOf(new ConnectorTree.Device() {
                @Override public ConnectorProvider.NodePage browse(
                    String node, String continuation, int pageLimit
                ) {
                    throw new Failure(Failure.Code.UNSUPPORTED, "No browse here");
                }

                @Override public void release(String continuation) {}

                @Override public List<ConnectorProvider.ReadResult> read(
                    List<ConnectorProvider.Address> reads
                ) {
                    return access.read(invocation, reads);
                }
            }, addresses);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public List<ConnectorProvider.ReadResult> readAddresses(
        Invocation invocation, Workspace workspace, UUID id, List<String> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Reading live values requires both read and edit permission on the connection.
        authorize(invocation, ResourceAdministration.EDIT, id);
        // Between 1 and 20 addresses: an empty list or 21 entries is rejected before any connector
        // is opened.
        if (addresses.isEmpty() || addresses.size() > 20)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "addresses must hold 1 to 20 items");
        ConnectorAccess access = workspace.connector(invocation, id);
        List<ConnectorProvider.AddressCheck> checks = access.validate(invocation, addresses);
        List<ConnectorProvider.Address> normalized = new ArrayList<>();
        // One invalid address fails the whole request, naming the input and the connector's
        // diagnostic when it gives one.
        for (ConnectorProvider.AddressCheck check : checks) {
            if (check.normalized() == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    check.input() + ": " + (check.diagnostic() == null
                        ? "not an address" : check.diagnostic()));
            }
            normalized.add(check.normalized());
        }
        // Only a failed read drops the connector; a validation failure above leaves it cached.
        try {
            return access.read(invocation, normalized);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.UNAVAILABLE)
                workspace.discardConnector(id, access);
            throw failure;
        }
    }

    public void releaseContinuation(
        Invocation invocation, Workspace workspace, UUID id, String continuation
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Looks only in the cache without opening anything, so after a discard or close this does
        // nothing.
        ConnectorAccess access = workspace.connectors.get(id);
        if (access != null) access.releaseContinuation(continuation);
    }

    public List<ConnectorProvider.AddressCheck> validateAddresses(
        Invocation invocation, Workspace workspace, UUID id, List<String> addresses
    ) {
        authorize(invocation, ConnectorProvider.READ, id);
        // Failures propagate without dropping the cached connector.
        return workspace.connector(invocation, id).validate(invocation, addresses);
    }

    /**
     * Service family searched by opcUaEndpoints for the OPC UA connection's endpoints method.
     */
    /* Optional certificate hooks that a connector type may offer. */

    public static final NamespacedId CERTIFICATES_FAMILY = new NamespacedId(
        "com.rennerio.scadaops/connector-certificates"
    );

    /**
     * Empty when the connection is missing or retired; otherwise the certificate-family service
     * key found by method name for the connection's type, cast unchecked to Object.
     */
    @SuppressWarnings("unchecked")
    private Optional<ServiceKey<Object>> hook(UUID id, String method) {
        ResourceRevision head = store.head(id).filter(value -> !value.retired()).orElse(null);
        if (head == null) return Optional.empty();
        return coordinator.serviceKeyByMethod(
            CERTIFICATES_FAMILY, head.content().typeId(), method
        ).map(value -> (ServiceKey<Object>) value);
    }

    private Object reflect(Object target, String name, Object... arguments) {
        // Takes the first public method with the given name and argument count; when several such
        // overloads exist, getMethods gives no fixed order.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name)
                || method.getParameterCount() != arguments.length) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, arguments);
            } catch (InvocationTargetException wrapped) {
                // Errors thrown by the target are unwrapped: a Failure or other runtime exception
                // propagates as it is, a checked exception becomes UNAVAILABLE.
                if (wrapped.getCause() instanceof Failure failure) throw failure;
                if (wrapped.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new Failure(Failure.Code.UNAVAILABLE, "Connector hook failed");
            } catch (ReflectiveOperationException | RuntimeException incompatible) {
                // Argument mismatches and access errors are reported as an incompatible hook, as
                // is the case where no method matches.
                throw new Failure(Failure.Code.UNSUPPORTED, "Connector hook is incompatible");
            }
        }
        throw new Failure(Failure.Code.UNSUPPORTED, "Connector hook is incompatible");
    }

    private static Map<String, String> stringMap(Object value) {
        // Anything but a Map gives an empty map; entries with a null key or value are dropped, and
        // the rest keep their order as strings.
        if (!(value instanceof Map<?, ?> map)) return Map.of();
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, item) -> {
            if (key != null && item != null) result.put(key.toString(), item.toString());
        });
        return result;
    }

    /**
     * Best-effort status: both a resource type without a connectionStatus hook and any Failure
     * raised by the call give an empty map, so this never throws a Failure.
     */
    private Map<String, String> connectionStatus(Invocation invocation, UUID resource) {
        Optional<ServiceKey<Object>> key = hook(resource, "connectionStatus");
        if (key.isEmpty()) {
            return Map.of();
        }
        try {
            return coordinator.call(invocation, key.get(), resource, impl ->
                    stringMap(reflect(impl, "connectionStatus", invocation, resource)));
        } catch (Failure unavailable) {
            return Map.of();
        }
    }

    /**
     * Requires ConnectorProvider.READ on the resource, and fails with UNSUPPORTED when its type
     * offers no deviceIdentity hook.
     */
    public Map<String, String> deviceIdentity(Invocation invocation, UUID resource) {
        authorize(invocation, ConnectorProvider.READ, resource);
        ServiceKey<Object> key = hook(resource, "deviceIdentity").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type reports no device identity"));
        return coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "deviceIdentity", invocation, resource)));
    }

    /**
     * Not tied to a resource, so the EDIT check passes null, and the module is reached through
     * callModule rather than a per-resource call.
     */
    public List<Map<String, String>> opcUaEndpoints(Invocation invocation, String discoveryUrl) {
        authorize(invocation, ResourceAdministration.EDIT, null);
        // Looks the key up by method name in CERTIFICATES_FAMILY for the OPC UA connection type;
        // the cast only widens the key so callModule can take it, and an absent key means the
        // module is not running.
        ServiceKey<Object> key = coordinator
                .serviceKeyByMethod(CERTIFICATES_FAMILY,
                        new NamespacedId("com.rennerio.scadaops.opcua/connection"), "endpoints")
                .map(resolved -> (ServiceKey<Object>) resolved)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "The OPC UA module is not running"));
        return coordinator.callModule(invocation, key, impl -> {
            Object endpoints = reflect(impl, "endpoints", invocation, discoveryUrl);
            List<Map<String, String>> rows = new ArrayList<>();
            // A result that is not a List yields an empty row list rather than an error.
            if (endpoints instanceof List<?> list) {
                for (Object endpoint : list) {
                    rows.add(stringMap(endpoint));
                }
            }
            return rows;
        });
    }

    public Optional<Map<String, String>> serverCertificate(Invocation invocation, UUID resource) {
        authorize(invocation, ConnectorProvider.READ, resource);
        ServiceKey<Object> key = hook(resource, "serverCertificate").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object certificate = reflect(impl, "serverCertificate", invocation, resource);
            // Only an Optional result is used; any other return value is treated as having no
            // certificate.
            return certificate instanceof Optional<?> optional
                    ? optional.map(WebBackend::stringMap)
                    : Optional.<Map<String, String>>empty();
        });
    }

    public Map<String, String> trustServerCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        // Colons are removed before the check, so "AB:CD:…" with 20 byte pairs and the bare
        // 40-digit form both pass; anything else, null included, is rejected before the connector
        // is contacted.
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        // Normalised to upper case so the connector always receives one canonical form of the
        // thumbprint.
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        // The connector only describes the trust record as typeId plus bodyJson; persisting it is
        // done here through the resource administration.
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        String body = request.get("bodyJson");
        if (typeId == null || body == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connector returned no trust record");
        }
        // Each trust is stored as a new resource under a random id, so trusting the same
        // thumbprint twice creates two records.
        resources().commit(invocation, new ResourceAdministration.WriteRequest(UUID.randomUUID(),
                new NamespacedId(typeId), null, null, body));
        // Re-reads the certificate after the commit so the caller sees the state that includes the
        // new trust; an absent certificate becomes an empty map.
        return serverCertificate(invocation, resource).orElse(Map.of());
    }
    /**
     * Mirrors trustServerCertificate's validation and trustRequest call, but only the record's
     * typeId is used, to know which resource type to search for matching trust entries.
     */
    public Map<String, String> untrustServerCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This connection type has no server certificates"));
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        if (typeId == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connector returned no trust record");
        }
        // Counts retired entries so a thumbprint with no stored trust can be reported as
        // NOT_FOUND.
        int retired = 0;
        UUID after = null;
        // Pages of 500 keyed after the last seen resource id, at most 20 pages, so at most 10,000
        // trust records are examined.
        for (int page = 0; page < 20; page++) {
            List<ResourceStore.Listed> trusted =
                    resources().list(invocation, new NamespacedId(typeId), null, after, 500);
            for (ResourceStore.Listed entry : trusted) {
                if (entry.revision().retired()) continue;
                ResourceWrite body = entry.revision().content();
                JsonNode json;
                // A body that does not parse is skipped rather than aborting the whole search.
                try { json = CanonicalJson.object(body.bodyJson()); } catch (RuntimeException malformed) { continue; }
                // Records without a role count as SERVER, so only explicit non-SERVER roles such
                // as client trusts are left untouched.
                String role = json.path("role").asText("SERVER");
                if (target.equalsIgnoreCase(json.path("thumbprint").asText("")) && "SERVER".equals(role)) {
                    // Passes the listed revision along with the id, so the retire names exactly
                    // the revision that was inspected.
                    resources().retire(invocation, body.resourceId(), entry.revision().revision());
                    retired++;
                }
            }
            // A short page means the listing is exhausted; a full page of 500 may have more behind
            // it.
            if (trusted.size() < 500) {
                break;
            }
            after = trusted.getLast().revision().content().resourceId();
        }
        // Nothing retired means the certificate's trust does not come from a record stored here,
        // and the message tells the user so.
        if (retired == 0) {
            throw new Failure(Failure.Code.NOT_FOUND,
                    "No trust entry here names this certificate: it is trusted by the gateway's own trust store, which is changed on the server");
        }
        return serverCertificate(invocation, resource).orElse(Map.of());
    }

    /**
     * Unlike serverCertificate, this checks ResourceAdministration.READ rather than
     * ConnectorProvider.READ, and returns an unmodifiable copy of the rows.
     */
    public List<Map<String, String>> clientCertificates(Invocation invocation, UUID resource) {
        authorize(invocation, ResourceAdministration.READ, resource);
        ServiceKey<Object> key = hook(resource, "clientCertificates").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no client certificates"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object certificates = reflect(impl, "clientCertificates", invocation, resource);
            List<Map<String, String>> rows = new ArrayList<>();
            if (certificates instanceof List<?> list) {
                for (Object certificate : list) {
                    rows.add(stringMap(certificate));
                }
            }
            return List.copyOf(rows);
        });
    }

    /**
     * Same validate, describe, commit flow as trustServerCertificate, but through the
     * trustClientRequest hook; it returns the refreshed client certificate list.
     */
    public List<Map<String, String>> trustClientCertificate(Invocation invocation, UUID resource, String thumbprint) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (thumbprint == null || !thumbprint.replace(":", "").matches("[0-9A-Fa-f]{40}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "thumbprint must be SHA-1 hex");
        }
        String target = thumbprint.replace(":", "").toUpperCase(Locale.ROOT);
        ServiceKey<Object> key = hook(resource, "trustClientRequest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no client certificates"));
        Map<String, String> request = coordinator.call(invocation, key, resource, impl ->
                stringMap(reflect(impl, "trustClientRequest", invocation, resource, target)));
        String typeId = request.get("typeId");
        String body = request.get("bodyJson");
        if (typeId == null || body == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Module returned no trust record");
        }
        resources().commit(invocation, new ResourceAdministration.WriteRequest(UUID.randomUUID(),
                new NamespacedId(typeId), null, null, body));
        return clientCertificates(invocation, resource);
    }

    /**
     * A null username is allowed and passed through as is; a given one must be non-blank and at
     * most 256 characters.
     */
    public List<Map<String, String>> opcUaServerSelfTest(Invocation invocation, UUID resource, String username) {
        authorize(invocation, ResourceAdministration.EDIT, resource);
        if (username != null && (username.isBlank() || username.length() > 256)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "username length 1..256");
        }
        ServiceKey<Object> key = hook(resource, "selfTest").orElseThrow(() ->
                new Failure(Failure.Code.UNSUPPORTED, "This resource has no built-in test"));
        return coordinator.call(invocation, key, resource, impl -> {
            Object findings = reflect(impl, "selfTest", invocation, resource, username);
            List<Map<String, String>> rows = new ArrayList<>();
            if (findings instanceof List<?> list) {
                for (Object finding : list) {
                    rows.add(stringMap(finding));
                }
            }
            return List.copyOf(rows);
        });
    }

    /**
     * Hex SHA-1 of the encoded certificate bytes; HexFormat.of() yields lower case, so callers
     * comparing with the upper-case thumbprints above need case-insensitive comparison.
     */
    public static String sha1(byte[] der) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signal's own stored head is preferred; only when it gives no provider does the full
     * providersOf chain run for this one id, and the result may still be null.
     */
    public UUID providerOf(UUID signalId) {
        UUID fromHead = provider(store.head(signalId).orElse(null));
        if (fromHead != null) {
            return fromHead;
        }
        return providersOf(List.of(signalId)).get(signalId);
    }

    /**
     * Remote providers take precedence; only ids they do not know fall through to local
     * resolution. With no remote providers, or none that know any id, local resolution handles
     * everything.
     */
    public Map<UUID, UUID> providersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> remote = remoteProviders.any()
                ? remoteProviders.knownProvidersOf(signalIds) : Map.of();
        if (remote.isEmpty()) {
            return localProvidersOf(signalIds);
        }
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!remote.containsKey(id)) {
                unresolved.add(id);
            }
        }
        Map<UUID, UUID> providers = new HashMap<>(remote);
        if (!unresolved.isEmpty()) {
            providers.putAll(localProvidersOf(unresolved));
        }
        return providers;
    }

    /**
     * First tries the signal directories; comparing with the distinct-id count keeps duplicates
     * from hiding a miss, e.g. [a, a, b] gives 2 and needs 2 hits. Ids still missing go to the
     * resource store.
     */
    private Map<UUID, UUID> localProvidersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> resolved = directories.providersOf(new java.util.LinkedHashSet<>(signalIds));
        if (resolved.size() == new HashSet<>(signalIds).size()) {
            return resolved;
        }
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!resolved.containsKey(id)) {
                unresolved.add(id);
            }
        }
        Map<UUID, UUID> merged = new HashMap<>(resolved);
        merged.putAll(storedProvidersOf(unresolved));
        return merged;
    }

    /**
     * Resolves from stored heads, then the directories for ids with no head, then remote providers
     * for ids that remain missing.
     */
    private Map<UUID, UUID> storedProvidersOf(Collection<UUID> signalIds) {
        Map<UUID, UUID> providers = new HashMap<>();
        Map<UUID, ResourceRevision> heads;
        try {
            heads = store.heads(signalIds);
        } catch (Failure failure) {
            // Only UNAVAILABLE is tolerated; other store failures propagate to the caller.
            if (failure.code() != Failure.Code.UNAVAILABLE) {
                throw failure;
            }
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "Resource store unavailable; resolving providers from the signal directories", failure);
            // With the store down, the directories and remote providers are asked for every
            // requested id.
            return withRemote(signalIds, directories.providersOf(new java.util.LinkedHashSet<>(signalIds)));
        }
        // Heads that are retired or lack a usable providerId leave their id unresolved without
        // error.
        heads.forEach((id, head) -> {
            UUID provider = provider(head);
            if (provider != null) {
                providers.put(id, provider);
            }
        });
        // Only ids the store returned no head for count as unresolved, and only those are offered
        // to the directories and to remote providers.
        List<UUID> unresolved = new ArrayList<>();
        for (UUID id : new java.util.LinkedHashSet<>(signalIds)) {
            if (!heads.containsKey(id)) {
                unresolved.add(id);
            }
        }
        if (!unresolved.isEmpty()) {
            providers.putAll(directories.providersOf(unresolved));
        }
        return withRemote(unresolved, providers);
    }

    /**
     * Asks remote providers only for ids still absent from the resolved map, and skips the call
     * when none are missing or no remote providers exist.
     */
    private Map<UUID, UUID> withRemote(Collection<UUID> signalIds, Map<UUID, UUID> resolved) {
        List<UUID> missing = new ArrayList<>();
        for (UUID id : signalIds) {
            if (!resolved.containsKey(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty() || !remoteProviders.any()) {
            return resolved;
        }
        Map<UUID, UUID> result = new HashMap<>(resolved);
        result.putAll(remoteProviders.providersOf(missing));
        return result;
    }

    /**
     * Reads providerId from the head's JSON body; a missing or retired head, a non-text value or a
     * string that is not a UUID all give null instead of an error.
     */
    private static UUID provider(ResourceRevision head) {
        if (head == null || head.retired()) {
            return null;
        }
        JsonNode provider = CanonicalJson.object(head.content().bodyJson()).path("providerId");
        if (!provider.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(provider.textValue());
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Deterministic identity of the built-in system tag provider. */
    static final UUID SYSTEM_TAG_PROVIDER = UUID.nameUUIDFromBytes(
            "com.rennerio.scadaops.tags/system".getBytes(StandardCharsets.UTF_8));
    /**
     * Fixed body handed to openBuiltInSignals when the system provider has no stored resource.
     */
    private static final String SYSTEM_TAG_BODY = "{\"name\":\"System\"}";
    /**
     * Computed once at class load from SYSTEM_TAG_BODY, so the revision stays the same across
     * restarts.
     */
    private static final Digest SYSTEM_TAG_REVISION = sha256(SYSTEM_TAG_BODY);

    /**
     * Hex SHA-256 of the UTF-8 bytes, wrapped as a Digest.
     */
    private static Digest sha256(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The system provider with no stored head is typed as FeatureBackend.TAG_PROVIDER; any other
     * provider needs a live, non-retired head whose typeId selects the service.
     */
    private ServiceKey<SignalProvider> signalKey(UUID provider) {
        NamespacedId providerType = SYSTEM_TAG_PROVIDER.equals(provider) && store.head(provider).isEmpty()
                ? FeatureBackend.TAG_PROVIDER
                : store.head(provider).filter(head -> !head.retired())
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Signal provider not found"))
                .content().typeId();
        return coordinator.serviceKey(SIGNALS_FAMILY, providerType, SignalProvider.class)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No running signal provider for this type"));
    }

    /**
     * Tried in order: the built-in system provider when it is not stored, then a remote provider
     * known by this id, then a locally stored provider resolved through signalKey.
     */
    public SignalAccess openSignals(Invocation invocation, UUID provider) {
        if (SYSTEM_TAG_PROVIDER.equals(provider) && store.head(provider).isEmpty()) {
            return coordinator.openBuiltInSignals(invocation, signalKey(provider),
                    provider, SYSTEM_TAG_REVISION, SYSTEM_TAG_BODY);
        }
        Optional<RemoteProvider> remote = remoteProviders.provider(provider);
        if (remote.isPresent()) {
            return coordinator.openKernelSignals(invocation, RemoteProviders.KEY, remoteProviders,
                    new SignalProvider.Provider(provider, remote.get().revision(), remote.get().bodyJson()));
        }
        return coordinator.openSignals(invocation, signalKey(provider), provider);
    }

    public SignalProvider.NodePage browseSignals(Invocation invocation, Workspace workspace,
                                                 UUID provider, String folder, String cursor, int maxResults) {
        // Only requires the caller to have SignalProvider.READ somewhere; per-signal visibility is
        // applied afterwards by readable.
        authorizeSome(invocation, SignalProvider.READ);
        SignalAccess access = workspace.signals(invocation, provider);
        // The browse runs inside exclusively so it does not overlap other use of the same
        // SignalAccess.
        SignalProvider.NodePage page = access.exclusively(() -> {
            try {
                return access.browseFolder(invocation, folder, cursor, maxResults);
            } catch (Failure failure) {
                // An UNAVAILABLE access is dropped from the workspace so a later call opens a
                // fresh one; the failure is still rethrown.
                if (failure.code() == Failure.Code.UNAVAILABLE) {
                    workspace.discardSignals(provider, access);
                }
                throw failure;
            }
        });
        // Pages from remote providers are returned without the local read filtering.
        if (remoteProviders.isRemote(provider)) {
            return page;
        }
        return readable(invocation, provider, page);
    }

    public Map<String, SignalProvider.Signal> resolveSignalPaths(Invocation invocation, Workspace workspace,
                                                                 UUID provider, List<String> paths) {
        // Path resolution pages through folders with browseSignals, so every lookup gets the same
        // permission filtering as an interactive browse.
        return TagPathResolver.resolve(paths, (folder, cursor, maxResults) ->
                browseSignals(invocation, workspace, provider, folder, cursor, maxResults));
    }

    /** Drops signals the caller may not read and marks folders without readable signals as leaves. */
    private SignalProvider.NodePage readable(Invocation invocation, UUID provider, SignalProvider.NodePage page) {
        List<UUID> signalIds = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() != null) {
                signalIds.add(node.signal().id().signalId());
            }
        }
        TagReadSecurity.Reader reader = tagSecurity().reader(invocation);
        // Both security queries are skipped when there is nothing to ask about.
        Set<UUID> hidden = signalIds.isEmpty() ? Set.of() : reader.denied(signalIds);
        List<String> folders = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() == null && node.hasChildren()) {
                folders.add(node.path());
            }
        }
        Set<String> emptyFolders = folders.isEmpty() ? Set.of() : reader.withoutReadable(provider, folders);
        // The original page is returned unchanged when nothing is hidden or collapsed.
        if (hidden.isEmpty() && emptyFolders.isEmpty()) {
            return page;
        }
        List<SignalProvider.Node> visible = new ArrayList<>();
        for (SignalProvider.Node node : page.nodes()) {
            if (node.signal() != null && hidden.contains(node.signal().id().signalId())) {
                continue;
            }
            if (node.signal() == null && emptyFolders.contains(node.path())) {
                // A folder with no readable signals is kept but rebuilt with no signal and
                // hasChildren false, so clients show it as a leaf.
                visible.add(new SignalProvider.Node(node.path(), node.name(), node.kind(), null, false));
            } else {
                visible.add(node);
            }
        }
        // Keeps the provider's cursor and namespace revision so paging continues from the
        // unfiltered position.
        return new SignalProvider.NodePage(visible, page.nextCursor(), page.namespaceRevision());
    }

    /**
     * Opens the provider first; if opening fails, every index in the group gets that failure code,
     * which therefore takes precedence over permission denial. Otherwise denied signals get
     * PERMISSION_DENIED, and the remaining indexes are returned, e.g. indexes [0, 2] with
     * signals[2] denied gives [0].
     */
    static List<Integer> openThenRefuse(List<UUID> signals, List<Integer> indexes, Set<UUID> denied,
                                        Runnable open, SignalRead[] results) {
        try {
            open.run();
        } catch (Failure failure) {
            for (int index : indexes) {
                results[index] = new SignalRead(signals.get(index), null, failure.code());
            }
            return List.of();
        }
        List<Integer> allowed = new ArrayList<>();
        for (int index : indexes) {
            if (denied.contains(signals.get(index))) {
                results[index] = new SignalRead(signals.get(index), null, Failure.Code.PERMISSION_DENIED);
            } else {
                allowed.add(index);
            }
        }
        return allowed;
    }

    public List<SignalRead> readSignals(Invocation invocation, Workspace workspace, List<UUID> signalIds) {
        authorizeSome(invocation, SignalProvider.READ);
        // Copied so later indexing works on a stable list; duplicates are kept and each position
        // gets its own result.
        List<UUID> requested = List.copyOf(signalIds);
        if (requested.isEmpty() || requested.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Read 1 to 256 signals");
        }
        // Results are placed by request position, so the returned list matches the order of
        // signalIds.
        SignalRead[] results = new SignalRead[requested.size()];
        // Insertion order keeps providers in the order their first signal appears in the request.
        Map<UUID, List<Integer>> groups = new LinkedHashMap<>();
        Map<UUID, UUID> providers = providersOf(requested);
        Set<UUID> denied = tagSecurity().reader(invocation).denied(requested);
        for (int i = 0; i < requested.size(); i++) {
            UUID provider = providers.get(requested.get(i));
            if (provider == null) {
                results[i] = new SignalRead(requested.get(i), null, Failure.Code.NOT_FOUND);
            } else {
                groups.computeIfAbsent(provider, ignored -> new ArrayList<>()).add(i);
            }
        }
        for (Map.Entry<UUID, List<Integer>> group : groups.entrySet()) {
            // A one-element array lets the open callback hand the opened access back out of the
            // lambda.
            SignalAccess[] opened = new SignalAccess[1];
            List<Integer> permitted = openThenRefuse(requested, group.getValue(), denied,
                    () -> opened[0] = workspace.signals(invocation, group.getKey()), results);
            if (permitted.isEmpty()) {
                continue;
            }
            // Replaces the group's indexes with the permitted ones, so the result loop and the
            // failure handler below only touch signals that were actually requested from the
            // provider.
            group.setValue(permitted);
            List<SignalProvider.SignalId> ids = group.getValue().stream()
                    .map(index -> new SignalProvider.SignalId(group.getKey(), requested.get(index))).toList();
            try {
                SignalAccess access = opened[0];
                List<SignalProvider.ReadResult> values = access.exclusively(() -> {
                    try {
                        return access.read(invocation, ids);
                    } catch (Failure failure) {
                        if (failure.code() == Failure.Code.UNAVAILABLE) {
                            workspace.discardSignals(group.getKey(), access);
                        }
                        throw failure;
                    }
                });
                // Relies on read returning values in the same order as ids, pairing the i-th value
                // with the i-th permitted index.
                for (int i = 0; i < ids.size(); i++) {
                    results[group.getValue().get(i)] = new SignalRead(requested.get(group.getValue().get(i)),
                            values.get(i), null);
                }
            } catch (Failure failure) {
                // A failed read marks every permitted signal of this provider with the failure
                // code and does not affect other providers.
                for (int index : group.getValue()) {
                    results[index] = new SignalRead(requested.get(index), null, failure.code());
                }
            }
        }
        // Every slot is filled by this point, as NOT_FOUND, an open failure, a denial, a value or
        // a read failure, which List.of requires since it rejects null elements.
        return List.of(results);
    }

  /** Reads one signal through the multi-signal read path. */
  public SignalRead readOne(Invocation invocation, UUID signal) {
    // The workspace is closed when the try block ends, after the single result has been taken from
    // the one-element list.
    try (var workspace = workspace()) {
      return readSignals(invocation, workspace, List.of(signal)).getFirst();
    }
  }

  /** The outcome of writing one signal. */
  public record SignalWriteOutcome(
    UUID signal,
    SignalProvider.WriteStatus status,
    QualityCode code,
    Failure.Code error) {}

  /**
   * Writes one signal to its provider under the caller's write permission.
   */
  public SignalWriteOutcome writeOne(Invocation invocation, UUID signal, TypedValue value) {
    // Authorization comes before the provider lookup, so the NOT_FOUND below is reached only by a
    // caller that passed the write check for this signal.
    authorize(invocation, SignalProvider.WRITE, signal);
    // providersOf maps each signal to its provider id; a signal absent from the map has no
    // provider.
    var provider = providersOf(java.util.List.of(signal)).get(signal);
    if (provider == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "Signal not found");
    }
    var item = new SignalProvider.WriteRequest(
      new SignalProvider.SignalId(provider, signal), value);
    try (var workspace = workspace()) {
      var read = workspace.signals(invocation, provider);
      // The write runs as a closure under the provider's exclusive section, and the result list
      // follows the order of the request, so the first entry belongs to this signal.
      var results = read.exclusively(() -> read.write(invocation, List.of(item)));
      var result = results.getFirst();
      return new SignalWriteOutcome(signal, result.status(), result.code(), result.error());
    }
  }

  /**
   * Writes several values of one provider in a single request, in order.
   * Every signal is authorized before any value is sent.
   */
  public List<SignalWriteOutcome> writeMany(
      Invocation invocation, UUID provider, List<UUID> signals, List<TypedValue> values) {
    // Both checks run before the size limit, so an unauthorized caller gets the permission failure
    // even for an empty or oversized list.
    authorizeSome(invocation, SignalProvider.WRITE);
    for (UUID signal : signals) {
      authorize(invocation, SignalProvider.WRITE, signal);
    }
    // Accepts 1 to 256 signals, so both 0 and 257 signals are rejected with INVALID_CONFIGURATION.
    if (signals.isEmpty() || signals.size() > 256) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Write 1 to 256 signals");
    }
    var items = new ArrayList<SignalProvider.WriteRequest>();
    // Pairs signals[i] with values[i]; every request item carries the same provider id passed in
    // by the caller.
    for (int i = 0; i < signals.size(); i++) {
      items.add(new SignalProvider.WriteRequest(
        new SignalProvider.SignalId(provider, signals.get(i)),
        values.get(i)));
    }
    List<SignalProvider.WriteResult> results;
    try (var workspace = workspace()) {
      var read = workspace.signals(invocation, provider);
      results = read.exclusively(() -> read.write(invocation, items));
    }
    var outcomes = new ArrayList<SignalWriteOutcome>();
    // Bounded by the shorter of the two lists: with 3 signals and 2 results the caller gets 2
    // outcomes, each matched by position.
    for (int i = 0; i < results.size() && i < signals.size(); i++) {
      var result = results.get(i);
      outcomes.add(new SignalWriteOutcome(
          signals.get(i), result.status(), result.code(), result.error()));
    }
    return outcomes;
  }

  /**
   * One signal's history series.
   *
   * @param signal what was requested
   * @param type declared signal kind, for value decoding
   * @param source source label reported by the store
   * @param series the returned series
   * @param error set instead of a series when the signal was refused or not found
   * @param lastPath last known path of a kept signal
   * @param deleted whether the kept signal no longer exists
   */
  public record HistorySeries(
    UUID signal,
    TypedValue.Kind type,
    String source,
    HistoryAnalysisProvider.Series series,
    Failure.Code error,
    String lastPath,
    boolean deleted) {

    /**
     * Form for a successful series: no error, no last path, not deleted.
     */
    public HistorySeries(UUID signal, TypedValue.Kind type, String source,
        HistoryAnalysisProvider.Series series) {
      this(signal, type, source, series, null, null, false);
    }

    /**
     * Only the signal and the error are set; the type, source and series stay null.
     */
    static HistorySeries refused(UUID signal, Failure.Code error) {
      return new HistorySeries(signal, null, null, null, error, null, false);
    }
  }

  /**
   * A signal's history that a directory records as kept, with the historian
   * whose directory found it.
   */
  record KeptHistory(
      Historian historian, HistoryDirectory.Kept kept, boolean deleted) {

    /**
     * Addresses the signal under the provider id the directory recorded, not through providerOf.
     */
    HistoryProvider.SignalId id(UUID signal) {
      return new HistoryProvider.SignalId(kept.providerId(), signal);
    }

    /**
     * The store resource whose analysis provider is opened for this signal's trend query.
     */
    UUID store() {
      return kept.store().resourceId();
    }
  }

  // Needed to reach the kept history of a signal that no longer exists.
  static final NamespacedId HISTORY_ADMIN =
    new NamespacedId("com.rennerio.scadaops/history.admin");

  /**
   * The kept history of a signal from the first directory that records it, or
   * null. A signal that no longer exists requires {@link #HISTORY_ADMIN};
   * without it the result is null.
   */
  KeptHistory keptFor(Invocation invocation, UUID signal, List<Historian> historians) {
    // A signal exists if its head is not retired or, when it has no head, if some provider serves
    // it. A retired head therefore counts as gone even if a provider still lists the signal.
    ResourceRevision head = store.head(signal).orElse(null);
    boolean exists = head != null
        ? !head.retired()
        : providersOf(java.util.List.of(signal)).containsKey(signal);
    if (!exists) {
      try {
        // Only PERMISSION_DENIED becomes null, and other failures propagate. A caller without the
        // admin permission therefore sees the same NOT_FOUND in queryHistory as for a signal that
        // no directory keeps.
        authorize(invocation, HISTORY_ADMIN, null);
      } catch (Failure denied) {
        if (denied.code() == Failure.Code.PERMISSION_DENIED) {
          return null;
        }
        throw denied;
      }
    }
    // Historians arrive with the /store types first, and the first directory that records the
    // signal wins. Historians without a directory are skipped.
    for (var historian : historians) {
      if (historian.directory().isEmpty()) {
        continue;
      }
      Optional<HistoryDirectory.Kept> kept = coordinator.call(invocation,
          historian.directory().get(), historian.anchor(), d -> d.kept(invocation, signal));
      if (kept.isPresent()) {
        // deleted is true exactly when the existence check above failed, which is also the only
        // case that needed HISTORY_ADMIN.
        return new KeptHistory(historian, kept.get(), !exists);
      }
    }
    return null;
  }

  /** One analysis provider with its optional directory and anchoring store resource. */
  record Historian(ServiceKey<HistoryAnalysisProvider> query,
      Optional<ServiceKey<HistoryDirectory>> directory, java.util.UUID anchor) {}

  /**
   * Every history analysis provider that has a store resource to anchor it,
   * {@code /store} types first. An unavailable or timed-out store read falls
   * back to the last known anchor of that type.
   */
  List<Historian> historians() {
    // Keyed by analysis service id, so when several types resolve to the same service only the
    // first type in the sorted order supplies its historian. The linked map keeps that order.
    var byService = new java.util.LinkedHashMap<com.rennerio.scadaops.sdk.NamespacedId, Historian>();
    var types = coordinator.catalog().types();
    // Removes duplicate type ids while keeping the catalog's order.
    var ordered = new ArrayList<com.rennerio.scadaops.sdk.NamespacedId>();
    for (var published : types) {
      var type = published.type().typeId();
      if (!ordered.contains(type)) {
        ordered.add(type);
      }
    }
    // The sort key is false for /store types and false sorts before true. The list sort is stable,
    // so the catalog order holds within each group: [a/x, b/store, c/y] becomes [b/store, a/x,
    // c/y].
    ordered.sort(java.util.Comparator
        .comparing((com.rennerio.scadaops.sdk.NamespacedId type) -> !type.value().endsWith("/store")));
    for (var type : ordered) {
      var query = coordinator.serviceKey(
          HISTORY_FAMILY, type, HistoryAnalysisProvider.class);
      if (query.isEmpty() || byService.containsKey(query.get().id())) {
        continue;
      }
      java.util.UUID anchor;
      try {
        // The first resource returned for the type becomes the anchor. A successful read refreshes
        // the cache, and an empty result clears it, so a stale anchor is never kept once the store
        // answers.
        var heads = store.list(type, null, null, 1, false);
        anchor = heads.isEmpty() ? null : heads.getFirst().revision().content().resourceId();
        if (anchor == null) {
          historyAnchors.remove(type);
        } else {
          historyAnchors.put(type, anchor);
        }
      } catch (Failure readFailure) {
        // Only a transient store failure may fall back to the last known anchor.
        if (readFailure.code() != Failure.Code.UNAVAILABLE
            && readFailure.code() != Failure.Code.TIMEOUT) {
          throw readFailure;
        }
        // With no cached anchor the transient failure propagates, which fails the whole
        // historians() call rather than dropping this type.
        anchor = historyAnchors.get(type);
        if (anchor == null) {
          throw readFailure;
        }
      }
      // A type with no resources contributes no historian, even if its services exist.
      if (anchor == null) {
        continue;
      }
      byService.put(query.get().id(), new Historian(query.get(),
          coordinator.serviceKey(HISTORY_FAMILY, type, HistoryDirectory.class),
          anchor));
    }
    // Returns an immutable snapshot in sorted order, and callers rely on the first element being
    // the preferred historian.
    return List.copyOf(byService.values());
  }

  /** Last known anchor per store type, used when the store cannot be read. */
  private final java.util.Map<com.rennerio.scadaops.sdk.NamespacedId, java.util.UUID>
      historyAnchors = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * The store a signal's history lives in: the directories first, the
   * signal's declared {@code history.storeId} as fallback.
   */
  Optional<Map.Entry<Historian, UUID>> storeFor(
      Invocation invocation, UUID signal, List<Historian> historians) {
    // A directory answer always takes precedence over the declared storeId; the first historian
    // whose directory knows the signal is used.
    for (var historian : historians) {
      if (historian.directory().isPresent()) {
        Optional<HistoryProvider.Provider> found = coordinator.call(invocation,
            historian.directory().get(), historian.anchor(),
            d -> d.storeFor(invocation, signal));
        if (found.isPresent()) {
          return Optional.of(Map.entry(historian, found.get().resourceId()));
        }
      }
    }
    // Retired heads are ignored. The fallback pairs the declared store with the first historian,
    // which is a /store type when one exists.
    ResourceRevision head = store.head(signal).filter(h -> !h.retired()).orElse(null);
    if (head != null && !historians.isEmpty()) {
      var storeId = CanonicalJson.object(
          head.content().bodyJson()).path("history").path("storeId");
      // A missing or non-text storeId gives no fallback, and neither does text that
      // UUID.fromString rejects, which is caught below. In each case the method returns empty.
      if (storeId.isTextual()) {
        try {
          return Optional.of(Map.entry(historians.getFirst(),
              UUID.fromString(storeId.textValue())));
        } catch (IllegalArgumentException configurationIssue) {
          // Not a usable fallback identity.
        }
      }
    }
    return Optional.empty();
  }

  /** The declared signal kind, FLOAT64 when undeclared or unknown. */
  TypedValue.Kind kind(UUID signal) {
    // Enum.valueOf matches names exactly and is case-sensitive, so "float64" or an unknown name
    // throws IllegalArgumentException and falls back to FLOAT64. A missing head or a non-text
    // dataType also ends in FLOAT64.
    try {
      ResourceRevision head = store.head(signal).orElse(null);
      if (head != null) {
        var type = CanonicalJson.object(head.content().bodyJson()).path("dataType");
        if (type.isTextual()) {
          return TypedValue.Kind.valueOf(type.textValue());
        }
      }
    } catch (IllegalArgumentException unknownKind) {
      // An unknown kind falls back to FLOAT64.
    }
    return TypedValue.Kind.FLOAT64;
  }

  /**
   * Reads several signals' history after one permission check.
   *
   * @param invocation authenticated caller
   * @param signals 1 to 32 signals
   * @param from lower bound
   * @param to upper bound, after {@code from}
   * @param raw true requests the full 10000-point budget
   * @param maxPoints point count when not raw, clamped to 2..10000
   * @param aggregates requested aggregates (default avg/min/max, count always added)
   * @return one series per requested signal, failures per signal
   */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates) {
    return queryHistory(invocation, signals, from, to, raw, maxPoints,
      aggregates, HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE);
  }

  /** {@link #queryHistory} evaluating the range by one declared basis field. */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates,
      HistoryProvider.TimeBasis basis) {
    return queryHistory(invocation, null, signals, from, to, raw, maxPoints,
        aggregates, basis);
  }

  /**
   * With {@code heldTo} set, tag read security is evaluated for that identity
   * instead of the invocation.
   */
  public List<HistorySeries> queryHistory(
      Invocation invocation,
      UUID heldTo,
      List<UUID> signals,
      Instant from,
      Instant to,
      boolean raw,
      int maxPoints,
      Set<HistoryAnalysisProvider.Aggregate> aggregates,
      HistoryProvider.TimeBasis basis) {
    // One permission check covers the whole batch; visibility of each signal is decided later by
    // tag read security.
    authorize(invocation, HistoryAnalysisProvider.QUERY, null);
    // The copy fixes the request against later changes by the caller, and List.copyOf throws
    // NullPointerException on a null element.
    var request = List.copyOf(signals);
    if (request.isEmpty() || request.size() > 32) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Query 1 to 32 signals");
    }
    // The range must hold at least an instant, so from equal to to is rejected as well as a
    // reversed range.
    if (from == null || to == null || !from.isBefore(to)) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "History range must be non-empty");
    }
    // Raw always asks for 10000 points. Otherwise maxPoints is clamped: 0 becomes 2, 50000 becomes
    // 10000, and 500 stays 500.
    int points = raw ? 10_000 : Math.max(2, Math.min(maxPoints, 10_000));
    // Historians are resolved once per query and shared by every routing step below.
    var historians = historians();
    // Group by resolved store so one round trip covers each store.
    var byStore = new java.util.LinkedHashMap<Map.Entry<Historian, UUID>, List<UUID>>();
    // Keyed by signal, so a duplicate in the request shares one entry. The final lookup still
    // yields one element per requested position.
    var results = new java.util.HashMap<UUID, HistorySeries>();
    // Signals without a store whose history a directory still keeps.
    var keptSignals = new java.util.LinkedHashMap<UUID, KeptHistory>();
    // The reader is chosen once; heldTo replaces only the tag-security identity, while the
    // permission check and all provider calls still use the invocation.
    var granted = heldTo == null
        ? tagSecurity().reader(invocation)
        : tagSecurity().reader(heldTo);
    // Denied signals are recorded as PERMISSION_DENIED before routing, so they never reach
    // storeFor or keptFor.
    for (UUID signal : readable(granted, request, results)) {
      var target = storeFor(invocation, signal, historians);
      if (target.isPresent()) {
        byStore.computeIfAbsent(target.get(), k -> new ArrayList<>()).add(signal);
      } else {
        // Only signals with no resolvable store reach keptFor, which may itself need HISTORY_ADMIN
        // for signals that no longer exist.
        KeptHistory kept = keptFor(invocation, signal, historians);
        if (kept == null) {
          results.put(signal, HistorySeries.refused(signal, Failure.Code.NOT_FOUND));
        } else {
          keptSignals.put(signal, kept);
        }
      }
    }
    // The aggregates are copied into an EnumSet, so the caller's set is never changed. An empty
    // request gets AVG, MIN and MAX, and COUNT is always added: {MAX} becomes {MAX, COUNT}, and {}
    // becomes {AVG, MIN, MAX, COUNT}.
    Set<HistoryAnalysisProvider.Aggregate> requested =
        java.util.EnumSet.noneOf(HistoryAnalysisProvider.Aggregate.class);
    requested.addAll(aggregates);
    if (requested.isEmpty()) {
      requested.addAll(java.util.List.of(HistoryAnalysisProvider.Aggregate.AVG,
          HistoryAnalysisProvider.Aggregate.MIN, HistoryAnalysisProvider.Aggregate.MAX));
    }
    requested.add(HistoryAnalysisProvider.Aggregate.COUNT);
    for (var entry : byStore.entrySet()) {
      var ids = new ArrayList<HistoryProvider.SignalId>();
      for (UUID signal : entry.getValue()) {
        // When providerOf finds no provider, the signal's own id stands in as the provider id of
        // its history identity.
        UUID provider = providerOf(signal);
        ids.add(new HistoryProvider.SignalId(provider == null ? signal : provider, signal));
      }
      var query = new HistoryAnalysisProvider.TrendQuery(
          ids, from, to, basis, points, requested);
      // Each store's access is opened for its own trend call and closed before the next store is
      // queried.
      try (var access = coordinator.openHistoryAnalysis(
          invocation, entry.getKey().getKey().query(), entry.getKey().getValue())) {
        var result = access.trend(invocation, query);
        // Relies on the returned series matching ids by position; entry.getValue() and ids are
        // built in the same order.
        for (int i = 0; i < ids.size(); i++) {
          UUID signal = entry.getValue().get(i);
          results.put(signal, new HistorySeries(
              signal, kind(signal), result.source(), result.series().get(i)));
        }
      }
    }
    // Kept signals are queried one at a time against the store that kept them.
    for (var entry : keptSignals.entrySet()) {
      UUID signal = entry.getKey();
      KeptHistory kept = entry.getValue();
      var query = new HistoryAnalysisProvider.TrendQuery(
          java.util.List.of(kept.id(signal)), from, to, basis, points, requested);
      try (var access = coordinator.openHistoryAnalysis(
          invocation, kept.historian().query(), kept.store())) {
        var result = access.trend(invocation, query);
        // The kind recorded by the directory is preferred, with the signal's declared kind as
        // fallback. lastPath and deleted come from the kept entry.
        results.put(signal, new HistorySeries(signal,
            kept.kept().type() != null ? kept.kept().type() : kind(signal),
            result.source(), result.series().getFirst(),
            null, kept.kept().path(), kept.deleted()));
      }
    }
    // Results come back in request order, one per requested position, including the refused ones.
    return request.stream().map(results::get).toList();
  }

  /** Keeps only the signals the reader may see; denied ones become per-signal failures. */
  static List<UUID> readable(TagReadSecurity.Reader reader, List<UUID> request,
      Map<UUID, HistorySeries> results) {
    // Denial is computed once for the whole batch and then applied per signal, keeping the order
    // of the request.
    var denied = reader.denied(request);
    var out = new ArrayList<UUID>();
    for (UUID signal : request) {
      if (denied.contains(signal)) {
        results.put(signal, HistorySeries.refused(signal, Failure.Code.PERMISSION_DENIED));
      } else {
        out.add(signal);
      }
    }
    return out;
  }

  /**
   * Admits one history point for a signal into the store its history lives in.
   *
   * @param invocation the caller
   * @param target the signal the point belongs to
   * @param admission the point to admit
   */
  public HistoryProvider.Receipt admitHistory(
      Invocation invocation, Commands.Target target,
      HistoryProvider.Point admission) {
    // Uses the same routing as queryHistory, directories first and declared storeId second, but
    // has no kept-history fallback.
    var store = storeFor(invocation, target.signal(), historians())
        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
            "Signal has no history store"));
    try (var access = coordinator.openHistoryAnalysis(
        invocation, store.getKey().query(), store.getValue())) {
      // The point is sent as a one-element batch, and the provider's receipt is returned
      // unchanged.
      return access.admit(invocation, java.util.List.of(admission));
    }
  }

  // Authorizes a history permission that is not bound to a resource.
  void authorizeHistory(Invocation invocation, NamespacedId permission) {
    authorize(invocation, permission, null);
  }

  void auditHistory(Invocation invocation, String action, String outcome,
      Map<String, String> fields) {
    // The action is appended to the fixed namespace prefix to form the audited event id.
    service.record(invocation, new NamespacedId("com.rennerio.scadaops/" + action), outcome, fields);
  }

  /**
   * One history store's status for the history administration page.
   *
   * @param problem the store's current problem, when any
   */
  public record HistoryStore(
      UUID id,
      String name,
      boolean connected,
      long outboxDepth,
      double ingestRatePerSecond,
      Instant lastCommitAt,
      boolean timescale,
      String problem,
      Instant problemSince) {

    /**
     * Form for a store without a current problem, with problem and problemSince left null.
     */
    public HistoryStore(UUID id, String name, boolean connected, long outboxDepth,
        double ingestRatePerSecond, Instant lastCommitAt, boolean timescale) {
      this(id, name, connected, outboxDepth, ingestRatePerSecond, lastCommitAt,
          timescale, null, null);
    }
  }

  /**
   * Every store status reported by each historian's directory; a directory
   * that fails is skipped rather than failing the whole list.
   */
  public List<HistoryStore> historyStatus(Invocation invocation) {
    // A failure in historians() itself is not caught here and fails the whole list.
    authorize(invocation, HistoryProvider.READ, null);
    var result = new ArrayList<HistoryStore>();
    for (var historian : historians()) {
      if (historian.directory().isEmpty()) {
        continue;
      }
      List<HistoryDirectory.StoreStatus> statuses;
      try {
        // A failing directory is logged at DEBUG and skipped, so the page still shows the stores
        // of the other directories.
        statuses = coordinator.call(invocation,
            historian.directory().get(), historian.anchor(), d -> d.status(invocation));
      } catch (Failure ex) {
        System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG, "History status unavailable: " + ex.code(), ex);
        continue;
      }
      for (var status : statuses) {
        result.add(new HistoryStore(status.id(), status.name(),
            status.connected(), status.outboxDepth(), status.ingestRatePerSec(),
            status.lastCommitAt(), status.timescale(), status.problem(),
            status.problemSince()));
      }
    }
    return List.copyOf(result);
  }

  // One host session per permission, reopened once it is no longer open.
  private final java.util.Map<com.rennerio.scadaops.sdk.NamespacedId,
      SessionAuthority.Session> hostSessions = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * One lock for all keys serializes every session reopen; the fast path in openSession avoids it
   * while a session stays open.
   */
  private final java.util.concurrent.locks.ReentrantLock sessionsLock
      = new java.util.concurrent.locks.ReentrantLock();

  /**
   * Double-checked: an open cached session is returned without locking. The check is repeated
   * under the lock, so two threads that both find a closed session open only one replacement.
   */
  private <K> SessionAuthority.Session openSession(
      java.util.Map<K, SessionAuthority.Session> sessions, K key,
      java.util.function.Supplier<SessionAuthority.Session> opener) {
    var current = sessions.get(key);
    if (current != null && current.open()) {
      return current;
    }
    sessionsLock.lock();
    try {
      current = sessions.get(key);
      if (current != null && current.open()) {
        return current;
      }
      var opened = opener.get();
      sessions.put(key, opened);
      return opened;
    } finally {
      sessionsLock.unlock();
    }
  }

  /** An invocation on a host session that holds only the given permission. */
  public Invocation hostInvocation(NamespacedId permission, Duration timeout) {
    // The principal id comes from the permission value. ensure is given exactly one grant, so the
    // session carries only that permission.
    var session = openSession(hostSessions, permission, () -> {
      var principal = service.principals().ensure(
          service.principals().serviceId("module-services:" + permission.value()),
          Set.of(new IdentityDirectory.Grant(
              "com.rennerio.scadaops.gateway", permission, java.util.Set.of(), true)));
      return authority.hostSession(principal.id());
    });
    // Each call binds a fresh random id, with a deadline of now plus the timeout on the injected
    // clock.
    return session.bind(
        UUID.randomUUID(), clock.instant().plus(timeout), () -> false).invocation();
  }

  /**
   * Runtime status of the given resources of one type.
   */
  public java.util.Map<java.util.UUID, com.rennerio.scadaops.sdk.ResourceStatus>
      resourceStatuses(
          Invocation invocation, NamespacedId typeId, List<java.util.UUID> resources) {
    return RuntimeStatuses.of(modules, invocation, typeId, resources);
  }

  /**
   * Delivery status merged with the live runtime status. If the runtime
   * status cannot be read, the delivery status stands.
   */
  public ResourceAdministration.Status runtimeStatus(
      Invocation invocation, ResourceRevision head) {
    // Retired resources return the delivery status without asking the runtime.
    var delivery = resources().runtimeStatus(head);
    if (head.retired()) {
      return delivery;
    }
    try {
      var status = resourceStatuses(invocation, head.content().typeId(),
          java.util.List.of(head.content().resourceId())).get(head.content().resourceId());
      return RuntimeStatuses.merge(delivery, status);
    } catch (Failure isolated) {
      return delivery;
    }
  }

  /**
   * A host session for a named internal service holding exactly the given
   * actions as direct grants.
   */
  public com.rennerio.scadaops.kernel.SessionAuthority.Session hostServiceSession(
      String name, Set<String> permissions) {
    // Each action is prefixed with the fixed namespace, and the set removes duplicate actions
    // before ensure is called.
    var grants = new java.util.HashSet<IdentityDirectory.Grant>();
    for (String action : permissions) {
      grants.add(new IdentityDirectory.Grant("com.rennerio.scadaops.gateway",
          new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true));
    }
    var principal = service.principals().ensure(
        service.principals().serviceId(name), Set.copyOf(grants));
    return authority.hostSession(principal.id());
  }

  /**
   * Module administration, created lazily on first use.
   */
  public ModuleConsole moduleConsole() {
    // Double-checked lazy creation on the volatile field; the synchronized block makes concurrent
    // first calls create one console.
    var current = moduleConsole;
    if (current != null) {
      return current;
    }
    // Created at most once.
    synchronized (this) {
      if (moduleConsole == null) {
        try {
          moduleConsole = ModuleConsole.of(service, this, store);
        } catch (java.io.IOException ex) {
          System.getLogger(WebBackend.class.getName()).log(
              System.Logger.Level.ERROR, "Module upload directory unavailable", ex);
          throw new Failure(Failure.Code.UNAVAILABLE, "Module administration is unavailable");
        }
      }
      return moduleConsole;
    }
  }

  /**
   * Restart support of this runtime; unsupervised unless set otherwise.
   */
  private volatile ServiceRestart serviceRestart = ServiceRestart.UNSUPERVISED;

  public ServiceRestart serviceRestart() {
    return serviceRestart;
  }

  /**
   * null is rejected with NullPointerException, so serviceRestart() never returns null.
   */
  public void serviceRestart(ServiceRestart serviceRestart) {
    this.serviceRestart = Objects.requireNonNull(serviceRestart);
  }

  /**
   * Whether module uploads are enabled.
   */
  boolean moduleUploadsEnabled() {
    // Any runtime exception from the console, including a failure to create it, falls back to
    // deciding from the home directory and the environment variables.
    try {
      return moduleConsole().uploadsEnabled();
    } catch (RuntimeException startupProjectionFailure) {
      // Without a console, decide from the home directory and environment.
      return ModuleUploads.enabled(
          service.files().home, System.getenv());
    }
  }

    /**
     * Short action names, without the namespace prefix, that a peer may ever be granted.
     */
  /** Actions a network caller may be granted. */
  static final Set<String> NETWORK_ACTIONS = Set.of(
      "signals.read", "signals.write", "models.read",
      "history.read", "history.query",
      "alarms.read", "alarms.journal", "alarms.acknowledge", "alarms.shelve");

  private static final int MAX_NETWORK_SESSIONS = 1024;

    /**
     * Written only under the instance lock, by network() and stopNetwork(). It is volatile so the
     * unlocked fast path sees a fully built instance.
     */
  private volatile GatewayNetwork network;

    /**
     * A non-null value marks the network as started. startNetwork returns early while it is set,
     * and stopNetwork clears it.
     */
  private volatile AutoCloseable networkWatch;
    private volatile InstallationSettings installationSettings;

    /**
     * Describes a peer-side caller: the roles held through the peer's role and a display label
     * such as "Plant A / alice". Entries are keyed by the session principal id.
     */
    private record NetworkActor(Set<UUID> roles, String label) { }

    private final java.util.Map<UUID, NetworkActor> networkActors = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a session key built in networkInvocation to the session opened for it, so repeated peer
     * calls with the same peer, role, access mode and user share one principal.
     */
    private final java.util.Map<String, SessionAuthority.Session> networkSessions = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Copies the field into a local so the common path does a single volatile read. If
     * createNetwork throws, the field stays null and the next call tries again.
     */
    public GatewayNetwork network() {
        GatewayNetwork current = network;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (network == null) {
                network = createNetwork();
            }
            return network;
        }
    }

    public PeerChannels peerChannels() {
        return network();
    }

    /**
     * The key lives at <home>/secrets/network.key. The installation id and the name supplier are
     * passed along so the identity can be tied to this installation.
     */
    private GatewayNetwork createNetwork() {
        NetworkIdentity identity;
        try {
            identity = NetworkIdentity.load(
                    service.files().home.resolve("secrets").resolve("network.key"),
                    authority.installationId(), this::networkName);
        } catch (IOException error) {
            // The IOException detail goes only to the log. The caller receives a generic
            // UNAVAILABLE failure.
            System.getLogger(WebBackend.class.getName())
                    .log(System.Logger.Level.ERROR, "Gateway network key unavailable", error);
            throw new Failure(Failure.Code.UNAVAILABLE, "The gateway network key could not be read");
        }
        GatewayNetwork created = new GatewayNetwork(identity, settings(),
                new PeerStore.Postgres(service.database()), clock, GatewayVersion.HOST.toString());
        // Metrics are optional. When they are present, the supplier re-reads the link states each
        // time it is invoked, so values stay current without extra polling here.
        if (service.metrics() != null) {
            service.metrics().networkLinks(() -> networkMetrics(created));
        }
        return created;
    }

    /**
     * Reduces each link to name, state and round-trip milliseconds for the metrics exporter.
     */
    private static List<GatewayMetrics.NetworkLink> networkMetrics(GatewayNetwork network) {
        return network.metrics().stream()
                .map(m -> new GatewayMetrics.NetworkLink(m.name(), m.state(), m.roundTripMs()))
                .toList();
    }

    /**
     * Precedence is the system property, then the environment variable, then the metrics system
     * name, then "scadaops". The environment is read only when the property is absent. If the
     * property is set to "  ", the environment value is skipped and the blank falls through to the
     * metrics name.
     */
    private String networkName() {
        String configured = System.getProperty("scadaops.network.name");
        if (configured == null) {
            configured = System.getenv("SCADAOPS_NETWORK_NAME");
        }
        if (configured != null && !configured.isBlank()) {
            return configured.strip();
        }
        return service.metrics() != null ? service.metrics().systemName() : "scadaops";
    }

    /**
     * Synchronized and idempotent while networkWatch is set. Without a dispatcher it returns
     * before setting networkWatch, so a later call runs the peer and fleet start steps again.
     */
    public synchronized void startNetwork() {
        if (networkWatch != null) {
            return;
        }
        peerChannels(network());
        fleet().start(FleetInventory.POLL_EVERY);
        LiveResourceDispatcher dispatcher = service.dispatcher();
        if (dispatcher == null) {
            return;
        }
        // Feeds LinkConfig resources of the gateway module into the network's watcher, so link
        // configuration changes reach the running network. The supplier returns true
        // unconditionally.
        networkWatch = dispatcher.watch("com.rennerio.scadaops.gateway", WebBackend.class.getClassLoader(),
                LinkConfig.TYPE, network().watcher(), () -> true);
    }

    /**
     * Clears networkWatch after closing it, so startNetwork's guard no longer treats the network
     * as started. The fleet inventory and the network are closed in that order.
     */
    public synchronized void stopNetwork() {
        closeQuietly(networkWatch);
        networkWatch = null;
        closeQuietly(fleet);
        fleet = null;
        fleetDiagnostics = null;
        GatewayNetwork current = network;
        network = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Turns a peer request into a local invocation. It resolves held roles and narrowed grants
     * from one access snapshot, finds or opens a cached session for the key, records the actor
     * label and binds a fresh invocation. A null or unknown role holds no roles.
     */
    public Invocation networkInvocation(UUID peer, String peerName, String user, UUID role,
                                        boolean write, java.time.Instant deadline) {
        AccessStore.Snapshot snapshot = access().snapshot();
        Set<UUID> held = (role != null && snapshot.role(role) != null)
                ? snapshot.heldRoles(java.util.List.of(new Roles.Assignment(role, Set.of()))) : Set.of();
        Set<IdentityDirectory.Grant> grants = networkGrants(snapshot, role, write);
        // The key joins peer, role, access mode, the role's string form as it stands in the
        // snapshot, and user, for example "network-peer:<peer>:<role>:r:<role as listed>:alice".
        // Read and write requests therefore never share a principal.
        String key = "network-peer:" + peer + ":" + role + ":" + (write ? "w" : "r") + ":"
                + snapshot.role(role == null ? new UUID(0, 0) : role) + ":" + user;
        // Keeps the session cache bounded
        if (networkSessions.size() >= MAX_NETWORK_SESSIONS && !networkSessions.containsKey(key)) {
            clearNetworkSessions();
        }
        // An immutable copy of the grants is what the session factory captures and hands to the
        // principal directory.
        Set<IdentityDirectory.Grant> granted = Set.copyOf(grants);
        SessionAuthority.Session session = openSession(networkSessions, key, () -> {
            // The service principal's id is derived from the key, and the ensure call gives it
            // exactly the narrowed grants.
            IdentityDirectory.Principal principal = service.principals().ensure(
                    service.principals().serviceId(key), granted);
            return authority.hostSession(principal.id());
        });
        // A missing or blank user is shown as "system", for example "Plant A / system".
        String label = peerName + " / " + ((user != null && !user.isBlank()) ? user : "system");
        // Registered under the session principal so networkRoles and networkLabel can resolve the
        // actor later from the invocation's principal.
        networkActors.put(session.principal(), new NetworkActor(held, label));
        // Each call gets a new random invocation id and the caller's deadline. The cancellation
        // check always reports false.
        return session.bind(UUID.randomUUID(), deadline, () -> false).invocation();
    }

    /**
     * Has three cases. A known role expands its grants: an everything grant becomes all nine
     * network actions, and gateway-module grants for network actions are copied with their
     * resource scope. A null role gets the six read actions. A non-null role missing from the
     * snapshot gets nothing. For example, an everything role with write false ends with six
     * grants.
     */
    static Set<IdentityDirectory.Grant> networkGrants(AccessStore.Snapshot snapshot,
                                                      UUID role, boolean write) {
        Set<IdentityDirectory.Grant> grants = new HashSet<>();
        if (role != null && snapshot.role(role) != null) {
            for (IdentityDirectory.Grant g : Roles.grants(role, Set.of(), snapshot.roles(), role)) {
                if (g.everything()) {
                    for (String a : NETWORK_ACTIONS) {
                        grants.add(networkGrant(a));
                    }
                } else if (g.moduleId().equals("com.rennerio.scadaops.gateway")
                        && NETWORK_ACTIONS.contains(g.permission().value()
                        .substring("com.rennerio.scadaops/".length()))) {
                    // Keeps module, permission, resources, allResources and paths. The remaining
                    // fields are reset to an empty set, false and null.
                    grants.add(new IdentityDirectory.Grant(g.moduleId(), g.permission(),
                            g.resources(), g.allResources(), g.paths(), java.util.Set.of(), false, null));
                }
            }
        } else if (role == null) {
            for (String a : NETWORK_READS) {
                grants.add(networkGrant(a));
            }
        }
        if (!write) {
            // Write permissions are matched by full namespaced id, which is why NETWORK_WRITES
            // holds full ids while the action sets hold short names.
            grants.removeIf(g -> NETWORK_WRITES.contains(g.permission().value()));
        }
        return grants;
    }

    /**
     * Closes each session before dropping the map entries, so evicted sessions are not left open.
     */
    private void clearNetworkSessions() {
        for (SessionAuthority.Session session : networkSessions.values()) {
            closeQuietly(session);
        }
        networkSessions.clear();
        networkActors.clear();
    }

    /**
     * The subset given to a peer that names no role: everything except signal writes,
     * acknowledging and shelving alarms.
     */
    static final Set<String> NETWORK_READS = Set.of(
            "signals.read", "models.read", "history.read", "history.query",
            "alarms.read", "alarms.journal");

    static final Set<String> NETWORK_WRITES = Set.of(
            "com.rennerio.scadaops/signals.write",
            "com.rennerio.scadaops/alarms.acknowledge",
            "com.rennerio.scadaops/alarms.shelve");

    /**
     * Builds a gateway-module grant for one short action name, prefixed into the scadaops
     * namespace, with an empty resource set.
     */
    private static IdentityDirectory.Grant networkGrant(String action) {
        return new IdentityDirectory.Grant("com.rennerio.scadaops.gateway",
                new NamespacedId("com.rennerio.scadaops/" + action), Set.of(), true);
    }

    /**
     * Returns an empty set for principals that did not come through networkInvocation.
     */
    java.util.Set<UUID> networkRoles(UUID actor) {
        NetworkActor known = networkActors.get(actor);
        return known == null ? Set.of() : known.roles();
    }

    /**
     * Returns null, not a default label, for unknown principals.
     */
    String networkLabel(UUID actor) {
        NetworkActor known = networkActors.get(actor);
        return known == null ? null : known.label();
    }

    /**
     * The TreeSet sorts the names and merges duplicates. Two assignments of the same role yield
     * one name.
     */
    java.util.Set<String> roleNamesOf(java.util.List<Roles.Assignment> roles) {
        AccessStore.Snapshot snapshot = access().snapshot();
        java.util.Set<String> out = new TreeSet<>();
        for (Roles.Assignment a : roles) {
            out.add(snapshot.roleName(a.role()));
        }
        return out;
    }

    public java.util.List<FeatureBackend.Listed> tagProviders() {
        return listed(FeatureBackend.TAG_PROVIDER);
    }

    public JsonNode tagProviderBody(UUID provider) {
        return liveBody(provider, FeatureBackend.TAG_PROVIDER);
    }

    /**
     * Passes the event straight to the service audit record with the caller's outcome and details.
     */
    public void recordNetwork(Invocation invocation, NamespacedId action, String outcome,
                              java.util.Map<String, String> details) {
        service.record(invocation, action, outcome, details);
    }

    public static final NamespacedId ENVIRONMENT_SET =
            new NamespacedId("com.rennerio.scadaops/environment.set");

    public static final NamespacedId PROJECT_PROMOTE =
            new NamespacedId("com.rennerio.scadaops/project.promote");

    public static final NamespacedId PROJECT_RECEIVE =
            new NamespacedId("com.rennerio.scadaops/project.receive");

    /**
     * Builds the audit reason from origin and sender. For example, origin "north-1" and sender
     * "alice" give "promoted from gateway north-1 by alice", and a blank origin gives "promoted
     * from another gateway". The outcome is "succeeded" only when committed.
     */
    public void recordProjectReceived(Invocation invocation, UUID projectId,
                                      String origin, String sender, boolean committed) {
        java.util.Map<String, String> details = new java.util.LinkedHashMap<>();
        details.put("resourceId", projectId.toString());
        details.put("reason", "promoted from "
                + (origin == null || origin.isBlank() ? "another gateway" : "gateway " + clip(origin))
                + (sender == null || sender.isBlank() ? "" : " by " + clip(sender)));
        service.record(invocation, PROJECT_RECEIVE, committed ? "succeeded" : "failed", details);
    }

    /**
     * Control characters, including newlines, become spaces, so a peer-supplied name cannot split
     * an audit line. The result is capped at 120 characters.
     */
    private static String clip(String text) {
        String clean = text.replaceAll("[\\p{Cntrl}]", " ").strip();
        return clean.length() > 120 ? clean.substring(0, 120) : clean;
    }

    /**
     * Rebuilt from the current settings on every call, not cached.
     */
    public Environments environments() {
        return Environments.of(settings());
    }

    /**
     * Authorization comes first, so an unauthorized caller changes nothing and leaves no audit
     * entry. The recorded reason is the name the environment actually ended on.
     */
    public Environments.Current setEnvironment(Invocation invocation, String name) {
        authorize(invocation, SETTINGS_EDIT, null);
        Environments.Current current = environments().set(name);
        service.record(invocation, ENVIRONMENT_SET, "succeeded",
                java.util.Map.of("reason", current.name()));
        return current;
    }

    /**
     * Assembled fresh on each call. It reports its audit events under PROJECT_PROMOTE and reads
     * module versions through moduleVersions.
     */
    public EnvironmentPromotion promotion() {
        ProjectPublisher publisher = publisher();
        return new EnvironmentPromotion(resources(), releases(), publisher, environments(),
                EnvironmentPromotion.connector(publisher), this::moduleVersions,
                (i, outcome, details) -> service.record(i, PROJECT_PROMOTE, outcome, details),
                clock);
    }

    /**
     * Lists only active modules, in console order. A repeated moduleId keeps the version of its
     * last active entry.
     */
    private java.util.Map<String, String> moduleVersions(Invocation invocation) {
        java.util.Map<String, String> versions = new java.util.LinkedHashMap<>();
        for (JsonNode item : moduleConsole().list(invocation).path("items")) {
            if (item.path("active").asBoolean(false)) {
                versions.put(item.path("moduleId").asText(), item.path("version").asText());
            }
        }
        return versions;
    }

    /**
     * Edit permission is checked before the size limit, and both come before any secret lookup.
     * Ids are echoed into "present" or "missing". An empty list yields two empty arrays, and a
     * repeated id appears twice.
     */
    public com.fasterxml.jackson.databind.node.ObjectNode secretsExist(
            Invocation invocation, java.util.List<UUID> ids) {
        resources().authorizeEdit(invocation);
        if (ids.size() > 256) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 256 secret ids");
        }
        com.fasterxml.jackson.databind.node.ObjectNode node =
                com.rennerio.scadaops.kernel.http.WireJson.object();
        com.fasterxml.jackson.databind.node.ArrayNode present = node.putArray("present");
        com.fasterxml.jackson.databind.node.ArrayNode missing = node.putArray("missing");
        for (UUID id : ids) {
            if (service.secrets().exists(id)) {
                present.add(id.toString());
            } else {
                missing.add(id.toString());
            }
        }
        return node;
    }

    public com.rennerio.scadaops.kernel.fleet.FleetDistribution fleetDistribution() {
        return distribution();
    }

    public static final NamespacedId FLEET_LABELS = new NamespacedId("com.rennerio.scadaops/fleet.labels");
    public static final NamespacedId FLEET_DESIRED = new NamespacedId("com.rennerio.scadaops/fleet.desired");
    public static final NamespacedId FLEET_VALIDATE = new NamespacedId("com.rennerio.scadaops/fleet.validate");
    public static final NamespacedId FLEET_APPLY = new NamespacedId("com.rennerio.scadaops/fleet.apply");

    private volatile com.rennerio.scadaops.kernel.fleet.FleetStore fleetStore;
    private volatile java.util.Map.Entry<java.time.Instant, JsonNode> inventoryRead;
    private volatile com.rennerio.scadaops.kernel.fleet.Rollouts fleetRollouts;
    private volatile com.rennerio.scadaops.kernel.fleet.RolloutBackups fleetBackups;

    private volatile GatewayBackups gatewayBackups;

    /**
     * Lazily builds the Postgres fleet store once, with the same locking pattern as network().
     */
    public com.rennerio.scadaops.kernel.fleet.FleetStore fleetStore() {
        com.rennerio.scadaops.kernel.fleet.FleetStore current = fleetStore;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (fleetStore == null) {
                fleetStore = new FleetRecords.Postgres(service.database());
            }
            return fleetStore;
        }
    }

    /**
     * Constructed per call, but it shares the cached store and the instance-wide fleetLocks, so
     * concurrent distributions still serialise per target.
     */
    public com.rennerio.scadaops.kernel.fleet.Distribution distribution() {
        return new com.rennerio.scadaops.kernel.fleet.Distribution(
                fleetStore(), this::publishTargets, this::fleetProject, promotion(),
                this::fleetInventoryRecent, this::recordFleet, clock, fleetLocks);
    }

    /**
     * Serves the cached inventory for one second, inclusive. A read at 10.000s is reused for calls
     * up to 11.000s, and a call at 11.001s reads again.
     */
    private JsonNode fleetInventoryRecent() {
        java.time.Instant now = clock.instant();
        java.util.Map.Entry<java.time.Instant, JsonNode> last = inventoryRead;
        if (last != null && !now.isAfter(last.getKey().plusSeconds(1))) {
            return last.getValue();
        }
        JsonNode read = fleet().inventory();
        inventoryRead = java.util.Map.entry(now, read);
        return read;
    }

    /**
     * Maps the short action to its audit id. "apply" and any unrecognised action are recorded as
     * FLEET_APPLY.
     */
    private void recordFleet(Invocation invocation, String action, String outcome,
                             java.util.Map<String, String> details) {
        NamespacedId id = switch (action) {
            case "labels" -> FLEET_LABELS;
            case "desired" -> FLEET_DESIRED;
            case "validate" -> FLEET_VALIDATE;
            default -> FLEET_APPLY;
        };
        service.record(invocation, id, outcome, details);
    }

    /**
     * Pages through publish targets 1000 at a time, using the last resource id as the cursor.
     * Retired targets are skipped. A target that fails to load is logged at DEBUG and left out, so
     * one bad target does not hide the rest. For example, 2500 targets are read as pages of 1000,
     * 1000 and 500.
     */
    private java.util.List<ProjectPublisher.Target> publishTargets() {
        Invocation invocation = hostInvocation(ResourceAdministration.READ, Duration.ofSeconds(10));
        ProjectPublisher publisher = publisher();
        java.util.List<ProjectPublisher.Target> targets = new java.util.ArrayList<>();
        UUID after = null;
        while (true) {
            java.util.List<com.rennerio.scadaops.kernel.ResourceStore.Listed> page =
                    resources().list(invocation, ProjectPublisher.TARGET, null, after, 1000);
            for (com.rennerio.scadaops.kernel.ResourceStore.Listed listed : page) {
                if (listed.revision().retired()) {
                    continue;
                }
                UUID id = listed.revision().content().resourceId();
                try {
                    targets.add(publisher.target(invocation, id));
                } catch (Failure error) {
                    System.getLogger(WebBackend.class.getName()).log(
                            System.Logger.Level.DEBUG, "Publish target " + id + " left out of the fleet", error);
                }
            }
            // A short page ends the loop. When the total is an exact multiple of 1000, one extra
            // empty page is fetched.
            if (page.size() < 1000) {
                return targets;
            }
            // The cursor comes from the last listed entry, retired or not, so paging always moves
            // forward.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /**
     * Prefers releases: the first release supplies the name and every release supplies its
     * version, in list order. With no releases it falls back to the live resource. A retired
     * resource, a non-project resource or NOT_FOUND gives empty, and any other failure propagates.
     */
    private java.util.Optional<com.rennerio.scadaops.kernel.fleet.Distribution.Project> fleetProject(
            Invocation invocation, UUID projectId) {
        java.util.List<ProjectReleases.Release> all = releases().releases(invocation, projectId);
        java.util.List<Integer> versions = new java.util.ArrayList<>();
        for (ProjectReleases.Release release : all) {
            versions.add(Integer.valueOf(release.version()));
        }
        if (!all.isEmpty()) {
            return java.util.Optional.of(new com.rennerio.scadaops.kernel.fleet.Distribution.Project(
                    all.getFirst().projectName(), versions));
        }
        try {
            com.rennerio.scadaops.sdk.ResourceRevision head = resources().read(invocation, projectId);
            if (head.retired() || !head.content().typeId().equals(ProjectBundles.PROJECT)) {
                return java.util.Optional.empty();
            }
            JsonNode body = com.rennerio.scadaops.kernel.CanonicalJson.object(head.content().bodyJson());
            return java.util.Optional.of(new com.rennerio.scadaops.kernel.fleet.Distribution.Project(
                    body.path("name").asText(projectId.toString()), java.util.List.of()));
        } catch (Failure error) {
            if (error.code() == Failure.Code.NOT_FOUND) {
                return java.util.Optional.empty();
            }
            throw error;
        }
    }

    /**
     * Built once under the instance lock. Its invocation supplier binds a new id with a
     * five-minute deadline on each call from a host session limited to the five listed
     * permissions. Rollout work runs on virtual threads.
     */
    public com.rennerio.scadaops.kernel.fleet.Rollouts fleetRollouts() {
        com.rennerio.scadaops.kernel.fleet.Rollouts current = fleetRollouts;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (fleetRollouts == null) {
                SessionAuthority.Session session = hostServiceSession("fleet-rollouts", Set.of(
                        "resources.read", "resources.edit", "secrets.write", "service.read", "fleet.rollout",
                        "modules.read"));
                fleetRollouts = new com.rennerio.scadaops.kernel.fleet.Rollouts(
                        this::fleetDistribution,
                        fleetJobs(),
                        this::released,
                        new com.rennerio.scadaops.kernel.fleet.RolloutRecords.Postgres(service.database()),
                        this::authorizeHost,
                        service::record,
                        () -> session.bind(UUID.randomUUID(), clock.instant().plus(Duration.ofMinutes(5)),
                                () -> false).invocation(),
                        clock, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
            }
            return fleetRollouts;
        }
    }

    /**
     * A new job runner per call. It shares fleetLocks with Distribution, so jobs and rollouts
     * exclude each other per target.
     */
    public com.rennerio.scadaops.kernel.fleet.FleetJobs fleetJobs() {
        return new com.rennerio.scadaops.kernel.fleet.RemoteJobs(publisher()::remoteBackup,
                service::record, clock, fleetLocks);
    }

    /**
     * Building this also builds gatewayBackups first. Retention is read through
     * gateway.current().keep() at use time, not fixed at construction. It is then attached back to
     * the gateway with a "backup-scheduler" session that can only roll out fleet work.
     */
    public com.rennerio.scadaops.kernel.fleet.RolloutBackups fleetBackups() {
        com.rennerio.scadaops.kernel.fleet.RolloutBackups current = fleetBackups;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (fleetBackups == null) {
                GatewayBackups gateway = gatewayBackups();
                fleetBackups = new com.rennerio.scadaops.kernel.fleet.RolloutBackups(
                        store,
                        new com.rennerio.scadaops.kernel.fleet.RolloutBackups.Postgres(
                                service.database(), () -> gateway.current().keep()),
                        this::authorizeHost, service::record, clock, this::localGatewayId, gateway);
                SessionAuthority.Session session = hostServiceSession("backup-scheduler",
                        Set.of("fleet.rollout"));
                gateway.attach(fleetBackups, () -> session.bind(UUID.randomUUID(),
                        clock.instant().plus(Duration.ofMinutes(5)), () -> false).invocation());
            }
            return fleetBackups;
        }
    }

    /**
     * Reads installation settings through a method reference, so later changes are seen without
     * rebuilding.
     */
    public GatewayBackups gatewayBackups() {
        GatewayBackups current = gatewayBackups;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (gatewayBackups == null) {
                gatewayBackups = new GatewayBackups(settings(), service.secrets(), service.database(),
                        clock, this::installationSettings);
            }
            return gatewayBackups;
        }
    }

    /**
     * Returns the current backup view only after the settings-edit check.
     */
    public ObjectNode backupSettings(Invocation invocation) {
        authorize(invocation, SETTINGS_EDIT, null);
        return gatewayBackups().view();
    }

    /**
     * Calling fleetBackups first guarantees the gateway backups have their rollout store and
     * scheduler session attached before the update. The audit entry records whether a passphrase
     * was set or removed, never its value, and reports SCHEDULED or MANUAL from the resulting
     * schedule.
     */
    public ObjectNode updateBackupSettings(Invocation invocation, JsonNode body) {
        authorize(invocation, SETTINGS_EDIT, null);
        fleetBackups();
        ObjectNode view = gatewayBackups().update(invocation, body);
        service.record(invocation, new NamespacedId("com.rennerio.scadaops/backup.settings"), "succeeded",
                java.util.Map.of("state", view.path("schedule").path("enabled").asBoolean() ? "SCHEDULED" : "MANUAL",
                        "reason", "Backup settings changed"
                                + (body.path("passphrase").isTextual() ? "; passphrase set" : "")
                                + (body.path("clearPassphrase").asBoolean(false) ? "; passphrase removed" : "")));
        return view;
    }
    /** Target locks shared by site restores and remote restores. */
    /**
     * One lock table for the whole backend. Per-call Distribution and RemoteJobs instances
     * coordinate through it.
     */
    private final com.rennerio.scadaops.kernel.fleet.TargetLocks fleetLocks =
            new com.rennerio.scadaops.kernel.fleet.TargetLocks();
    private volatile com.rennerio.scadaops.kernel.fleet.FleetDiagnostics fleetDiagnostics;
    private volatile com.rennerio.scadaops.kernel.fleet.FleetInventory fleet;
    private volatile com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities migrationIdentities;
    private volatile com.rennerio.scadaops.kernel.migration.history.HistoryTransfers historyTransfers;
    /** The service session historical imports run under, reused while it stays open. */
    private volatile SessionAuthority.Session migrationHistorySession;
    private volatile com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover migrationCutover;
    private volatile com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers alarmTransfers;
  /**
   * Read and replaced only inside synchronized (this), so concurrent callers share one open
   * session.
   */
    private volatile SessionAuthority.Session migrationAlarmsSession;
    private volatile com.rennerio.scadaops.kernel.migration.operations.MigrationPlans migrationPlans;
    /**
     * Returns null instead of throwing when the network identity cannot be built, for example when
     * the key file is unreadable. Backups can then proceed without a gateway id.
     */
    private java.util.UUID localGatewayId() {
        try {
            return network().identity().gatewayId();
        } catch (RuntimeException error) {
            System.getLogger(WebBackend.class.getName()).log(System.Logger.Level.DEBUG,
                    "No gateway identity for backups", error);
            return null;
        }
    }

    /** The probes an installation restore checks against; null where they are not available. */
    private volatile InstallationPreflight.Probes installationProbes;

    /**
     * Site restore over this host's own resources, secrets, configuration tables,
     * users and installation settings.
     */
    public com.rennerio.scadaops.kernel.fleet.SiteRestore siteRestore() {
        // The administration is looked up once per siteRestore call, and every writer method
        // delegates to this same instance for the life of the returned SiteRestore.
        com.rennerio.scadaops.kernel.ResourceAdministration admin = resources();
        com.rennerio.scadaops.kernel.fleet.SiteRestore.Writer writer =
                new com.rennerio.scadaops.kernel.fleet.SiteRestore.Writer() {
            @Override
            public com.rennerio.scadaops.kernel.ResourceAdministration.BatchOutcome apply(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.List<com.rennerio.scadaops.kernel.ResourceAdministration.WriteRequest> writes,
                    java.util.Set<java.util.UUID> restore) {
                return admin.apply(invocation, writes, restore);
            }

            @Override
            public void retire(com.rennerio.scadaops.sdk.Invocation invocation,
                          java.util.UUID id, com.rennerio.scadaops.sdk.Digest expected) {
                admin.retire(invocation, id, expected);
            }

            @Override
            public java.util.Set<com.rennerio.scadaops.sdk.NamespacedId> knownTypes(
                    com.rennerio.scadaops.sdk.Invocation invocation) {
                // The set keeps each type id once, even when several published types share one id.
                java.util.Set<com.rennerio.scadaops.sdk.NamespacedId> known = new java.util.HashSet<>();
                for (com.rennerio.scadaops.kernel.ExtensionRegistry.PublishedType type : admin.types(invocation)) {
                    known.add(type.type().typeId());
                }
                return known;
            }

            @Override
            public String passphrase() {
                // The same passphrase as the gateway's own backups.
                return gatewayBackups().passphrase();
            }

            @Override
            public void restoreSecrets(java.util.List<com.rennerio.scadaops.kernel.SecretStore.Exported> secrets) {
                // Secrets are restored one at a time in list order; if one restore throws, the
                // loop stops and nothing undoes the secrets already restored.
                for (com.rennerio.scadaops.kernel.SecretStore.Exported secret : secrets) {
                    service.secrets().restore(secret);
                }
            }

            @Override
            public java.util.Map<String, Integer> restoreTables(com.fasterxml.jackson.databind.JsonNode tables,
                                       java.util.UUID keepUser) {
                // keepUser is passed through unchanged to ConfigurationTables.restore, along with
                // this service's database.
                return com.rennerio.scadaops.kernel.ConfigurationTables.restore(
                        service.database(), tables, keepUser);
            }

            @Override
            public java.util.Map<String, com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess> currentUsers() {
                java.util.Map<String, com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess> out =
                        new java.util.HashMap<>();
                // The map is keyed by username, so if two users share a username the one listed
                // later replaces the earlier one.
                for (com.rennerio.scadaops.kernel.UserDirectory.User u : service.users().list()) {
                    out.put(u.username(),
                            new com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess(
                                    u.enabled(), roleNamesOf(u.roles())));
                }
                return out;
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode installationPlan(
                    com.fasterxml.jackson.databind.JsonNode backup) {
                return InstallationBackup.plan(installationSettings(), backup);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode restoreInstallation(
                    com.fasterxml.jackson.databind.JsonNode backup,
                    com.rennerio.scadaops.sdk.Invocation invocation) {
                // The volatile field is copied into a local so that the null check and the call
                // below use the same Probes object.
                InstallationPreflight.Probes probes = installationProbes;
                // Without probes the restore fails as UNAVAILABLE before
                // InstallationBackup.restore is called, so no settings are written.
                if (probes == null) {
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                            "The installation settings cannot be checked here");
                }
                try {
                    com.fasterxml.jackson.databind.node.ObjectNode result =
                            InstallationBackup.restore(installationSettings(), backup,
                                    probes, invocation.actorId(), actorName(invocation.actorId()));
                    // The audit record and the health re-evaluation happen only when "changed"
                    // holds entries; a missing "changed" field counts as empty. For example,
                    // changed ["a","b"] is recorded as "restored from a backup: a, b".
                    if (!result.path("changed").isEmpty()) {
                        java.util.List<String> keys = new java.util.ArrayList<>();
                        result.path("changed").forEach(k -> keys.add(k.asText()));
                        service.record(invocation, SETTINGS_EDIT, "succeeded",
                                installationAudit("restored from a backup: "
                                        + String.join(", ", keys), null));
                        evaluateHealthQuietly();
                    }
                    return result;
                } catch (java.io.IOException ex) {
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                            "The installation settings could not be written");
                }
            }
        };
        // The secret-existence check, local gateway id, authorization and audit recording are
        // passed as method references, so they are evaluated at each use, not when siteRestore is
        // built.
        return new com.rennerio.scadaops.kernel.fleet.SiteRestore(
                fleetBackups(), store, writer,
                id -> service.secrets().exists(id),
                this::localGatewayId,
                this::authorizeHost, service::record, fleetLocks);
    }

    /**
     * Restores on remote gateways, reached through the project publisher.
     */
    public com.rennerio.scadaops.kernel.fleet.RemoteRestore fleetRestore() {
        // The publisher is looked up once and captured by all three remote calls of the returned
        // RemoteRestore.
        ProjectPublisher publisher = publisher();
        com.rennerio.scadaops.kernel.fleet.RemoteRestore.Remote remote =
                new com.rennerio.scadaops.kernel.fleet.RemoteRestore.Remote() {
            @Override
            public com.fasterxml.jackson.databind.JsonNode backups(
                    com.rennerio.scadaops.sdk.Invocation invocation, java.util.UUID targetId) {
                return publisher.remoteBackups(invocation, targetId);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode plan(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.UUID targetId, java.util.UUID backupId) {
                return publisher.remoteRestorePlan(invocation, targetId, backupId);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode restore(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.UUID targetId, java.util.UUID backupId, String planDigest) {
                return publisher.remoteRestore(invocation, targetId, backupId, planDigest);
            }
        };
        // The same fleetLocks instance is passed here as in siteRestore, and receipts are saved
        // through fleetStore().
        return new com.rennerio.scadaops.kernel.fleet.RemoteRestore(
                remote, fleetStore()::saveReceipt, service::record, fleetLocks, clock);
    }

    /**
     * Whether the project has a release with this version number.
     */
    private boolean released(
            com.rennerio.scadaops.sdk.Invocation invocation, java.util.UUID projectId, String version) {
        // The version is compared as the decimal text of the release number, so "7" matches
        // release 7 while "07" or " 7" never match.
        for (ProjectReleases.Release release : releases().releases(invocation, projectId)) {
            if (Integer.toString(release.version()).equals(version)) return true;
        }
        return false;
    }

    /** Starts the rollout supervisor. */
    public void startFleetRollouts() {
        // The supervisor gets a one-second period; fleetRollouts() builds the supervisor if it
        // does not exist yet.
        fleetRollouts().start(java.time.Duration.ofSeconds(1));
    }

    /** Stops the rollout supervisor, if one was built. */
    public void stopFleetRollouts() {
        com.rennerio.scadaops.kernel.fleet.Rollouts current;
        // Only the field read happens under the lock; close runs outside it so other synchronized
        // getters are not blocked while the supervisor shuts down.
        synchronized (this) {
            current = fleetRollouts;
        }
        if (current != null) {
            current.close();
        }
    }

    /** The labels of the distribution targets, keyed by inventory id; the first
     *  labelled target of an id wins, and unknown ids get no labels. */
    public java.util.function.Function<String, java.util.Map<String, String>>
            fleetLabels() {
        // The map is filled once per fleetLabels call, so the returned function answers from the
        // targets as they stood at that moment and does not see later changes.
        java.util.Map<String, java.util.Map<String, String>> byEntry = new java.util.HashMap<>();
        for (com.rennerio.scadaops.kernel.fleet.FleetTarget entry :
                fleetDistribution().targets()) {
            // Targets without an inventory id or with no labels are skipped, so they never shadow
            // a later labelled target with the same id.
            if (entry.inventoryId() != null && !entry.labels().isEmpty()) {
                byEntry.putIfAbsent(entry.inventoryId(), entry.labels());
            }
        }
        // An unknown id gets an immutable empty map, never null.
        return id -> byEntry.getOrDefault(id, java.util.Map.of());
    }

    /**
     * The fleet diagnostics over the inventory, the gateway links and this
     * host's own diagnostic, built once.
     */
    public com.rennerio.scadaops.kernel.fleet.FleetDiagnostics fleetDiagnostics() {
        // Fast path: once built, the instance is returned without taking the lock.
        com.rennerio.scadaops.kernel.fleet.FleetDiagnostics current = fleetDiagnostics;
        if (current != null) return current;
        synchronized (this) {
            // The field is checked again under the lock because another thread may have built the
            // diagnostics while this one waited.
            if (fleetDiagnostics == null) {
                fleetDiagnostics = new com.rennerio.scadaops.kernel.fleet.FleetDiagnostics(
                        clock, fleet(), this::fleetSources, this::localDiagnostics,
                        this::fetchDiagnostics);
            }
            return fleetDiagnostics;
        }
    }

    /** This site's diagnostic, signed with the gateway's network identity. */
    public com.fasterxml.jackson.databind.node.ObjectNode siteDiagnostics() {
        // The identity is fetched here for signing; localDiagnostics fetches it again for the
        // gateway id and name.
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        return com.rennerio.scadaops.kernel.fleet.SiteDiagnostics.sign(
                localDiagnostics(), identity);
    }

    private com.fasterxml.jackson.databind.node.ObjectNode localDiagnostics() {
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        // Up to 50 log entries at WARNING level are taken from the shared log buffer for the
        // diagnostic.
        java.util.List<com.rennerio.scadaops.kernel.LogBuffer.Entry> log =
                com.rennerio.scadaops.kernel.LogBuffer.shared().query(
                        0L, 0L, java.util.logging.Level.WARNING, null, null, 50).entries();
        return com.rennerio.scadaops.kernel.fleet.SiteDiagnostics.build(
                identity.gatewayId(), identity.name(), diagnosticsModules(),
                healthMonitor().latest(), log, clock.instant());
    }

    /**
     * The module console's list for the diagnostic; when it cannot be read the
     * failure is logged and an empty object is used instead.
     */
    private com.fasterxml.jackson.databind.JsonNode diagnosticsModules() {
        try {
            // The module list is read under a host invocation with READ and a ten-second limit.
            return moduleConsole().list(hostInvocation(
                    com.rennerio.scadaops.kernel.ModuleConsole.READ,
                    java.time.Duration.ofSeconds(10)));
        } catch (com.rennerio.scadaops.sdk.Failure ex) {
            System.getLogger(WebBackend.class.getName()).log(
                    System.Logger.Level.WARNING, "Modules left out of the diagnostics", ex);
            // Falling back to an empty object keeps a module-console failure from failing the
            // whole diagnostic.
            return com.rennerio.scadaops.kernel.http.WireJson.object();
        }
    }

    /** Asks the peer behind one gateway link for its diagnostic. */
    private com.fasterxml.jackson.databind.JsonNode fetchDiagnostics(java.util.UUID linkId) {
        // Channels are scanned in order, and only LinkChannel instances whose link id equals
        // linkId are used; the first match is called.
        for (com.rennerio.scadaops.kernel.network.PeerChannel channel : network().channels()) {
            if (channel instanceof com.rennerio.scadaops.kernel.network.LinkChannel link
                    && link.linkId().equals(linkId)) {
                return callLink(link, "fleet.diagnostics");
            }
        }
        // Reached when no current link has this id, for example when the link was removed after
        // the sources were listed.
        throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                "The gateway link no longer exists");
    }

    /** One service call on a link, awaited briefly. */
    private static com.fasterxml.jackson.databind.JsonNode callLink(
            com.rennerio.scadaops.kernel.network.LinkChannel link, String op) {
        try {
            // The call is given five seconds and the future is awaited for six, so the link's own
            // limit is normally reached first.
            return link.call(op,
                    com.rennerio.scadaops.kernel.http.WireJson.object(),
                    com.rennerio.scadaops.kernel.network.Caller.system("FLEET"),
                    java.time.Duration.ofSeconds(5)).get(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is set again before failing, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException ex) {
            // Execution failures and timeouts both become UNAVAILABLE; String.valueOf turns a null
            // message into the text "null" instead of throwing.
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                    String.valueOf(ex.getMessage()));
        }
    }

    /**
     * The fleet audit for a target or rollout, with actor ids resolved to user
     * names where the caller may list users.
     */
    public com.fasterxml.jackson.databind.node.ArrayNode fleetAudit(
            com.rennerio.scadaops.sdk.Invocation invocation, String targetId,
            String rolloutId, int limit) {
        // The invocation is checked against the clock before any user or audit data is read.
        invocation.check(clock);
        java.util.Map<String, String> names = new java.util.HashMap<>();
        // If users cannot be listed, the names map stays empty and names::get yields null for
        // every actor, so entries keep raw ids.
        try {
            for (com.rennerio.scadaops.kernel.UserDirectory.User user :
                    users(invocation)) {
                names.put(user.id().toString(), user.username());
            }
        } catch (com.rennerio.scadaops.sdk.Failure ignored) {
            // Without access to the users the actors stay unnamed.
        }
        // FleetAudit pages through the audit with the callback; the fifth audit argument is always
        // null here.
        return com.rennerio.scadaops.kernel.fleet.FleetAudit.query(
                (before, size, prefix) -> audit(invocation, before, size,
                        prefix, null),
                targetId, rolloutId, limit, names::get);
    }

    /**
     * This site's report, signed with the gateway's network identity.
     */
    public com.fasterxml.jackson.databind.node.ObjectNode siteReport() {
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        return com.rennerio.scadaops.kernel.fleet.SiteReport.sign(
                localReport(), identity);
    }

    /** The unsigned site report: identity, environment, host version, modules
     *  and current health. */
    private com.fasterxml.jackson.databind.node.ObjectNode localReport() {
        // Same fallback as diagnosticsModules: a module-console failure is logged and the report
        // goes out with an empty modules object.
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        com.fasterxml.jackson.databind.JsonNode modules;
        try {
            modules = moduleConsole().list(hostInvocation(
                    com.rennerio.scadaops.kernel.ModuleConsole.READ,
                    java.time.Duration.ofSeconds(10)));
        } catch (com.rennerio.scadaops.sdk.Failure ex) {
            System.getLogger(WebBackend.class.getName()).log(
                    System.Logger.Level.WARNING, "Modules left out of the site report", ex);
            modules = com.rennerio.scadaops.kernel.http.WireJson.object();
        }
        // The report combines the current environment's name, the host's gateway version, the
        // module list and the latest health result, stamped with the clock's current instant.
        return com.rennerio.scadaops.kernel.fleet.SiteReport.build(
                identity.gatewayId(), identity.name(), environments().current().name(),
                com.rennerio.scadaops.kernel.GatewayVersion.HOST.toString(),
                modules, healthMonitor().latest(), clock.instant());
    }

    public com.rennerio.scadaops.kernel.fleet.FleetInventory fleet() {
        com.rennerio.scadaops.kernel.fleet.FleetInventory current = fleet;
        if (current != null) return current;
        synchronized (this) {
            if (fleet == null) {
                // The inventory gets its peer sources and this host's unsigned report as
                // suppliers, so both are re-evaluated whenever the inventory asks, not captured
                // now.
                fleet = new com.rennerio.scadaops.kernel.fleet.FleetInventory(
                        clock, this::fleetSources, this::localReport, fleetStore());
            }
            return fleet;
        }
    }

    /** One source per gateway link, each fetching that peer's report on demand. */
    private java.util.Collection<com.rennerio.scadaops.kernel.fleet.FleetInventory.Source>
    fleetSources() {
        java.util.List<com.rennerio.scadaops.kernel.fleet.FleetInventory.Source> sources =
                new java.util.ArrayList<>();
        for (com.rennerio.scadaops.kernel.network.PeerChannel channel : network().channels()) {
            // Each link's state name and peer fingerprint are captured when the sources are
            // listed, while the report itself is fetched only when the source's supplier runs.
            if (channel instanceof com.rennerio.scadaops.kernel.network.LinkChannel link) {
                sources.add(new com.rennerio.scadaops.kernel.fleet.FleetInventory.Source(
                        link.linkId(), link.name(),
                        link.state().name(), link.config().peerFingerprint(),
                        () -> fetchReport(link)));
            }
        }
        return sources;
    }

    /** One peer's report, awaited briefly. */
    private static com.fasterxml.jackson.databind.JsonNode fetchReport(
            com.rennerio.scadaops.kernel.network.LinkChannel link) {
        try {
            // Same bounded call as callLink, with the "fleet.report" operation.
            return link.call("fleet.report",
                            com.rennerio.scadaops.kernel.http.WireJson.object(),
                            com.rennerio.scadaops.kernel.network.Caller.system("FLEET"),
                            java.time.Duration.ofSeconds(5))
                    .get(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException
                 | java.util.concurrent.TimeoutException ex) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                    String.valueOf(ex.getMessage()));
        }
    }

    /** The migration identity registry on the database, built once. */
    public com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities
    migrationIdentities() {
        com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities current = migrationIdentities;
        if (current != null) return current;
        synchronized (this) {
            if (migrationIdentities == null) {
                // The registry uses the resource administration, a Postgres store over this
                // service's database, the audit recorder and the clock.
                migrationIdentities = new com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities(
                        resources(),
                        new com.rennerio.scadaops.kernel.migration.identity.PostgresMigrationStore(
                                service.database()),
                        service::record, clock);
            }
            return migrationIdentities;
        }
    }

    /** The historical-data transfers on the database, built once. */
    public com.rennerio.scadaops.kernel.migration.history.HistoryTransfers historyTransfers() {
        com.rennerio.scadaops.kernel.migration.history.HistoryTransfers current = historyTransfers;
        if (current != null) return current;
        synchronized (this) {
            if (historyTransfers == null) {
                // The transfers reach the rest of the gateway through a BackendGateway wrapping
                // this backend.
                historyTransfers = new com.rennerio.scadaops.kernel.migration.history.HistoryTransfers(
                        new com.rennerio.scadaops.kernel.migration.history.BackendGateway(this),
                        new com.rennerio.scadaops.kernel.migration.history.TransferStore.Postgres(
                                service.database()),
                        clock);
            }
            return historyTransfers;
        }
    }

    /** An invocation on the migration-history service session, valid for two
     *  minutes; the session is opened again once it has closed. */
    public Invocation migrationHistoryInvocation() {
        com.rennerio.scadaops.kernel.SessionAuthority.Session session;
        // The session is checked and replaced under the lock, so concurrent callers share one
        // session and at most one caller opens a new one after it closes.
        synchronized (this) {
            session = migrationHistorySession;
            // A new session is opened when none exists yet or the previous one is no longer open.
            if (session == null || !session.open()) {
                session = hostServiceSession("migration-history",
                        java.util.Set.of("history.write", "history.query", "history.read",
                                "models.read", "signals.read", "resources.read", "resources.edit", "sql.query"));
                migrationHistorySession = session;
            }
        }
        // Binding runs outside the lock; each invocation gets a fresh random id, an expiry two
        // minutes from the clock's current instant, and a cancellation check that always answers
        // false.
        return session.bind(java.util.UUID.randomUUID(),
                clock.instant().plus(java.time.Duration.ofMinutes(2)), () -> false).invocation();
    }

    /** Records one historical-import action in the audit. */
    public void auditMigrationHistory(Invocation invocation, com.rennerio.scadaops.sdk.NamespacedId action,
                                  String outcome, Map<String, String> details) {
        // The record goes straight to the service audit; outcome and details are not checked here.
        service.record(invocation, action, outcome, details);
    }

    /**
     * The signal cutover, built once: records on the database when there is
     * one and in memory otherwise, with comparison reads under their own
     * service session.
     */
    public com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover migrationCutover() {
        com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover current = migrationCutover;
        if (current != null) return current;
        synchronized (this) {
            if (migrationCutover == null) {
                // The comparison session is opened once, when the cutover is built, and is never
                // replaced by this code; each read binds a new 30-second invocation on it.
                com.rennerio.scadaops.kernel.SessionAuthority.Session comparison =
                        hostServiceSession("migration-comparison", java.util.Set.of("signals.read"));
                java.util.function.Supplier<com.rennerio.scadaops.sdk.Invocation> reader =
                        () -> comparison.bind(java.util.UUID.randomUUID(),
                                clock.instant().plus(java.time.Duration.ofSeconds(30)), () -> false)
                                .invocation();
                // When the service has no database, cutover records are kept in the in-memory
                // store instead of Postgres.
                com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.Store records =
                        service.database() == null
                                ? com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.memory()
                                : new com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.Postgres(
                                        service.database());
                // Comparison reads run through comparisonRead with a fresh reader invocation per
                // call, and cutoverInvocation supplies invocations for the cutover's own actions.
                migrationCutover = new com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover(
                        records, service.cutoverAuthority(),
                        signals -> comparisonRead(reader.get(), signals),
                        this::deviceTagBindings, new CutoverInFlight(),
                        this::authorizeHost, service::record, this::cutoverInvocation, clock);
            }
            return migrationCutover;
        }
    }

    /** Starts the cutover's periodic work. */
    public void startMigrationCutover() {
        // migrationCutover() builds the cutover if needed, then starts it with a one-second
        // period.
        migrationCutover().start(java.time.Duration.ofSeconds(1));
    }

    public void stopMigrationCutover() {
        com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover current;
        // As in stopFleetRollouts, the field is read under the lock and close runs outside it;
        // nothing happens if the cutover was never built.
        synchronized (this) { current = migrationCutover; }
        if (current != null) current.close();
    }

    /** An invocation for the cutover, allowed to read signals and approve
     *  commands, valid for one minute. */
    private Invocation cutoverInvocation() {
        // A new service session is opened on every call, unlike migrationHistoryInvocation, which
        // reuses an open session.
        return hostServiceSession("migration-cutover", java.util.Set.of("signals.read", "commands.approve"))
                .bind(java.util.UUID.randomUUID(),
                        clock.instant().plus(java.time.Duration.ofMinutes(1)), () -> false)
                .invocation();
    }

    /** Reads the signals in chunks of 256 and reduces each read to a comparison
     *  reading. */
    private Map<java.util.UUID, com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading>
    comparisonRead(Invocation invocation,
                                java.util.Collection<java.util.UUID> signals) {
        Map<java.util.UUID, com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading> out =
                new HashMap<>();
        // Copying into a list gives indexed access for the chunking; List.copyOf throws a
        // NullPointerException if any signal id is null.
        java.util.List<java.util.UUID> all = java.util.List.copyOf(signals);
        // One workspace serves every chunk and is closed once all chunks are read, including when
        // a read throws.
        try (Workspace workspace = workspace()) {
            // With 600 signals the chunks are [0,256), [256,512) and [512,600); Math.min keeps the
            // last chunk inside the list.
            for (int from = 0; from < all.size();
                 from += 256) {
                java.util.List<java.util.UUID> chunk = all.subList(
                        from, Math.min(all.size(),
                                from + 256));
                for (SignalRead read : readSignals(invocation, workspace, chunk)) {
                    // Duplicate ids in the input are all read, and the last reading for an id
                    // replaces the earlier ones.
                    out.put(read.signal(), comparisonReading(read));
                }
            }
        }
        return out;
    }

    /** One signal read, reduced to its value, its time (source time, else
     *  receive time) and whether it is usable: not of bad quality and not
     *  missing. */
    private static com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading comparisonReading(
            SignalRead read) {
        // A read with no result, for example one that failed with an error code, or a result
        // without a sample, gives an unusable reading.
        if (read.result() == null || read.result().sample() == null) {
            return com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading.unusable();
        }
        com.rennerio.scadaops.sdk.data.Sample sample = read.result().sample();
        // A sample is usable only when its quality is not BAD and it has a value that is not
        // MISSING; an uncertain-quality sample still counts as usable.
        boolean usable = sample.quality().severity()
                        != com.rennerio.scadaops.sdk.data.Quality.Severity.BAD
                && sample.value() != null
                && sample.value().type()
                        != com.rennerio.scadaops.sdk.data.TypedValue.Kind.MISSING;
        // The source time is preferred; the receive time is used only when the source time is
        // null.
        java.time.Instant time = sample.sourceTime() != null
                ? sample.sourceTime() : sample.receiveTime();
        return new com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading(
                sample.value(), time, usable);
    }

    /**
     * Every device-sourced tag's connection, read page by page from the
     * resource store.
     */
    private java.util.Map<java.util.UUID, java.util.UUID> deviceTagBindings() {
        java.util.Map<java.util.UUID, java.util.UUID> bindings = new java.util.HashMap<>();
        // Pages are fetched after the last resource id seen, 1,000 at a time.
        final int pageSize = 1_000;
        com.rennerio.scadaops.sdk.NamespacedId tag =
                new com.rennerio.scadaops.sdk.NamespacedId("com.rennerio.scadaops.tags/tag");
        java.util.UUID after = null;
        while (true) {
            java.util.List<ResourceStore.Listed> page =
                    store.list(tag, null, after, pageSize, false);
            for (ResourceStore.Listed listed : page) {
                deviceTagBinding(listed.revision(), bindings);
            }
            // A short page ends the walk. With 2,000 tags, two full pages are read and a third,
            // empty query returns the result.
            if (page.size() < pageSize) return bindings;
            // The next page starts after the last listed resource id, so the order of the store's
            // listing decides which tags come next.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** Adds one tag's connection when the tag is live and device-sourced; a body
     *  that does not parse is skipped. */
    private static void deviceTagBinding(ResourceRevision head,
                                         java.util.Map<java.util.UUID, java.util.UUID> bindings) {
        // Retired tags bind nothing, even if their body still names a device connection.
        if (head.retired()) return;
        try {
            com.fasterxml.jackson.databind.JsonNode source =
                    com.rennerio.scadaops.kernel.CanonicalJson
                            .object(head.content().bodyJson()).path("source");
            // Only a source whose kind is exactly "DEVICE" is bound; a missing source or kind
            // never matches.
            if (!"DEVICE".equals(source.path("kind").asText())) return;
            // A missing or malformed connectionId makes UUID.fromString throw, so that tag is
            // skipped. A tag that appears twice keeps its last connection.
            bindings.put(head.content().resourceId(),
                    java.util.UUID.fromString(source.path("connectionId").asText()));
        } catch (RuntimeException ignored) {
            // A malformed tag binds nothing.
        }
    }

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
      // A single request is submitted from the CONSOLE source, and its first result is kept.
      var submitted =
          commands()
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
                    "resources.edit",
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
