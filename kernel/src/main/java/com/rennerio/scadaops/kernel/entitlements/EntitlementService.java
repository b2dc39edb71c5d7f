/*
 * Decides whether protected capabilities are usable by combining installed grant documents,
 * trusted issuers and the local policy into an immutable Snapshot that every read evaluates
 * against. Mutating methods are synchronized: each writes the store, calls reload to republish the
 * snapshot, audits the change, then sweeps. The sweep compares each capability's status with the
 * previous sweep and audits the differences. Readers take the volatile snapshot without locking
 * and build it lazily on first use. A web-service license refusal, when present, overrides every
 * grant-based refusal and the health verdict.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.entitlements.EntitlementGrant;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The entitlement subsystem.
 *
 * <p>It lists the trusted issuers, installs grant documents, holds the local
 * policy, evaluates every protected capability, and owns the evaluation
 * sweep, which reevaluates every capability and audits each transition.
 *
 * <p>An optional {@link WebsiteLicense} is folded in: when it reports a
 * refusal, that refusal takes precedence over the grant evaluation.
 */
public final class EntitlementService {

  private static final System.Logger LOG = System.getLogger(EntitlementService.class.getName());

  /** Audit action id of an evaluation transition. */
  public static final String TRANSITION_ACTION =
      "com.rennerio.scadaops/entitlements.transition";
  public static final NamespacedId TRANSITION = new NamespacedId(TRANSITION_ACTION);
  public static final NamespacedId GRANT =
      new NamespacedId("com.rennerio.scadaops/entitlements.grant");
  public static final NamespacedId ISSUER =
      new NamespacedId("com.rennerio.scadaops/entitlements.issuer");
  public static final NamespacedId POLICY =
      new NamespacedId("com.rennerio.scadaops/entitlements.policy");

  /** The consequence message convention ({@code Entitlement restricted: …}). */
  public static final String REFUSAL_PREFIX = "Entitlement restricted: ";

  /** Health check id and runbook component. */
  public static final String HEALTH_CHECK = "entitlements";
  public static final String RUNBOOK = "entitlements";

  /**
   * Upper bound on audit detail and health message length, applied by truncate.
   */
  private static final int MAX_DETAIL = 1024;
  /**
   * Only READ_ONLY refuses writes, so a STOP or REFUSE_NEW capability still lets writes through.
   * Admission refuses on any of the three restrictive behaviours. CONTINUE is in neither set and
   * never refuses.
   */
  private static final Set<RestrictedBehavior> WRITES =
      EnumSet.of(RestrictedBehavior.READ_ONLY);
  private static final Set<RestrictedBehavior> ADMISSION =
      EnumSet.of(
          RestrictedBehavior.READ_ONLY,
          RestrictedBehavior.REFUSE_NEW,
          RestrictedBehavior.STOP);

  /** The audit hook of the owning kernel. */
  public interface Audit {
    /**
     * Transitions found by the sweep are recorded with a null invocation because no caller
     * initiated them.
     */
    void record(Invocation invocation, NamespacedId id, String outcome, Map<String, String> details);
  }

  /** An installed grant with its current standing. */
  public record GrantView(EntitlementGrant grant, String status, String reason, Instant installedAt) {}

  /** A recorded evaluation transition. */
  public record Transition(EvaluationStatus from, EvaluationStatus to) {}

  /** An installed grant with its verification verdict. */
  private record Checked(EntitlementStore.InstalledGrant installed, GrantVerifier.Verification verification) {}

  /** The authoritative view, replaced atomically whenever it changes. */
  private record Snapshot(
      String gatewayId,
      EntitlementPolicy policy,
      List<TrustedIssuer> issuers,
      List<Checked> grants,
      EntitlementEvaluator.Inputs inputs) {}

