/*
 * Runs sign-in and sign-out against external identity providers. Each public entry point reads a
 * saved profile from the supplier, finds the registered kind for its protocol, and builds a
 * provider with a host that carries the callback URI and a secret resolver. It then hands the
 * protocol step to that provider. Redirect logins are split across begin and complete, joined by a
 * random state kept in a bounded in-memory map. Password and negotiate logins finish in one call,
 * under a failure throttle. Every successful path ends in finish, which maps groups to roles,
 * resolves or creates the local account and opens a session; refusals are logged and audited
 * before being rethrown.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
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
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Sign-in against external identity providers: it brings together a
 * {@link IdentityProviderConfig profile} an administrator saved, the protocol that kind of
 * provider speaks ({@link IdentityProviderType}), and the local accounts that receive the
 * sessions.
 *
 * <p>A profile decides through its group-role mapping which roles a sign-in yields.
 *
 * <p>State held here is small and short-lived: a pending login or logout is removed when
 * the provider answers or when it expires, and the maps are swept on each operation besides.
 */
public final class ExternalLogins {

    /**
     * Audit event type written for every sign-in attempt, with the outcome succeeded or denied.
     */
    public static final NamespacedId LOGIN =
        new NamespacedId("com.rennerio.scadaops/identity.login");
    /**
     * Audit event type for both gateway-started and provider-started logouts, with the outcomes
     * accepted, failed, succeeded, indeterminate or denied.
     */
    public static final NamespacedId LOGOUT =
        new NamespacedId("com.rennerio.scadaops/identity.logout");

    /** How long a started login may wait for its callback before it is discarded. */
    public static final Duration PENDING_TTL = Duration.ofMinutes(5);

    /** Bounds that keep an unauthenticated endpoint from growing memory without limit. */
    public static final int MAX_PENDING = 1_000;
    /**
     * Checked in begin by counting pending entries whose remote matches. Every caller with a null
     * remote is counted under the one address unknown, so together they share a single allowance
     * of 20.
     */
    public static final int MAX_PENDING_PER_ADDRESS = 20;

    /**
     * Path prefix of the default redirect URI. callbackUrl appends the profile id and then
     * /callback, so a base B yields B followed by /api/v1/auth/providers/, the id, and /callback.
     */
    static final String CALLBACK_PATH = "/api/v1/auth/providers/";

    /**
     * Refusals are logged at INFO; a login or logout that could not start is logged at WARNING.
     */
    private static final System.Logger LOG = System.getLogger(ExternalLogins.class.getName());

    /** Link and account operations the endpoints need, kept behind one seam. */
    public interface Accounts {
        /**
         * The user id linked to this profile's subject, or empty when the subject has never been
         * linked.
         */
        Optional<UUID> linked(UUID providerId, String subject);
        /**
         * resolve treats a Failure from this call as a concurrent link by another sign-in, and
         * looks the winning link up.
         */
        void link(UUID providerId, String subject, UUID userId, Instant when);
        /**
         * Updates the link's last-used time after every successful sign-in through it.
         */
        void touch(UUID providerId, String subject, Instant when);
        Optional<UserDirectory.User> byId(UUID id);
        Optional<UserDirectory.User> byUsername(String username);
        /**
         * Used only when the profile allows creating users; the roles given here are the ones the
         * mapping derived.
         */
        UserDirectory.User createExternal(String username, String displayName,
                                          Set<UUID> roles);
        /**
         * A null displayName or null roles leaves that attribute unchanged, which lets sync write
         * only what differs.
         */
        UserDirectory.User update(UUID id, String displayName, Set<UUID> roles);
        /**
         * finish ignores a Failure from this call, so a lost timestamp never blocks a sign-in.
         */
        void recordLogin(UUID id, Instant when);

        /** The real seam: the user directory and the link table, together. */
        static Accounts over(UserDirectory users, FederatedUsers.Store links) {
            // Adapts the two stores, so the rest of this class reaches them only through these
            // eight operations.
            return new Accounts() {
                public Optional<UUID> linked(UUID providerId, String subject) {
                    // Only the user id of the stored link is passed on.
                    return links.find(providerId, subject).map(FederatedUsers.Link::userId);
                }
                public void link(UUID providerId, String subject, UUID userId,
                                 Instant when) {
                    links.insert(providerId, subject, userId, when);
                }
                public void touch(UUID providerId, String subject, Instant when) {
                    links.touch(providerId, subject, when);
                }
                public Optional<UserDirectory.User> byId(UUID id) {
                    return users.byId(id);
                }
                public Optional<UserDirectory.User> byUsername(String username) {
                    return users.byUsername(username);
                }
                public UserDirectory.User createExternal(String username,
                        String displayName, Set<UUID> roles) {
                    return users.createExternal(username, displayName, assignments(roles));
                }
                public UserDirectory.User update(UUID id, String displayName,
                                                 Set<UUID> roles) {
                    // Roles are written before any name change, so the user returned at the end is
                    // read after both writes.
                    if (roles != null) {
                        users.access().assign(null, id, assignments(roles), null);
                    }
                    if (displayName != null) {
                        return users.update(id, displayName, null, null);
                    }
                    // A roles-only change reads the user back so the caller still gets a current
                    // record; orElseThrow fails if the user is gone.
                    return users.byId(id).orElseThrow();
                }
                public void recordLogin(UUID id, Instant when) {
                    users.recordLogin(id, when);
                }
            };
        }
    }

