/*
 * Serves the gateway's web-facing operations. Each protected call first checks the invocation
 * against the clock and asks the SessionAuthority for a gateway-scoped permission. It then
 * delegates to GatewayService, the resource administration or the redundancy pieces, and writes an
 * audit record of what changed. Landing, embedding, transport, audit level and audit retention
 * settings live as JSON strings in the settings store; landing and embedding are parsed once and
 * cached in volatile fields that their setters replace. Redundancy is optional and stays absent
 * until it is installed, and switchover and resume tokens are refused or return null without it.
 */
package com.rennerio.scadaops.kernel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public final class WebBackend {
    /**
     * Permission ids passed to authorize, always checked against the
     * "com.rennerio.scadaops.gateway" scope with no resource, so each one grants gateway-wide
     * access.
     */
    public static final NamespacedId USERS_READ =
            new NamespacedId("com.rennerio.scadaops/users.read");
    public static final NamespacedId USERS_EDIT =
            new NamespacedId("com.rennerio.scadaops/users.edit");
    public static final NamespacedId SERVICE_READ =
            new NamespacedId("com.rennerio.scadaops/service.read");
    public static final NamespacedId SETTINGS_EDIT =
            new NamespacedId("com.rennerio.scadaops/settings.edit");
    public static final NamespacedId REDUNDANCY_MANAGE =
            new NamespacedId("com.rennerio.scadaops/redundancy.manage");
    public static final NamespacedId AUDIT_READ =
            new NamespacedId("com.rennerio.scadaops/audit.read");

    private final GatewayService service;
    private final SessionAuthority authority;
    private final LiveActivationCoordinator coordinator;
    private final ResourceStore store;
    private final Clock clock;
    /**
     * Assigned after construction. landing and embedding hold parsed settings, and null means not
     * read yet. redundancy stays null until redundancy(Redundancy) installs it, and methods copy
     * it into a local first so one call works on one value.
     */
    private volatile FeatureBackend features;
    private volatile HealthMonitor healthMonitor;
    private volatile Landing landing;
    private volatile Embedding embedding;
    private volatile AuditRetention auditRetention;
    private volatile Redundancy redundancy;
    private volatile SystemSettings settings;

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

    /** The pieces of a redundant pair this gateway holds. */
    public record Redundancy(RedundancyNode node, RedundancyStore store, RedundancyMirror mirror) {}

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

}
