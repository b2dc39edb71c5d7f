/*
 * Gathers what the web console needs from the gateway service behind one object: permission ids,
 * helpers that are built on first use, and adapters the service calls back into. The constructor
 * wires callbacks into the service, the coordinator, the person-write channel and the linked
 * history. Those parts reach back into this object through method references that are resolved
 * each time they are called. Most helpers are created with double-checked locking on this object
 * over volatile fields, so concurrent first calls build a single instance. Background work runs
 * under service-owned sessions with fixed action sets. Actions taken for a person are authorized
 * and recorded under that person's invocation.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.entitlements.EntitlementService;
import com.rennerio.scadaops.kernel.entitlements.EntitlementWrites;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.PeerChannels;
import com.rennerio.scadaops.kernel.network.remote.CachedConfigs;
import com.rennerio.scadaops.kernel.network.remote.RemoteProvider;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ai.AiCallLog;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The backend seam between the web console and the gateway service.
 */
public final class WebBackend {

    /** Redundancy: this node, its store and its mirror. */
    public record Redundancy(RedundancyNode node, RedundancyStore store, RedundancyMirror mirror) {}

    /**
     * Null when no redundancy is set; redundancyPeer reads a null here as standalone and answers
     * empty.
     */
    private volatile Redundancy redundancy;

    private volatile Commands commands;

    private final DeviceWriteGuard deviceWriteGuard;

    /** Outcome of a connection test. */
    public record TestResult(boolean ok, String health, String message, long latencyMs) {}

    private volatile ModuleConsole moduleConsole;
    private volatile EntitlementService entitlements;

    public static final NamespacedId SIGNALS_FAMILY =
            new NamespacedId("com.rennerio.scadaops/signals");
    public static final NamespacedId HISTORY_FAMILY =
            new NamespacedId("com.rennerio.scadaops/history");

    /** Permissions the console's administration functions are gated on. */
    public static final NamespacedId USERS_READ =
            new NamespacedId("com.rennerio.scadaops/users.read");
    public static final NamespacedId USERS_EDIT =
            new NamespacedId("com.rennerio.scadaops/users.edit");
    public static final NamespacedId SERVICE_READ =
            new NamespacedId("com.rennerio.scadaops/service.read");

    /** Write of secret bytes. */
    public static final NamespacedId SECRETS_WRITE =
            new NamespacedId("com.rennerio.scadaops/secrets.write");

    public static final NamespacedId CONNECTIONS_WRITE =
            new NamespacedId("com.rennerio.scadaops/connections.write");
    public static final NamespacedId LOGS_READ =
            new NamespacedId("com.rennerio.scadaops/logs.read");
    public static final NamespacedId DIAGNOSTICS_READ =
            new NamespacedId("com.rennerio.scadaops/diagnostics.read");
    public static final NamespacedId SETTINGS_EDIT =
            new NamespacedId("com.rennerio.scadaops/settings.edit");
    public static final NamespacedId REDUNDANCY_MANAGE =
            new NamespacedId("com.rennerio.scadaops/redundancy.manage");
    public static final NamespacedId CERTIFICATES_MANAGE =
            new NamespacedId("com.rennerio.scadaops/certificates.manage");

    /** Reads the audit trail. */
    public static final NamespacedId AUDIT_READ =
            new NamespacedId("com.rennerio.scadaops/audit.read");

    /** Cap on the rows of one audit export. */
    public static final int AUDIT_EXPORT_MAX = 100_000;

    private volatile SystemSettings settings;
    private volatile ProjectReleases releases;
    private volatile ProjectAssets assets;
    private volatile AiCallAudit aiCallAudit;
    private volatile SupportActions supportActions;
    private final GatewayService service;
    private final SessionAuthority authority;
    private final LiveActivationCoordinator coordinator;
    private final ResourceStore store;
    private final Clock clock;
    private final ModuleServices modules;
    private final SignalDirectories directories;
    private volatile FeatureBackend features;
    private volatile TagReadSecurity tagSecurity;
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

}
