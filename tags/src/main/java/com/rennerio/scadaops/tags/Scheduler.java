/*
 * The small timer behind the runtime, its device links, system poller and simulator, and (in an
 * instance of its own) the checkpoint store: one daemon thread runs delayed and immediate tasks in
 * order. After close new tasks are dropped and pending ones are cancelled, so a component that
 * reschedules itself while shutting down stops quietly. A task that throws is logged and does not
 * stop the timer.
 */
package com.rennerio.scadaops.tags;

import java.time.Duration;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A single daemon thread running delayed and immediate tasks until closed. */
final class Scheduler {

    private static final System.Logger LOG = System.getLogger(Scheduler.class.getName());

    private final ScheduledThreadPoolExecutor executor;

    private Scheduler(String threadName) {
        executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, threadName);
            thread.setDaemon(true);
            return thread;
        });
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /** A timer whose thread, named {@code threadName}, never keeps the JVM alive. */
    static Scheduler daemon(String threadName) {
        return new Scheduler(threadName);
    }

    /** Runs the task once after the delay; a negative delay runs it at once. */
    void schedule(Runnable task, Duration delay) {
        try {
            executor.schedule(() -> run(task), Math.max(0, delay.toNanos()), TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException closed) {
            // Closed: the task is dropped.
        }
    }

    /** Runs the task as soon as the thread is free. */
    void execute(Runnable task) {
        schedule(task, Duration.ZERO);
    }

    /** Cancels pending tasks; a task already running completes. */
    void close() {
        executor.shutdown();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Scheduled task failed", failure);
        }
    }
}