  private final EntitlementStore store;
  private final EntitlementEvaluator evaluator;
  private final Supplier<String> gatewayId;
  private final Audit audit;
  private final WebsiteLicense website;
  /**
   * Statuses from the previous sweep, keyed by module and capability. Only sweep reads and writes
   * it, under the instance lock.
   */
  private final Map<String, EvaluationStatus> last = new HashMap<>();
  private volatile Snapshot snapshot;
  /**
   * False until the first sweep completes, so that sweep records a baseline instead of auditing
   * every capability.
   */
  private boolean swept;

  public EntitlementService(
      EntitlementStore store, EntitlementEvaluator evaluator, Supplier<String> gatewayId, Audit audit) {
    this(store, evaluator, gatewayId, audit, null);
  }

  public EntitlementService(
      EntitlementStore store,
      EntitlementEvaluator evaluator,
      Supplier<String> gatewayId,
      Audit audit,
      WebsiteLicense website) {
    this.store = Objects.requireNonNull(store);
    this.evaluator = Objects.requireNonNull(evaluator);
    this.gatewayId = Objects.requireNonNull(gatewayId);
    this.audit = Objects.requireNonNull(audit);
    // Left possibly null. Every refusal path checks it through websiteRuntimeRefusal.
    this.website = website;
  }

  /** The folded-in web-service license, or {@code null} when there is none. */
  public WebsiteLicense websiteLicense() {
    return website;
  }

  /**
   * The web-service license's refusal, or {@code null} when there is no
   * license or it does not refuse.
   */
  public String websiteRuntimeRefusal() {
    return website == null ? null : website.refusal();
  }

  public EntitlementEvaluator evaluator() {
    return evaluator;
  }

  public String gatewayId() {
    return snapshot().gatewayId();
  }

  public EntitlementPolicy policy() {
    return snapshot().policy();
  }

  public List<TrustedIssuer> issuers() {
    return snapshot().issuers();
  }

  /** The raw stored issuer records, without catalog revocations folded in. */
  public List<TrustedIssuer> storedIssuers() {
    return store.issuers();
  }

  /** The installed grants with their verification verdicts. */
  public List<GrantView> grants() {
    // A single clock reading is used so that every view in the list is judged at the same instant.
    Instant now = evaluator.trust().now();
    List<GrantView> out = new ArrayList<>();
    for (Checked checked : snapshot().grants()) {
      out.add(view(checked, now));
    }
    return List.copyOf(out);
  }

  /** The current evaluation of every protected capability. */
  public List<EvaluationStatus> evaluations() {
    return evaluator.all(snapshot().inputs());
  }

  /** The evaluation of one capability. */
  public EvaluationStatus evaluate(String moduleId, String capability) {
    return evaluator.evaluate(snapshot().inputs(), moduleId, capability);
  }

  /** The evaluations of one module's capabilities. */
  public List<EvaluationStatus> module(String moduleId) {
    return evaluator.module(snapshot().inputs(), moduleId);
  }

  /** The module-scoped {@link Entitlements} handle handed to modules. */
  public Entitlements forModule(String moduleId) {
    Objects.requireNonNull(moduleId);
    // The handle binds only the module id and reads the current snapshot on each call, so it
    // reflects grants installed after it was handed out.
    return new Entitlements() {
      @Override
      public EvaluationStatus evaluate(String capability) {
        Objects.requireNonNull(capability);
        return EntitlementService.this.evaluate(moduleId, capability);
      }

      @Override
      public List<EvaluationStatus> all() {
        return EntitlementService.this.module(moduleId);
      }

      @Override
      public OptionalLong limit(String name) {
        Objects.requireNonNull(name);
        return EntitlementService.this.limit(moduleId, name);
      }
    };
  }

  /** The effective limit {@code name} for {@code moduleId}, if the entitlement defines it. */
  public OptionalLong limit(String moduleId, String name) {
    return evaluator.limit(snapshot().inputs(), moduleId, name);
  }

  /** Every effective numeric limit the entitlement defines for {@code moduleId}. */
  public Map<String, Long> limits(String moduleId) {
    return evaluator.limits(snapshot().inputs(), moduleId);
  }

