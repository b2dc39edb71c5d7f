/*
 * Checks each caller's rights and then reads or changes users, API keys, display links and system
 * settings through the gateway service, auditing each outcome with service.record. The stores
 * behind API keys, preferences, display links and settings are built on first use. Each is held in
 * a volatile field, with a lock on this instance, and is backed by the service's database. Bearer
 * keys, display links and session unlock share one sign-in pattern: check the credential throttle,
 * verify, then record a failure (with a denied audit) or a success. Settings updates read the
 * current stored JSON, apply a patch, store it under a fixed key and audit a one-line summary.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WebBackend {
    /**
     * Supplies the user directory, password hasher, database, host principals and the audit record
     * call used by nearly every method here.
     */
    private final GatewayService service;
    /**
     * Binds and authorizes invocations, opens user, key and display sessions, and owns the
     * credential throttle that unlock, bearer and display sign-in all count against.
     */
    private final SessionAuthority authority;
    /**
     * Handed to the API key and display link stores, and used to check an invocation before
     * webUser and unlock look up the actor.
     */
    private final Clock clock;
    /**
     * Read through healthMonitor(), which updateHealthSettings uses both to see the reported
     * services and to re-evaluate health after a change.
     */
    private volatile HealthMonitor healthMonitor;

    /** User management permissions. */
    public static final NamespacedId USERS_READ = new NamespacedId("com.rennerio.scadaops/users.read");
    /**
     * USERS_EDIT is checked against the target user's id in updateUser and revokeApiKey, and with
     * no resource in createUser, since that user does not exist yet.
     */
    public static final NamespacedId USERS_EDIT = new NamespacedId("com.rennerio.scadaops/users.edit");
    /**
     * SERVICE_READ guards only reading the health settings; SETTINGS_EDIT guards every settings
     * write as well as reading the MCP and I3X settings.
     */
    public static final NamespacedId SERVICE_READ = new NamespacedId("com.rennerio.scadaops/service.read");
    public static final NamespacedId SETTINGS_EDIT = new NamespacedId("com.rennerio.scadaops/settings.edit");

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
    /** The system settings. */
    private volatile SystemSettings settings;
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
    /** The commands given to devices. */
    private volatile Commands commands;
    /**
     * Held alongside commands and set outside this code's lazy accessors.
     */
    private volatile CommandStore commandStore;
    /** The dry-run simulator. */
    private volatile Simulations simulations;
    /** What decides whether a device command is delivered at all. */
    private final DeviceWriteGuard deviceWriteGuard;
    /** Tells that a command is waiting. */
    private volatile CommandNotifier commandNotifier;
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

}
