/*
 * Declares how a rollout reaches its targets: listing and finding targets, validating a revision
 * without delivering it, then applying it under a rollout id. The interface also reports what each
 * target runs, its receipt history and its latest health. Each per-target step returns a
 * TargetReceipt, so validation and delivery are recorded the same way.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.rennerio.scadaops.sdk.Invocation;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Moves one desired revision to one target.
 *
 * <p>{@link #validate} checks a revision before anything is delivered, so a
 * rollout can stop on a bad target before the next is touched.
 */
public interface FleetDistribution {

    /** The candidate targets, each carrying what this distribution needs. */
    List<FleetTarget> targets();

    /** One target by id, or empty when there is none. */
    Optional<FleetTarget> target(UUID targetId);

    /**
     * Checks that the revision can be delivered on this target, without
     * delivering it, and returns the resulting receipt.
     */
    TargetReceipt validate(Invocation invocation, FleetTarget target, DesiredRevision revision);

    /**
     * Delivers the revision to the target as part of the rollout
     * {@code rolloutId}, returning the receipt.
     */
    TargetReceipt apply(Invocation invocation, FleetTarget target,
                        DesiredRevision revision, UUID rolloutId);

    /**
     * The revision the target is running for {@code projectId}, or empty when it
     * is running none.
     */
    Optional<String> appliedVersion(UUID targetId, UUID projectId);

    /** The receipts for one target. */
    List<TargetReceipt> receipts(UUID targetId);

    /**
     * The most recent health report a target gave, with how fresh it is — so a
     * link that has gone quiet is not sold as ready.
     */
    Health health(FleetTarget target);

    /**
     * ready is only as current as reportedAt, and freshness tells whether that report still stands
     * for the target now.
     */
    record Health(FleetInventory.Freshness freshness,
                  boolean ready,
                  Instant reportedAt,
                  String summary) {
    }
}