  /** A handle that treats every capability as unprotected. */
  public static Entitlements unprotected(String moduleId) {
    return new Entitlements() {
      @Override
      public EvaluationStatus evaluate(String capability) {
        return EntitlementEvaluator.unprotected(moduleId, capability, false);
      }

      @Override
      public List<EvaluationStatus> all() {
        return List.of();
      }
    };
  }

  /** The consequence message when a write is restricted, else {@code null}. */
  public String writeRefusal(String moduleId) {
    // The web-service refusal wins even for a module with no product. A null moduleId therefore
    // yields only that refusal.
    String runtime = websiteRuntimeRefusal();
    return runtime != null ? runtime : refusal(moduleId, WRITES);
  }

  /** The consequence message when new work is restricted, else {@code null}. */
  public String admissionRefusal(String moduleId) {
    String runtime = websiteRuntimeRefusal();
    return runtime != null ? runtime : refusal(moduleId, ADMISSION);
  }

  /** Whether any writes are restricted. */
  public boolean writesRestricted() {
    return websiteRuntimeRefusal() != null || anyRestricted(WRITES);
  }

  /** Whether any new work is restricted. */
  public boolean admissionRestricted() {
    return websiteRuntimeRefusal() != null || anyRestricted(ADMISSION);
  }

  private boolean anyRestricted(Set<RestrictedBehavior> behaviours) {
    // When the evaluator knows no products, nothing counts as restricted, and evaluating every
    // capability is skipped.
    if (evaluator.products().products().isEmpty()) {
      return false;
    }
    for (EvaluationStatus status : evaluations()) {
      if (!status.effective() && behaviours.contains(status.behavior())) {
        return true;
      }
    }
    return false;
  }

  private String refusal(String moduleId, Set<RestrictedBehavior> behaviours) {
    // Also covers a null module id, which refusal would otherwise pass to the evaluator.
    if (moduleId == null || evaluator.product(moduleId) == null) {
      // A module without a product is never restricted.
      return null;
    }
    // The first non-effective capability whose behaviour is in the set supplies the message, so
    // the module's evaluation order decides which one is reported.
    for (EvaluationStatus status : module(moduleId)) {
      if (!status.effective() && behaviours.contains(status.behavior())) {
        return refusal(status);
      }
    }
    return null;
  }

  /** The stable consequence message for a restricted capability. */
  public static String refusal(EvaluationStatus status) {
    // The result has the form "Entitlement restricted: <capability> is <state>; <consequence>
    // (<reason>)". For example, a READ_ONLY capability reads "... ; writes and commands are
    // refused (...)".
    return REFUSAL_PREFIX + status.capability() + " is " + status.state() + "; "
        + consequence(status.behavior()) + " (" + status.reason() + ")";
  }

  private static String consequence(RestrictedBehavior behavior) {
    // The switch is exhaustive over the enum, so adding a behaviour forces a new consequence text
    // here.
    return switch (behavior) {
      case READ_ONLY -> "writes and commands are refused";
      case REFUSE_NEW -> "new work is refused";
      case STOP -> "the feature is stopped";
      case CONTINUE -> "the feature continues";
    };
  }

  // ---- mutations -----------------------------------------------------------------------