    /** Appends an entry to the audit trail. */
    @FunctionalInterface
    public interface Audit {
        /**
         * Callers pass LOGIN or LOGOUT, an outcome word, and the ordered details map built up
         * during the attempt.
         */
        void record(Invocation invocation, NamespacedId type, String outcome,
                    Map<String, String> details);
    }

    /** What the login page may know: no secrets, no session material. */
    public record Offer(UUID id, String name, String label, String kind,
                        IdentityProviderType.Flow flow) {}

    /** What the profile list shows the administrator, availability included. */
    public record Status(IdentityProviderConfig profile, boolean available,
                         String kindLabel) {}

    /** Where to send the browser, and the {@code state} that identifies this login. */
    public record Start(URI redirect, String state) {}

    /**
     * A finished login. {@code providerSession} is the provider's own session id, kept so a
     * later logout can end the provider's session too; {@code null} when none was given.
     */
    public record Outcome(SessionAuthority.Session session, UserDirectory.User user,
                          IdentityProviderConfig profile, String returnTo, String providerSession) {}

    /** A negotiate answer: a completed {@link Outcome} plus the output token to deliver, if any. */
    public record Negotiation(Outcome outcome, byte[] reply) {}

    /**
     * What a logout endpoint may do with a provider's call. {@code requested} is true when the
     * provider asked to end sessions: {@code ends} recognises the affected ones and
     * {@code respond} is the answer it expects; {@code confirmed} tells whether the logout was
     * confirmed.
     */
    public record LogoutAnswer(boolean requested, Predicate<String> ends, URI respond,
                               boolean confirmed) {}

    /** A logout's state, held only until its answer arrives or {@link #PENDING_TTL} passes. */
    private record PendingLogout(UUID profileId, String transientState, Instant expires) {}

    /** A login's state, held only until its callback arrives or {@link #PENDING_TTL} passes. */
    private record Pending(UUID profileId, String transientState, String remote,
                           String returnTo, Instant expires) {}

    /**
     * Read again on every call, so edits to profiles take effect without rebuilding this object.
     */
    private final Supplier<List<IdentityProviderConfig>> profiles;
    private final IdentityProviderRegistry registry;
    private final Accounts accounts;
    /**
     * Opens a session for a user id; finish calls it only after every check has passed.
     */
    private final Function<UUID, SessionAuthority.Session> sessions;
    /** Resolves a gateway-held secret id to its plain text; empty for a secret that is absent. */
    private final Function<UUID, Optional<String>> secrets;
    /**
     * Builds the invocation context for a provider call from the profile's timeout.
     */
    private final Function<Duration, Invocation> invocations;
    private final Clock clock;
    private final Audit audit;
    /**
     * Keyed by the random state handed to the browser; an entry leaves only through complete or
     * sweep.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Keyed by the state given to the provider in beginLogout; an entry leaves through logout or
     * sweep.
     */
    private final Map<String, PendingLogout> pendingLogouts = new ConcurrentHashMap<>();
    /**
     * Shared by authenticate and negotiate. Account keys are the profile id plus a username or
     * negotiate; address keys carry an addr: prefix.
     */
    private final LoginThrottle throttle;

    public ExternalLogins(Supplier<List<IdentityProviderConfig>> profiles,
                          IdentityProviderRegistry registry,
                          Accounts accounts,
                          Function<UUID, SessionAuthority.Session> sessions,
                          Function<UUID, Optional<String>> secrets,
                          Function<Duration, Invocation> invocations,
                          Clock clock,
                          Audit audit) {
        // Every collaborator is required, so a null fails at construction rather than at first
        // use.
        this.profiles = Objects.requireNonNull(profiles);
        this.registry = Objects.requireNonNull(registry);
        this.accounts = Objects.requireNonNull(accounts);
        this.sessions = Objects.requireNonNull(sessions);
        this.secrets = Objects.requireNonNull(secrets);
        this.invocations = Objects.requireNonNull(invocations);
        this.clock = Objects.requireNonNull(clock);
        this.audit = Objects.requireNonNull(audit);
        this.throttle = new LoginThrottle(clock);
    }

    /** Profiles the login page may offer: enabled, and of a kind this gateway can honour. */
    public List<Offer> offers() {
        var out = new ArrayList<Offer>();
        for (var profile : profiles.get()) {
            // A kind with no registered type is hidden, so the page never offers a button that
            // would fail in require.
            if (!profile.enabled() || registry.type(profile.kind()) == null) {
                continue;
            }
            out.add(new Offer(profile.id(), profile.name(), profile.label(),
                profile.kind(), registry.type(profile.kind()).flow()));
        }
        // Sorted by name and then by id text, so two profiles with the same name keep a stable
        // order between calls.
        out.sort(Comparator.comparing(Offer::name)
            .thenComparing(o -> o.id().toString()));
        return List.copyOf(out);
    }

    /** What the profile list shows: the profile, and whether this gateway can honour it. */
    public List<Status> status() {
        var out = new ArrayList<Status>();
        for (var profile : profiles.get()) {
            // Unlike offers, disabled profiles and profiles of an unknown kind are listed too. An
            // unknown kind shows available false and a null label.
            var type = registry.type(profile.kind());
            out.add(new Status(profile, type != null,
                type == null ? null : type.descriptor().label()));
        }
        out.sort(Comparator.comparing(s -> s.profile().name()));
        return List.copyOf(out);
    }

