/*
 * One publisher's event loop: a single daemon thread that runs every task and timer of that
 * publisher in order, so publisher, source and outbox state needs no locks. A task that throws is
 * logged and the loop goes on; after close, new tasks and timers are dropped.
 */
package com.rennerio.scadaops.mqtt;

import java.time.Clock;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Loop implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(Loop.class.getName());

    /** A pending timer; cancel is harmless once it ran or was cancelled. */
    interface Cancellable {
        void cancel();
    }

    private final Clock clock;
    private final ScheduledThreadPoolExecutor executor;

    private Loop(String name, Clock clock) {
        this.clock = clock;
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.setContextClassLoader(Loop.class.getClassLoader());
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    static Loop thread(String name, Clock clock) {
        return new Loop(name, clock);
    }

    Clock clock() {
        return clock;
    }

    void execute(Runnable task) {
        try {
            executor.execute(guarded(task));
        } catch (RejectedExecutionException closed) {
            // The loop is closed: the task is dropped.
        }
    }

    Cancellable schedule(Runnable task, long ms) {
        try {
            ScheduledFuture<?> future = executor.schedule(guarded(task), Math.max(0, ms), TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        } catch (RejectedExecutionException closed) {
            return () -> { };
        }
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "MQTT publisher task failed", failure);
            }
        };
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
