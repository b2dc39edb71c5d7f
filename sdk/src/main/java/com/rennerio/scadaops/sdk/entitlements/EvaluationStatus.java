/*
 * Carries the outcome of evaluating one capability for one module: the state reached, its effect,
 * the behavior, and the grant and times involved.
 */
package com.rennerio.scadaops.sdk.entitlements;

import java.time.Instant;
import java.util.UUID;

/**
 * Nothing is checked, so any reference may be null and effective is stored as given, not derived
 * from state.
 */
public record EvaluationStatus(String moduleId,
                               String capability,
                               EntitlementState state,
                               boolean effective,
                               RestrictedBehavior behavior,
                               UUID grantId,
                               Instant expiresAt,
                               Instant graceUntil,
                               boolean uncertain,
                               String reason) {
}
