/*
 * Issues and tracks authenticated sessions and authorizes the invocations bound to them, all under
 * one reentrant lock. Sessions come from password, external, API-key, display, host and Ed25519
 * challenge-signature logins. Each session counts against a fixed capacity. Session.bind mints an
 * Invocation whose deadline is clamped to the session's expiry and records it by reference, with
 * its request origin for non-host sessions. Authorization finds the invocation's session and
 * re-reads the principal from the identity directory, closing the session if the principal is
 * disabled or its revision moved; it then filters grants by role limit and origin zone before
 * matching. Nearly every entry point sweeps first, so expired challenges, sessions and invocations
 * drop out before budgets are counted.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Cancellation;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Stream;

/** Bounded authentication and per-operation authorization. */
public final class SessionAuthority implements AccessPolicy {
  /**
   * Guards pending, calls, origins, hostCalls, sessions and the mutable settings; Session and Call
   * lock it too, and reentrancy lets challenge(UUID) call the two-argument overload while already
   * holding it.
   */
  private final ReentrantLock lock = new ReentrantLock();
  private final IdentityDirectory identities;
  private final UUID installation;
  private final Clock clock;

  /** Opaque one-use challenge and its canonical message. */
  public record Challenge(UUID id, String canonicalMessage) {}

  /**
   * Keeps the principal's identity revision from when the challenge was issued, so a principal
   * changed between challenge and signature is refused.
   */
  private record Pending(
      UUID principal, String message, Instant expires, long revision) {}

  /**
   * Outstanding challenges by challenge id, each removed on first use or on expiry; their count is
   * capped at capacity.
   */
  private final Map<UUID, Pending> pending = new HashMap<>();
  /**
   * Identity keys: only the exact Invocation object returned through bind finds its session here;
   * an equal but distinct instance does not.
   */
  private final Map<Invocation, Session> calls = new IdentityHashMap<>();

  /**
   * Origins are stored only for non-host invocations and are pruned to the keys still in calls
   * whenever sweep or Session.close runs.
   */
  private final Map<Invocation, Roles.Origin> origins = new IdentityHashMap<>();
  /**
   * Read by the three-argument bind to pick up the current request's origin; endRequest removes
   * it.
   */
  public static final ThreadLocal<Roles.Origin> REQUEST = new ThreadLocal<>();

  /** The calling user, the session's role limit and the request origin. */
  public record Caller(UUID user, Set<UUID> roleLimit, Roles.Origin origin) {}

  /** Who is calling on this thread, set when a non-host session binds a request with an origin. */
  public static final ThreadLocal<Caller> CALLER = new ThreadLocal<>();

  /** Clears a transport request's ambient authority on its serving thread. */
  public static void endRequest() {
    // Pooled serving threads keep thread-locals between requests, so without removal the next
    // request on this thread would inherit the previous caller.
    REQUEST.remove();
    CALLER.remove();
  }

  /**
   * Until access installs real lookups, origins map to no zones and refusals name no roles.
   */
  private volatile Function<Roles.Origin, Set<UUID>> zonesOf = o -> Set.of();
  private volatile Function<NamespacedId, List<String>> rolesGranting = p -> List.of();
  /**
   * Host invocations live here, outside the invocation budget; the weak keys also let an entry
   * vanish once its Invocation is no longer referenced anywhere.
   */
  private final Map<Invocation, Session> hostCalls = new WeakHashMap<>();
  /**
   * Membership here is what makes a session live; close removes it, and its size is compared with
   * capacity. Host sessions are added without a capacity check but still count toward the size
   * other logins see.
   */
  private final Set<Session> sessions = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Upper bound on live sessions and on pending challenges; non-host invocations may reach four
   * times this.
   */
  private final int capacity;

  /**
   * Null until users is called, and authenticatePassword refuses login while it is null.
   */
  private Function<String, Optional<UserDirectory.User>> users;

  private PasswordHasher hasher = new PasswordHasher();
  private final LoginThrottle throttle;

  /**
   * Web defaults of 30 minutes idle and 12 hours absolute; new limits affect only sessions created
   * afterwards, since each Session copies its values.
   */
  private Duration webIdle = Duration.ofMinutes(30);
  private Duration webAbsolute = Duration.ofHours(12);

