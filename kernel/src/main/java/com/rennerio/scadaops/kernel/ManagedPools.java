/*
 * Runs module work on fixed-size per-lane thread pools with bounded queues, and limits each owner
 * through a Lease. A caller takes one Lease per unique owner and submits tasks through it. Each
 * submit takes a per-owner lane permit, schedules a deadline on the single deadlines thread and
 * hands a Job to the lane pool. When a Job completes, fails, is cancelled or expires, its done
 * hook returns the permit and cancels the timer. Closing a Lease, or closing the host, which
 * closes every Lease, cancels outstanding work and waits up to the drain time for running threads
 * to exit.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ManagedPools implements AutoCloseable {
    /**
     * Limits for one lane: threads is both the core and the maximum pool size, queueCapacity
     * bounds the pool queue shared by all owners, and perOwnerOutstanding caps one lease's queued
     * plus running jobs. With Budget(4, 16, 2), an owner's third unfinished submit on that lane
     * fails with CAPACITY_EXHAUSTED before the pool is touched.
     */
    public record Budget(int threads, int queueCapacity, int perOwnerOutstanding) {
        public Budget {
            if (threads < 1 || queueCapacity < 1 || perOwnerOutstanding < 1) throw new IllegalArgumentException("Invalid execution budget");
        }
    }
    public record Metrics(int running, int queued, long completed) {}

    private final Map<ManagedExecution.Lane, ThreadPoolExecutor> pools = new EnumMap<>(ManagedExecution.Lane.class);
    private final Map<ManagedExecution.Lane, Budget> budgets;
    /**
     * One thread fires every deadline; the constructor sets remove-on-cancel so cancelled timers
     * leave its queue at once.
     */
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1, r -> thread("deadlines", r));
    private final Clock clock;
    private final Duration drain;
    /**
     * Live leases, used to keep owner names unique and to find the leases that the host close must
     * shut down; a lease leaves this set only after its own close succeeds.
     */
    private final Set<Lease> leases = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();

    public ManagedPools(Map<ManagedExecution.Lane, Budget> budgets, Clock clock, Duration drain) {
        this.budgets = Map.copyOf(budgets); this.clock = Objects.requireNonNull(clock); this.drain = Objects.requireNonNull(drain);
        if (drain.isNegative()) throw new IllegalArgumentException("Negative drain");
        // Map.copyOf has already rejected null keys and values; this check demands a budget for
        // every lane, so later pools.get and slots.get lookups always find an entry.
        if (!budgets.keySet().equals(EnumSet.allOf(ManagedExecution.Lane.class))) throw new IllegalArgumentException("All execution lanes required");
        deadlines.setRemoveOnCancelPolicy(true);
        // Keep-alive is zero because the core and maximum sizes are equal. AbortPolicy makes a
        // full queue throw RejectedExecutionException, which submit turns into a Failure.
        budgets.forEach((lane, budget) -> pools.put(lane, new ThreadPoolExecutor(budget.threads(), budget.threads(), 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(budget.queueCapacity()), r -> thread(lane.name(), r), new ThreadPoolExecutor.AbortPolicy())));
    }

    /**
     * Threads are daemons, so they never keep the JVM alive, and they carry this class's loader as
     * their context loader.
     */
    private static Thread thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "scadaops-" + name); thread.setDaemon(true);
        thread.setContextClassLoader(ManagedPools.class.getClassLoader()); return thread;
    }

    /**
     * Synchronized with the closed flip in close(), so no lease can be granted after close has
     * taken its snapshot of leases. A second lease for an owner whose lease is still open, or
     * whose close threw, gets CONFLICT.
     */
    public synchronized Lease lease(String owner) {
        if (closed.get()) throw new Failure(Failure.Code.UNAVAILABLE, "Execution host closed");
        if (leases.stream().anyMatch(lease -> lease.owner.equals(owner))) throw new Failure(Failure.Code.CONFLICT, "Execution owner already present");
        var lease = new Lease(owner); leases.add(lease); return lease;
    }

    /**
     * Returns a point-in-time view; ThreadPoolExecutor's active and completed counts are
     * approximate while tasks run.
     */
    public Metrics metrics(ManagedExecution.Lane lane) {
        var pool = pools.get(lane);
        return new Metrics(pool.getActiveCount(), pool.getQueue().size(), pool.getCompletedTaskCount());
    }

    public final class Lease implements ManagedExecution, AutoCloseable {
        private final String owner;
        private final Set<Job<?>> jobs = ConcurrentHashMap.newKeySet();
        /**
         * One semaphore per lane, sized to perOwnerOutstanding; submit takes a permit and only
         * Job.done gives it back.
         */
        private final Map<ManagedExecution.Lane, Semaphore> slots = new EnumMap<>(ManagedExecution.Lane.class);
        /**
         * Read and written only under this lease's monitor; once false it stays false.
         */
        private boolean accepting = true;
        Lease(String owner) {
            this.owner = owner;
            budgets.forEach((lane, budget) -> slots.put(lane, new Semaphore(budget.perOwnerOutstanding())));
        }
        public synchronized void suspend() { accepting = false; }
        /**
         * Synchronized so that suspend, and therefore close, waits for an in-flight submit; after
         * that, no job can be added to jobs.
         */
        @Override public synchronized <T> Future<T> submit(ManagedExecution.Lane lane, Invocation invocation, Callable<T> task) {
            invocation.check(clock); Objects.requireNonNull(task);
            if (!accepting || closed.get()) throw new Failure(Failure.Code.UNAVAILABLE, "Execution scope closed");
            var slot = slots.get(Objects.requireNonNull(lane));
            if (!slot.tryAcquire()) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module execution quota exhausted");
            var job = new Job<T>(lane, invocation, task, slot); jobs.add(job);
            // Either failure cancels the job, and its done hook releases the permit and drops it
            // from jobs and from the pool queue, so a refused submit leaves no quota taken.
            try {
                // The delay is clamped to zero, so a deadline already past expires the job at
                // once; toNanos throws ArithmeticException for a gap of roughly 292 years or more,
                // which is handled below.
                job.timer.set(deadlines.schedule(job::expire, Math.max(0, Duration.between(clock.instant(), invocation.deadline()).toNanos()), TimeUnit.NANOSECONDS));
                pools.get(lane).execute(job);
                // A deadline that fires at once can run done before timer.set returns, so done
                // finds no timer; the timer is therefore cancelled again here.
                if (job.isDone()) job.cancelTimer();
                return job;
            } catch (RejectedExecutionException ex) { job.cancel(false); throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Execution lane saturated"); }
            catch (ArithmeticException ex) { job.cancel(false); throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Deadline outside supported range"); }
        }
        /**
         * Wraps the task so that invocation.check runs again when a worker starts it, after any
         * wait in the queue.
         */
        private final class Job<T> extends FutureTask<T> {
            private final ManagedExecution.Lane lane;
            private final Semaphore permit;
            private final AtomicReference<ScheduledFuture<?>> timer = new AtomicReference<>();
            /**
             * True only while a worker is inside run. Cancelling a running job fires done at once
             * while its thread may still be executing, and close waits on this flag.
             */
            private final AtomicBoolean running = new AtomicBoolean();
            /**
             * Set only by a deadline-driven cancel, so that get can report TIMEOUT instead of a
             * plain CancellationException.
             */
            private volatile boolean expired;
            Job(ManagedExecution.Lane lane, Invocation invocation, Callable<T> task, Semaphore permit) {
                super(() -> {
                    invocation.check(clock);
                    return task.call();
                });
                this.lane = lane; this.permit = permit;
            }
            @Override public void run() {
                running.set(true);
                // Removing the job in finally covers jobs that done left in the set because they
                // were still running.
                try { super.run(); } finally { running.set(false); jobs.remove(this); }
            }
            /**
             * Synchronized with cancel, so a caller's cancel and the deadline cannot interleave.
             * If the job completes between the isDone check and the cancel, the flag is reset and
             * get returns the real outcome.
             */
            synchronized void expire() { if (isDone()) return; expired = true; if (!super.cancel(true)) expired = false; }
            @Override public synchronized boolean cancel(boolean interrupt) { return super.cancel(interrupt); }
            @Override public T get() throws InterruptedException, ExecutionException {
                // A deadline cancel surfaces as an ExecutionException wrapping a TIMEOUT Failure;
                // a caller's own cancel still throws CancellationException.
                try { return super.get(); } catch (CancellationException ex) { if (expired) throw new ExecutionException(new Failure(Failure.Code.TIMEOUT, "Managed task deadline exceeded")); throw ex; }
            }
            @Override public T get(long value, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                try { return super.get(value, unit); } catch (CancellationException ex) { if (expired) throw new ExecutionException(new Failure(Failure.Code.TIMEOUT, "Managed task deadline exceeded")); throw ex; }
            }
            void cancelTimer() { var scheduled = timer.get(); if (scheduled != null) scheduled.cancel(false); }
            /**
             * Runs once on completion, failure or cancel. Removing the job from the pool queue
             * frees a queue slot when the job was cancelled before it started.
             */
            @Override protected void done() { cancelTimer(); permit.release(); pools.get(lane).remove(this); if (!running.get()) jobs.remove(this); }
        }
        @Override public void close() {
            // Suspending first stops new submits; cancel(true) interrupts running jobs and drops
            // queued ones through done.
            suspend(); jobs.forEach(job -> job.cancel(true));
            long end = System.nanoTime() + drain.toNanos();
            // Polls every millisecond until no job is running or the drain time elapses; an
            // interrupt ends the wait early and keeps the thread's interrupt flag set.
            while (jobs.stream().anyMatch(job -> job.running.get()) && System.nanoTime() < end)
                try { Thread.sleep(1); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
            // When this throws, the lease stays registered, so its owner cannot take a new lease
            // until the work stops.
            if (jobs.stream().anyMatch(job -> job.running.get())) throw new Failure(Failure.Code.UNAVAILABLE, "Noncooperative module work; host restart required");
            leases.remove(this);
        }
    }

    @Override public void close() {
        // compareAndSet makes close run only once; the copy is taken under the same monitor that
        // lease uses.
        List<Lease> closing; synchronized (this) { if (!closed.compareAndSet(false, true)) return; closing = List.copyOf(leases); }
        var errors = new ArrayList<RuntimeException>(); for (var lease : closing) try { lease.close(); } catch (RuntimeException ex) { errors.add(ex); }
        // Pools and the deadline thread are shut down even when some leases failed to close, which
        // interrupts whatever is still running.
        pools.values().forEach(ExecutorService::shutdownNow); deadlines.shutdownNow();
        if (!errors.isEmpty()) throw new Failure(Failure.Code.UNAVAILABLE, "Noncooperative work remains; host restart required");
    }
}