    /**
     * Linear scan of the current profile list. Throws NOT_FOUND when no profile has the id;
     * beginLogout turns that into null.
     */
    public IdentityProviderConfig profile(UUID id) {
        for (var profile : profiles.get()) {
            if (profile.id().equals(id)) {
                return profile;
            }
        }
        throw new Failure(Failure.Code.NOT_FOUND, "Sign-in profile not found");
    }

    /**
     * Start a login: a random {@code state}, the provider's challenge, and a redirect to the
     * provider. The attempt is remembered until its callback arrives or it expires.
     */
    public Start begin(UUID profileId, String requestBase, String remote, String returnTo) {
        // Expired entries are removed first, so they no longer count against the capacity limits
        // below.
        sweep();
        var profile = profile(profileId);
        if (!profile.enabled()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The sign-in profile is disabled");
        }
        var type = require(profile);
        var address = remote == null ? "unknown" : remote;
        // For example, with 20 logins from one address started in the last five minutes and none
        // answered, the 21st begin from that address is refused, while other addresses can still
        // start until 1000 are pending overall.
        if (pending.size() >= MAX_PENDING) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many sign-ins in progress");
        }
        // A full scan over the pending logins, of which there are at most MAX_PENDING.
        if (pending.values().stream().filter(p -> p.remote().equals(address)).count()
                >= MAX_PENDING_PER_ADDRESS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                "Too many sign-ins in progress from this address");
        }
        // 32 random bytes in URL-safe Base64 without padding, which is 43 characters. The value is
        // the map key and is also compared with the cookie in complete.
        var state = random();
        // The host resolves the callback URI now, so a profile without callbackUrl and with a
        // blank request base fails here with INVALID_CONFIGURATION.
        var provider = type.create(profile.settingsJson(), host(profile, requestBase));
        IdentityProvider.Challenge challenge;
        try {
            challenge = provider.begin(invocations.apply(profile.timeout()), state);
        } catch (Failure failure) {
            // Logged so an administrator sees why a sign-in never started.
            LOG.log(System.Logger.Level.WARNING,
                "Sign-in with " + profile.name() + " could not start: "
                    + failure.getMessage());
            // Rethrown unchanged, so the caller sees the provider's own code.
            throw failure;
        }
        // A kind that returns no challenge is treated as unavailable, so no login is left pending
        // without a redirect.
        if (challenge == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                "The sign-in kind gave no challenge");
        }
        // Stored only after the provider has succeeded, so a failed start leaves nothing pending.
        // returnTo is cleaned now, once, rather than at completion.
        pending.put(state, new Pending(profileId, challenge.transientState(),
            address, safeReturn(returnTo), clock.instant().plus(PENDING_TTL)));
        return new Start(challenge.redirect(), state);
    }

    /**
     * Finish a login from the provider's returning request. The challenge is consumed on
     * the first call, success or not: a replayed callback finds nothing and is refused.
     */
    public Outcome complete(UUID profileId, String state, String cookieState,
                            Map<String, String> query, String requestBase) {
        sweep();
        // The entry is removed before any check, so a callback naming the wrong profile or coming
        // from another browser also uses up the state.
        var attempt = state == null ? null : pending.remove(state);
        // A state started for one profile cannot finish a login for another profile.
        if (attempt == null || !attempt.profileId().equals(profileId)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The sign-in expired; start again");
        }
        // The cookie set at begin must carry the same state as the query. The comparison does not
        // stop early at the first differing byte.
        if (cookieState == null || !constantEquals(cookieState, state)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                "The sign-in was started in another browser");
        }

        // Looked up again because the profile may have been edited or disabled since begin. A
        // deleted profile throws NOT_FOUND here, before the audited block.
        var profile = profile(profileId);
        var invocation = invocations.apply(profile.timeout());
        // Insertion order is kept, so the audit entry lists its fields in the order they were
        // added.
        var details = new LinkedHashMap<String, String>();
        details.put("providerId", profileId.toString());
        details.put("provider", profile.name());
        try {
            // Checked inside the try, so a disabled profile is audited as a denied sign-in.
            if (!profile.enabled()) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The sign-in profile is disabled");
            }
            var type = require(profile);
            var provider = type.create(profile.settingsJson(), host(profile, requestBase));
            // The provider receives the returned query together with the transientState it
            // produced at begin.
            var signedIn = provider.completeSession(invocation,
                new IdentityProvider.Callback(query, attempt.transientState()));
            if (signedIn == null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The provider asserted nothing");
            }
            return finish(profile, signedIn.assertion(), invocation, details,
                attempt.returnTo(), signedIn.providerSession());
        } catch (Failure failure) {
            // Only the code name goes to the trail; the message goes to the log alone.
            details.put("reason", failure.code().name());
            LOG.log(System.Logger.Level.INFO,
                "Sign-in with " + profile.name() + " refused: " + failure.getMessage());
            // An audit failure is attached to the original failure instead of replacing it, so the
            // caller still sees why the sign-in was refused.
            try {
                audit.record(invocation, LOGIN, "denied", details);
            } catch (RuntimeException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    /**
     * Verify a username and password against a profile whose kind takes credentials at the
     * gateway. The password array is cleared afterwards; repeated failures for an account or
     * from an address are throttled.
     */
    public Outcome authenticate(UUID profileId, String username, char[] password,
                                String remote, String requestBase) {
        var profile = profile(profileId);
        var invocation = invocations.apply(profile.timeout());
        var details = new LinkedHashMap<String, String>();
        details.put("providerId", profileId.toString());
        details.put("provider", profile.name());
        details.put("flow", "CREDENTIALS");
        // One throttle counter per profile and lower-cased username, so Admin and ADMIN share it.
        // A null username gives the profile id followed by a bare colon.
        var account = profileId + ":" + (username == null ? "" : username.toLowerCase(Locale.ROOT));
        // The addr: prefix keeps address keys apart from account keys in the shared throttle.
        var address = "addr:" + (remote == null ? "unknown" : remote);
        try {
            if (!profile.enabled()) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The sign-in profile is disabled");
            }
            var type = require(profile);
            // Only a CREDENTIALS kind takes a password here. Any other flow gets
            // INVALID_CONFIGURATION, which is audited but not counted as a failed attempt.
            if (type.flow() != IdentityProviderType.Flow.CREDENTIALS) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "This sign-in profile does not take a password");
            }
            try {
                // Checked before the provider is called, so a throttled caller never reaches the
                // directory.
                throttle.check(account, address);
            } catch (LoginThrottle.Throttled throttled) {
                throw new Failure(throttled.code(), "Too many failed sign-ins; try again later");
            }
            // Without a request base, a fixed base under the reserved .invalid domain is passed,
            // so callbackUrl does not throw for a profile that has no callbackUrl.
            var provider = type.create(profile.settingsJson(),
                host(profile, requestBase == null ? "https://gateway.invalid" : requestBase));
            IdentityProvider.Assertion assertion;
            try {
                assertion = provider.authenticate(invocation, username, password);
            } catch (Failure failure) {
                if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                    // Only a refusal counts: an unreachable directory is not a reason
                    // to lock anyone out.
                    throttle.failure(account, address);
                }
                throw failure;
            }
            // A null assertion is refused, but it is not reported to the throttle as a failure.
            if (assertion == null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The provider asserted nothing");
            }
            // Reported to the throttle before finish runs, so a later refusal there, such as no
            // mapped role, still follows a success report.
            throttle.success(account);
            // Neither a return path nor a provider session applies, because a credential login
            // involves no redirect.
            return finish(profile, assertion, invocation, details, null, null);
        } catch (Failure failure) {
            details.put("reason", failure.code().name());
            LOG.log(System.Logger.Level.INFO,
                "Sign-in with " + profile.name() + " refused: " + failure.getMessage());
            try {
                audit.record(invocation, LOGIN, "denied", details);
            } catch (RuntimeException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        } finally {
            // Runs on every path, including unexpected exceptions, so the caller's array is always
            // zeroed; callers must not read it afterwards.
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    // Text an identity provider sent along, cut to a bounded length for the trail.
    private static String bounded(String text, int max) {
        // With max 5, for example, abcdefg becomes abcde followed by an ellipsis; null and short
        // text pass through unchanged.
        return text != null && text.length() > max
            ? text.substring(0, max) + "…" : text;
    }

    /**
     * The group names an account came with, as one reviewable line: ordered so the
     * mapping is comparable by eye, bounded so one claim cannot swell a trail entry.
     */
    static String groupsText(Set<String> groups) {
        // Null and empty both read as none, so the trail entry is never blank.
        if (groups == null || groups.isEmpty()) {
            return "none";
        }
        // Each name is cut to 128 characters before sorting, so two long names that share their
        // first 128 characters appear as one entry.
        var sorted = new TreeSet<String>();
        for (var g : groups) {
            sorted.add(bounded(g, 128));
        }
        // At most 20 names are shown. For example, 25 distinct groups give the first 20 in sorted
        // order, followed by and 5 more.
        var shown = sorted.stream().limit(20).toList();
        var text = String.join(", ", shown);
        return sorted.size() > shown.size()
            ? text + " and " + (sorted.size() - shown.size()) + " more" : text;
    }

    /**
     * A mapped group that differs from an asserted group only by a leading {@code /} or by
     * letter case, described for the trail; {@code null} when there is none.
     */
    static String nearMiss(List<String> mapped, Set<String> groups) {
        // With no asserted groups there is nothing to compare, so no hint is given.
        if (groups == null) {
            return null;
        }
        for (var g : groups) {
            for (var want : mapped) {
                // Exact matches are skipped. For example, a mapped Operators against an asserted
                // /operators produces a hint, while Operators against Operators does not.
                if (!want.equals(g) && plain(want).equalsIgnoreCase(plain(g))) {
                    // Quotes both spellings so an administrator can correct the mapping; the text
                    // is capped at 400 characters.
                    return bounded("The provider sent \"" + g
                        + "\"; the mapping names \"" + want + "\"", 400);
                }
            }
        }
        return null;
    }

    private static String plain(String group) {
        // Group paths often differ by nothing but an optional leading separator.
        return group.startsWith("/") ? group.substring(1) : group;
    }

    /**
     * The common tail of a completed authentication: derive rights from the group
     * mapping, refuse when nothing maps, find or create the local account, and start a
     * session. Shared by {@link #complete}, {@link #authenticate} and {@link #negotiate}.
     */
    private Outcome finish(IdentityProviderConfig profile, IdentityProvider.Assertion assertion,
                           Invocation invocation, Map<String, String> details,
                           String returnTo, String providerSession) {
        // The subject appears only as a hash scoped to the profile, so the same subject from two
        // profiles gives two different values.
        details.put("subject", fingerprint(profile.id(), assertion.subject()));
        // Roles are derived anew on every sign-in from the profile's current mapping and the
        // groups asserted this time.
        var roles = profile.rolesFor(assertion.groups());
        // With nothing mapped, the sign-in is refused before any account is looked up or created.
        // The added details show an administrator what arrived.
        if (roles.isEmpty()) {
            details.put("username", bounded(assertion.username(), 256));
            details.put("groups", groupsText(assertion.groups()));
            var near = nearMiss(profile.mappedGroups(), assertion.groups());
            if (near != null) {
                details.put("hint", near);
            }
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                "No role is mapped for this account: an administrator can see in Audit "
                    + "which groups it came with");
        }
        // One instant is used for the link, touch and login records, so they agree.
        var now = clock.instant();
        var user = resolve(profile, assertion, roles, now);
        details.put("userId", user.id().toString());
        details.put("username", user.username());
        // Checked after resolve, so the link and role updates above take place even for a disabled
        // account, which is then refused.
        if (!user.enabled()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "The account is disabled");
        }
        // Unlike recordLogin, a failure here ends the sign-in.
        accounts.touch(profile.id(), assertion.subject(), now);
        try {
            accounts.recordLogin(user.id(), now);
        } catch (Failure ignored) {
            // The timestamp is a convenience; signing in does not fail on losing it.
        }
        // The session is opened only after every check and write above has succeeded.
        var session = sessions.apply(user.id());
        audit.record(invocation, LOGIN, "succeeded", details);
        return new Outcome(session, user, profile, returnTo, providerSession);
    }

    /**
     * Negotiate: authenticate from a token the client presented, for a profile whose kind
     * negotiates. Failures are throttled like password failures; the provider's reply token,
     * if any, is handed back with the outcome.
     */
    public Negotiation negotiate(UUID profileId, byte[] token, String remote, String requestBase) {
        var profile = profile(profileId);
        var invocation = invocations.apply(profile.timeout());
        var details = new LinkedHashMap<String, String>();
        details.put("providerId", profileId.toString());
        details.put("provider", profile.name());
        details.put("flow", "NEGOTIATE");
        // All negotiate attempts for a profile share one account key, so the account limit applies
        // per profile, while the address limit still tells clients apart.
        var account = profileId + ":negotiate";
        var address = "addr:" + (remote == null ? "unknown" : remote);
        try {
            if (!profile.enabled()) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The sign-in profile is disabled");
            }
            var type = require(profile);
            if (type.flow() != IdentityProviderType.Flow.NEGOTIATE) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "This sign-in profile does not negotiate");
            }
            try {
                throttle.check(account, address);
            } catch (LoginThrottle.Throttled throttled) {
                throw new Failure(throttled.code(), "Too many failed sign-ins; try again later");
            }
            var provider = type.create(profile.settingsJson(),
                host(profile, requestBase == null ? "https://gateway.invalid" : requestBase));
            IdentityProvider.Negotiated negotiated;
            try {
                negotiated = provider.negotiate(invocation, token);
            } catch (Failure failure) {
                // As with passwords, only a refusal counts against the throttle.
                if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                    throttle.failure(account, address);
                }
                throw failure;
            }
            if (negotiated == null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The provider asserted nothing");
            }
            throttle.success(account);
            var outcome = finish(profile, negotiated.assertion(), invocation, details, null, null);
            // The provider's reply token travels with the outcome, so the caller can deliver it
            // together with the new session.
            return new Negotiation(outcome, negotiated.reply());
        } catch (Failure failure) {
            details.put("reason", failure.code().name());
            LOG.log(System.Logger.Level.INFO,
                "Sign-in with " + profile.name() + " refused: " + failure.getMessage());
            try {
                audit.record(invocation, LOGIN, "denied", details);
            } catch (RuntimeException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    /**
     * Start a logout at the provider so its session ends too, remembering the request under a
     * fresh state for {@link #logout}. Returns the provider redirect, or {@code null} when the
     * profile is gone or disabled, too many logouts are pending, the kind offers no logout,
     * or starting it failed.
     */
    public URI beginLogout(UUID profileId, UUID userId, String providerSession, String requestBase) {
        sweep();
        IdentityProviderConfig profile;
        try {
            // A profile that has disappeared is not an error here; the provider logout is simply
            // skipped.
            profile = profile(profileId);
        } catch (Failure gone) {
            return null;
        }
        if (!profile.enabled()) {
            return null;
        }
        var invocation = invocations.apply(profile.timeout());
        var details = new LinkedHashMap<String, String>();
        details.put("providerId", profileId.toString());
        details.put("provider", profile.name());
        // The user id is optional context for the trail.
        if (userId != null) {
            details.put("userId", userId.toString());
        }
        try {
            // Only the overall limit applies to logouts; there is no per-address count.
            if (pendingLogouts.size() >= MAX_PENDING) {
                return null;
            }
            var type = require(profile);
            var provider = type.create(profile.settingsJson(), host(profile, requestBase));
            // The state has the same 43-character random form as a login state and lets the
            // provider's answer be matched in logout.
            var state = random();
            // providerSession may be null and is passed to the kind unchanged.
            var challenge = provider.beginLogout(invocation, providerSession, state);
            if (challenge == null) {
                return null;
            }
            // Stored only after the provider produced a redirect, so a kind without logout leaves
            // nothing pending.
            pendingLogouts.put(state, new PendingLogout(profileId, challenge.transientState(),
                clock.instant().plus(PENDING_TTL)));
            details.put("state", "started");
            // accepted records only that the logout was started; whether the provider confirmed it
            // is recorded later by logout.
            audit.record(invocation, LOGOUT, "accepted", details);
            return challenge.redirect();
        } catch (Failure failure) {
            details.put("reason", failure.code().name());
            details.put("state", "started");
            LOG.log(System.Logger.Level.WARNING,
                "Logout at " + profile.name() + " could not start: " + failure.getMessage());
            try {
                audit.record(invocation, LOGOUT, "failed", details);
            } catch (RuntimeException ignored) {
                // The trail is best-effort here.
            }
            // Failures are absorbed and null is returned, so a problem at the provider shows up
            // only in the log and the trail, never as an exception.
            return null;
        }
    }

    /**
     * A call from the provider at the logout endpoint. When its {@code state} (or
     * {@code RelayState}) names a logout started by {@link #beginLogout}, it is that logout's
     * answer and is settled here. Otherwise it is the provider's own logout request, which
     * is recognised and answered.
     */
    public LogoutAnswer logout(UUID profileId, Map<String, String> params, String requestBase) {
        sweep();
        // Unlike beginLogout, a missing profile or an unavailable kind throws here, before
        // anything is audited.
        var profile = profile(profileId);
        var invocation = invocations.apply(profile.timeout());
        var details = new LinkedHashMap<String, String>();
        details.put("providerId", profileId.toString());
        details.put("provider", profile.name());
        var type = require(profile);
        var provider = type.create(profile.settingsJson(), host(profile, requestBase));
        // state takes precedence when both state and RelayState are present.
        var state = params.get("state") != null ? params.get("state") : params.get("RelayState");
        // The entry is removed before the profile comparison, so a state presented at another
        // profile's endpoint is used up, and that call is then handled as a provider request.
        var started = state == null ? null : pendingLogouts.remove(state);
        // The answer branch does not check enabled, so a logout started before a profile was
        // disabled can still be confirmed.
        if (started != null && started.profileId().equals(profileId)) {
            try {
                details.put("state", "answered");
                provider.completeLogout(invocation,
                    new IdentityProvider.Callback(params, started.transientState()));
                audit.record(invocation, LOGOUT, "succeeded", details);
                // requested false with confirmed true: there is nothing further to end, and the
                // caller learns only that the provider confirmed.
                return new LogoutAnswer(false, null, null, true);
            } catch (Failure failure) {
                details.put("reason", failure.code().name());
                LOG.log(System.Logger.Level.INFO,
                    "Logout at " + profile.name() + " not confirmed: " + failure.getMessage());
                // A failed confirmation is recorded as indeterminate and returned, not thrown.
                audit.record(invocation, LOGOUT, "indeterminate", details);
                return new LogoutAnswer(false, null, null, false);
            }
        }
        details.put("state", "requested");
        try {
            // Provider-initiated requests, unlike answers, are refused for a disabled profile.
            if (!profile.enabled()) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The sign-in profile is disabled");
            }
            // The kind verifies the request by its own rules; a call it does not accept yields null.
            var request = provider.receiveLogout(invocation, new IdentityProvider.Callback(params, ""));
            if (request == null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The provider requested nothing");
            }
            audit.record(invocation, LOGOUT, "succeeded", details);
            // ends and respond come from the provider's request: ends picks out the affected
            // sessions and respond is the answer to send back.
            return new LogoutAnswer(true, request.ends(), request.respond(), true);
        } catch (Failure failure) {
            details.put("reason", failure.code().name());
            LOG.log(System.Logger.Level.INFO,
                "Logout request from " + profile.name() + " refused: " + failure.getMessage());
            try {
                audit.record(invocation, LOGOUT, "denied", details);
            } catch (RuntimeException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    /** Pending logouts not yet answered or expired. */
    int pendingLogoutCount() {
        return pendingLogouts.size();
    }

    /** Runs the provider's own check of its settings. */
    public void check(UUID profileId, String requestBase) {
        // Uses the real secret resolver, unlike validationHost, so a check can read secrets and
        // contact the provider.
        var profile = profile(profileId);
        var type = require(profile);
        var provider = type.create(profile.settingsJson(), host(profile, requestBase));
        // Failures propagate to the caller; nothing is logged or audited here.
        provider.check(invocations.apply(profile.timeout()));
    }

    /** The preview the form shows: which roles a set of groups yields, before anyone logs in. */
    public Set<UUID> preview(UUID profileId, Set<String> groups) {
        // Disabled profiles and profiles of an unknown kind are previewed too; only a missing
        // profile throws.
        return profile(profileId).rolesFor(groups);
    }

    /**
     * The redirect URI a profile registers with its provider: the configured
     * {@code callbackUrl} when set, otherwise one under the request's base.
     */
    public static String callbackUrl(IdentityProviderConfig profile, String requestBase) {
        // A configured callbackUrl takes precedence even when a request base is present.
        if (profile.callbackUrl() != null) {
            return profile.callbackUrl();
        }
        // A blank base cannot give an absolute URI, so this refuses instead of producing a
        // relative one.
        if (requestBase == null || requestBase.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "The sign-in profile needs a callbackUrl: the request has no host");
        }
        return requestBase + CALLBACK_PATH + profile.id() + "/callback";
    }

    /**
     * A host for validating settings: secrets cannot be read through it, so a kind that
     * needs one to validate fails with a clear message.
     */
    static IdentityProviderType.Host validationHost(IdentityProviderConfig profile) {
        // With a configured callbackUrl the base passed is null and is never read; otherwise the
        // .invalid base lets callbackUrl succeed. Any secret lookup throws UNSUPPORTED.
        return host(profile, profile.callbackUrl() == null ? "https://gateway.invalid" : null, id -> {
            throw new Failure(Failure.Code.UNSUPPORTED, "Secrets are not read while validating settings");
        });
    }

    private IdentityProviderType.Host host(IdentityProviderConfig profile, String requestBase) {
        // An absent secret becomes NOT_FOUND, and the message names the id only, never a value.
        return host(profile, requestBase, id -> secrets.apply(id).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
            "The secret " + id + " does not exist or is not the profile's")));
    }

    /**
     * The host a kind works with: the profile's id, name, callback, timeout and development
     * flag, and secrets by id through the given resolver. The callback URI is resolved once,
     * when the host is made.
     */
    private static IdentityProviderType.Host host(IdentityProviderConfig profile, String requestBase,
                                                  Function<UUID, String> secret) {
        // Computed eagerly, so a missing callback fails when the host is built, before any
        // provider exists.
        var callback = callbackUrl(profile, requestBase);
        return new IdentityProviderType.Host() {
            public UUID profileId() { return profile.id(); }
            public String profileName() { return profile.name(); }
            public String callbackUrl() { return callback; }
            public Duration timeout() { return profile.timeout(); }
            public boolean development() { return profile.development(); }
            // A null secret id throws NullPointerException before the resolver is consulted.
            public String secret(UUID secretId) { return secret.apply(Objects.requireNonNull(secretId)); }
        };
    }

    private IdentityProviderType require(IdentityProviderConfig profile) {
        var type = registry.type(profile.kind());
        // A profile may name a kind that is not registered here; every provider operation on it
        // then fails with UNAVAILABLE.
        if (type == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                "The sign-in kind " + profile.kind() + " is not available on this gateway");
        }
        return type;
    }

    /**
     * Link-first account resolution: a linked subject keeps its account; otherwise an
     * existing account is linked by username or a new one is created, as the profile allows.
     */
    private UserDirectory.User resolve(IdentityProviderConfig profile,
                                       IdentityProvider.Assertion assertion,
                                       Set<UUID> roles,
                                       Instant now) {
        // The link, keyed by profile and subject, is consulted first, so a username that changes
        // at the provider keeps the same local account.
        var linked = accounts.linked(profile.id(), assertion.subject());
        if (linked.isPresent()) {
            var user = accounts.byId(linked.get()).orElseThrow(() ->
                // A link whose user is gone is an inconsistency to surface, never an
                // account to recreate silently: quiet recreation is a takeover path.
                new Failure(Failure.Code.PERMISSION_DENIED,
                    "The linked account no longer exists"));
            return sync(user, assertion, roles);
        }

        var display = displayName(assertion);
        var username = localUsername(assertion.username());
        var existing = accounts.byUsername(username);
        // If an account with that name exists but linking is not allowed, control falls through to
        // creation under a suffixed name.
        if (existing.isPresent() && profile.linkExistingByUsername()) {
            // Attaching a login to an existing account happens only when the profile
            // allows it, and it is logged.
            var user = existing.get();
            accounts.link(profile.id(), assertion.subject(), user.id(), now);
            LOG.log(System.Logger.Level.INFO, "Sign-in with " + profile.name()
                + " linked the existing user " + user.username());
            return sync(user, assertion, roles);
        }
        // Without createUsers, an unlinked subject is refused even when an account with the same
        // name exists.
        if (!profile.createUsers()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                "No local account is linked to this sign-in");
        }

        // For example, a taken name jdoe becomes jdoe followed by a dot and the first seven hex
        // digits of the fingerprint; if that name is taken as well, the result is CONFLICT.
        if (existing.isPresent()) {
            username = suffixed(username, profile.id(), assertion.subject());
            if (accounts.byUsername(username).isPresent()) {
                throw new Failure(Failure.Code.CONFLICT,
                    "A local user with this name exists already");
            }
        }
        // The mapped roles are given at creation, so a new user needs no sync.
        var user = accounts.createExternal(username, display, roles);
        try {
            accounts.link(profile.id(), assertion.subject(), user.id(), now);
        } catch (Failure lost) {
            // Another sign-in linked the same subject between the lookup above and the
            // insert; its account wins.
            var winner = accounts.linked(profile.id(), assertion.subject()).orElseThrow(()
                -> lost);
            // The winner's account is synced with this assertion; if it cannot be read, the
            // original link failure is rethrown.
            return accounts.byId(winner).map(u -> sync(u, assertion, roles)).orElseThrow(() -> lost);
        }
        LOG.log(System.Logger.Level.INFO, "Sign-in with " + profile.name()
            + " created the user " + user.username());
        // Returned as created, since its name and roles already come from this assertion.
        return user;
    }

    private UserDirectory.User sync(UserDirectory.User user, IdentityProvider.Assertion assertion,
                                    Set<UUID> roles) {
        var display = displayName(assertion);
        // Both sides become sets, so order and duplicates do not count, and the stored roles are
        // compared with the assignments the mapping would produce.
        var rolesChanged = !Set.copyOf(user.roles())
            .equals(Set.copyOf(assignments(roles)));
        // A null cleaned name never overwrites the stored one.
        var nameChanged = display != null && !display.equals(user.displayName());
        if (!rolesChanged && !nameChanged) {
            return user;
        }
        // Only what changed is written; the roles follow the profile's mapping.
        return accounts.update(user.id(), nameChanged ? display : null,
            rolesChanged ? roles : null);
    }

    static List<Roles.Assignment> assignments(Set<UUID> roles) {
        var out = new ArrayList<Roles.Assignment>();
        // Deterministic: the same groups derive the same assignment list, always.
        for (var role : new TreeSet<>(roles)) {
            out.add(new Roles.Assignment(role, Set.of()));
        }
        return out;
    }

    /** Claims arrive from outside: control characters are dropped and the length is bounded. */
    private static String displayName(IdentityProvider.Assertion assertion) {
        var display = assertion.displayName();
        if (display == null || display.isBlank()) {
            return null;
        }
        var clean = new StringBuilder();
        // Strips the ends, then drops C0 controls and DEL; a tab inside the name, for example, is
        // removed rather than turned into a space. Characters above 0x7F are kept.
        display.strip().chars().filter(c -> c >= 0x20 && c != 0x7F)
            .forEach(clean::appendCodePoint);
        // A name made only of control characters becomes null; otherwise at most 256 UTF-16 units
        // are kept.
        return clean.isEmpty() ? null : clean.substring(0, Math.min(256, clean.length()));
    }

    /** Only safe characters become a username; any other character becomes a dot. */
    static String localUsername(String asserted) {
        var out = new StringBuilder();
        // Lower-cases with ROOT first; for example, Ops Team! becomes ops team! and then ops.team.
        // before the clean-up below.
        for (var c : asserted.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean allowed = c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '.' || c == '_' || c == '@' || c == '-';
            out.append(allowed ? c : '.');
        }
        // Collapse runs of dots and trim them from both ends; an empty result gets a default.
        var name = out.toString().replaceAll("\\.{2,}", ".").replaceAll("^\\.|\\.$", "");
        // A name made only of disallowed characters, such as one written entirely in non-ASCII
        // letters, reduces to user.
        if (name.isEmpty()) {
            name = "user";
        }
        // Cut to 64 characters after trimming.
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /** Deterministic, and short enough to read: the name with a short fingerprint tag. */
    static String suffixed(String username, UUID providerId, String subject) {
        // Seven hex digits of the profile-scoped hash, so the same subject always gets the same
        // suffix.
        var tag = fingerprint(providerId, subject).substring(0, 7);
        // 56 characters, plus the dot, plus 7 gives 64, matching the bound in localUsername.
        var base = username.length() > 56 ? username.substring(0, 56) : username;
        return base + "." + tag;
    }

    /** A hash of profile and subject, recorded in place of the identifying subject itself. */
    static String fingerprint(UUID providerId, String subject) {
        try {
            // The profile id, a colon byte and the subject are hashed in that order, giving 64
            // lowercase hex characters.
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(providerId.toString().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) ':');
            return HexFormat.of().formatHex(digest.digest(subject.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not reached.
            throw new IllegalStateException(impossible);
        }
    }

    /** A post-login return must stay inside this gateway: a relative path, nothing else. */
    public static String safeReturn(String returnTo) {
        // A missing or blank target returns to the root.
        if (returnTo == null || returnTo.isBlank()) {
            return "/";
        }
        // A protocol-relative or backslash form would escape the origin as a redirect.
        if (!returnTo.startsWith("/") || returnTo.startsWith("//") || returnTo.startsWith("/\\")) {
            return "/";
        }
        // Over-long values and any control character, including CR and LF, fall back to the root.
        // For example, /plant/overview passes, while //other and /\other become /.
        if (returnTo.length() > 512 || returnTo.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            return "/";
        }
        return returnTo;
    }

    private static boolean constantEquals(String a, String b) {
        // Compares the UTF-8 bytes; MessageDigest.isEqual returns false when the lengths differ.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String random() {
        var bytes = new byte[32];
        // 32 bytes give 256 bits from the shared SecureRandom.
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Declared after its use; static fields are initialised before any method can run, so random
     * never sees it null.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private void sweep() {
        var now = clock.instant();
        // An entry expires exactly at its expiry instant. ConcurrentHashMap's views allow this
        // removal while other threads put entries.
        pending.values().removeIf(p -> !now.isBefore(p.expires()));
        pendingLogouts.values().removeIf(p -> !now.isBefore(p.expires()));
    }

    /** Pending logins not yet answered or expired. */
    int pendingCount() {
        // Used alongside pendingLogoutCount to observe the two maps.
        return pending.size();
    }
}