  public SessionAuthority(
      IdentityDirectory identities, UUID installation, Clock clock, int capacity) {
    this.identities = Objects.requireNonNull(identities);
    this.installation = Objects.requireNonNull(installation);
    this.clock = Objects.requireNonNull(clock);
    // A zero or negative budget would make every login fail with capacity exhausted, so it is
    // rejected here.
    if (capacity < 1) throw new IllegalArgumentException("Positive session budget required");
    this.capacity = capacity;
    this.throttle = new LoginThrottle(clock);
  }

  /** Where a tag lives: owning provider node and tag path, when the drivers know it. */
  public record TagLocation(UUID provider, String path) {}

  /**
   * Default locates nothing, so path-limited grants can match only by provider id until tags is
   * set.
   */
  private volatile Function<UUID, TagLocation> tags = r -> null;

  /** Sets the lookup that places a resource under a provider and tag path for path-limited grants. */
  public void tags(Function<UUID, TagLocation> tags) {
    // Volatile, because authorizeChecked reads it after releasing the lock.
    this.tags = Objects.requireNonNull(tags);
  }

  /** Sets the zone lookup for request origins and the role names used in refusals. */
  void access(
      Function<Roles.Origin, Set<UUID>> zonesOf,
      Function<NamespacedId, List<String>> rolesGranting) {
    this.zonesOf = Objects.requireNonNull(zonesOf);
    this.rolesGranting = Objects.requireNonNull(rolesGranting);
  }

  /** Enables password login against the given user directory. */
  void users(Function<String, Optional<UserDirectory.User>> users,
             PasswordHasher hasher) {
    // Directory and hasher are swapped together under the lock so authenticatePassword always
    // snapshots a matching pair.
    this.lock.lock();
    try {
      this.users = Objects.requireNonNull(users);
      this.hasher = Objects.requireNonNull(hasher);
    } finally {
      this.lock.unlock();
    }
  }

  /** Live idle and absolute windows for web sessions. */
  public void webSessionLimits(Duration idle, Duration absolute) {
    this.lock.lock();
    try {
      // Idle must be positive and absolute at least as long as idle: idle 30 minutes with absolute
      // 20 minutes is rejected, while equal values are accepted.
      if (idle.isNegative() || idle.isZero() || absolute.compareTo(idle) < 0) {
        throw new IllegalArgumentException("Invalid web session limits");
      }
      this.webIdle = idle;
      this.webAbsolute = absolute;
    } finally {
      this.lock.unlock();
    }
  }

  LoginThrottle throttle() {
    return this.throttle;
  }