  public synchronized GrantView install(Invocation invocation, String document) {
    Snapshot current = snapshot();
    GrantVerifier.Document read = GrantVerifier.parse(document);
    // The document is checked against the snapshot's issuers, with catalog revocations already
    // applied, and the current gateway id as the expected subject.
    GrantVerifier.Verification verification =
        GrantVerifier.verify(read, byId(current.issuers()), current.gatewayId());
    UUID grantId = read.grant().grantId();
    // A document that fails verification is still stored when no verified grant shares its id, so
    // it appears in grants() with its failing status.
    if (!verification.verified() && verifiedGrant(current, grantId)) {
      // A broken document never replaces the good grant installed under its id.
      throw new Failure(
          Failure.Code.CONFLICT,
          "A verified grant with this id is installed; a document that does not verify cannot"
              + " replace it");
    }
    EntitlementStore.InstalledGrant installed =
        new EntitlementStore.InstalledGrant(grantId, document, evaluator.trust().now());
    // The installation time is taken from the trust clock, the same clock used for standing and
    // policy.
    store.putGrant(installed);
    // Republishes before auditing, so readers already see the new grant when the audit hook runs.
    reload();
    // The view reuses the verdict computed above instead of the reloaded one, so the returned
    // status matches what the install decision used.
    GrantView view = view(new Checked(installed, verification), evaluator.trust().now());
    audit.record(invocation, GRANT, "succeeded", grantDetails("install", view));
    // Any capability that gains or loses effect because of this grant is audited as a transition
    // here.
    sweep();
    return view;
  }

  public synchronized void removeGrant(Invocation invocation, UUID grantId) {
    // A missing grant fails before anything is reloaded or audited.
    if (!store.removeGrant(grantId)) {
      throw new Failure(Failure.Code.NOT_FOUND, "No grant " + grantId + " is installed");
    }
    reload();
    audit.record(invocation, GRANT, "succeeded", Map.of("reason", "remove", "resourceId", grantId.toString()));
    sweep();
  }

  public synchronized TrustedIssuer addIssuer(
      Invocation invocation, String id, String name, String publicKey) {
    TrustedIssuer issuer =
        TrustedIssuer.create(id, name, publicKey, evaluator.trust().now());
    // The check runs against the raw stored list, which keeps revoked records. A revoked issuer's
    // id therefore stays taken, while a removed one's id can be added again.
    for (TrustedIssuer existing : store.issuers()) {
      if (existing.id().equals(issuer.id())) {
        throw new Failure(
            Failure.Code.CONFLICT, "An issuer with the id " + issuer.id() + " is already listed");
      }
    }
    store.putIssuer(issuer);
    reload();
    audit.record(invocation, ISSUER, "succeeded", issuerDetails("add", issuer));
    sweep();
    return issuer;
  }

