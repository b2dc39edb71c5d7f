/*
 * Validates and carries the gateway's standing entitlement policy: how protected capabilities
 * behave when no grant applies, plus the length and start of the evaluation window. Instances are
 * immutable, and changes produce a copy through with.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * The gateway's standing rules: what protected capabilities do with
 * <em>no</em> applicable grant, and the evaluation window.
 */
public record EntitlementPolicy(
    NoProviderPolicy noProvider, int evaluationDays, Instant evaluationStartedAt) {

  public static final int DEFAULT_EVALUATION_DAYS = 30;
  public static final int MAX_EVALUATION_DAYS = 365;

  public EntitlementPolicy {
    Objects.requireNonNull(noProvider, "noProvider");
    // The range is checked before any copy exists, so 0 or 366 days throws a configuration Failure
    // and no instance is ever created with them.
    if (evaluationDays < 1 || evaluationDays > MAX_EVALUATION_DAYS) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION,
          "evaluationDays must be between 1 and " + MAX_EVALUATION_DAYS);
    }
  }

  /** The default policy, with the evaluation window starting at {@code now}. */
  public static EntitlementPolicy initial(Instant now) {
    return new EntitlementPolicy(NoProviderPolicy.ALLOW_ALL, DEFAULT_EVALUATION_DAYS, now);
  }

  /** When the evaluation window runs out, or {@code null} if it has not started. */
  public Instant evaluationEndsAt() {
    // For example, a start of midnight with 30 days ends exactly 30 days later; a null start
    // yields null.
    return evaluationStartedAt == null
        ? null : evaluationStartedAt.plus(Duration.ofDays(evaluationDays));
  }

  /**
   * The window start is carried over, so changing the days moves only the end.
   */
  public EntitlementPolicy with(NoProviderPolicy policy, int days) {
    return new EntitlementPolicy(policy, days, evaluationStartedAt);
  }
}
