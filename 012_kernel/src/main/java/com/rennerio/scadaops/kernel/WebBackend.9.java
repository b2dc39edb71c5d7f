/*
 * Acts as the gateway's backend facade: it lazily builds and caches long-lived collaborators (peer
 * network, fleet store, rollouts, backups) and wires them to each other and to the audit log
 * through service.record. Every cached collaborator uses the same double-checked locking: an
 * unlocked read of a volatile field, then a build under the instance lock. Requests arriving from
 * peer gateways become invocations whose grants are cut down to a fixed set of network actions,
 * made read-only unless writing is asked for, and whose sessions are cached by peer, role and
 * user. Fleet distribution gets its inputs from here: publish targets, project releases, a
 * one-second cached inventory and shared target locks. startNetwork must run before peers are
 * served, and stopNetwork closes what it started.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.fleet.FleetInventory;
import com.rennerio.scadaops.kernel.network.GatewayNetwork;
import com.rennerio.scadaops.kernel.network.LinkConfig;
import com.rennerio.scadaops.kernel.network.NetworkIdentity;
import com.rennerio.scadaops.kernel.network.PeerChannels;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class WebBackend {
    /**
     * Checked by setEnvironment, backupSettings and updateBackupSettings before any change is made
     * or recorded.
     */
    public static final NamespacedId SETTINGS_EDIT = new NamespacedId("com.rennerio.scadaops/settings.edit");
    private final GatewayService service;
    private final SessionAuthority authority;
    private final ResourceStore store;
    private final Clock clock;
    private volatile ProjectReleases releases;
    private volatile SystemSettings settings;
    private volatile ModuleConsole moduleConsole;
    /**
     * Written only under the instance lock by network(). It is volatile so the unlocked fast path
     * sees a fully built instance.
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
        GatewayNetwork current = network;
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
        if (networkSessions.size() >= 1024 && !networkSessions.containsKey(key)) {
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
    }

    /**
     * Short action names, without the namespace prefix, that a peer may ever be granted.
     */
    static final Set<String> NETWORK_ACTIONS = Set.of(
            "signals.read", "signals.write", "models.read", "history.read", "history.query",
            "alarms.read", "alarms.journal", "alarms.acknowledge", "alarms.shelve");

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
                fleetStore = new com.rennerio.scadaops.kernel.fleet.FleetRecords.Postgres(service.database());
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
                        "resources.read", "resources.edit", "secrets.write", "service.read", "fleet.rollout"));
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
    private volatile SessionAuthority.Session migrationHistorySession;
    private volatile com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover migrationCutover;
    private volatile com.rennerio.scadaops.kernel.migration.alarms.AlarmTransfers alarmTransfers;
    private volatile SessionAuthority.Session migrationAlarmsSession;
    private volatile com.rennerio.scadaops.kernel.migration.operations.MigrationPlans migrationPlans;
    private volatile com.rennerio.scadaops.kernel.entitlements.EntitlementService entitlements;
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

}
