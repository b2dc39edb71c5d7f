/*
 * Records one reconciliation's view of time and revocation catalogs as an immutable value, and
 * classifies grants against it. The static compute method takes the wall clock, the stored
 * high-water mark, an optional acknowledgement and the cached catalogs. It chooses the evaluation
 * instant, decides whether clock rollback is suspected, and judges each catalog for trust and
 * staleness once. The instance methods then read only those frozen fields. assess combines them,
 * checking issuer-key revocation, grant revocation, validity window, grace and stale-catalog
 * activation in that order.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.entitlements.EntitlementGrant;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the trust pipeline learned about time and revocations during
 * one reconciliation, captured as a value so a reconciliation is a pure
 * computation over it.
 *
 * <p>Evaluation uses the <b>high-water mark</b>: a suspected backwards clock
 * never shortens an entitlement and expiry decisions wait for the clock (or
 * an acknowledgement) to catch up. An acknowledgement binds to the exact
 * high-water mark it observed and is void once that mark moves.
 *
 * <p>{@code trusted} records whether a catalog's issuer is in the trust set.
 * Catalogs from untrusted issuers never revoke grants and are never stale.
 */
public record TrustView(
        Instant wallClock,
        Instant highWaterMark,
        boolean clockRollbackSuspected,
        ClockAcknowledgement acknowledgement,
        List<CatalogStatus> catalogs) implements TrustInputs {

    /** How far behind the high-water mark the clock may run before rollback is suspected. */
    public static final Duration ROLLBACK_TOLERANCE = Duration.ofMinutes(5);

    /** Renewal tolerance after a catalog's next-update time. */
    public static final Duration CATALOG_TOLERANCE = Duration.ofMinutes(15);

    /** An acknowledgement of the observed high-water mark; void once that mark moves. */
    public record ClockAcknowledgement(Instant at, Instant mark, String by, String reason) {}

    /** A cached catalog with when and from where it was imported. */
    public record Cached(RevocationCatalog catalog, Instant importedAt, String source) {}

    /** A cached catalog judged against today's trust set and the current time. */
    public record CatalogStatus(RevocationCatalog catalog, Instant importedAt, String source,
            boolean trusted, boolean stale) {

        /** The instant from which this catalog is overdue. */
        public Instant staleSince() {
            // Example: a catalog due before 09:00 becomes overdue from 09:15, after the
            // fifteen-minute tolerance.
            return catalog.nextUpdateBefore().plus(CATALOG_TOLERANCE);
        }
    }

    /**
     * The acknowledgement may be null. List.copyOf rejects a null list or null elements and leaves
     * catalogs unmodifiable, so later reads cannot see outside changes.
     */
    public TrustView {
        Objects.requireNonNull(wallClock);
        Objects.requireNonNull(highWaterMark);
        catalogs = List.copyOf(catalogs);
    }

    /**
     * Judge one reconciliation's cached catalogs. Pure, like the rest of this
     * type: no store, no clock beyond the argument.
     *
     * @param trustedIssuer answers whether an issuer id is in the trust set
     *        right now — evaluated here so trust decisions are frozen into
     *        the value like everything else
     */
    public static TrustView compute(Instant wallClock, Instant highWaterMark, ClockAcknowledgement acknowledgement,
            List<Cached> cached, Predicate<String> trustedIssuer) {
        // The mark is the later of the wall clock and the stored mark, and a missing stored mark
        // falls back to the wall clock. Example: wall 10:00 and stored 10:08 give 10:08; wall
        // 10:10 and stored 10:08 give 10:10.
        Instant mark = highWaterMark != null && !wallClock.isAfter(highWaterMark) ? highWaterMark : wallClock;
        // Rollback is suspected only when the clock trails the mark by more than the tolerance.
        // Example: wall 10:00 and mark 10:08 gives 10:05 before 10:08, so behind; mark 10:04 gives
        // not behind.
        boolean behind = wallClock.plus(ROLLBACK_TOLERANCE).isBefore(mark);
        boolean covered = covers(acknowledgement, wallClock, mark);
        List<CatalogStatus> statuses = new ArrayList<>();
        for (Cached entry : cached) {
            statuses.add(status(entry, mark, trustedIssuer));
        }
        // An acknowledgement only clears the suspicion; the returned view still carries the raised
        // mark as its evaluation instant.
        return new TrustView(wallClock, mark, behind && !covered, acknowledgement, statuses);
    }

    private static boolean covers(ClockAcknowledgement acknowledgement, Instant wallClock, Instant mark) {
        // The acknowledgement must name exactly the current mark, so any advance of the mark voids
        // it. Its time must also be no later than wall clock plus tolerance. Example: acknowledged
        // at 10:10 with wall 10:00 fails because 10:05 is before 10:10.
        return acknowledgement != null
                && acknowledgement.mark().equals(mark)
                && !wallClock.plus(ROLLBACK_TOLERANCE).isBefore(acknowledgement.at());
    }

    private static CatalogStatus status(Cached entry, Instant now, Predicate<String> trustedIssuer) {
        // Trust is decided here once per catalog, so later changes to the trust set do not alter
        // this view.
        boolean trusted = trustedIssuer.test(entry.catalog().issuer());
        // Untrusted catalogs are never marked stale, whatever their due date.
        boolean stale = trusted && entry.catalog().staleAt(now, CATALOG_TOLERANCE);
        return new CatalogStatus(entry.catalog(), entry.importedAt(), entry.source(), trusted, stale);
    }

    /** The evaluation instant is the high-water mark: a backwards clock never expires a grant early. */
    @Override
    public Instant now() {
        // This returns the raised mark, never a wall clock that trails it.
        return highWaterMark;
    }

    @Override
    public boolean revoked(UUID grantId) {
        // This checks every catalog in the view and returns on the first that lists the id.
        for (CatalogStatus status : catalogs) {
            if (status.catalog().revokedGrants().contains(grantId)) {
                return true;
            }
        }
        return false;
    }

    /** Stale means: trusted and overdue. */
    @Override
    public boolean stale() {
        for (CatalogStatus status : catalogs) {
            if (status.stale()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean issuerKeyRevoked(String issuerPublicKey) {
        // A missing or blank key is reported as not revoked.
        if (issuerPublicKey == null || issuerPublicKey.isBlank()) {
            return false;
        }
        final String fingerprint;
        try {
            fingerprint = RevocationCatalog.fingerprint(issuerPublicKey);
        } catch (IllegalArgumentException malformed) {
            // A key that cannot be fingerprinted is treated as not revoked rather than failing the
            // reconciliation.
            return false;
        }
        for (CatalogStatus status : catalogs) {
            if (status.catalog().revokedIssuerKeys().contains(fingerprint)) {
                return true;
            }
        }
        return false;
    }

    /** First instant from which some trusted catalog has been overdue; null when nothing is stale. */
    public Instant staleSince() {
        // The result is the earliest overdue instant among stale catalogs. Example: stale since
        // 09:15 and 11:15 gives 09:15.
        Instant since = null;
        for (CatalogStatus status : catalogs) {
            if (status.stale() && (since == null || status.staleSince().isBefore(since))) {
                since = status.staleSince();
            }
        }
        return since;
    }

    /** Anything that should trouble an operator: skewed clock or stale catalog data. */
    public boolean uncertain() {
        return clockRollbackSuspected || stale();
    }

    /** The most recently imported catalog, whatever its trust status. */
    public CatalogStatus newestCatalog() {
        // An empty list yields null. On equal import times the earlier entry in the list is kept.
        CatalogStatus newest = null;
        for (CatalogStatus status : catalogs) {
            if (newest == null || status.importedAt().isAfter(newest.importedAt())) {
                newest = status;
            }
        }
        return newest;
    }

    /** Human-readable reasons for the uncertainty, for the audit trail. */
    public List<String> uncertainReasons() {
        // Each stale catalog contributes its own reason after the clock reason. The returned copy
        // is unmodifiable.
        List<String> reasons = new ArrayList<>();
        if (clockRollbackSuspected) {
            reasons.add("The gateway clock is behind the highest time it has observed; evaluation uses"
                    + " that higher time until the clock catches up or an administrator acknowledges it.");
        }
        for (CatalogStatus status : catalogs) {
            if (status.stale()) {
                reasons.add("The revocation catalog of " + status.catalog().issuer()
                        + " was due before " + status.catalog().nextUpdateBefore()
                        + "; last known revocations apply and new grants cannot activate.");
            }
        }
        return List.copyOf(reasons);
    }

    /**
     * Classify a candidate grant against this trust view. Precedence:
     * issuer revocation, grant revocation, not-yet-valid, expiry with grace,
     * first activation while stale, then evaluation or valid.
     *
     * <p>The grace boundary is defined here once: in grace while the
     * high-water mark is strictly before {@code expiresAt + grace}.
     */
    public Assessment assess(GrantFacts facts) {
        EntitlementGrant grant = facts.grant();
        // The uncertainty flag is attached to every outcome, including revocations, so operators
        // see when a decision rests on doubtful data.
        boolean uncertain = uncertain();
        Instant now = now();
        // graceUntil stays null only for grants without expiry, and expired is reached only when
        // an expiry exists.
        Instant graceUntil = grant.expiresAt() == null ? null : grant.expiresAt().plus(grant.grace());
        if (issuerKeyRevoked(facts.issuerPublicKey())) {
            return new Assessment(EntitlementState.INVALID, uncertain, graceUntil,
                    "The issuer key has been revoked");
        }
        if (revoked(grant.grantId())) {
            return new Assessment(EntitlementState.RESTRICTED, uncertain, graceUntil,
                    "The grant has been revoked");
        }
        // A notBefore equal to now already counts as valid.
        if (grant.notBefore() != null && now.isBefore(grant.notBefore())) {
            return new Assessment(EntitlementState.RESTRICTED, uncertain, graceUntil,
                    "The grant is not yet valid");
        }
        // Expiry is inclusive: now equal to expiresAt counts as expired.
        if (grant.expiresAt() != null && !now.isBefore(grant.expiresAt())) {
            return expired(uncertain, graceUntil, now);
        }
        // This check comes after expiry, so an expired grant reports grace or expiry rather than
        // the stale-install message.
        if (firstActivationWhileStale(facts)) {
            // This result is always marked uncertain, even when the clock is fine.
            return new Assessment(EntitlementState.RESTRICTED, true, graceUntil,
                    "The grant was installed while the revocation catalog is stale;"
                            + " import a current catalog to activate it");
        }
        EntitlementState state = grant.evaluation()
                ? EntitlementState.EVALUATION
                : EntitlementState.VALID;
        return new Assessment(state, uncertain, graceUntil, "The grant is valid");
    }

    private static Assessment expired(boolean uncertain, Instant graceUntil, Instant now) {
        // The grace boundary is exclusive. Example: expiry 12:00 with one hour of grace gives
        // GRACE at 12:59 and RESTRICTED at 13:00.
        if (now.isBefore(graceUntil)) {
            return new Assessment(EntitlementState.GRACE, uncertain, graceUntil,
                    "The grant expired; in its grace period");
        }
        return new Assessment(EntitlementState.RESTRICTED, uncertain, graceUntil, "The grant expired");
    }

    /** A grant installed after a trusted catalog went stale cannot activate. */
    private boolean firstActivationWhileStale(GrantFacts facts) {
        Instant since = staleSince();
        // A grant with no install time is never blocked. One installed exactly at the stale
        // instant is also allowed, because isAfter is strict.
        return since != null
                && facts.installedAt() != null
                && facts.installedAt().isAfter(since);
    }

    /** What one installed grant is, reduced to the parts classification needs. */
    public record GrantFacts(EntitlementGrant grant, String issuerPublicKey, Instant installedAt) {}

    /** The decision of one classification. */
    public record Assessment(EntitlementState state, boolean uncertain, Instant graceUntil, String reason) {}
}
