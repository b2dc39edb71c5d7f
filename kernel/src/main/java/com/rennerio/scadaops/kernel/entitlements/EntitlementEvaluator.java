/*
 * Turns the policy, the verified and invalid grants and the trust facts into one EvaluationStatus
 * per protected capability. A capability no product protects is UNPROTECTED. While licensing is
 * not in use the no-provider policy decides; once it is, the best standing grant of the product
 * that lists the capability decides, and without one the capability is restricted (INVALID when
 * only a grant that failed verification claims it). Standing covers revocation, notBefore, expiry
 * and grace, judged at the trust instant.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.EntitlementGrant;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.ProductDescriptor;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** The core entitlement evaluator. */
public final class EntitlementEvaluator {

    /** What the evaluator judges: the policy and the grants, already verified or refused. */
    public record Inputs(EntitlementPolicy policy, boolean licensingInUse,
                         List<EntitlementGrant> verified, List<Invalid> invalid) {
        public Inputs {
            Objects.requireNonNull(policy, "policy");
            verified = List.copyOf(verified);
            invalid = List.copyOf(invalid);
        }
    }

    /** A grant that failed verification, with the capabilities it claimed. */
    public record Invalid(UUID grantId, String product, Set<String> caps, String reason) {}

    /** Where a verified grant stands in time and revocation. */
    public enum Standing { VALID, NOT_YET_VALID, GRACE, EXPIRED, REVOKED }

    private final TrustInputs trust;
    private final ProductSource products;

    public EntitlementEvaluator(TrustInputs trust, ProductSource products) {
        this.trust = Objects.requireNonNull(trust);
        this.products = Objects.requireNonNull(products);
    }

    public TrustInputs trust() {
        return trust;
    }

    public ProductSource products() {
        return products;
    }

    /** The product of a module, or {@code null} when it has none. */
    public ProductDescriptor product(String moduleId) {
        for (ProductDescriptor product : products.products()) {
            if (product.moduleId().equals(moduleId)) {
                return product;
            }
        }
        return null;
    }

    /** Every protected capability of every product, in module and capability order. */
    public List<EvaluationStatus> all(Inputs inputs) {
        Facts facts = facts();
        List<EvaluationStatus> out = new ArrayList<>();
        for (ProductDescriptor product : products.products()) {
            out.addAll(module(inputs, product, facts));
        }
        return List.copyOf(out);
    }

    public EvaluationStatus evaluate(Inputs inputs, String moduleId, String capability) {
        ProductDescriptor product = product(moduleId);
        if (product == null || !product.protectedCapabilities().containsKey(capability)) {
            return unprotected(moduleId, capability, false);
        }
        return evaluate(inputs, product, capability, facts());
    }

    public List<EvaluationStatus> module(Inputs inputs, String moduleId) {
        ProductDescriptor product = product(moduleId);
        return product == null ? List.of() : module(inputs, product, facts());
    }

