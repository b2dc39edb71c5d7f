/*
 * Lists the positions a rollout target passes through; settled puts PENDING, VALIDATED,
 * BACKING_UP, APPLYING and APPLIED on the still-moving side.
 */
package com.rennerio.scadaops.kernel.fleet;

/** A rollout target's position in its attempt. */
public enum TargetState {
  PENDING,
  VALIDATED,
  BLOCKED,
  BACKING_UP,
  APPLYING,
  APPLIED,
  HEALTHY,
  UNHEALTHY,
  FAILED,
  ROLLED_BACK,
  SKIPPED;

  /** True once the attempt has stopped moving, which may be an outcome that succeeded nowhere. */
  public boolean settled() {
    return switch (this) {
      case BLOCKED, HEALTHY, UNHEALTHY, FAILED, ROLLED_BACK, SKIPPED -> true;
      default -> false;
    };
  }
}
