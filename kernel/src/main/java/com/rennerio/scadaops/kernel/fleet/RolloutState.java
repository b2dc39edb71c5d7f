/*
 * Lists the states a whole rollout can be in, and tells the ended states apart from the ones still
 * active.
 */
package com.rennerio.scadaops.kernel.fleet;

/** Where the rollout as a whole stands. */
public enum RolloutState {
   /** Accepted; its start time has not come. */
   SCHEDULED,
   RUNNING,
   PAUSED,
   COMPLETED,
   FAILED,
   CANCELLED;

   /** Whether the rollout has ended: completed, failed or cancelled. */
   public boolean finished()
   {
      return this == COMPLETED || this == FAILED || this == CANCELLED;
   }
}