    /** The largest value any usable grant of the module's product sets for the limit. */
    public OptionalLong limit(Inputs inputs, String moduleId, String name) {
        Long value = limits(inputs, moduleId).get(name);
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    public Map<String, Long> limits(Inputs inputs, String moduleId) {
        ProductDescriptor product = product(moduleId);
        Map<String, Long> out = new TreeMap<>();
        if (product == null) {
            return out;
        }
        Instant now = trust.now();
        for (EntitlementGrant grant : inputs.verified()) {
            if (grant.product().equals(product.product()) && usable(standing(grant, now))) {
                grant.limits().forEach((key, value) -> out.merge(key, value, Math::max));
            }
        }
        return out;
    }

    /** The standing of a verified grant at {@code now}. */
    public Standing standing(EntitlementGrant grant, Instant now) {
        if (trust.revoked(grant.grantId())) {
            return Standing.REVOKED;
        }
        if (grant.notBefore() != null && now.isBefore(grant.notBefore())) {
            return Standing.NOT_YET_VALID;
        }
        // Expiry is inclusive and the grace end exclusive, as in TrustView.assess.
        if (grant.expiresAt() != null && !now.isBefore(grant.expiresAt())) {
            return now.isBefore(graceUntil(grant)) ? Standing.GRACE : Standing.EXPIRED;
        }
        return Standing.VALID;
    }

    /** The end of the grant's grace period, or {@code null} when it never expires. */
    public static Instant graceUntil(EntitlementGrant grant) {
        return grant.expiresAt() == null ? null : grant.expiresAt().plus(grant.grace());
    }

    /** A capability no product protects. */
    public static EvaluationStatus unprotected(String moduleId, String capability, boolean uncertain) {
        return new EvaluationStatus(moduleId, capability, EntitlementState.UNPROTECTED, true,
            RestrictedBehavior.CONTINUE, null, null, null, uncertain, "The capability is not protected");
    }

    // ---- internals ----

    /** The trust facts read once per evaluation. */
    private record Facts(Instant now, boolean uncertain) {}

    private Facts facts() {
        return new Facts(trust.now(), trust.clockRollbackSuspected() || trust.stale());
    }

    private List<EvaluationStatus> module(Inputs inputs, ProductDescriptor product, Facts facts) {
        List<EvaluationStatus> out = new ArrayList<>();
        for (String capability : new TreeMap<>(product.protectedCapabilities()).keySet()) {
            out.add(evaluate(inputs, product, capability, facts));
        }
        return out;
    }

    private EvaluationStatus evaluate(Inputs inputs, ProductDescriptor product, String capability, Facts facts) {
        RestrictedBehavior behavior = product.protectedCapabilities().get(capability);
        if (!inputs.licensingInUse()) {
            return noProvider(inputs.policy(), product.moduleId(), capability, behavior, facts);
        }
        EntitlementGrant best = null;
        Standing bestStanding = null;
        for (EntitlementGrant grant : inputs.verified()) {
            if (!grant.product().equals(product.product()) || !grant.capabilities().contains(capability)) {
                continue;
            }
            Standing standing = standing(grant, facts.now());
            if (best == null || better(grant, standing, best, bestStanding)) {
                best = grant;
                bestStanding = standing;
            }
        }
        if (best != null && usable(bestStanding)) {
            EntitlementState state = bestStanding == Standing.GRACE ? EntitlementState.GRACE
                : best.evaluation() ? EntitlementState.EVALUATION : EntitlementState.VALID;
            String reason = bestStanding == Standing.GRACE
                ? "The grant expired; in its grace period" : "The grant is valid";
            return status(product.moduleId(), capability, state, behavior, best, facts, reason);
        }
        if (best != null) {
            return status(product.moduleId(), capability, EntitlementState.RESTRICTED, behavior, best, facts,
                switch (bestStanding) {
                    case NOT_YET_VALID -> "The grant is not valid before " + best.notBefore();
                    case REVOKED -> "The grant has been revoked";
                    default -> "The grant expired at " + best.expiresAt();
                });
        }
        for (Invalid invalid : inputs.invalid()) {
            if (invalid.product().equals(product.product()) && invalid.caps().contains(capability)) {
                return new EvaluationStatus(product.moduleId(), capability, EntitlementState.INVALID, false,
                    behavior, invalid.grantId(), null, null, facts.uncertain(), invalid.reason());
            }
        }
        return new EvaluationStatus(product.moduleId(), capability, EntitlementState.RESTRICTED, false,
            behavior, null, null, null, facts.uncertain(), "No grant covers this capability");
    }

    private static EvaluationStatus noProvider(EntitlementPolicy policy, String moduleId, String capability,
                                               RestrictedBehavior behavior, Facts facts) {
        return switch (policy.noProvider()) {
            case ALLOW_ALL -> new EvaluationStatus(moduleId, capability, EntitlementState.NO_PROVIDER, true,
                behavior, null, null, null, false, "No grant provider is configured; the policy allows all");
            case EVALUATION -> {
                Instant ends = policy.evaluationEndsAt();
                boolean running = ends != null && facts.now().isBefore(ends);
                yield new EvaluationStatus(moduleId, capability,
                    running ? EntitlementState.EVALUATION : EntitlementState.RESTRICTED, running,
                    behavior, null, ends, null, facts.uncertain(),
                    running ? "Evaluation until " + ends : "The evaluation ended at " + ends);
            }
            case RESTRICT_PROTECTED -> new EvaluationStatus(moduleId, capability, EntitlementState.NO_PROVIDER,
                false, behavior, null, null, null, false, "No grant provider is configured");
        };
    }

    private static EvaluationStatus status(String moduleId, String capability, EntitlementState state,
                                           RestrictedBehavior behavior, EntitlementGrant grant, Facts facts,
                                           String reason) {
        return new EvaluationStatus(moduleId, capability, state, state.effectiveByState(), behavior,
            grant.grantId(), grant.expiresAt(), graceUntil(grant), facts.uncertain(), reason);
    }

    private static boolean usable(Standing standing) {
        return standing == Standing.VALID || standing == Standing.GRACE;
    }

    /** VALID beats GRACE beats the rest; a full grant beats an evaluation one; then the later end. */
    private static boolean better(EntitlementGrant grant, Standing standing, EntitlementGrant best, Standing bestStanding) {
        int rank = rank(grant, standing);
        int bestRank = rank(best, bestStanding);
        if (rank != bestRank) {
            return rank > bestRank;
        }
        Instant end = graceUntil(grant);
        Instant bestEnd = graceUntil(best);
        return bestEnd != null && (end == null || end.isAfter(bestEnd));
    }

    private static int rank(EntitlementGrant grant, Standing standing) {
        return switch (standing) {
            case VALID -> grant.evaluation() ? 3 : 4;
            case GRACE -> 2;
            case NOT_YET_VALID -> 1;
            default -> 0;
        };
    }
}
