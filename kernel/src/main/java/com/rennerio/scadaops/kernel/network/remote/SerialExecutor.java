/*
 * Serialises tasks through a lock-free queue, while an AtomicBoolean guarantees at most one drain
 * thread at a time. Whichever submitter flips the flag starts a named virtual thread that runs
 * queued tasks in insertion order until the queue is empty, then clears the flag and rechecks.
 */
package com.rennerio.scadaops.kernel.network.remote;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs submitted tasks one at a time, in submission order, on its own virtual
 * thread — but only while it has work (each drain schedules a new virtual
 * thread, so an idle executor holds no thread).
 */
final class SerialExecutor implements Executor {

   private static final System.Logger LOG = System.getLogger(SerialExecutor.class.getName());

   private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
   private final AtomicBoolean running = new AtomicBoolean();
   private final String name;

   SerialExecutor(String name) {
      this.name = name;
   }

   @Override
   public void execute(Runnable task) {
      tasks.add(task);
      schedule();
   }

   private void schedule() {
      // Only the caller that flips false to true starts a drain; concurrent submitters just
      // enqueue and return.
      if (running.compareAndSet(false, true)) {
         Thread.ofVirtual().name(name).start(this::drain);
      }
   }

   private void drain() {
      try {
         for (Runnable task; (task = tasks.poll()) != null;) {
            // runOne catches RuntimeExceptions, so a failing task does not stop later ones; Errors
            // are not caught and end this drain.
            runOne(task);
         }
      } finally {
         running.set(false);
      }
      // A task submitted after the last poll but before the flag cleared must not
      // be stranded with no drain scheduled.
      if (!tasks.isEmpty()) {
         // If another submitter already won the flag in the meantime, this call starts nothing.
         schedule();
      }
   }

   private static void runOne(Runnable task) {
      try {
         task.run();
      } catch (RuntimeException ex) {
         LOG.log(System.Logger.Level.WARNING, "Remote provider delivery failed", ex);
      }
   }
}