  /** Password login: unknown users still pay a verification, and every failure is the same denial. */
  public Session authenticatePassword(String username, String password, String remoteAddress) {
    // The settings are snapshotted under the lock and password hashing runs after it is released,
    // so slow verification does not block other sessions.
    final Function<String, Optional<UserDirectory.User>> directory;
    final PasswordHasher passwords;
    this.lock.lock();
    try {
      directory = this.users;
      passwords = this.hasher;
    } finally {
      this.lock.unlock();
    }
    if (directory == null) {
      throw new Failure(Failure.Code.UNSUPPORTED, "Password login disabled");
    }
    // The username is lowercased with Locale.ROOT so "Alice" and "ALICE" share one throttle
    // counter; a missing address always shares the single "ip:unknown" key.
    String userKey = "user:" + (username == null ? "" : username.toLowerCase(Locale.ROOT));
    String addressKey = "ip:" + (remoteAddress == null ? "unknown" : remoteAddress);
    // The throttle is consulted before any directory lookup or hashing happens.
    this.throttle.check(userKey, addressKey);
    UserDirectory.User user = directory.apply(username).orElse(null);
    boolean verified;
    if (user == null) {
      passwords.dummyVerify(password);
      verified = false;
    } else {
      verified = passwords.verify(password, user.passwordHash());
    }
    // verified is false whenever user is null, so the || short-circuits before user.enabled() can
    // be reached; deny throws, so everything below runs only after a correct password.
    if (!verified || !user.enabled()) {
      this.throttle.failure(userKey, addressKey);
      deny();
    }
    // Success is recorded against the user key only; the address key is left as it was.
    this.throttle.success(userKey);
    this.lock.lock();
    try {
      sweep();
      // The directory user and the identity principal must agree on revision, so a correct
      // password for a principal changed since its directory record was read is still denied.
      IdentityDirectory.Principal principal = identities.require(user.id());
      if (!principal.enabled() || principal.revision() != user.revision()) deny();
      // Counted after sweep so expired sessions have already freed their slots.
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      Instant now = clock.instant();
      // With defaults, a login at time t ends at t+12h at the latest, or at t+30m if renew is
      // never called.
      Session session = new Session(
          principal.id(), principal.revision(), now.plus(this.webAbsolute),
          this.webIdle, false);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** Rebuilds a web session for a user at a known identity revision and absolute expiry. */
  public Session resumeWeb(UUID user, long revision, Instant absoluteExpires) {
    this.lock.lock();
    try {
      sweep();
      IdentityDirectory.Principal principal = identities.require(user);
      // The caller must present the revision the session was originally issued at, so any identity
      // change since then prevents resumption; principals with an enrolled public key are refused
      // here.
      if (!principal.enabled() || principal.revision() != revision || principal.publicKey() != null) {
        deny();
      }
      Instant now = clock.instant();
      // An expiry at or before now is denied rather than producing a session that sweep would
      // close at once.
      if (!absoluteExpires.isAfter(now)) deny();
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      // The requested expiry is taken only up to the configured ceiling.
      Instant expires = absoluteExpires.isBefore(now.plus(this.webAbsolute))
          ? absoluteExpires : now.plus(this.webAbsolute);
      Session session = new Session(
          principal.id(), principal.revision(), expires, this.webIdle, false);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** A fresh web session for a user authenticated outside this authority. */
  public Session authenticateExternal(UUID user) {
    this.lock.lock();
    try {
      sweep();
      IdentityDirectory.Principal principal = identities.require(user);
      // No revision is supplied, so the session simply takes the principal's current revision.
      if (!principal.enabled() || principal.publicKey() != null) deny();
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      Instant now = clock.instant();
      Session session = new Session(
          principal.id(), principal.revision(), now.plus(this.webAbsolute),
          this.webIdle, false);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** An API-key session with no role limit. */
  public Session keySession(UUID user, Duration lifetime) {
    // Passing null leaves roleLimit null, which usable treats as no restriction.
    return keySession(user, lifetime, null);
  }

  /**
   * An API-key session, optionally limited to the given roles — the key's authority is the intersection.
   */
  public Session keySession(UUID user, Duration lifetime, Set<UUID> roles) {
    this.lock.lock();
    try {
      sweep();
      IdentityDirectory.Principal principal = identities.require(user);
      if (!principal.enabled() || principal.publicKey() != null) deny();
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      // No idle window, so only now+lifetime ends this session; lifetime is not capped by the web
      // limits, and the key flag is what byKey reports.
      Session session = new Session(
          principal.id(), principal.revision(), clock.instant().plus(lifetime), null, false, true);
      // Copied so later changes to the caller's set cannot widen or narrow the key's authority.
      session.roleLimit = roles == null ? null : Set.copyOf(roles);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** A display session without idle expiry, bounded by the web absolute limit. */
  Session displaySession(UUID principal, Instant expires) {
    // The end is capped at the web absolute limit: a null expiry or now+20h both become now+12h
    // with defaults, and with no idle window renew is not needed.
    this.lock.lock();
    try {
      sweep();
      IdentityDirectory.Principal identity = identities.require(principal);
      if (!identity.enabled() || identity.publicKey() != null) deny();
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      Instant limit = clock.instant().plus(this.webAbsolute);
      Instant end = expires == null || expires.isAfter(limit) ? limit : expires;
      Session session = new Session(principal, identity.revision(), end, null, false);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** A non-expiring host session outside the session budget. */
  Session hostSession(UUID principal) {
    this.lock.lock();
    try {
      IdentityDirectory.Principal identity = identities.require(principal);
      if (!identity.enabled() || identity.publicKey() != null) deny();
      // Instant.MAX with no idle window means expired never becomes true; this path neither sweeps
      // nor checks capacity.
      Session session = new Session(principal, identity.revision(), Instant.MAX, null, true);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** The installation id bound into login challenges. */
  public UUID installationId() {
    return installation;
  }

  /** Creates an opaque, installation-bound, single-use challenge for one principal. */
  public Challenge challenge(UUID principal) {
    this.lock.lock();
    try {
      return challenge(principal, null);
    } finally {
      this.lock.unlock();
    }
  }

  /** Binds one exact request digest into the challenge signed for request-carrying login. */
  public Challenge challenge(UUID principal, Digest requestDigest) {
    this.lock.lock();
    try {
      sweep();
      // Challenges have their own count but share the session capacity number.
      if (pending.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Challenge budget full");
      }
      IdentityDirectory.Principal identity = identities.require(principal);
      // Only principals with an enrolled public key may receive a challenge, the reverse of the
      // other login paths; the id check requires the directory to have returned the principal that
      // was asked for.
      if (!identity.enabled() || !identity.id().equals(principal)
          || identity.publicKey() == null) {
        deny();
      }
      UUID id = UUID.randomUUID();
      byte[] nonce = new byte[32];
      // 32 random bytes make each message unique even for the same principal; the challenge is
      // valid for 30 seconds.
      new SecureRandom().nextBytes(nonce);
      Instant expires = clock.instant().plusSeconds(30);
      // The canonical string returned to the caller is stored in pending, and authenticate
      // verifies the signature over exactly that stored string.
      String message = CanonicalJson.canonicalObject(CanonicalJson.encode(Map.of(
          "purpose", "scadaops-service-login-v1",
          "installationId", installation.toString(),
          "principalId", principal.toString(),
          "challengeId", id.toString(),
          "nonce", Base64.getEncoder().encodeToString(nonce),
          "expiresAt", expires.toString())));
      // The digest is added after canonicalization and the whole object is canonicalized again, so
      // the stored message stays in canonical form with the extra field.
      if (requestDigest != null) {
        ObjectNode bound = (ObjectNode) CanonicalJson.object(message);
        bound.put("requestDigest", requestDigest.hex());
        message = CanonicalJson.canonicalObject(bound.toString());
      }
      pending.put(id, new Pending(principal, message, expires, identity.revision()));
      return new Challenge(id, message);
    } finally {
      this.lock.unlock();
    }
  }

  /** Consumes a challenge and verifies the enrolled Ed25519 key; replay always fails. */
  public Session authenticate(UUID challengeId, byte[] signature) {
    this.lock.lock();
    try {
      sweep();
      // Removing before any check means every attempt consumes the challenge, even one with a bad
      // signature; a replay finds nothing and is denied.
      Pending challenge = pending.remove(challengeId);
      if (challenge == null) deny();
      IdentityDirectory.Principal principal = identities.require(challenge.principal());
      if (!principal.enabled() || !principal.id().equals(challenge.principal())
          || principal.revision() != challenge.revision()
          || principal.publicKey() == null) {
        deny();
      }
      try {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(principal.publicKey());
        verifier.update(challenge.message().getBytes(StandardCharsets.UTF_8));
        // Ed25519 signatures are 64 bytes, so null or any other length is denied without
        // verifying; provider errors below end in the same denial.
        if (signature == null || signature.length != 64 || !verifier.verify(signature)) {
          deny();
        }
      } catch (GeneralSecurityException ex) {
        deny();
      }
      // Counted only after a valid signature; the resulting session lasts 300 seconds with no idle
      // window.
      if (sessions.size() >= capacity) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Session budget full");
      }
      Session session = new Session(
          principal.id(), principal.revision(), clock.instant().plusSeconds(300), null, false);
      sessions.add(session);
      return session;
    } finally {
      this.lock.unlock();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void authorize(Invocation invocation, String module, NamespacedId permission, UUID resource) {
    // Public entry point: the invocation checks itself against the clock first, then the shared
    // body runs.
    invocation.check(clock);
    authorizeChecked(invocation, module, permission, resource);
  }

  /** Authorizes an invocation this root has already deadline-checked. */
  void authorizeChecked(Invocation invocation, String module, NamespacedId permission, UUID resource) {
    List<IdentityDirectory.Grant> onTags;
    this.lock.lock();
    try {
      // Re-checked under the lock; reaching the deadline exactly counts as expired.
      if (!clock.instant().isBefore(invocation.deadline())) {
        throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
      }
      sweep();
      Session session = session(invocation);
      // The session must be found, not closed and still in the live set; deny throws, so session
      // is non-null below.
      if (session == null || session.closed || !sessions.contains(session)) deny();
      IdentityDirectory.Principal current = identities.require(session.principal);
      // A disabled principal, a changed revision or an invocation made for another actor closes
      // the whole session, which also unbinds all its other invocations.
      if (!current.enabled() || current.revision() != session.revision
          || !current.id().equals(invocation.actorId())) {
        session.close();
        deny();
      }
      // Collected to a list because the grants are scanned twice.
      var usable = usable(current, session, invocation).toList();
      if (usable.stream().anyMatch(g -> g.matches(module, permission, resource))) return;
      // Grants limited to tag paths: a direct match on the provider itself is enough.
      onTags = usable.stream()
          .filter(g -> !g.paths().isEmpty() && g.is(module, permission)).toList();
      // A null resource cannot be located on a tag path, so with no direct match it is refused.
      if (onTags.isEmpty() || resource == null) {
        throw new Failure(Failure.Code.PERMISSION_DENIED, refusalFor(permission));
      }
      // A path grant whose provider is the resource itself is accepted without any tag lookup.
      for (var g : onTags) {
        for (var p : g.paths()) {
          if (p.provider().equals(resource)) return;
        }
      }
    } finally {
      this.lock.unlock();
    }
    // Otherwise locate the resource's tag, outside the lock, and check the granted paths.
    TagLocation at = this.tags.apply(resource);
    if (at != null) {
      for (var g : onTags) {
        for (var p : g.paths()) {
          if (p.covers(at.provider(), at.path())) return;
        }
      }
    }
    // Reached when the resource cannot be located or no granted path covers its provider and path.
    throw new Failure(Failure.Code.PERMISSION_DENIED, refusalFor(permission));
  }

  /** Requires that some usable grant of the bound session carries the permission. */
  public void authorizeSome(Invocation invocation, String module, NamespacedId permission) {
    // Unlike authorize, no resource is involved: any usable grant naming the module and permission
    // is enough.
    invocation.check(clock);
    this.lock.lock();
    try {
      Session session = session(invocation);
      if (session == null || session.closed || !sessions.contains(session)) deny();
      IdentityDirectory.Principal current = identities.require(session.principal);
      if (!current.enabled() || current.revision() != session.revision
          || !current.id().equals(invocation.actorId())) {
        session.close();
        deny();
      }
      if (usable(current, session, invocation)
          .noneMatch(g -> g.is(module, permission))) {
        throw new Failure(Failure.Code.PERMISSION_DENIED, refusalFor(permission));
      }
    } finally {
      this.lock.unlock();
    }
  }

  /** The role limit and zone — the session's ceiling and the working position — before the grant's own shape. */
  private Stream<IdentityDirectory.Grant> usable(
      IdentityDirectory.Principal current, Session session, Invocation invocation) {
    // Without a recorded origin, appliesIn receives null; with one, zonesOf maps the origin to
    // zone ids first.
    Roles.Origin origin = this.origins.get(invocation);
    Set<UUID> here = origin == null ? null : this.zonesOf.apply(origin);
    // A grant with no role always survives the role limit; a grant with a role survives only if
    // the limit is null or contains it.
    return current.grants().stream()
        .filter(g -> session.roleLimit == null || g.role() == null || session.roleLimit.contains(g.role()))
        .filter(g -> g.appliesIn(here));
  }

  /** The grants the bound session holds within its role limit, regardless of zone. */
  public Set<IdentityDirectory.Grant> held(Invocation invocation) {
    this.lock.lock();
    try {
      sweep();
      Session session = session(invocation);
      if (session == null || session.closed || !sessions.contains(session)) deny();
      IdentityDirectory.Principal current = identities.require(session.principal);
      if (!current.enabled() || current.revision() != session.revision) deny();
      Set<IdentityDirectory.Grant> out = new LinkedHashSet<>();
      for (IdentityDirectory.Grant g : current.grants()) {
        if (session.roleLimit != null && g.role() != null && !session.roleLimit.contains(g.role())) {
          continue;
        }
        out.add(g);
      }
      return out;
    } finally {
      this.lock.unlock();
    }
  }

  /** The resources and paths the permission reaches for this invocation, or null when it reaches none. */
  public Roles.Scope scope(Invocation invocation, String module, NamespacedId permission) {
    this.lock.lock();
    try {
      sweep();
      Session session = session(invocation);
      // Returns null instead of throwing, so callers can treat a lost session the same as having
      // no reach.
      if (session == null || session.closed || !sessions.contains(session)) return null;
      IdentityDirectory.Principal current = identities.require(session.principal);
      if (!current.enabled() || current.revision() != session.revision) return null;
      Set<UUID> resources = new LinkedHashSet<>();
      List<IdentityDirectory.TagPath> paths = new ArrayList<>();
      boolean any = false;
      for (IdentityDirectory.Grant g : usable(current, session, invocation).toList()) {
        if (!g.is(module, permission)) continue;
        any = true;
        // One unrestricted grant makes the answer ALL, whatever the other grants hold.
        if (g.everything() || g.allResources()) return Roles.Scope.ALL;
        resources.addAll(g.resources());
        paths.addAll(g.paths());
      }
      // Two matching grants, one for resources {A} and one for some tag paths, give Scope(false,
      // {A}, those paths); no matching grant gives null.
      return any ? new Roles.Scope(false, resources, paths) : null;
    } finally {
      this.lock.unlock();
    }
  }

  /** Requires that the principal, still at the given revision, may run the gateway action. */
  void requireJob(UUID principal, long revision, NamespacedId action) {
    this.lock.lock();
    try {
      // Checks the principal's full grant list with no role limit, zone or session, against a null
      // resource.
      IdentityDirectory.Principal current = identities.require(principal);
      if (!current.enabled() || current.revision() != revision || current.grants().stream()
          .noneMatch(g -> g.allows("com.rennerio.scadaops.gateway", action, null))) {
        deny();
      }
    } finally {
      this.lock.unlock();
    }
  }

  /** Requires that the principal, still at the given revision, may acquire standalone ownership. */
  void requireOwner(UUID principal, long revision) {
    this.lock.lock();
    try {
      IdentityDirectory.Principal current = identities.require(principal);
      if (!current.enabled() || current.revision() != revision || current.grants().stream()
          .noneMatch(g -> g.allows("com.rennerio.scadaops.gateway", StandaloneOwnership.ACQUIRE, null))) {
        deny();
      }
    } finally {
      this.lock.unlock();
    }
  }

  private Session session(Invocation invocation) {
    // Ordinary invocations are looked up first, then host ones.
    Session session = calls.get(invocation);
    return session != null ? session : hostCalls.get(invocation);
  }

  /** Whether the invocation is still bound to an open session. */
  boolean bound(Invocation invocation) {
    // Sweeps first, so an invocation whose deadline has passed reports as unbound.
    this.lock.lock();
    try {
      sweep();
      Session session = session(invocation);
      return session != null && !session.closed && sessions.contains(session);
    } finally {
      this.lock.unlock();
    }
  }

  /** The identity revision of the session bound to the invocation. */
  public long policyRevision(Invocation invocation) {
    this.lock.lock();
    try {
      Session session = session(invocation);
      if (session == null || session.closed) deny();
      return session.revision;
    } finally {
      this.lock.unlock();
    }
  }

  /** Drops expired challenges, sessions and invocations; callers hold the lock. */
  private void sweep() {
    // Each test uses !isBefore, so something expiring exactly at now is dropped.
    Instant now = clock.instant();
    pending.values().removeIf(p -> !now.isBefore(p.expires()));
    // Iterates a copy because close removes the session from sessions during the loop.
    for (Session session : List.copyOf(sessions)) {
      if (session.expired(now)) session.close();
    }
    calls.keySet().removeIf(i -> !now.isBefore(i.deadline()));
    // Runs after invocations are dropped by deadline so no origin outlives its call.
    origins.keySet().retainAll(calls.keySet());
    hostCalls.keySet().removeIf(i -> !now.isBefore(i.deadline()));
  }

  /** A human refusal naming the roles whose grants would open the permission. */
  String refusalFor(NamespacedId permission) {
    return refusalFor(permission, this.rolesGranting.apply(permission));
  }

  /**
   * ["Operator"] gives "it needs the Operator role"; ["Operator", "Engineer", "Admin"] gives "it
   * needs Operator, Engineer or Admin".
   */
  static String refusalFor(NamespacedId permission, List<String> holders) {
    if (holders.isEmpty()) return "Your role can't do this";
    String who = holders.size() == 1
        ? "the " + holders.getFirst() + " role"
        : String.join(", ", holders.subList(0, holders.size() - 1))
            + " or " + holders.getLast();
    return "Your role can't do this: it needs " + who;
  }

  /**
   * Every denial uses one code and one message, so the cause of a refusal never appears in the
   * error.
   */
  private static void deny() {
    throw new Failure(Failure.Code.PERMISSION_DENIED, "Authenticated authority required");
  }

  /** Whether this invocation came in through an API-key session. */
  public boolean byKey(Invocation invocation) {
    this.lock.lock();
    try {
      // Reads only calls, so host invocations always report false.
      Session session = this.calls.get(invocation);
      return session != null && session.key;
    } finally {
      this.lock.unlock();
    }
  }

  /** Authenticated session for one principal at one identity revision. */
  public final class Session implements AutoCloseable {
    /**
     * Principal and revision are fixed at login and compared with the directory on each
     * authorization.
     */
    private final UUID principal;
    private final long revision;
    private final Instant expires;
    /**
     * Null idle means the session never ends by inactivity, only at expires.
     */
    private final Duration idle;
    private final boolean host;
    private final boolean key;

    /** Roles whose grants this session may use; null means all. */
    private Set<UUID> roleLimit;
    /**
     * Starts at construction and moves only in renew; binding or authorizing does not refresh it.
     */
    private Instant lastUsed;
    private boolean closed;

    /**
     * Every session except API-key sessions uses this constructor, with the key flag false.
     */
    private Session(UUID principal, long revision, Instant expires, Duration idle, boolean host) {
      this(principal, revision, expires, idle, host, false);
    }

    private Session(UUID principal, long revision, Instant expires,
                    Duration idle, boolean host, boolean key) {
      this.key = key;
      this.principal = principal;
      this.revision = revision;
      this.expires = expires;
      this.idle = idle;
      this.host = host;
      this.lastUsed = clock.instant();
    }

    /**
     * With lastUsed t and idle 30 minutes, the session is expired from t+30m on, or earlier if the
     * absolute expiry comes first.
     */
    private boolean expired(Instant now) {
      return !now.isBefore(this.expires)
          || (this.idle != null && !now.isBefore(this.lastUsed.plus(this.idle)));
    }

    /**
     * With expiry t+12h, lastUsed t+11h50m and idle 30 minutes, the idle end t+12h20m is later, so
     * t+12h is returned.
     */
    private Instant effectiveExpiry() {
      if (this.idle == null) return this.expires;
      Instant idleEnd = this.lastUsed.plus(this.idle);
      return idleEnd.isBefore(this.expires) ? idleEnd : this.expires;
    }

    /** The principal whose authority this session carries. */
    public UUID principal() {
      return this.principal;
    }

    /** The identity revision minted at login. */
    long revision() {
      return this.revision;
    }

    /** The deadline this session is currently evicted at: the earlier of idle and absolute expiry. */
    public Instant idleExpiresAt() {
      lock.lock();
      try {
        return effectiveExpiry();
      } finally {
        lock.unlock();
      }
    }

    /** The absolute expiry, fixed for the session's life. */
    public Instant absoluteExpiresAt() {
      return this.expires;
    }

    /** Sweeps expiry and live-directory changes, folding the verdict into the result instead of throwing. */
    public boolean open() {
      lock.lock();
      try {
        // Expiry is swept first, then the live directory is consulted; a principal the directory
        // can no longer supply closes the session instead of propagating the failure.
        sweep();
        if (closed || !sessions.contains(this)) return false;
        try {
          IdentityDirectory.Principal current = identities.require(principal);
          if (current.enabled() && current.revision() == revision) return true;
          close();
          return false;
        } catch (Failure ex) {
          close();
          return false;
        }
      } finally {
        lock.unlock();
      }
    }

    /** Resets the idle clock. */
    public void renew() {
      lock.lock();
      try {
        sweep();
        if (closed || !sessions.contains(this)) deny();
        // Only the idle clock moves; the absolute expiry never extends.
        this.lastUsed = clock.instant();
      } finally {
        lock.unlock();
      }
    }

    public Call bind(UUID correlation, Instant deadline, Cancellation cancellation) {
      // CALLER is set only after binding succeeds, so a refused bind leaves the thread's caller
      // untouched; host sessions never set it.
      Roles.Origin origin = REQUEST.get();
      Call call = bind(correlation, deadline, cancellation, origin);
      if (origin != null && !this.host) {
        CALLER.set(new Caller(this.principal, this.roleLimit, origin));
      }
      return call;
    }

    /** Creates one bounded, caller-cancellable invocation. */
    public Call bind(UUID correlation, Instant deadline, Cancellation cancellation,
        Roles.Origin origin) {
      // A cancellation seen before locking fails at once, without sweeping or counting against the
      // budget.
      if (cancellation.isCanceled()) throw new Failure(Failure.Code.CANCELED, "Invocation canceled");
      lock.lock();
      try {
        sweep();
        if (closed || !sessions.contains(this)) deny();
        // Host sessions bypass the invocation budget.
        if (!this.host && calls.size() >= capacity * 4) {
          throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Invocation budget full");
        }
        Instant limit = effectiveExpiry();
        // A requested deadline of now+1h on a session whose effective end is now+10m becomes
        // now+10m; a later renew does not extend an invocation already bound.
        Instant bounded = deadline.isBefore(limit) ? deadline : limit;
        Invocation invocation =
            new Invocation(principal, correlation, bounded, cancellation);
        // A deadline already in the past, or a session ending exactly now, yields TIMEOUT and
        // nothing is recorded.
        if (!clock.instant().isBefore(bounded)) {
          throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
        }
        (host ? hostCalls : calls).put(invocation, this);
        if (origin != null && !this.host) origins.put(invocation, origin);
        return new Call(invocation);
      } finally {
        lock.unlock();
      }
    }

    @Override
    public void close() {
      lock.lock();
      try {
        // Repeating close is harmless: the flag stays set and the removals find nothing; every
        // invocation bound through this session stops resolving.
        closed = true;
        sessions.remove(this);
        calls.values().removeIf(session -> session == this);
        hostCalls.values().removeIf(session -> session == this);
        origins.keySet().retainAll(calls.keySet());
      } finally {
        lock.unlock();
      }
    }

    @Override
    public String toString() {
      // Hides the principal and expiry from logs.
      return "AuthenticatedSession[redacted]";
    }
  }

  /** Handle for one bound invocation; closing unbinds it. */
  public final class Call implements AutoCloseable {
    private final Invocation invocation;

    /**
     * Only Session.bind creates these, after recording the invocation.
     */
    private Call(Invocation invocation) {
      this.invocation = invocation;
    }

    public Invocation invocation() {
      return invocation;
    }

    @Override
    public void close() {
      lock.lock();
      try {
        // The call does not record which map holds it, so all three are cleared; the session
        // itself stays open.
        calls.remove(invocation);
        hostCalls.remove(invocation);
        origins.remove(invocation);
      } finally {
        lock.unlock();
      }
    }

    @Override
    public String toString() {
      return "AuthenticatedCall[redacted]";
    }
  }
}
