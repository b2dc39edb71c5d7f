/*
 * Moves durable history batches from an outbox into one destination provider and records each
 * outcome back in the outbox. The constructor requires the outbox's pinned target to equal the
 * given definition, then claims the outbox; close releases it. Both drainOne and drain go through
 * enter, which lets one call in at a time and binds the dispatcher to the first actor. Each call
 * then begins attempts, opens the destination session on first use and keeps it across calls,
 * admits the points, and checks every receipt. A batch whose receipt matches is confirmed. On any
 * failure the attempts are marked failed, so the batches can be replayed.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Drains a history outbox into the destination provider pinned as its target. */
public final class HistoryDispatcher implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(HistoryDispatcher.class.getName());
    private final HistoryOutbox outbox;
    private final HistoryProvider provider;
    private final HistoryProvider.Provider definition;
    private final Clock clock;

    public enum Status {IDLE, CONFIRMED}

    public record Result(Status status, long sequence, HistoryProvider.Receipt receipt) {
    }

    public record Drain(int batches, int points, HistoryProvider.Receipt last) {
    }

    /**
     * Single-entry guard shared by enter and close; every path that sets it also resets it in a
     * finally block or before throwing.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so that a close on another thread is seen by the checks made before and after each
     * provider call.
     */
    private volatile boolean closing;
    /**
     * Fixed by the first call that passes enter; later calls from another actor are refused.
     */
    private UUID actor;
    /**
     * Opened lazily by the first drain and reused by later ones; only close ends it.
     */
    private UUID session;

    public HistoryDispatcher(HistoryOutbox outbox, HistoryProvider provider, HistoryProvider.Provider definition,
            Clock clock) {
        this.outbox = Objects.requireNonNull(outbox);
        this.provider = Objects.requireNonNull(provider);
        this.definition = Objects.requireNonNull(definition);
        this.clock = Objects.requireNonNull(clock);
        // Checked before claiming, so a mismatched dispatcher never holds the outbox.
        if (!outbox.target().equals(definition))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Destination differs from pinned outbox target");
        outbox.claimDispatcher(this);
    }

    public Result drainOne(Invocation invocation) {
        enter(invocation);
        try {
            var next = outbox.peek(invocation);
            if (next.isEmpty()) return new Result(Status.IDLE, 0, null);
            var batch = outbox.beginAttempt(invocation, next.get().sequence());
            try {
                // Opened only after the attempt has begun, so a failure here still reaches the
                // failAttempt cleanup below.
                if (session == null) session = provider.open(invocation, definition);
                // The deadline and closing flag are checked again after the provider call; if a
                // close arrived meanwhile, the batch is failed rather than confirmed.
                invocation.check(clock);
                if (closing) throw closed();
                var receipt = provider.admit(invocation, session, batch.points());
                invocation.check(clock);
                if (closing) throw closed();
                // The receipt must name this destination and account for every point. For a batch
                // of 10, 7 admitted plus 3 duplicates passes, but 7 plus 2 raises INDETERMINATE.
                // The long cast keeps the sum from overflowing int.
                if (receipt == null || !receipt.providerId().equals(definition.resourceId())
                        || (long) receipt.admitted() + receipt.duplicates() != batch.points().size())
                    throw new Failure(Failure.Code.INDETERMINATE,
                            "Destination acknowledgment does not match durable history batch");
                outbox.confirm(invocation, batch.sequence(), receipt);
                return new Result(Status.CONFIRMED, batch.sequence(), receipt);
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "History dispatch failed; batch remains replayable: destination="
                        + definition + " sequence=" + batch.sequence() + " points=" + batch.points().size(), failure);
                try {
                    outbox.failAttempt(invocation, batch.sequence());
                } catch (RuntimeException cleanup) {
                    LOG.log(System.Logger.Level.WARNING, "History dispatch attempt could not be marked failed; INFLIGHT marker retained: destination=" + definition + " sequence=" + batch.sequence(), cleanup);
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        } finally {
            busy.set(false);
        }
    }

    /** Confirms a bounded prefix of batches in one destination session; every receipt is checked. */
    public Drain drain(Invocation invocation, int maxPoints) {
        if (maxPoints < 1 || maxPoints > 4096)
            throw new IllegalArgumentException("Invalid drain bound");
        enter(invocation);
        try {
            // Takes up to 64 batches whose combined points stay within maxPoints.
            var batches = outbox.beginAttempts(invocation, 64, maxPoints);
            if (batches.isEmpty()) return new Drain(0, 0, null);
            var sequences = batches.stream().map(HistoryOutbox.Batch::sequence).toList();
            try {
                if (session == null) session = provider.open(invocation, definition);
                invocation.check(clock);
                if (closing) throw closed();
                List<HistoryProvider.Receipt> receipts;
                // The bulk provider admits all batches in one call; other providers get one admit
                // per batch in order, so receipts.get(i) always pairs with batches.get(i).
                if (provider instanceof PostgresHistoryProvider bulk) {
                    receipts = bulk.admitAll(invocation, session,
                            batches.stream().map(HistoryOutbox.Batch::points).toList());
                } else {
                    receipts = new ArrayList<>();
                    for (var batch : batches)
                        receipts.add(provider.admit(invocation, session, batch.points()));
                }
                invocation.check(clock);
                if (closing) throw closed();
                int points = 0;
                // Every receipt is checked before anything is confirmed, so one mismatch leaves
                // the whole prefix unconfirmed and replayable.
                for (int i = 0; i < batches.size(); i++) {
                    var receipt = receipts.get(i);
                    int size = batches.get(i).points().size();
                    if (receipt == null || !receipt.providerId().equals(definition.resourceId())
                            || (long) receipt.admitted() + receipt.duplicates() != size)
                        throw new Failure(Failure.Code.INDETERMINATE,
                                "Destination acknowledgment does not match durable history batch");
                    points += size;
                }
                outbox.confirmAll(invocation, sequences, receipts);
                return new Drain(batches.size(), points, receipts.getLast());
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "History bulk dispatch failed; batches remain replayable: destination="
                        + definition + " sequences=" + sequences.getFirst() + ".." + sequences.getLast(), failure);
                try { outbox.failAttempts(invocation, sequences); } catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
                throw failure;
            }
        } finally {
            busy.set(false);
        }
    }

    private void enter(Invocation invocation) {
        invocation.check(clock);
        if (closing) throw closed();
        // close may set closing between the first check and this compareAndSet, hence the second
        // check right after it.
        if (!busy.compareAndSet(false, true)) throw new Failure(Failure.Code.CONFLICT, "History dispatch is already active");
        if (closing) { busy.set(false); throw closed(); }
        if (actor != null && !actor.equals(invocation.actorId())) {
            busy.set(false);
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Dispatcher belongs to another actor");
        }
        if (actor == null) {
            // On first use, validate the outbox state before any destination session is opened.
            try { outbox.state(invocation); }
            catch (RuntimeException failure) { busy.set(false); throw failure; }
        }
        actor = invocation.actorId();
    }

    private static Failure closed() {
        return new Failure(Failure.Code.UNAVAILABLE, "History dispatcher is closing or closed");
    }

    @Override
    public void close() {
        closing = true;
        // closing is set first, so an active dispatch stops at its next check. The caller gets
        // UNAVAILABLE and must call close again.
        if (!busy.compareAndSet(false, true))
            throw new Failure(Failure.Code.UNAVAILABLE, "Dispatcher is exiting; retry cleanup");
        try {
            // An active dispatch is neither waited for nor interrupted; the caller retries cleanup.
            if (session != null) {
                provider.close(session);
                session = null;
            }
            outbox.releaseDispatcher(this);
        } finally { busy.set(false); }
    }
}
