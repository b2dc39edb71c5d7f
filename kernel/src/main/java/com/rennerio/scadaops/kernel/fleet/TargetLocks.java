/*
 * Keeps rollout steps on one target from overlapping by giving each target id its own fair,
 * reentrant lock. run finds or creates the target's slot in a concurrent map and acquires the lock
 * within the wait bound. It then records the operation name while the work runs, and in a finally
 * block restores the outer name and unlocks. A timeout becomes a CONFLICT failure that names what
 * the holder is doing, and an interrupt becomes CANCELED. busyWith and waiting read the same slots
 * without taking the lock.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * A reentrant, fair lock per rollout target.
 *
 * <p>A target that is mid-step must not receive another step, so work on a target runs while
 * holding that target's lock. The same thread may reenter the lock for nested steps.
 *
 * <p>Every position taking this lock waits for it with the same bound, and fails as busy when
 * the bound passes, so a target that is not moving cannot wedge anything else.
 */
public final class TargetLocks {

  /** How long a position waits for its target before failing as busy. */
  public static final Duration WAIT = Duration.ofSeconds(30);

  /** A target's lock and what the holder is doing. */
  private static final class Slot {
    /**
     * Fair mode hands the lock to waiters in arrival order, so one waiting step is not overtaken
     * forever by later ones.
     */
    final ReentrantLock lock = new ReentrantLock(true);
    // Written only by the holder, so it names the instruction the target is inside.
    volatile String operation = "";
  }

  /**
   * Slots are only added, never removed, so one exists for every target ever run.
   */
  private final Map<UUID, Slot> slots = new ConcurrentHashMap<>();
  private final Duration wait;

  public TargetLocks() {
    this(WAIT);
  }

  /**
   * A null bound is refused at once rather than failing on the first acquire.
   */
  public TargetLocks(Duration wait) {
    this.wait = Objects.requireNonNull(wait);
  }

  /** Run an instruction while holding the target, so no other step runs on it meanwhile. */
  public <T> T run(UUID targetId, String targetName, String operation, Supplier<T> work) {
    // computeIfAbsent is atomic, so two threads reaching a new target at the same moment share one
    // slot and one lock.
    Slot slot = slots.computeIfAbsent(Objects.requireNonNull(targetId), id -> new Slot());
    acquire(slot, targetName);
    // Saving the outer name supports nesting. With "deploy" holding and an inner "backup" step,
    // busyWith reports "backup" until the inner step returns and then "deploy" again. A first
    // holder saves "", so the slot reads free afterwards.
    String outer = slot.operation;
    slot.operation = operation;
    try {
      return work.get();
    } finally {
      // The name is restored before unlocking, so only the holder ever writes it.
      slot.operation = outer;
      slot.lock.unlock();
    }
  }

  /** Take the target within the bound or fail as busy. */
  private void acquire(Slot slot, String targetName) {
    final boolean locked;
    try {
      // A thread that already holds the lock reenters at once. Others wait at most the bound,
      // which is 30000 ms by default.
      locked = slot.lock.tryLock(wait.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException interrupted) {
      // The interrupt flag is set again so callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new Failure(Failure.Code.CANCELED, "Interrupted while waiting for the target");
    }
    // The holder's name is read without the lock, which is enough for the message because the
    // field is volatile.
    if (!locked) throw busy(targetName, slot.operation);
  }

  private static Failure busy(String targetName, String operation) {
    // A blank name gives "Target X is busy with another operation".
    String doing = operation == null || operation.isEmpty() ? "another operation" : operation;
    return new Failure(Failure.Code.CONFLICT, "Target " + targetName + " is busy with " + doing);
  }

  /** The operation a target is inside, or "" while it is free. */
  public String busyWith(UUID targetId) {
    Slot slot = slots.get(targetId);
    // An unknown target and an unlocked one both report "".
    return slot == null || !slot.lock.isLocked() ? "" : slot.operation;
  }

  /** Whether any thread is queued for the target's lock. */
  boolean waiting(UUID targetId) {
    Slot slot = slots.get(targetId);
    return slot != null && slot.lock.hasQueuedThreads();
  }
}
