/*
 * Records one target's progress inside a rollout as an immutable record, where every change
 * returns a new copy. with replaces state, reason and time; started does the same and also counts
 * one more attempt; versions sets the two version labels. failed and inProgress group target
 * states for the rollout's decisions.
 */
package com.rennerio.scadaops.kernel.fleet;

import java.time.Instant;
import java.util.UUID;

/** One target's standing inside the rollout. */
public record RolloutTarget(
      UUID targetId,
      String targetName,
      int batch,
      TargetState state,
      String version,
      String previousVersion,
      String reason,
      int attempts,
      Instant updatedAt) {

   public RolloutTarget with(TargetState state, String reason, Instant at)
   {
      return new RolloutTarget(
            targetId, targetName, batch, state, version, previousVersion, reason, attempts, at);
   }

   /**
    * This is the only method that increases attempts; with leaves the count unchanged.
    */
   public RolloutTarget started(TargetState state, String reason, Instant at)
   {
      return new RolloutTarget(
            targetId, targetName, batch, state, version, previousVersion, reason, attempts + 1, at);
   }

   /**
    * updatedAt is kept, so recording versions does not count as an update.
    */
   public RolloutTarget versions(String version, String previousVersion)
   {
      return new RolloutTarget(
            targetId, targetName, batch, state, version, previousVersion, reason, attempts,
            updatedAt);
   }

   /** Whether this target should count against the rollout. */
   public boolean failed()
   {
      return state == TargetState.FAILED
            || state == TargetState.BLOCKED
            || state == TargetState.UNHEALTHY;
   }

   /** Whether the rollout is still waiting on this target. */
   public boolean inProgress()
   {
      return state == TargetState.BACKING_UP
            || state == TargetState.APPLYING
            || state == TargetState.APPLIED;
   }
}
