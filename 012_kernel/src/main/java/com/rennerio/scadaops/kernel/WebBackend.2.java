/*
 * Gathers the console's server-side operations around one GatewayService: feature and tag-security
 * backends, role and permission lookups by user and browser address, where-used searches, branding
 * and icon serving, and generation of named queries for table definitions. The feature backend and
 * tag security are built on first use with double-checked locking on this instance, and branding
 * is parsed once and cached in a volatile field without a lock. The two backends call each other
 * through callbacks: features() wires in tagSecurity(), and the tag catalogue calls back into
 * features() under a host invocation with a ten-second timeout. Audit entries go through the
 * gateway's record method. Instances come from of(), which loads the stored audit level and
 * transport settings and builds module capabilities before returning.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The web console's backend, composed around {@link GatewayService}: features, tag security,
 * role lookups, branding and generated entity queries.
 */
public final class WebBackend {

    /**
     * The permission that branding reads, branding changes and brand file uploads authorize
     * against.
     */
    public static final NamespacedId SETTINGS_EDIT = new NamespacedId("com.rennerio.scadaops/settings.edit");

    /**
     * The gateway this backend delegates users, access snapshots, the database, audit records and
     * givable-role checks to.
     */
    private final GatewayService service;
    private final SessionAuthority authority;
    private final Clock clock;
    private final ModuleServices modules;
    private final RemoteProviders remoteProviders;
    private volatile ModuleCapabilities moduleCapabilities;
    private volatile ProjectReleases releases;
    private volatile ProjectAssets assets;

    /** The redundancy parts of this node, when redundancy is configured. */
    public record Redundancy(RedundancyNode node, RedundancyStore store, RedundancyMirror mirror) {}

    private volatile SystemSettings settings;

    private volatile Commands commands;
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

    private volatile FeatureBackend features;

    private volatile TagReadSecurity tagSecurity;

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
     * The resource store read by listed(); of() gives it a remembering store over Postgres.
     */
    private final ResourceStore store;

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
    private volatile Embedding embedding;

    /**
     * Name of a system property used for the transport settings.
     */
    static final String PLAIN_NOTIFY_PROPERTY = "scadaops.transport.plainNotify";
    private volatile AuditRetention auditRetention;
    private volatile Redundancy redundancy;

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
}