  /** Removes a listed issuer, or keeps it marked as revoked when {@code revoke} is set. */
  public synchronized void removeIssuer(Invocation invocation, String id, boolean revoke) {
    // The lookup uses stored records, so an issuer revoked only by the catalog can still be
    // revoked or removed here.
    TrustedIssuer issuer = byId(store.issuers()).get(id);
    if (issuer == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "No issuer " + id + " is listed");
    }
    if (revoke) {
      // Revocation keeps the record, stamped with the current time, so grants it signed keep
      // failing verification instead of becoming unknown-issuer.
      store.putIssuer(issuer.revoked(evaluator.trust().now()));
    } else {
      store.removeIssuer(id);
    }
    reload();
    // The audit describes the record as it was before the change.
    audit.record(invocation, ISSUER, "succeeded", issuerDetails(revoke ? "revoke" : "remove", issuer));
    sweep();
  }

  public synchronized EntitlementPolicy setPolicy(
      Invocation invocation, NoProviderPolicy policy, int evaluationDays) {
    // The stored policy's window start is kept and only the behaviour and days change.
    // Out-of-range days throw from the record constructor before anything is stored.
    EntitlementPolicy next = store.policy(evaluator.trust().now()).with(policy, evaluationDays);
    store.setPolicy(next);
    reload();
    audit.record(
        invocation,
        POLICY,
        "succeeded",
        Map.of(
            "state", next.noProvider().name(),
            "reason", "evaluationDays=" + next.evaluationDays()));
    sweep();
    return next;
  }

  // ---- the evaluation sweep ------------------------------------------------------------

  /**
   * Reloads the evaluation inputs, reevaluates every capability, and audits
   * every state transition since the last sweep.
   */
  public synchronized List<Transition> sweep() {
    // Reloading first makes the sweep judge the store and trust clock as they stand now, not the
    // last published snapshot.
    reload();
    List<Transition> transitions = new ArrayList<>();
    // Insertion order follows the evaluator's order, so transitions are returned and audited in
    // that order.
    Map<String, EvaluationStatus> now = new LinkedHashMap<>();
    for (EvaluationStatus status : evaluations()) {
      now.put(key(status), status);
    }
    for (Map.Entry<String, EvaluationStatus> entry : now.entrySet()) {
      // A capability missing from the previous sweep has no before value and produces no
      // transition. A capability that disappears is dropped without an audit.
      EvaluationStatus before = last.get(entry.getKey());
      EvaluationStatus after = entry.getValue();
      // The first sweep records the baseline without auditing: it says
      // nothing happened, only where things stand.
      if (swept && before != null && changed(before, after)) {
        transitions.add(new Transition(before, after));
      }
    }
    // The baseline is replaced before auditing, so a transition whose audit fails is not reported
    // again on the next sweep.
    last.clear();
    last.putAll(now);
    swept = true;
    for (Transition transition : transitions) {
      auditTransition(transition);
    }
    return List.copyOf(transitions);
  }

  /** The {@code entitlements} health check: never-throws. */
  public HealthMonitor.Check health() {
    // Polling health runs a full sweep, so health checks also drive transition auditing.
    try {
      sweep();
      String runtime = websiteRuntimeRefusal();
      // An active web-service refusal makes the check ERROR with that refusal as its message,
      // whatever the grants say.
      return runtime == null ? health(evaluations(), grants()) : check(HealthMonitor.Status.ERROR, runtime);
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING, "Entitlement evaluation failed", failure);
      // A Failure contributes its own message; any other exception contributes only its class
      // name.
      return check(HealthMonitor.Status.WARNING, "Entitlements unavailable: " + message(failure));
    }
  }

  private static HealthMonitor.Check health(List<EvaluationStatus> evaluations, List<GrantView> grants) {
    // ERROR = a protected capability is not effective or an installed grant
    // has a bad signature, unknown issuer or wrong subject.  WARNING = a
    // capability is in GRACE.  Everything else is OK.
    List<String> errors = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    for (EvaluationStatus status : evaluations) {
      if (!status.effective()) {
        errors.add(status.capability() + " " + status.state());
      } else if (status.state() == EntitlementState.GRACE) {
        // A capability in GRACE is still effective, so it reaches this branch rather than the
        // error branch.
        warnings.add(status.capability() + " GRACE until " + status.graceUntil());
      }
    }
    for (GrantView grant : grants) {
      // Only signature, issuer and subject failures count as grant errors. An expired or revoked
      // grant raises ERROR only through the capabilities it leaves ineffective.
      if (invalid(grant.status())) {
        errors.add("grant " + grant.grant().grantId() + " " + grant.status());
      }
    }
    if (!errors.isEmpty()) {
      return check(HealthMonitor.Status.ERROR, String.join("; ", errors));
    }
    if (!warnings.isEmpty()) {
      return check(HealthMonitor.Status.WARNING, String.join("; ", warnings));
    }
    // Reached only with no errors and no warnings; with no protected capabilities at all the check
    // is still OK.
    if (evaluations.isEmpty()) {
      return check(HealthMonitor.Status.OK, "No protected capabilities");
    }
    return check(HealthMonitor.Status.OK, evaluations.size() + " protected capabilities are effective");
  }

  private static boolean invalid(String status) {
    return switch (status) {
      case "INVALID_SIGNATURE", "UNKNOWN_ISSUER", "WRONG_SUBJECT" -> true;
      default -> false;
    };
  }

  private static HealthMonitor.Check check(HealthMonitor.Status status, String message) {
    return new HealthMonitor.Check(
        HEALTH_CHECK, status, "Entitlements", truncate(message), null, RUNBOOK, List.of());
  }

  private void auditTransition(Transition transition) {
    EvaluationStatus to = transition.to();
    Map<String, String> details = new LinkedHashMap<>();
    details.put("subject", to.capability());
    details.put("state", to.state().name());
    // The reason has the form "<from> -> <to> (not effective): <reason>" and is cut to MAX_DETAIL
    // characters.
    details.put(
        "reason",
        truncate(
            transition.from().state() + " -> " + to.state()
                + (to.effective() ? " (effective): " : " (not effective): ") + to.reason()));
    if (to.grantId() != null) {
      details.put("resourceId", to.grantId().toString());
    }
    // An audit failure here is logged and swallowed, so one bad record cannot abort a sweep or a
    // health check.
    try {
      audit.record(null, TRANSITION, "succeeded", details);
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING, "Entitlement transition not audited", failure);
    }
  }

  private static boolean changed(EvaluationStatus before, EvaluationStatus after) {
    // A change of reason alone, with the same state and effect, is not a transition.
    return before.state() != after.state() || before.effective() != after.effective();
  }

  private static String key(EvaluationStatus status) {
    return status.moduleId() + "|" + status.capability();
  }

  // ---- internals ---------------------------------------------------------------------------

  /** Republishes the view after the trust material changed. */
  public void trustChanged() {
    reload();
  }

  /**
   * Folds the revocation catalog's revoked keys into the issuer list:
   * an active issuer whose key is revoked is treated as revoked.  The stored
   * list is untouched.
   */
  private List<TrustedIssuer> withCatalogRevocations(List<TrustedIssuer> issuers) {
    List<TrustedIssuer> out = new ArrayList<>();
    for (TrustedIssuer issuer : issuers) {
      // Only active issuers are checked against the catalog; issuers already revoked in the store
      // pass through unchanged.
      boolean revoked =
          issuer.active() && evaluator.trust().issuerKeyRevoked(issuer.publicKey());
      // The revocation is stamped with the current time on every reload and is never written back
      // to the store.
      out.add(revoked ? issuer.revoked(evaluator.trust().now()) : issuer);
    }
    return out;
  }

  private Snapshot snapshot() {
    // The volatile field is read once, so the null check and the returned value cannot refer to
    // different snapshots.
    Snapshot current = snapshot;
    return current != null ? current : reload();
  }

  /**
   * Synchronized so concurrent reloads from lock-free readers and mutations cannot interleave. The
   * snapshot is published only after it is fully built.
   */
  private synchronized Snapshot reload() {
    String gateway = gatewayId.get();
    EntitlementPolicy policy = store.policy(evaluator.trust().now());
    List<TrustedIssuer> issuers = withCatalogRevocations(store.issuers());
    Map<String, TrustedIssuer> trusted = byId(issuers);
    List<Checked> grants = new ArrayList<>();
    for (EntitlementStore.InstalledGrant installed : store.grants()) {
      // An unreadable stored document is left out of the snapshot entirely: it is neither verified
      // nor listed as invalid, and it does not count toward licensing being in use.
      try {
        grants.add(
            new Checked(installed, GrantVerifier.verify(installed.document(), trusted, gateway)));
      } catch (RuntimeException unreadable) {
        // A stored document that no longer parses verifies as nothing.
        LOG.log(
            System.Logger.Level.WARNING,
            "Installed grant " + installed.grantId() + " is unreadable and enables nothing",
            unreadable);
      }
    }
    EntitlementEvaluator.Inputs inputs = inputs(policy, issuers, grants);
    Snapshot next = new Snapshot(gateway, policy, issuers, List.copyOf(grants), inputs);
    snapshot = next;
    return next;
  }

  private static EntitlementEvaluator.Inputs inputs(
      EntitlementPolicy policy, List<TrustedIssuer> issuers, List<Checked> grants) {
    // Licensing counts as in use when any issuer is active or any readable grant is installed. For
    // example, removing every issuer while one grant remains still counts as in use.
    boolean activeIssuer = issuers.stream().anyMatch(TrustedIssuer::active);
    List<EntitlementGrant> verified = new ArrayList<>();
    List<EntitlementEvaluator.Invalid> invalid = new ArrayList<>();
    for (Checked checked : grants) {
      GrantVerifier.Verification verification = checked.verification();
      EntitlementGrant grant = verification.grant();
      if (verification.verified()) {
        verified.add(grant);
      } else {
        // Failed grants are passed on with their product, capabilities and reason, so the
        // evaluator can explain why those capabilities are not covered.
        invalid.add(
            new EntitlementEvaluator.Invalid(
                grant.grantId(), grant.product(), grant.capabilities(), verification.reason()));
      }
    }
    // A broken grant only means licensing was in use.
    return new EntitlementEvaluator.Inputs(
        policy, activeIssuer || !grants.isEmpty(), verified, invalid);
  }

  /** Whether {@code grantId} is already installed and verifies. */
  private static boolean verifiedGrant(Snapshot snapshot, UUID grantId) {
    for (Checked checked : snapshot.grants()) {
      // A matching id whose document failed verification does not block replacement.
      if (checked.installed().grantId().equals(grantId) && checked.verification().verified()) {
        return true;
      }
    }
    return false;
  }

  private GrantView view(Checked checked, Instant now) {
    GrantVerifier.Verification verification = checked.verification();
    EntitlementGrant grant = verification.grant();
    Instant installedAt = checked.installed().installedAt();
    // Verification failures take precedence over time-based standing, so a grant with a bad
    // signature is never reported as EXPIRED or GRACE.
    if (!verification.verified()) {
      return new GrantView(grant, status(verification.result()), verification.reason(), installedAt);
    }
    EntitlementEvaluator.Standing standing = evaluator.standing(grant, now);
    return new GrantView(grant, standing.name(), standingReason(standing, grant), installedAt);
  }

  private static String status(GrantVerifier.Result result) {
    // REVOKED_ISSUER is shown as REVOKED, which shares its name with the catalog-revoked standing,
    // and neither counts as an invalid grant in health.
    return result == GrantVerifier.Result.REVOKED_ISSUER ? "REVOKED" : result.name();
  }

  private static String standingReason(EntitlementEvaluator.Standing standing, EntitlementGrant g) {
    return switch (standing) {
      case VALID -> null;
      case NOT_YET_VALID -> "Not valid before " + g.notBefore();
      // The grace end comes from EntitlementEvaluator.graceUntil for this grant.
      case GRACE -> "Expired at " + g.expiresAt() + "; grace until "
          + EntitlementEvaluator.graceUntil(g);
      case EXPIRED -> "Expired at " + g.expiresAt();
      case REVOKED -> "Revoked by the revocation catalog";
    };
  }

  private static Map<String, TrustedIssuer> byId(List<TrustedIssuer> issuers) {
    // When ids repeat, the later issuer replaces the earlier one.
    Map<String, TrustedIssuer> out = new LinkedHashMap<>();
    for (TrustedIssuer issuer : issuers) {
      out.put(issuer.id(), issuer);
    }
    return out;
  }

  private static Map<String, String> grantDetails(String reason, GrantView view) {
    Map<String, String> details = new LinkedHashMap<>();
    details.put("reason", reason);
    details.put("resourceId", view.grant().grantId().toString());
    details.put("state", view.status());
    // The issuer field comes from the grant document, so it is truncated before it goes into the
    // audit record.
    details.put("subject", truncate(view.grant().issuer()));
    return details;
  }

  private static Map<String, String> issuerDetails(String reason, TrustedIssuer issuer) {
    return Map.of("reason", reason, "subject", issuer.id(), "thumbprint", issuer.fingerprint());
  }

  private static String message(RuntimeException failure) {
    return failure instanceof Failure f ? f.getMessage() : failure.getClass().getSimpleName();
  }

  private static String truncate(String text) {
    // A null becomes an empty string, so audit details and health messages never hold null text.
    if (text == null) {
      return "";
    }
    return text.length() <= MAX_DETAIL ? text : text.substring(0, MAX_DETAIL);
  }
}
